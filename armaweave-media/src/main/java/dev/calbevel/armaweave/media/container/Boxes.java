/*
 * Splits one in-memory byte image into boxes, each with a size and a four-character type, and
 * reads the big-endian integers inside them. boxes walks a single level between two offsets. child
 * goes one level down by parsing the parent's payload again. need and version check a payload's
 * length before callers index into it. All offsets are ints into one array, so a box is usable
 * only when it lies wholly inside that array.
 */
package dev.calbevel.armaweave.media.container;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The box (atom) grammar shared by the ISO base media file format and QuickTime. */
final class Boxes {
    private Boxes() {}

    /** A parsed box header. [start] is the first byte of the header, [body] the payload, [end] one past the payload. */
    record Box(String type, int start, int body, int end) {}

    /** Reads the boxes packed between [from] and [to]. An mdat whose size runs past [to] is cut to end there. */
    static List<Box> boxes(byte[] b, int from, int to) throws IOException {
        List<Box> out = new ArrayList<>();
        int p = from;
        // Each box needs 8 bytes for its size and type. Trailing bytes fewer than 8 before [to]
        // are skipped without error.
        while (p + 8 <= to) {
            long size = u32(b, p);
            String type = new String(b, p + 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1) { // A 64-bit size follows the fourcc.
                if (to - p < 16) throw new IOException("bad box " + type);
                // With a 64-bit size the header grows to 16 bytes, and the later checks use that
                // larger minimum.
                size = (u32(b, p + 8) << 32) | u32(b, p + 12);
                header = 16;
            }
            // Only mdat is trimmed. An mdat at p=100 that claims 5000 bytes when to=1000 becomes
            // 900 bytes long, so a cut-off file still yields its media box. Any other overlong box
            // throws. A size of 0 fails the next check, even for mdat.
            if (size > to - p && size >= header && type.equals("mdat")) size = to - p;
            if (size < header || size > to - p) throw new IOException("bad box " + type);
            out.add(new Box(type, p, p + header, (int) (p + size)));
            // Size is at least the header of 8 or 16 bytes, so p always moves forward and the loop
            // ends.
            p += (int) size;
        }
        return out;
    }

    /** The first child of {@code parent} with the type {@code type}, or null. */
    static Box child(byte[] b, Box parent, String type) throws IOException {
        // Only direct children are searched, and the parent's payload is parsed again on every
        // call.
        for (Box c : boxes(b, parent.body(), parent.end())) if (c.type().equals(type)) return c;
        return null;
    }

    /** Guarantees [bytes] remain in the box's payload. */
    static void need(Box box, int bytes) throws IOException {
        if (box.end() - box.body() < bytes) throw new IOException("box " + box.type() + " is cut short");
    }

    /** The fullbox version byte, after checking the payload holds [v0] bytes for version 0 or [v1] for version 1. */
    static int version(byte[] b, Box box, int v0, int v1) throws IOException {
        // Checking the smaller length first makes the version byte itself readable. The second
        // check then applies the length that the version read needs. Any version other than 1 is
        // held to [v0], including a byte above 127, which reads as negative.
        need(box, Math.min(v0, v1));
        int v = b[box.body()];
        need(box, v == 1 ? v1 : v0);
        return v;
    }

    /** A big-endian unsigned 32-bit read. */
    static long u32(byte[] b, int p) {
        // Masking each byte with 0xFFL keeps it unsigned, so the result lies in 0 to 2^32-1.
        return ((b[p] & 0xFFL) << 24) | ((b[p + 1] & 0xFFL) << 16) | ((b[p + 2] & 0xFFL) << 8) | (b[p + 3] & 0xFFL);
    }

    /** A big-endian unsigned 64-bit read. */
    static long u64(byte[] b, int p) {
        return (u32(b, p) << 32) | u32(b, p + 4);
    }

    /** A big-endian unsigned 16-bit read. */
    static int u16(byte[] b, int p) {
        return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
    }

    /** The four-character code at [p]. */
    static String fourcc(byte[] b, int p) {
        return new String(b, p, 4, StandardCharsets.ISO_8859_1);
    }
}
