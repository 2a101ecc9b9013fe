/*
 * Detects and reads raw ADTS, MPEG audio and AC-3 data that may be wrapped in ID3 tags. probe()
 * skips the leading tags and accepts the first Kind whose framer parses a frame followed, past any
 * tags, by another frame or the end. timestamp() searches those tags for a PRIV frame owned by
 * OWNER that carries a 90 kHz time. Reader runs both per piece, reusing one TsAudio framer while
 * the kind stays the same and collecting its units and track changes into a TsPiece.
 */
package dev.calbevel.armaweave.media.container;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Raw ADTS, MPEG audio and AC-3. Packed audio has no container structure
 *  of its own, so these files are detected by repeated frames. */
public final class PackedAudio {
    public enum Kind { ADTS, MPEG, AC3 }

    private static final String OWNER = "com.apple.streaming.transportStreamTimestamp";
    /** A PES timestamp is 33 bits of 90 kHz ticks. */
    private static final long MASK = (1L << 33) - 1;
    private static final int PID = 0x100;

    private PackedAudio() {}

    /** The kind of packed audio a piece holds, or {@code null}. */
    public static Kind probe(byte[] chunk) {
        int p = skipTags(chunk);
        if (p < 0 || p + 2 > chunk.length) return null;
        // Kinds are tried in declaration order, and the first match wins.
        for (Kind k : Kind.values()) if (framed(framer(k), chunk, p)) return k;
        return null;
    }

    /** A frame at {@code p} followed by tags and then another frame or the end. */
    private static boolean framed(TsAudio audio, byte[] bytes, int p) {
        // A non-positive length or a frame running past the data means no frame here.
        int n = audio.length(bytes, p, bytes.length);
        if (n <= 0 || p + n > bytes.length) return false;
        long q = p + n;
        while (hasTag(bytes, q)) q += tagLength(bytes, (int) q);
        // Any result but -1 at the next position is accepted.
        return q >= bytes.length || audio.length(bytes, (int) q, bytes.length) != -1;
    }

    private static TsAudio framer(Kind k) {
        TsAudio audio = switch (k) {
            case ADTS -> new TsAudio.Adts(PID);
            case MPEG -> new TsAudio.Mpeg(PID);
            case AC3 -> new TsAudio.Dolby(PID);
        };
        audio.skipsTags();
        return audio;
    }

    /** The first transport stream timestamp a piece's leading ID3 tags
     *  carry, in 90 kHz ticks, or {@code -1} when none is found. */
    public static long timestamp(byte[] piece) {
        long offset = 0;
        while (hasTag(piece, offset)) {
            long end = offset + tagLength(piece, (int) offset);
            long stamp = findTimestamp(piece, (int) offset, (int) Math.min(end, piece.length));
            // Stops at the first stamp found, or after a tag that overruns the piece, which is
            // searched only up to the piece's end.
            if (stamp >= 0 || end > piece.length) return stamp;
            offset = end;
        }
        return -1;
    }

    private static boolean hasTag(byte[] bytes, long at) {
        // A tag needs the ID3 marker, a version byte other than 0xFF, and four size bytes with
        // their top bits clear, which makes their OR non-negative.
        return at >= 0 && at + 10 <= bytes.length
                && bytes[(int) at] == 'I' && bytes[(int) at + 1] == 'D'
                && bytes[(int) at + 2] == '3' && (bytes[(int) at + 3] & 0xff) != 0xff
                && (bytes[(int) at + 6] | bytes[(int) at + 7]
                        | bytes[(int) at + 8] | bytes[(int) at + 9]) >= 0;
    }

    private static long tagLength(byte[] bytes, int pos) {
        // 10 header bytes plus the syncsafe size, plus a 10-byte footer when flag 0x10 is set.
        // Size bytes 00 00 02 01 give 257 + 10 = 267.
        return 10 + syncsafe(bytes, pos + 6) + ((bytes[pos + 5] & 0x10) != 0 ? 10 : 0);
    }

    /** The tag length, or {@code 1} where none stands. */
    static int skipAt(byte[] bytes, int pos, int end) {
        // Clamped so a step never passes end; when no tag stands here, 1 lets a scanner move one
        // byte.
        return hasTag(bytes, pos) ? (int) Math.min(tagLength(bytes, pos), end - pos) : 1;
    }

    private static int skipTags(byte[] bytes) {
        long p = 0;
        while (hasTag(bytes, p)) {
            p += tagLength(bytes, (int) p);
            // -1 when a tag claims more bytes than the piece holds.
            if (p > bytes.length) return -1;
        }
        return (int) p;
    }

    private static int syncsafe(byte[] b, int pos) {
        // Seven bits from each byte, 28 bits in all.
        return (b[pos] & 0x7f) << 21 | (b[pos + 1] & 0x7f) << 14
                | (b[pos + 2] & 0x7f) << 7 | (b[pos + 3] & 0x7f);
    }

    private static long be32(byte[] b, int pos) {
        return (long) (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16
                | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
    }

    private static long findTimestamp(byte[] bytes, int tag, int end) {
        int major = bytes[tag + 3] & 0xff;
        boolean unsync = (bytes[tag + 5] & 0x80) != 0;
        boolean extended = (bytes[tag + 5] & 0x40) != 0;
        // Versions before 2.3 are not searched.
        if (major < 3) return -1;
        // In 2.3, unsynchronisation covers the whole tag, so the body is undone first. In 2.4, the
        // flag is passed on and applied per PRIV frame.
        if (major == 3 && unsync) {
            byte[] body = resync(bytes, tag + 10, end);
            return frames(body, 0, body.length, false, extended, false);
        }
        return frames(bytes, tag + 10, end, major >= 4, extended, unsync);
    }

    private static long frames(byte[] bytes, long p, int end, boolean isV4,
            boolean extended, boolean unsync) {
        if (extended) {
            if (p + 4 > end) return -1;
            // A 2.4 extended header's syncsafe size includes its own four bytes, while a 2.3 size
            // does not, hence the added 4.
            p += isV4 ? syncsafe(bytes, (int) p) : 4 + be32(bytes, (int) p);
        }
        // A zero byte where a frame id should start is padding and ends the search.
        while (p + 10 <= end && bytes[(int) p] != 0) {
            int at = (int) p;
            long size = isV4 ? syncsafe(bytes, (int) p + 4) : be32(bytes, (int) p + 4);
            long from = p + 10;
            // A frame claiming more than the tag holds ends the search with -1.
            if (size > end - from) return -1;
            if (bytes[at] == 'P' && bytes[at + 1] == 'R'
                    && bytes[at + 2] == 'I' && bytes[at + 3] == 'V') {
                int flags = isV4 ? bytes[at + 9] : 0;
                long t = privFrame(bytes, (int) from, (int) (from + size), flags, unsync);
                if (t >= 0) return t;
            }
            p = from + size;
        }
        return -1;
    }

    private static long privFrame(byte[] bytes, int from, int to, int flags, boolean unsync) {
        // Flag 0x01 puts a 4-byte data length before the data. Flag 0x02, or tag-wide
        // unsynchronisation, means the data must be resynchronised first.
        int start = (flags & 0x01) != 0 ? from + 4 : from;
        if (start > to) return -1;
        if (!unsync && (flags & 0x02) == 0) return priv(bytes, start, to);
        byte[] b = resync(bytes, start, to);
        return priv(b, 0, b.length);
    }

    /** Every {@code FF 00} loses its zero. */
    private static byte[] resync(byte[] bytes, int from, int to) {
        byte[] out = new byte[Math.max(0, to - from)];
        int n = 0;
        for (int i = from; i < to; i++) {
            out[n++] = bytes[i];
            // FF 00 11 becomes FF 11; out starts at full size and is trimmed to n.
            if (bytes[i] == (byte) 0xff && i + 1 < to && bytes[i + 1] == 0) i++;
        }
        return Arrays.copyOf(out, n);
    }

    private static long priv(byte[] bytes, int from, int to) {
        // The owner is a Latin-1 string ending at a zero byte. The eight bytes after it are read
        // big-endian and masked to 33 bits.
        int terminator = from;
        while (terminator < to && bytes[terminator] != 0) terminator++;
        if (terminator >= to) return -1;
        String owner = new String(bytes, from, terminator - from, StandardCharsets.ISO_8859_1);
        if (!owner.equals(OWNER) || to - terminator - 1 < 8) return -1;
        long value = 0;
        for (int i = 1; i <= 8; i++) value = value << 8 | (bytes[terminator + i] & 0xff);
        return value & MASK;
    }

    /** Reads packed audio one piece at a time. */
    public static final class Reader {
        private TsAudio audio;
        private Kind kind;
        private List<MediaTrack> changed = new ArrayList<>();
        private List<TsUnit> units = new ArrayList<>();

        /**
         * The sink adds to whichever lists the fields hold at call time, so read() replacing them
         * gives each piece fresh lists.
         */
        private final TsParser.Sink sink = new TsParser.Sink() {
            @Override
            public void unit(TsUnit u) { units.add(u); }
            @Override
            public void track(MediaTrack t) { changed.add(t); }
        };

        public TsPiece read(byte[] piece, boolean discontinuity) {
            return read(piece, discontinuity, 0);
        }

        /** @param startNanos the segment's stream start, used only when a
         *      discontinuous piece carries no timestamp. */
        public TsPiece read(byte[] piece, boolean discontinuity, long startNanos) {
            units = new ArrayList<>();
            changed = new ArrayList<>();
            Kind detected = probe(piece);
            if (detected != null) {
                // A new framer is built only when the kind changes; otherwise the same one is
                // reset.
                if (detected != kind) {
                    kind = detected;
                    audio = framer(detected);
                }
                audio.reset();
                long timestamp = timestamp(piece);
                if (discontinuity && timestamp < 0) {
                    // With a discontinuity and no tag timestamp, startNanos is turned into 90 kHz
                    // ticks wrapped to 33 bits; 2 seconds gives 180000.
                    audio.restart(Math.floorMod(Math.round(startNanos / 1e9 * 90000.0),
                            1L << 33));
                }
                // The payload starts after the leading tags, and end() flushes whatever the framer
                // still holds.
                audio.payload(piece, skipTags(piece), piece.length, timestamp, -1, sink);
                audio.end(sink);
            }
            // A piece that is not packed audio yields no units but still reports the current
            // track.
            return new TsPiece(units, changed, tracks(), List.of());
        }

        public List<MediaTrack> tracks() {
            MediaTrack track = audio == null ? null : audio.track();
            // Empty until some piece has been detected.
            return track == null ? List.of() : List.of(track);
        }
    }
}
