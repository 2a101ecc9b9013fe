/*
 * Converts HDR colour to SDR for the fitter. It decodes YUV samples to RGB with a float matrix and
 * passes each pixel to ColorMath.ToSdr, which returns packed RGB. of decides whether a picture
 * needs this at all, based on its transfer code. Coefficients come from ColorMath.matrix for the
 * picture's matrix, range and depth and are fixed for the instance's life. yuv handles planar
 * sources; rgb handles 8-bit packed RGB rows in place.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.host.ColorMath;

/**
 * Tone mapping for PQ and HLG pictures: the YUV -> RGB matrix as floats and
 * the host's {@link ColorMath.ToSdr} mapper applied per pixel.
 */
final class FitTone {
    // H.273 matrix and transfer codes, and the full-range code.
    private static final int H273_BT2020 = 9;
    private static final int H273_BT2020_CL = 10;
    private static final int H273_BT601 = 6;
    private static final int H273_BT470BG = 5;
    private static final int H273_PQ = 16;
    private static final int H273_HLG = 18;
    private static final int FULL = 2;

    /**
     * Built once with the HLG/PQ choice, the BT.2020 flag and the light levels, then shared by
     * every pixel this instance maps.
     */
    private final ColorMath.ToSdr map;
    private final float yBase;
    private final float yScale;
    private final float rV;
    private final float gU;
    private final float gV;
    private final float bU;
    private final float mid;

    private FitTone(Picture p, int depth, float maxCll, float maxMastering) {
        // Both the BT.2020 constant and non-constant luminance codes select the same BT.2020
        // coefficients.
        boolean bt2020 = p.matrix() == H273_BT2020 || p.matrix() == H273_BT2020_CL;
        boolean bt601 = p.matrix() == H273_BT601 || p.matrix() == H273_BT470BG;
        // Kr and Kb: BT.2020 (0.2627, 0.0593), BT.601 or BT.470BG (0.299, 0.114), otherwise BT.709
        // (0.2126, 0.0722).
        double[] m = ColorMath.matrix(bt2020 ? 0.2627 : bt601 ? 0.299 : 0.2126,
                bt2020 ? 0.0593 : bt601 ? 0.114 : 0.0722, p.range() == FULL, depth);
        map = new ColorMath.ToSdr(p.transfer() == H273_HLG, bt2020, maxCll, maxMastering);
        yBase = (float) m[0];
        // Scaling terms are divided by 255, the same divisor rgb applies to 8-bit components
        // before calling map.rgb.
        yScale = (float) (m[1] / 255.0);
        rV = (float) (m[2] / 255.0);
        gU = (float) (m[3] / 255.0);
        gV = (float) (m[4] / 255.0);
        bU = (float) (m[5] / 255.0);
        mid = (float) m[6];
    }

    /** A tone mapper for a PQ or HLG picture, null for any other transfer. */
    static FitTone of(Picture p, int depth, float maxCll, float maxMastering) {
        // A null result tells FitBand.run to store samples without tone mapping.
        return p.transfer() != H273_PQ && p.transfer() != H273_HLG
                ? null
                : new FitTone(p, depth, maxCll, maxMastering);
    }

    /**
     * A fresh copy in construction order: yBase, yScale, rV, gU, gV, bU, mid.
     */
    float[] matrix() {
        return new float[] { yBase, yScale, rV, gU, gV, bU, mid };
    }

    ColorMath.ToSdr map() {
        return map;
    }

    /** One luma row {@code ys} with its chroma rows {@code us}/{@code vs},
        each chroma sample shared by two pixels, to mapped packed RGB in
        {@code out}[0..w). */
    void yuv(int[] ys, int[] us, int[] vs, int[] out, int w) {
        for (int x = 0; x < w; x++) {
            float l = yScale * (ys[x] - yBase);
            // x >> 1 lets pixels 2k and 2k+1 share chroma sample k; for odd w the last pixel uses
            // index (w-1)>>1, the last chroma column.
            float cu = us[x >> 1] - mid;
            float cv = vs[x >> 1] - mid;
            out[x] = map.rgb(l + rV * cv, l - gU * cu - gV * cv, l + bU * cu);
        }
    }

    /** Maps a row of packed 8-bit RGB in place. */
    void rgb(int[] row, int w) {
        // Alpha in bits 24-31 is ignored and replaced by whatever map.rgb returns.
        for (int x = 0; x < w; x++) {
            int c = row[x];
            row[x] = map.rgb(((c >> 16) & 0xFF) / 255.0F, ((c >> 8) & 0xFF) / 255.0F, (c & 0xFF) / 255.0F);
        }
    }
}
