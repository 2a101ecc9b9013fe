/*
 * Builds sRGB ColorTransforms from the colour descriptions images carry: an ICC profile of the
 * matrix/TRC kind (rXYZ, gXYZ, bXYZ and their rTRC, gTRC, bTRC curves, or a gray kTRC), primaries
 * and a white point as xy chromaticities with a gamma, or the same with a ready transfer table.
 * White points are adapted to sRGB's D65 with the Bradford transform. A profile of any other kind
 * (LUT based, CMYK) gives null, so the image is left as it is.
 */
package dev.calbevel.armaweave.image;

import java.nio.charset.StandardCharsets;

/** ICC profile and chromaticity reading into sRGB transforms. */
final class IccProfile {

    private IccProfile() {}

    /** sRGB's primaries and white: red, green, blue, white as x, y pairs. */
    static final double[] SRGB_XY = {0.64, 0.33, 0.30, 0.60, 0.15, 0.06, 0.3127, 0.3290};

    private static final double[] BRADFORD = {
        0.8951, 0.2664, -0.1614, -0.7502, 1.7135, 0.0367, 0.0389, -0.0685, 1.0296};
    private static final double[] D50 = {0.9642, 1.0, 0.8249};
    private static final double[] XYZ_TO_SRGB = {
        3.2404542, -1.5371385, -0.4985314, -0.9692660, 1.8760108, 0.0415560,
        0.0556434, -0.2040259, 1.0572252};

    /** A transform from a profile's bytes, or null for a profile it cannot use. */
    static ColorTransform toSrgb(byte[] icc) {
        if (icc == null || icc.length < 132) return null;
        String space = new String(icc, 16, 4, StandardCharsets.ISO_8859_1);
        int count = be32(icc, 128);
        int[] at = new int[7], len = new int[7];
        String[] names = {"rXYZ", "gXYZ", "bXYZ", "rTRC", "gTRC", "bTRC", "kTRC"};
        for (int i = 0; i < count && 132 + 12 * i + 12 <= icc.length; i++) {
            int o = 132 + 12 * i;
            String sig = new String(icc, o, 4, StandardCharsets.ISO_8859_1);
            for (int k = 0; k < names.length; k++) {
                if (names[k].equals(sig)) {
                    at[k] = be32(icc, o + 4);
                    len[k] = be32(icc, o + 8);
                }
            }
        }
        for (int k = 0; k < 7; k++) if (at[k] < 0 || len[k] < 0 || at[k] > icc.length - len[k]) return null;
        if (space.equals("GRAY") && len[6] > 0) {
            float[] k = curve(icc, at[6], len[6]);
            return k == null ? null : new ColorTransform(k, k, k, new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1});
        }
        if (!space.equals("RGB ")) return null;
        for (int k = 0; k < 6; k++) if (len[k] < 12) return null;
        double[] m = new double[9];
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 3; r++) m[r * 3 + c] = s15(icc, at[c] + 8 + 4 * r);
        }
        float[] r = curve(icc, at[3], len[3]), g = curve(icc, at[4], len[4]), b = curve(icc, at[5], len[5]);
        if (r == null || g == null || b == null) return null;
        // The profile's columns are already adapted to its D50 connection space.
        return new ColorTransform(r, g, b, multiply(XYZ_TO_SRGB, multiply(adapt(D50), m)));
    }

    /** From r, g, b, white xy and a file gamma (0.45455 for a 2.2 display gamma). */
    static ColorTransform fromChromaticities(double[] xy, double gamma) {
        float[] t = new float[256];
        for (int i = 0; i < 256; i++) t[i] = (float) Math.pow(i / 255.0, 1 / gamma);
        return fromCurve(xy, t);
    }

    /** From r, g, b, white xy and a table from each 8-bit value to linear light. */
    static ColorTransform fromCurve(double[] xy, float[] t) {
        double[] white = xyz(xy[6], xy[7]);
        double[] p = new double[9];
        for (int c = 0; c < 3; c++) {
            double[] v = xyz(xy[2 * c], xy[2 * c + 1]);
            for (int r = 0; r < 3; r++) p[r * 3 + c] = v[r];
        }
        // Scale each primary so that full red, green and blue add up to the white point.
        double[] s = apply(invert(p), white);
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) p[r * 3 + c] *= s[c];
        return new ColorTransform(t, t, t, multiply(XYZ_TO_SRGB, multiply(adapt(white), p)));
    }

    private static double[] xyz(double x, double y) {
        return new double[]{x / y, 1, (1 - x - y) / y};
    }

    /** Bradford adaptation from {@code white} to D65. */
    private static double[] adapt(double[] white) {
        double[] d65 = xyz(0.3127, 0.3290);
        double[] from = apply(BRADFORD, white), to = apply(BRADFORD, d65);
        double[] scale = {to[0] / from[0], 0, 0, 0, to[1] / from[1], 0, 0, 0, to[2] / from[2]};
        return multiply(invert(BRADFORD), multiply(scale, BRADFORD));
    }

    /** A curv or para tag as a table from each 8-bit value to linear light. */
    private static float[] curve(byte[] b, int o, int len) {
        String type = new String(b, o, 4, StandardCharsets.ISO_8859_1);
        float[] t = new float[256];
        if (type.equals("curv")) {
            int n = be32(b, o + 8);
            if (n < 0 || 12 + 2L * n > len) return null;
            for (int i = 0; i < 256; i++) {
                double v = i / 255.0;
                if (n == 0) t[i] = (float) v;
                else if (n == 1) t[i] = (float) Math.pow(v, u16(b, o + 12) / 256.0);
                else {
                    double pos = v * (n - 1);
                    int k = Math.min((int) pos, n - 2);
                    double a = u16(b, o + 12 + 2 * k), c = u16(b, o + 14 + 2 * k);
                    t[i] = (float) ((a + (c - a) * (pos - k)) / 65535.0);
                }
            }
            return t;
        }
        if (type.equals("para")) {
            int fn = u16(b, o + 8);
            int[] counts = {1, 3, 4, 5, 7};
            if (fn > 4 || 12 + 4 * counts[fn] > len) return null;
            double[] p = new double[7];
            for (int i = 0; i < counts[fn]; i++) p[i] = s15(b, o + 12 + 4 * i);
            double g = p[0], a = p[1], bb = p[2], c = p[3], d = p[4], e = p[5], f = p[6];
            for (int i = 0; i < 256; i++) {
                double x = i / 255.0;
                double y = switch (fn) {
                    case 0 -> Math.pow(x, g);
                    case 1 -> x >= -bb / a ? Math.pow(a * x + bb, g) : 0;
                    case 2 -> x >= -bb / a ? Math.pow(a * x + bb, g) + c : c;
                    case 3 -> x >= d ? Math.pow(a * x + bb, g) : c * x;
                    default -> x >= d ? Math.pow(a * x + bb, g) + e : c * x + f;
                };
                t[i] = (float) y;
            }
            return t;
        }
        return null;
    }

    private static double[] multiply(double[] a, double[] b) {
        double[] out = new double[9];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                out[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c];
        return out;
    }

    private static double[] apply(double[] m, double[] v) {
        return new double[]{
            m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
            m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
            m[6] * v[0] + m[7] * v[1] + m[8] * v[2]};
    }

    private static double[] invert(double[] m) {
        double a = m[4] * m[8] - m[5] * m[7], b = m[5] * m[6] - m[3] * m[8], c = m[3] * m[7] - m[4] * m[6];
        double det = m[0] * a + m[1] * b + m[2] * c;
        return new double[]{
            a / det, (m[2] * m[7] - m[1] * m[8]) / det, (m[1] * m[5] - m[2] * m[4]) / det,
            b / det, (m[0] * m[8] - m[2] * m[6]) / det, (m[2] * m[3] - m[0] * m[5]) / det,
            c / det, (m[1] * m[6] - m[0] * m[7]) / det, (m[0] * m[4] - m[1] * m[3]) / det};
    }

    private static int be32(byte[] b, int o) {
        return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    private static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) << 8 | (b[o + 1] & 0xFF);
    }

    private static double s15(byte[] b, int o) {
        return be32(b, o) / 65536.0;
    }
}
