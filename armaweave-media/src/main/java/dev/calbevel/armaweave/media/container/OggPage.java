/*
 * Reads an Ogg page header in place. bytes holds the 27-byte fixed header, the lacing table and
 * the body, and at is the page's file offset. Flags are at byte 5, the granule at 6, the serial at
 * 14 and the sequence at 18, all little-endian.
 */
package dev.calbevel.armaweave.media.container;

import java.util.Arrays;

/** One page header and its raw span. */
record OggPage(long at, byte[] bytes, int segments) {
    boolean continued() { return (bytes[5] & 0x01) != 0; }
    boolean bos() { return (bytes[5] & 0x02) != 0; }
    boolean eos() { return (bytes[5] & 0x04) != 0; }
    long granule() { return le64(bytes, 6); }
    int serial() { return le32(bytes, 14); }
    long seq() { return le32(bytes, 18) & 0xffffffffL; }
    int lacing(int i) { return bytes[27 + i] & 0xff; }
    /** Where the body begins inside {@link #bytes}. */
    int bodyStart() { return 27 + segments; }
    /** The offset just past this page. */
    long next() { return at + bytes.length; }

    /** The page's first packet, empty when it does not end on this page. */
    byte[] firstPacket() {
        // Sums lacing values up to the first one under 255. If every segment is 255, the packet
        // runs past this page.
        int n = 0;
        int i = 0;
        while (i < segments) {
            n += lacing(i);
            if (lacing(i) < 255) break;
            i++;
        }
        if (i == segments) return new byte[0];
        return Arrays.copyOfRange(bytes, bodyStart(), bodyStart() + n);
    }

    static int le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8
                | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    static long le64(byte[] b, int at) {
        return (le32(b, at) & 0xffffffffL) | ((long) le32(b, at + 4) << 32);
    }
}
