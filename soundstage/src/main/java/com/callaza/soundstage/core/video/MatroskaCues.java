/*
 * Turns Matroska Cues and block bytes into plain values. table keeps one track's CuePoints,
 * rebases each Cluster position on the Segment body, drops positions outside the file or already
 * seen, and builds a Table of parallel arrays sorted by start time. clusterBody confirms that a
 * Cluster element sits at a table position. frame parses the head of an unlaced block to check its
 * track and copy out the payload; all methods are static and share no state.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.container.CuePoint;
import dev.calbevel.armaweave.media.container.EbmlReader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/// The reading behind the Matroska seek index: [#table] turns the demuxer's projection of the
/// Cues into absolute positions, and [#frame] takes a subtitle frame out of a block.
public final class MatroskaCues {
    /// The Segment element.
    static final long ID_SEGMENT = 0x18538067L;
    /// A Cluster element.
    static final long ID_CLUSTER = 0x1F43B675L;
    /// A BlockGroup, wrapping one Block.
    static final long ID_GROUP = 0xA0L;
    /// A Block of frames belonging to one track.
    static final long ID_BLOCK = 0xA1L;
    /// A SimpleBlock.
    static final long ID_SIMPLE = 0xA3L;
    /// The most bytes an element's head can take: a four-byte id and an eight-byte size.
    public static final int ELEMENT_HEAD_BYTES = 12;
    /// One second, in nanoseconds.
    static final long MAX_SCALE = 1_000_000_000L;
    /// The latest moment a table will take: a hundred years, in nanoseconds.
    static final long MAX_NANOS = 3_153_600_000_000_000_000L;


    private MatroskaCues() {
    }

    /// The projected Cues of one track: one entry per position, sorted by start. All four arrays
    /// are parallel, index for index.
    public record Table(long[] startNanos, long[] durationNanos, long[] cluster, long[] relative) {
        /**
         * The number of entries, which is the length of each of the four arrays.
         */
        public int count() {
            return startNanos.length;
        }
    }

    /// @param cues          the demuxer's CuePoint projection, in any order
    /// @param track         the track whose CuePoints are kept
    /// @param segmentBody   the Segment element's body position — the base every Cluster position
    ///                      is relative to
    /// @param fileLength    the file's length, the ceiling for every position
    /// @param maxEntries    stop accepting after this many entries
    public static Table table(List<CuePoint> cues, long track, long segmentBody, long fileLength, int maxEntries) {
        List<long[]> rows = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (CuePoint point : cues) {
            // The limit counts accepted rows, not input points, so skipped or duplicate points do
            // not use it up.
            if (rows.size() >= maxEntries) {
                break;
            }
            long time = point.timeNanos();
            long cluster = point.clusterPosition();
            long relative = point.relativePosition();
            // Points of other tracks, negative values, times beyond MAX_NANOS, or offsets larger
            // than the file on their own are skipped.
            if (point.track() != track || time < 0 || time > MAX_NANOS || cluster < 0 || relative < 0
                    || cluster > fileLength || relative > fileLength) {
                continue;
            }
            long clusterAt = segmentBody + cluster;
            // Example: segmentBody 48, cluster 1000, relative 20 and fileLength 5000 give
            // clusterAt 1048 and a block at 1068, so the point is kept; a position at or past the
            // file's end is dropped.
            if (clusterAt >= fileLength || clusterAt + relative >= fileLength) {
                continue;
            }
            // A duplicate is the same absolute block position, and the first such point in input
            // order wins.
            if (!seen.add(clusterAt + relative)) {
                continue;
            }
            // A duration that is not positive, or that exceeds MAX_NANOS, is stored as 0.
            long duration = point.durationNanos() > 0 && point.durationNanos() <= MAX_NANOS
                    ? point.durationNanos()
                    : 0;
            rows.add(new long[]{time, duration, clusterAt, relative});
        }
        // List.sort is stable, so entries with equal start times keep their input order.
        rows.sort(Comparator.comparingLong(row -> row[0]));
        int n = rows.size();
        Table table = new Table(new long[n], new long[n], new long[n], new long[n]);
        for (int i = 0; i < n; i++) {
            long[] row = rows.get(i);
            table.startNanos[i] = row[0];
            table.durationNanos[i] = row[1];
            table.cluster[i] = row[2];
            table.relative[i] = row[3];
        }
        return table;
    }

    /// The body position of the Cluster element at `clusterAt`, or `-1` when no Cluster element
    /// can be read there.
    public static long clusterBody(EbmlReader reader, long clusterAt) {
        EbmlReader.Element h = reader.element(clusterAt);
        // -1 stands both for nothing readable there and for an element of another kind.
        return h != null && h.id() == ID_CLUSTER ? h.bodyPosition() : -1;
    }

    /// The frame of the given track, taken out of a SimpleBlock or of the Block inside a
    /// BlockGroup. Only unlaced blocks are accepted.
    ///
    /// @param element the element bytes: a SimpleBlock, or a BlockGroup (whose Block is taken
    ///                out of it)
    /// @param track   the track the frame must belong to
    /// @return the frame's bytes, owned by the caller
    /// @throws IllegalArgumentException when the element is not a block, runs short, is laced, or
    ///         belongs to another track
    public static byte[] frame(byte[] element, long track) {
        EbmlReader reader = new EbmlReader(new ByteSource.Memory(element));
        EbmlReader.Element block = reader.element(0, element.length);
        // A missing element or one with a negative end is refused as cut short.
        if (block == null || block.end() < 0) {
            throw new IllegalArgumentException("a block cut short");
        }
        if (block.id() == ID_GROUP) {
            EbmlReader.Element group = block;
            block = null;
            // The first complete Block child is taken, and any others are ignored.
            for (EbmlReader.Element child : reader.children(group)) {
                if (child.id() == ID_BLOCK && child.end() >= 0) {
                    block = child;
                    break;
                }
            }
            if (block == null) {
                throw new IllegalArgumentException("a block group with no block");
            }
        } else if (block.id() != ID_SIMPLE) {
            throw new IllegalArgumentException("not a block");
        }
        // Positions are offsets into element itself, because the reader reads the array from its
        // first byte.
        int start = (int) block.bodyPosition();
        int end = (int) block.end();
        // A block body holds the track number as a vint, a two-byte timecode, one flags byte and
        // then the frame data, so at least three bytes must follow the track number.
        int numberLength = start < end ? vintLength(element[start]) : 0;
        if (numberLength == 0 || start + numberLength + 3 > end) {
            throw new IllegalArgumentException("a block cut short");
        }
        // The mask drops the length-marker bit; example: a first byte of 0x81 gives length 1 and
        // 0x81 & 0x7F = 1, so track 1.
        long number = element[start] & (0xFF >> numberLength);
        for (int i = 1; i < numberLength; i++) {
            number = number << 8 | (element[start + i] & 0xFF);
        }
        if (number != track) {
            throw new IllegalArgumentException("a block of another track");
        }
        // Two flag bits select a laced layout.
        int flags = element[start + numberLength + 2] & 0xFF;
        if ((flags & 0x06) != 0) {
            throw new IllegalArgumentException("a laced subtitle block");
        }
        int data = start + numberLength + 3;
        // Example: a body of 10 bytes with a one-byte track number puts the data at start + 4 and
        // gives a 6-byte frame; a frame may also be empty.
        byte[] frame = new byte[end - data];
        System.arraycopy(element, data, frame, 0, frame.length);
        return frame;
    }

    /// The width, in bytes, of the EBML vint whose first byte is `first` — 0 where no value of
    /// that byte opens one of 1 to 8 bytes.
    static int vintLength(byte first) {
        // Example: 0x81 has 24 leading zeros as an int, so length 1; 0x40 gives 2; 0x01 gives 8;
        // 0x00 has 32, so 9, which returns 0.
        int length = Integer.numberOfLeadingZeros(first & 0xFF) - 23;
        return length >= 1 && length <= 8 ? length : 0;
    }
}
