/*
 * The mode table ends the setup header, just before the framing bit, so the packet is read bit by
 * bit from its end. read() finds the framing bit, then counts trailing 41-bit entries that look
 * like modes: mapping up to 63 and both 16-bit fields zero. It keeps a count that the preceding 6
 * bits confirm, and rereads that many entries for their block flags.
 */
package dev.calbevel.armaweave.media.container;

/** Finds a Vorbis setup header's modes and whether each uses the long
 *  block, reading the packet backwards from its framing bit. */
final class OggVorbisModes {
    private final byte[] bytes;
    private int bit;

    private OggVorbisModes(byte[] setup) {
        // Reversing the bytes and reading each most-significant bit first walks the original bits
        // from the last one backwards.
        bytes = new byte[setup.length];
        for (int i = 0; i < setup.length; i++) {
            bytes[i] = setup[setup.length - 1 - i];
        }
    }

    /** The setup header packet's modes with their block-size bits, or
     *  {@code null} when none can be found. */
    static boolean[] read(byte[] setup) {
        OggVorbisModes reader = new OggVorbisModes(setup);
        int framing = -1;
        while (reader.left() > 97) {
            // Zero padding before the framing bit is skipped.
            if (reader.bits(1) != 1) continue;
            framing = reader.bit;
            break;
        }
        if (framing < 0) return null;
        int count = 0;
        int found = 0;
        while (reader.left() >= 97 && reader.bits(8) <= 0x3F
                && reader.bits(16) == 0 && reader.bits(16) == 0) {
            reader.bit++;
            if (++count > 64) break;
            int saved = reader.bit;
            // Peeks at the 6-bit count that would precede this many modes; the last match wins.
            if (reader.bits(6) + 1 == count) found = count;
            reader.bit = saved;
        }
        if (found == 0 || found > 63) return null;
        reader.bit = framing;
        boolean[] modes = new boolean[found];
        for (int i = found - 1; i >= 0; i--) {
            // Skips the 8-bit mapping and two 16-bit fields to the block flag; entries come
            // last-first, so the array fills from its end.
            reader.bit += 40;
            modes[i] = reader.bits(1) == 1;
        }
        return modes;
    }

    private int left() { return bytes.length * 8 - bit; }

    private int bits(int n) {
        int value = 0;
        for (int i = 0; i < n; i++, bit++) {
            int byteIndex = bit >> 3;
            int b = byteIndex < bytes.length
                    ? bytes[byteIndex] >> (7 - (bit & 7)) & 1 : 0;
            value = value << 1 | b;
        }
        return value;
    }
}
