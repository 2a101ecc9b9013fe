/*
 * Converts between the record and an 18-byte little-endian header followed by codec-private bytes.
 * write lays out the header and appends extra. parse rebuilds a record from such a buffer and
 * returns null when the header is incomplete.
 */
package dev.calbevel.armaweave.media.wire;

import java.util.Arrays;

/**
 * WAVEFORMATEX as the sideband carries it: tag, channels, rate and block fields, then the
 * codec-private bytes.
 */
public record WaveFormat(int tag, int channels, int sampleRate, int bytesPerSecond, int blockAlign, int bitsPerSample, byte[] extra) {
    /** WMA version 1. */
    public static final int WMA_V1 = 0x160;
    /** WMA version 2. */
    public static final int WMA_V2 = 0x161;
    /** WMA Professional. */
    public static final int WMA_PRO = 0x162;
    /** MPEG audio layer II. */
    public static final int MP2 = 0x50;

    /**
     * 18-byte little-endian header: int16 tag and channels, int32 sample rate and bytes per
     * second, int16 block align, bits per sample and extra size.
     */
    private static final int HEADER = 18;

    /** Serialize to the wire layout. */
    public byte[] write() {
        byte[] b = new byte[HEADER + extra.length];
        put(b, 0, 2, tag);
        put(b, 2, 2, channels);
        put(b, 4, 4, sampleRate);
        put(b, 8, 4, bytesPerSecond);
        put(b, 12, 2, blockAlign);
        put(b, 14, 2, bitsPerSample);
        // The extra-size field comes from the array length, so it always matches the bytes
        // appended.
        put(b, 16, 2, extra.length);
        System.arraycopy(extra, 0, b, HEADER, extra.length);
        return b;
    }

    /** Parse the wire layout, or null when {@code b} holds no complete header. */
    public static WaveFormat parse(byte[] b) {
        if (b == null || b.length < HEADER) {
            return null;
        }
        // The declared extra size is clamped to the bytes actually present, so a short buffer
        // gives a shorter extra instead of an exception. Example: a declared 22 in a 30-byte array
        // yields 12 extra bytes.
        int cb = Math.min(get(b, 16, 2), b.length - HEADER);
        return new WaveFormat(get(b, 0, 2), get(b, 2, 2), get(b, 4, 4), get(b, 8, 4), get(b, 12, 2), get(b, 14, 2), Arrays.copyOfRange(b, HEADER, HEADER + cb));
    }

    /** Write {@code n} little-endian bytes of {@code v} at {@code at}. */
    private static void put(byte[] b, int at, int n, int v) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    /** Read {@code n} little-endian bytes at {@code at}, unsigned. */
    private static int get(byte[] b, int at, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            // Masking with 0xFF stops sign extension. Two-byte fields come out as 0 to 65535,
            // while a four-byte field with its top bit set becomes a negative int.
            v |= (b[at + i] & 0xFF) << (8 * i);
        }
        return v;
    }
}
