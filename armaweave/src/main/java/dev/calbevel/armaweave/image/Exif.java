/*
 * Reads the EXIF orientation from JPEG or PNG bytes and remaps ARGB pixels to match it.
 * orientation sniffs the container and walks JPEG segments or PNG chunks until it finds an EXIF
 * payload, then hands that TIFF byte range to tiff, which reads IFD0 through the endian-aware
 * reader u. For a zTXt text profile, rawProfile first inflates and hex-decodes it. Every failure
 * collapses to 1, so a caller can pass the result straight to apply, which returns the input array
 * for 1 and a new array otherwise.
 */
package dev.calbevel.armaweave.image;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Inflater;

/**
 * EXIF orientation. Scans the container for the TIFF block -- JPEG: the APP1
 * 'Exif' segment; PNG: the 'eXIf' chunk or a zTXt "Raw profile type exif" --
 * and returns only tag 0x0112 (the orientation, 1..8). A missing or unreadable
 * tag returns 1 ("no transform"). Bounded: early-out segment walk, short IFD0.
 */
final class Exif {
    private Exif() {}

    /** EXIF orientation 1..8 for supported containers, else 1. */
    static int orientation(byte[] b) {
        // JPEG: FF D8, then segments until the EXIF APP1 or the start of scan.
        if (b.length > 4 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            // p starts after the two-byte SOI; each segment is FF, a marker byte, then a
            // big-endian length that counts its own two bytes but not the marker, hence the step
            // of 2 + len.
            int p = 2;
            while (p + 4 <= b.length && (b[p] & 0xff) == 0xFF) {
                int marker = b[p + 1] & 0xff;
                int len = ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
                // A length below 2 cannot even cover its own field, so the walk treats the data as
                // corrupt and gives up.
                if (marker == 0xDA || len < 2) return 1;                  // SOS: no EXIF beyond pixels
                if (marker == 0xE1 && len >= 14 && p + 8 <= b.length
                        && b[p + 4] == 'E' && b[p + 5] == 'x' && b[p + 6] == 'i' && b[p + 7] == 'f') {
                    // Example: an APP1 at p=2 has its length at 4..5, "Exif" at 6..9 and two NULs,
                    // so the TIFF header starts at 12; end is clamped to the segment's end or the
                    // array's end.
                    return tiff(b, p + 10, Math.min(b.length, p + 2 + len)); // TIFF header after "Exif\0\0"
                }
                p += 2 + len;
            }
            return 1;
        }
        // PNG: chunks (len, type, data, crc). eXIf carries TIFF data; zTXt may carry
        // the zlib-deflated "Raw profile type exif" text form.
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
            // 8 skips the PNG signature, of which only the first two bytes are checked.
            int p = 8;
            // Every chunk carries 12 bytes of framing: 4 for the length, 4 for the type and 4 for
            // the CRC.
            while (p + 12 <= b.length) {
                // The first byte is widened to long before shifting, so a length with its top bit
                // set stays positive and the bounds test below ends the walk.
                long len = ((long) (b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16)
                        | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
                String type = new String(b, p + 4, 4, StandardCharsets.ISO_8859_1);
                if (type.equals("eXIf")) {
                    return tiff(b, p + 8, (int) Math.min(b.length, p + 8 + len));
                }
                // A zTXt is only inspected when it lies wholly in the buffer; a result of 0 means
                // "not EXIF", and the walk goes on to later chunks.
                if (type.equals("zTXt") && p + 12 + len <= b.length) {
                    int o = rawProfile(b, p + 8, (int) len);
                    if (o > 0) return o;
                }
                // Metadata placed after the first IDAT is never searched.
                if (type.equals("IDAT") || len < 0 || p + 12 + len > b.length) return 1;
                // Example: the 13-byte IHDR at p=8 moves p to 8 + 12 + 13 = 33.
                p += 12 + (int) len;
            }
        }
        return 1;
    }

    /** Orientation from a zTXt "Raw profile type exif": "\nexif\n<len>\n<hex>"
     *  behind a NUL-terminated keyword. 0 when it is not EXIF or undecodable. */
    private static int rawProfile(byte[] b, int at, int len) {
        // k stops at the NUL ending the keyword; without one it reaches the end of the data and
        // the keyword test fails.
        int k = at;
        while (k < at + len && b[k] != 0) k++;
        if (!new String(b, at, k - at, StandardCharsets.ISO_8859_1).equals("Raw profile type exif")
                || k + 2 >= at + len) return 0;
        try {
            Inflater in = new Inflater();
            in.setInput(b, k + 2, at + len - k - 2);            // skip keyword NUL + method byte
            // The output budget is 20 times the compressed size, at least 64 KiB, e.g. len 1000
            // gives 65536 and len 10000 gives 200000.
            long cap = Math.min(Math.max(len * 20L, 65536L), 2147483639L);
            // The buffer starts at up to 64 KiB and doubles towards cap, e.g. 65536, 131072, then
            // 200000.
            byte[] out = new byte[(int) Math.min(cap, 65536L)];
            int n = 0;
            while (!in.finished() && n < cap) {
                if (n == out.length)
                    out = Arrays.copyOf(out, (int) Math.min(cap, 2L * out.length));
                int r = in.inflate(out, n, out.length - n);
                // Zero output while the inflater wants input or a dictionary means a truncated or
                // unusable stream; breaking avoids looping forever.
                if (r == 0 && (in.needsInput() || in.needsDictionary())) break;
                n += r;
            }
            in.end();
            String t = new String(out, 0, n, StandardCharsets.ISO_8859_1);
            // strip drops the leading newline, and the limit of 3 keeps the whole multi-line hex
            // body in the third element, e.g. "\nexif\n 120\n4578..." gives "exif", " 120",
            // "4578...".
            String[] lines = t.strip().split("\\n", 3);         // exif / <len> / hex
            if (lines.length < 3) return 0;
            // Removing whitespace rejoins wrapped hex lines; an odd trailing digit is dropped by
            // the halving, and a non-hex pair throws, which the catch turns into 0.
            String hex = lines[2].replaceAll("\\s", "");
            byte[] d = new byte[hex.length() / 2];
            for (int i = 0; i < d.length; i++)
                d[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            int off = d.length > 6 && d[0] == 'E' && d[1] == 'x' && d[2] == 'i' && d[3] == 'f' ? 6 : 0;
            int o = tiff(d, off, d.length);                     // tolerate a redundant "Exif\0\0"
            // A result of 1 is reported as 0 so that orientation keeps scanning later chunks
            // instead of stopping here.
            return o > 1 ? o : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Walk the TIFF IFD0 [at, end): endianness, first-IFD offset, then 0x0112. */
    private static int tiff(byte[] b, int at, int end) {
        if (at + 8 > end) return 1;
        // Any first byte other than 'I' is read as big-endian.
        boolean le = b[at] == 'I';                 // "II" little, "MM" big
        // The IFD offset is relative to the TIFF header, e.g. offset 8 with at=12 puts IFD0 at 20.
        int ifd = (int) Math.min(end, at + u(b, at + 4, 4, le));
        if (ifd + 2 > end) return 1;
        int n = (int) u(b, ifd, 2, le);
        // Entries are 12 bytes after a 2-byte count; the loop also stops at the first entry that
        // would cross end, so a large count stays in range.
        for (int i = 0; i < n && ifd + 2 + i * 12 + 12 <= end; i++) {
            int e = ifd + 2 + i * 12;
            if (u(b, e, 2, le) == 0x0112) {          // SHORT, count 1, value inline
                // The value is read as a 2-byte SHORT at entry offset 8 in the file's byte order;
                // values outside 1..8 fall back to 1.
                int v = (int) u(b, e + 8, 2, le);
                return v >= 1 && v <= 8 ? v : 1;
            }
        }
        return 1;
    }

    private static long u(byte[] b, int p, int n, boolean le) {
        long v = 0;
        // Byte i of the result lands at bit 8i, taken from the front for little-endian and from
        // the back otherwise, e.g. bytes 00 2A give 0x2A00 or 0x002A.
        for (int i = 0; i < n; i++) v |= (long) (b[p + (le ? i : n - 1 - i)] & 0xff) << (8 * i);
        return v;
    }

    /** Apply an orientation to ARGB pixels: returns the transformed array
     *  (for 5..8 the caller swaps w/h). */
    static int[] apply(int[] px, int w, int h, int o) {
        // Values above 8 reach the default branch and are treated as 8.
        if (o <= 1) return px;
        boolean swap = o >= 5;
        // nw is the output row stride, which is h when width and height swap.
        int nw = swap ? h : w;
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int nx, ny;
                switch (o) {
                    case 2 -> { nx = w - 1 - x; ny = y; }            // mirror horizontal
                    case 3 -> { nx = w - 1 - x; ny = h - 1 - y; }    // rotate 180
                    case 4 -> { nx = x; ny = h - 1 - y; }            // mirror vertical
                    case 5 -> { nx = y; ny = x; }                    // transpose
                    case 6 -> { nx = h - 1 - y; ny = x; }            // rotate 90 CW
                    case 7 -> { nx = h - 1 - y; ny = w - 1 - x; }    // transverse
                    default -> { nx = y; ny = w - 1 - x; }           // rotate 270 CW
                }
                // Example with o=6, w=3, h=2: source (0,0) maps to nx=1, ny=0 in a 2-wide output,
                // so the top-left pixel ends up top-right.
                out[ny * nw + nx] = px[y * w + x];
            }
        return out;
    }
}
