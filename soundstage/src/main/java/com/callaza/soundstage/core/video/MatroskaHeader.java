/*
 * Refuses a WebM file whose Segment holds too many elements before its first Cluster. check reads
 * the EBML head, steps to the Segment that follows it, then walks the Segment's children one after
 * another by their end positions, counting them until it reaches a Cluster or can go no further.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.container.EbmlReader;
import dev.calbevel.armaweave.media.container.WebmDemuxer;

import java.io.IOException;

/// A bound on a WebM file's header: the Segment's elements before the first Cluster are
/// counted, and a header holding too many is refused.
public final class MatroskaHeader {
    /// The most elements a header may hold before the first Cluster.
    public static final int MAX_ELEMENTS = 1024;


    private MatroskaHeader() {
    }

    /// Walks the Segment's elements up to the first Cluster. Anything that is not WebM, or whose
    /// header cannot be walked to its end, passes without complaint; the caller owns the source.
    ///
    /// @throws IOException when the source cannot be read, or the header holds more elements
    ///         than [#MAX_ELEMENTS]
    public static void check(ByteSource source) throws IOException {
        // The first four bytes decide whether the file is checked at all.
        if (!WebmDemuxer.looksLikeWebm(source.read(0, 4))) {
            return;
        }
        EbmlReader reader = new EbmlReader(source);
        EbmlReader.Element ebml = reader.element(0);
        // An EBML head of unknown size has no end from which to find the Segment, so the walk is
        // skipped.
        if (ebml == null || ebml.sizeUnknown()) {
            return;
        }
        EbmlReader.Element segment = reader.element(ebml.end());
        if (segment == null || segment.id() != MatroskaCues.ID_SEGMENT) {
            return;
        }
        long pos = segment.bodyPosition();
        // The count starts at 1 and is checked before each step, so 1024 elements pass and the
        // 1025th non-Cluster element throws.
        int elements = 1;
        while (true) {
            EbmlReader.Element e = reader.element(pos);
            // The walk stops quietly on an unknown size or an unreadable element, because the next
            // position cannot be known.
            if (e == null || e.id() == MatroskaCues.ID_CLUSTER || e.sizeUnknown() || e.end() < 0) {
                return;
            }
            if (elements > MAX_ELEMENTS) {
                throw new IOException("its header holds more elements than a film's");
            }
            pos = e.end();
            elements++;
        }
    }
}
