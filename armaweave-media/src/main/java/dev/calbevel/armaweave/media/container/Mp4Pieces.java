/*
 * Reads a fragmented MP4 stream that arrives as separate pieces. The initialization section's moov
 * is parsed once into tracks, and then each piece's moof boxes go to Mp4Fragments with the moov's
 * trex defaults and a shared map of next decode times. Samples come out through Rows as a track
 * index, times, a sync flag and a byte range inside that piece. nextDts persists across read
 * calls, so pieces must be read in stream order on one instance per stream.
 */
package dev.calbevel.armaweave.media.container;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the fragments of separate MP4 pieces against the tracks of an initialization
 * section's {@code moov}, carrying each track's decode time from one piece to the next.
 */
public final class Mp4Pieces {

    /** Receives the samples of one piece, by track index. */
    public interface Rows {

        /**
         * offset and size locate the sample's bytes inside the piece passed to read, not inside
         * the whole stream.
         */
        void row(int track, long dtsUnits, int ctsOffset, int units, boolean sync, int offset, int size);
    }

    private final Mp4Demuxer init;
    private final List<MediaTrack> tracks;
    /**
     * Track ids, in the same order as tracks, used to turn a fragment's track id back into an
     * index.
     */
    private final int[] ids;

    /** Each track's next decode time, carried from one piece to the next. */
    private final Map<Integer, Long> nextDts = new HashMap<>();

    private Mp4Pieces(Mp4Demuxer init) {
        this.init = init;
        this.tracks = init.tracks();
        this.ids = new int[tracks.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tracks.get(i).id;
            // Every track's editStartUnits is reset to 0 here, so nothing later sees an edit
            // offset for these tracks.
            tracks.get(i).editStartUnits = 0;
        }
    }

    /** Reads an initialization section: its {@code moov} and nothing after it. */
    public static Mp4Pieces init(byte[] bytes) throws IOException {
        int at = findBox(bytes, "moov", 0);
        if (at < 0) {
            throw new IOException("no moov in the initialization section");
        }
        // Only the moov's own bytes are copied, so the demuxer never sees what follows it; findBox
        // has already checked that the size fits.
        return new Mp4Pieces(Mp4Demuxer.init(Arrays.copyOfRange(bytes, at, at + boxSize(bytes, at))));
    }

    /** Whether an initialization section carries a {@code moov}. */
    public static boolean hasInit(byte[] bytes) {
        return findBox(bytes, "moov", 0) >= 0;
    }

    public List<MediaTrack> tracks() {
        return tracks;
    }

    /** The rows of one piece's fragments; reading stops at the first malformed top-level box. */
    public void read(byte[] piece, Rows out) throws IOException {
        try {
            for (int pos = 0; pos + 8 <= piece.length; ) {
                int size = boxSize(piece, pos);
                // A box smaller than its header, or one running past the piece, ends reading; rows
                // from earlier boxes have already been delivered.
                if (size < 8 || size > piece.length - pos) {
                    return;
                }
                if (Boxes.fourcc(piece, pos + 4).equals("moof")) {
                    fragment(piece, pos, pos + size, out);
                }
                pos += size;
            }
        } catch (RuntimeException e) {
            // Runtime failures while parsing, such as out-of-range reads, leave here as the
            // IOException from Demuxer.damaged.
            throw Demuxer.damaged(e);
        }
    }

    /** One fragment's samples, skipping those of unknown tracks or outside the piece. */
    private void fragment(byte[] piece, int moofAt, int moofEnd, Rows out) throws IOException {
        Mp4Fragments.Sink sink = (id, dts, cts, dur, flags, offset, size) -> {
            int at = indexOf(id);
            // Rows are dropped for a track id absent from moov, or for a byte range that leaves
            // the piece.
            if (at < 0 || offset < 0 || size < 0 || offset + size > piece.length) {
                return;
            }
            // Non-video samples are always sync; a video sample is sync unless bit 0x10000, the
            // sample-is-non-sync flag, is set.
            out.row(at, dts, cts, dur, !tracks.get(at).isVideo() || (flags & 0x10000) == 0, (int) offset, size);
        };
        // The moov's trex defaults and the shared nextDts map go in with the whole piece, so
        // decode times continue from the previous piece.
        Mp4Fragments.parse(piece, moofAt, moofEnd, 0, piece.length, init.trex(), nextDts, sink);
    }

    private int indexOf(int id) {
        // A linear scan over the track ids, done once for every sample row.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the first top-level box of one type, or -1. */
    private static int findBox(byte[] b, String type, int from) {
        for (int pos = from; pos + 8 <= b.length; ) {
            int size = boxSize(b, pos);
            if (size < 8 || size > b.length - pos) {
                return -1;
            }
            if (Boxes.fourcc(b, pos + 4).equals(type)) {
                return pos;
            }
            pos += size;
        }
        return -1;
    }

    /**
     * The size of the box at {@code pos}: a 32-bit {@code 1} means a 64-bit size follows,
     * {@code 0} means the buffer's end, and a size past {@code int} gives 0.
     */
    private static int boxSize(byte[] b, int pos) {
        long size = Boxes.u32(b, pos);
        // A 32-bit size of 1 followed by a 64-bit size of 24 gives 24; with fewer than 16 bytes
        // left it stays 1, and callers reject it as under 8.
        if (size == 1 && pos + 16 <= b.length) {
            size = Boxes.u64(b, pos + 8);
        } else if (size == 0) {
            size = b.length - (long) pos;
        }
        // A size past int becomes 0, which every caller treats as malformed because it is under 8.
        return size > Integer.MAX_VALUE ? 0 : (int) size;
    }
}
