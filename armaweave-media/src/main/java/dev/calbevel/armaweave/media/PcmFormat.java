/*
 * Parses codec strings into a kind, a bit width and a byte order, then converts raw sample bytes
 * into little-endian S16 or F32 output. convert picks a helper per kind: G.711 codes go through
 * tables filled once in the static initializer, 8 and 16 bit integers become S16, and wider
 * integers and floats become F32. Each helper reads n whole samples starting at from and writes
 * sample i at i times the output width through put16 or putFloat.
 */
package dev.calbevel.armaweave.media;

import java.util.Locale;

/**
 * An uncompressed audio layout named by a codec string, and how to turn samples in it
 * into the interleaved {@code S16} or {@code F32} the output takes.
 */
public record PcmFormat(PcmFormat.Kind kind, int bits, boolean bigEndian) {

    public enum Kind { UNSIGNED, SIGNED, FLOAT, ALAW, ULAW }

    // G.711 expansion tables, one entry per code byte.
    private static final short[] ALAW = new short[256];
    private static final short[] ULAW = new short[256];
    static {
        // Every possible code byte is expanded once at class load, so convert does one table
        // lookup per sample.
        for (int i = 0; i < 256; i++) {
            ALAW[i] = (short) alaw(i);
            ULAW[i] = (short) ulaw(i);
        }
    }

    /**
     * The layout a codec string names ({@code alaw}, {@code ulaw}, or {@code pcm-}
     * followed by {@code u}, {@code s} or {@code f}, the bit width and an optional
     * {@code be}), or {@code null} when it names none. Surrounding whitespace and
     * case are ignored.
     */
    public static PcmFormat of(String codecString) {
        if (codecString == null) return null;
        String s = codecString.strip().toLowerCase(Locale.ROOT);
        if (s.equals("alaw")) return new PcmFormat(Kind.ALAW, 8, false);
        if (s.equals("ulaw")) return new PcmFormat(Kind.ULAW, 8, false);
        // The length check needs at least a kind letter and one digit after the prefix; pcm-s, for
        // example, is rejected here.
        if (!s.startsWith("pcm-") || s.length() < 6) return null;
        // Only a trailing be is recognised. Any other suffix, such as le, stays in the number and
        // makes parseInt fail, so pcm-s16le gives null.
        boolean big = s.endsWith("be");
        String body = big ? s.substring(4, s.length() - 2) : s.substring(4);
        if (body.isEmpty()) return null;
        Kind kind = switch (body.charAt(0)) {
            case 'u' -> Kind.UNSIGNED;
            case 's' -> Kind.SIGNED;
            case 'f' -> Kind.FLOAT;
            default -> null;
        };
        int bits;
        try {
            // For pcm-s24be the body is s24, so bits is 24 and big is true.
            bits = Integer.parseInt(body.substring(1));
        } catch (NumberFormatException e) {
            return null;
        }
        if (kind == null || !valid(kind, bits)) return null;
        // byte order means nothing for single-byte samples
        if (big && bits == 8) return null;
        return new PcmFormat(kind, bits, big);
    }

    /** The widths allowed for each family: U8; S at 8, 16, 24 and 32; F32 and F64. */
    private static boolean valid(Kind kind, int bits) {
        return switch (kind) {
            case UNSIGNED -> bits == 8;
            case SIGNED -> bits == 8 || bits == 16 || bits == 24 || bits == 32;
            case FLOAT -> bits == 32 || bits == 64;
            default -> false;
        };
    }

    /** A validated layout from its parts. */
    public static PcmFormat of(Kind kind, int bits, boolean bigEndian) {
        if (kind == Kind.ALAW || kind == Kind.ULAW) return new PcmFormat(kind, 8, false);
        // Unlike the string parser, this factory turns a big-endian request for 8 bits into
        // little-endian instead of rejecting it.
        return valid(kind, bits) ? new PcmFormat(kind, bits, bigEndian && bits > 8) : null;
    }

    /** The codec string for this layout, for diagnostics. */
    public String codecString() {
        return switch (kind) {
            case ALAW -> "alaw";
            case ULAW -> "ulaw";
            default -> "pcm-" + (kind == Kind.UNSIGNED ? 'u' : (kind == Kind.SIGNED ? 's' : 'f'))
                    + bits + (bigEndian ? "be" : "");
        };
    }

    public int bytesPerSample() {
        // The factories give G.711 layouts 8 bits, so one code byte is one sample.
        return this.bits / 8;
    }

    /** The output layout: S16 for G.711 and integers up to 16 bits, F32 otherwise. */
    public AudioData.Format output() {
        return (kind == Kind.SIGNED || kind == Kind.UNSIGNED) && bits <= 16
                || kind == Kind.ALAW || kind == Kind.ULAW
                ? AudioData.Format.S16 : AudioData.Format.F32;
    }

    /**
     * Converts {@code length} bytes of this layout starting at {@code from} into
     * little-endian samples in the {@link #output()} layout.
     */
    public byte[] convert(byte[] in, int from, int length) {
        // Trailing bytes that do not fill a sample are ignored: 7 bytes of S16 input give n = 3.
        int n = length / bytesPerSample();
        byte[] out = new byte[n * output().bytesPerSample()];
        switch (kind) {
            case ALAW -> table(in, from, n, out, ALAW);
            case ULAW -> table(in, from, n, out, ULAW);
            case UNSIGNED -> eight(in, from, n, out, 128);
            case SIGNED -> {
                if (bits == 8) eight(in, from, n, out, 0);
                else if (bits == 16) sixteen(in, from, n, out);
                else wide(in, from, n, out);
            }
            case FLOAT -> real(in, from, n, out);
        }
        return out;
    }

    /** Unsigned rides up at {@code << 8}, which holds exactly midpoint at zero: 255 is
     *  0x7F00, short of full scale by the one step that centres silence. */
    private static void eight(byte[] in, int from, int n, byte[] out, int bias) {
        // Signed 8 bit input also passes through the & 0xff, so -1 becomes 255 << 8; put16 keeps
        // only the low 16 bits, 0xFF00, which reads back as -256.
        for (int i = 0; i < n; i++) put16(out, i, ((in[from + i] & 0xff) - bias) << 8);
    }

    private void sixteen(byte[] in, int from, int n, byte[] out) {
        for (int i = 0; i < n; i++) {
            int a = in[from + 2 * i] & 0xff, b = in[from + 2 * i + 1] & 0xff;
            // The output is little-endian, so a little-endian source is copied byte for byte,
            // while a big-endian one has its two bytes swapped.
            put16(out, i, bigEndian ? (a << 8) | b : (b << 8) | a);
        }
    }

    /** 24 and 32 bit integers to floats in [-1, 1): {@code v << 8 >> 8} sign-extends
     *  a 24 bit sample, and a 32 bit one is signed as read. */
    private void wide(byte[] in, int from, int n, byte[] out) {
        int w = bits / 8;
        for (int i = 0; i < n; i++) {
            int p = from + w * i;
            int v = 0;
            for (int k = 0; k < w; k++) {
                // Bytes are gathered most significant first, so big-endian sources are read
                // forward and little-endian ones backward from the last byte.
                v = (v << 8) | (in[bigEndian ? p + k : p + w - 1 - k] & 0xff);
            }
            if (bits == 24) v = v << 8 >> 8;
            // The divisors are 2^23 and 2^31, so the most negative sample maps to exactly -1 and
            // the largest positive one to just under 1. A 24 bit 0xFFFFFF becomes -1 after sign
            // extension and then about -1.2e-7.
            putFloat(out, i, (float) (v / (bits == 24 ? 8388608.0 : 2147483648.0)));
        }
    }

    private void real(byte[] in, int from, int n, byte[] out) {
        int w = bits / 8;
        for (int i = 0; i < n; i++) {
            int p = from + w * i;
            long v = 0;
            for (int k = 0; k < w; k++) {
                v = (v << 8) | (in[bigEndian ? p + k : p + w - 1 - k] & 0xff);
            }
            // The assembled bits are read as the IEEE value. 64 bit samples are then narrowed to
            // float, which loses precision and sends values beyond float range to infinity.
            putFloat(out, i, bits == 32 ? Float.intBitsToFloat((int) v)
                    : (float) Double.longBitsToDouble(v));
        }
    }

    /** A G.711 byte expands to at most 14 significant bits, so the table entry
     *  is exact rather than rounded. */
    private static void table(byte[] in, int from, int n, byte[] out, short[] map) {
        for (int i = 0; i < n; i++) put16(out, i, map[in[from + i] & 0xff]);
    }

    private static void put16(byte[] out, int i, int v) {
        // Writes the low byte first and keeps only bits 0 to 15 of v.
        out[2 * i] = (byte) v;
        out[2 * i + 1] = (byte) (v >> 8);
    }

    private static void putFloat(byte[] out, int i, float f) {
        int v = Float.floatToRawIntBits(f);
        // Four bytes, least significant first, to match the little-endian output.
        for (int k = 0; k < 4; k++) out[4 * i + k] = (byte) (v >> (8 * k));
    }

    /** A-law expansion: XOR 0x55, segment in bits 4 to 6, mantissa in the low nibble. */
    private static int alaw(int code) {
        int a = code ^ 0x55;
        int seg = (a & 0x70) >> 4;
        int mag = (a & 0x0F) << 4;
        // Worked example: code 0x55 gives a = 0, segment 0 and mantissa 0, so mag is 8, and the
        // clear sign bit makes the result -8.
        mag = seg == 0 ? mag + 8 : (mag + 0x108) << (seg - 1);
        return (a & 0x80) != 0 ? mag : -mag;
    }

    /** mu-law expansion: one's complement of the code, with a bias of 0x84. */
    private static int ulaw(int code) {
        int u = (~code) & 0xFF;
        int mag = ((((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4));
        // Worked example: code 0xFF gives u = 0, so mag is 0x84 and the result is 0.
        return (u & 0x80) != 0 ? 0x84 - mag : mag - 0x84;
    }
}
