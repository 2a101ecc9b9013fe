/*
 * Describes one content encoding of a track and undoes the two methods it can: zlib by inflating,
 * and header stripping by putting the settings back in front. Every decoded result must stay under
 * MAX_FRAME. Any failure returns null rather than throwing, so callers must test for null.
 */
package dev.calbevel.armaweave.media.container;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** One entry of a track's ContentEncodings: a transform applied to the codec's data. */
public record ContentEncoding(ContentEncoding.Method method, byte[] settings, boolean appliesToFrames, boolean appliesToPrivateData) {
    public enum Method {
        ZLIB, BZLIB, LZO, HEADER_STRIPPING, ENCRYPTION, OTHER;

        public boolean readable() {
            // decode returns null for every method this gives false for.
            return this == ZLIB || this == HEADER_STRIPPING;
        }
    }

    /** Whether this encoding can be undone. */
    public boolean readable() { return method.readable(); }

    /** The most bytes one decoded sample may take. */
    public static final int MAX_FRAME = 10_000_000;

    /** Reverses the transform; null when it cannot. */
    public byte[] decode(byte[] data) {
        // Input at or over the cap is refused before any work.
        if (data.length >= MAX_FRAME) return null;
        return switch (method) {
            case ZLIB -> inflate(data);
            case HEADER_STRIPPING -> prepend(settings, data); // The stripped bytes are the settings.
            default -> null;
        };
    }

    /** Stripping's inverse: settings in front of the bytes, the whole product under [MAX_FRAME]. */
    private static byte[] prepend(byte[] head, byte[] data) {
        if (head.length == 0) return data;
        // Subtracting keeps head.length + data.length from overflowing. Data of 9,999,990 bytes
        // allows a head of at most 9 bytes.
        if (head.length >= MAX_FRAME - data.length) return null;
        byte[] out = new byte[head.length + data.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(data, 0, out, head.length, data.length);
        return out;
    }

    private static byte[] inflate(byte[] data) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length * 4));
            // The buffer is four times the input, kept between 256 bytes and MAX_FRAME.
            byte[] buf = new byte[Math.min(MAX_FRAME, Math.max(256, data.length * 4))];
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                // Without this check a truncated stream would loop forever, because inflate keeps
                // returning 0 and finished stays false.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) return null; // Truncated or dictionary stream.
                out.write(buf, 0, n);
                // Expansion stops once output reaches the cap, so a stream that inflates very far
                // gives null instead of a huge array.
                if (out.size() >= MAX_FRAME) return null;
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inf.end(); // Releases the native inflater.
        }
    }

    /** A description of the encoding. */
    public String describe() {
        return switch (method) {
            case ZLIB -> "zlib compression";
            case BZLIB -> "bzlib compression";
            case LZO -> "lzo compression";
            case HEADER_STRIPPING -> "header stripping";
            case ENCRYPTION -> "encryption";
            case OTHER -> "an unknown encoding";
        };
    }
}
