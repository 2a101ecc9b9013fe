/*
 * Blurs in three box passes whose sizes come from boxes. Each pass goes horizontally from the
 * alpha array into a scratch array and then vertically back, so the pass ends in place. axis
 * slides a running sum along each row or column.
 */
package dev.calbevel.armaweave.canvas;

/**
 * The {@code filter: blur()} of the 2D rasterizer: three box-blur passes (an approximation
 * of a Gaussian) over an alpha channel, each pass horizontal then vertical; pixels past the
 * edges count as transparent.
 */
final class CanvasBlur {

    private CanvasBlur() {}

    /** Blurs {@code alpha} in place; {@code sigma} <= 0.05 or an empty area is a no-op. */
    static void blur(byte[] alpha, int w, int h, double sigma) {
        if (sigma <= 0.05 || w == 0 || h == 0) return;
        int[] sizes = boxes(sigma);
        float[] a = new float[Math.max(w, h)], b = new float[a.length];
        byte[] tmp = new byte[w * h];
        for (int pass = 0; pass < 3; pass++) {
            // A box of size 1 has radius 0 and would only copy the data, so that pass is skipped.
            int r = (sizes[pass] - 1) / 2;
            if (r == 0) continue;
            axis(alpha, tmp, w, h, r, true, a, b); // horizontal
            axis(tmp, alpha, w, h, r, false, a, b); // vertical, back in place
        }
    }

    /** The three box sizes approximating a Gaussian of the standard deviation. */
    private static int[] boxes(double sigma) {
        // For sigma 2: ideal = sqrt(17) ≈ 4.12, wl 4 becomes odd 3 and wu is 5, and m = -24 / -16
        // = 1.5 rounds to 2, so the sizes are 3, 3, 5 and the radii 1, 1, 2.
        double ideal = Math.sqrt(12 * sigma * sigma / 3 + 1);
        int wl = (int) Math.floor(ideal);
        if (wl % 2 == 0) wl--;
        int wu = wl + 2;
        double m = (12 * sigma * sigma - 3 * (double) wl * wl - 12 * (double) wl - 9)
                / (-4 * (double) wl - 4);
        int cut = (int) Math.round(m);
        return new int[]{cut > 0 ? wl : wu, cut > 1 ? wl : wu, cut > 2 ? wl : wu};
    }

    /** One box pass along an axis with a sliding window; samples past the edges are zero. */
    private static void axis(byte[] from, byte[] to, int w, int h, int r, boolean horizontal,
                             float[] line, float[] out) {
        int n = horizontal ? w : h, lines = horizontal ? h : w;
        // Divides by the full window even near the edges, so edge pixels fade because the missing
        // samples count as transparent.
        float scale = 1f / (2 * r + 1);
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < n; i++)
                line[i] = (horizontal ? from[l * w + i] : from[i * w + l]) & 0xFF;
            float sum = 0;
            // Seeds the window for position 0, covering -r..r, with out-of-range samples counted
            // as zero.
            for (int i = -r; i <= r; i++)
                sum += i >= 0 && i < n ? line[i] : 0f;
            for (int i = 0; i < n; i++) {
                out[i] = sum * scale;
                // Slides the window one step: add the sample entering on the right and drop the
                // one leaving on the left.
                int add = i + r + 1, drop = i - r;
                sum += (add < n ? line[add] : 0f) - (drop >= 0 ? line[drop] : 0f);
            }
            for (int i = 0; i < n; i++) {
                byte v = (byte) Math.round(out[i]);
                if (horizontal) to[l * w + i] = v; else to[i * w + l] = v;
            }
        }
    }
}
