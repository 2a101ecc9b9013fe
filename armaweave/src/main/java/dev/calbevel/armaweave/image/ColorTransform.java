/*
 * Converts 8-bit ARGB pixels through a color pipeline: each channel is looked up in its own
 * linearization table, mixed by the matrix, and encoded back to sRGB by interpolating a shared
 * precomputed table. The constructor decides once whether the whole pipeline changes nothing, and
 * apply and converted use that flag to skip the work.
 */
package dev.calbevel.armaweave.image;

/**
 * Per-channel linearization curves plus a 3x3 matrix, re-encoded to sRGB.
 * {@link #isIdentity()} reports a transform that returns every 8-bit value
 * unchanged, so callers can skip it.
 */
final class ColorTransform {
    /**
     * The table has STEPS + 1 entries, so the interpolation's i + 1 is always in range.
     */
    private static final int STEPS = 4096;
    /* sRGB encode table over [0, 1], precomputed so the per-pixel path needs
       no pow(). */
    private static final float[] ENCODE = new float[STEPS + 1];

    static {
        for (int i = 0; i <= STEPS; i++)
            ENCODE[i] = (float) (255 * srgbEncode(i / (double) STEPS));
    }

    static double srgbEncode(double v) {
        return v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
    }

    static double srgbDecode(double v) {
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    /* Linear value to an 8-bit code (as float), interpolated in the ENCODE
       table; NaN and non-positive values give 0. */
    private static float encode(float v) {
        // Written as a negation so NaN also returns 0.
        if (!(v > 0)) return 0;
        if (v >= 1) return 255;
        float f = v * STEPS;
        int i = (int) f;
        // Example: v = 0.5 gives f = 2048 and a zero fraction, so the result is ENCODE[2048]
        // exactly. Since v < 1, i is at most 4095.
        return ENCODE[i] + (ENCODE[i + 1] - ENCODE[i]) * (f - i);
    }

    private final float[][] lin; // per input channel, indexed by 8-bit value
    private final float[] m;     // row-major 3x3
    private final boolean identity;

    ColorTransform(float[] r, float[] g, float[] b, double[] matrix) {
        // The curve arrays are kept as passed and must hold 256 entries each; identity is decided
        // once, here.
        this.lin = new float[][] {r, g, b};
        m = new float[9];
        for (int i = 0; i < 9; i++) m[i] = (float) matrix[i];
        boolean same = true;
        // i % 4 == 0 picks indices 0, 4 and 8, the diagonal of the row-major 3x3.
        for (int i = 0; i < 9; i++) same &= Math.abs(m[i] - (i % 4 == 0 ? 1 : 0)) < 0.002;
        for (int c = 0; c < 3 && same; c++)
            for (int i = 0; i < 256; i++)
                same &= Math.abs(encode(lin[c][i]) - i) <= 0.501f;
        identity = same;
    }

    boolean isIdentity() {
        return identity;
    }

    int convert(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        float lr = lin[0][r], lg = lin[1][g], lb = lin[2][b];
        // encode returns 0 to 255, so adding 0.5 and truncating rounds to the nearest code.
        int or = (int) (encode(m[0] * lr + m[1] * lg + m[2] * lb) + 0.5f);
        int og = (int) (encode(m[3] * lr + m[4] * lg + m[5] * lb) + 0.5f);
        int ob = (int) (encode(m[6] * lr + m[7] * lg + m[8] * lb) + 0.5f);
        // Alpha passes through untouched.
        return (argb & 0xFF00_0000) | (or << 16) | (og << 8) | ob;
    }

    void apply(int[] argb) {
        if (identity) return;
        for (int i = 0; i < argb.length; i++) argb[i] = convert(argb[i]);
    }

    /** A converted copy, leaving the input untouched; the input itself when
        the transform is the identity. */
    int[] converted(int[] argb) {
        // The identity case returns the same array, so writing into the result also writes into
        // the input.
        if (identity) return argb;
        int[] out = new int[argb.length];
        for (int i = 0; i < out.length; i++) out[i] = convert(argb[i]);
        return out;
    }
}
