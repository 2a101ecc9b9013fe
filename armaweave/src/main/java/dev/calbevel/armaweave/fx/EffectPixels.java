/*
 * Applies filter steps to row-major premultiplied ARGB buffers of w by h pixels, changing them in
 * place. apply hands each step to blur, matrix, shadow or reference. blur splits the pixels into
 * four float planes. blurPlanes then blurs every row, and then every column through transposed
 * strips, with line picking a direct Gaussian kernel or three prefix-sum box passes. The same
 * scratch arrays serve every row and column of a call. shadow reuses blur on an alpha-only copy
 * and composites per pixel, and the small pixel helpers (scale, cut, mask, over, mul8) do
 * per-channel byte arithmetic.
 */
package dev.calbevel.armaweave.fx;

import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.image.SvgFilter;

import java.util.Arrays;

/// Per-pixel filter effects (see {@link Effects}). Everything here works on
/// premultiplied {@code 0xAARRGGBB} pixels, mutating in place.
public final class EffectPixels {

    private EffectPixels() {}

    /// Apply one filter step.
    public static void apply(int[] px, int w, int h, Effects.Step step) {
        // A step of any other type matches no branch and leaves px unchanged.
        if (step instanceof Effects.Blur b) blur(px, w, h, b.std(), false);
        else if (step instanceof Effects.Matrix m) matrix(px, m.m());
        else if (step instanceof Effects.Shadow s) shadow(px, w, h, s);
        else if (step instanceof Effects.Reference r) reference(px, w, h, r);
    }

    /// Apply a referenced filter. The filter region is taken from the part of
    /// {@code px} under it, run through the referenced filter, and written back
    /// at 1:1. Everything outside the region is cleared, and a missing region
    /// clears the whole image. The region is replaced, not composited over.
    public static void reference(int[] px, int w, int h, Effects.Reference r) {
        SvgFilter.Ctx c = r.ctx();
        // The full image bounds go in as the starting region, and the result is read as left, top,
        // right and bottom, with the right and bottom edges exclusive, as the width and height
        // below show.
        int[] reg = SvgFilter.region(r.node(), c, new int[]{0, 0, w, h});
        // Math.min keeps the clear within px when it holds fewer than w*h entries.
        if (reg == null) { Arrays.fill(px, 0, Math.min(px.length, w * h), 0); return; }
        int rw = reg[2] - reg[0], rh = reg[3] - reg[1];
        int[] src = new int[rw * rh];
        for (int y = 0; y < rh; y++)
            for (int x = 0; x < rw; x++) {
                // The region may reach past the image, for example reg[0] = -3; those source
                // samples stay zero, so they read as transparent.
                int ly = y + reg[1], lx = x + reg[0];
                if (ly >= 0 && ly < h && lx >= 0 && lx < w) src[y * rw + x] = px[ly * w + lx];
            }
        int[] out = SvgFilter.run(r.node(), c, reg, src);
        // The clear must come after src is filled, because src was read from px; it leaves
        // everything outside the region transparent.
        Arrays.fill(px, 0, Math.min(px.length, w * h), 0);
        for (int y = 0; y < rh; y++)
            for (int x = 0; x < rw; x++) {
                int ly = y + reg[1], lx = x + reg[0];
                if (ly >= 0 && ly < h && lx >= 0 && lx < w) px[ly * w + lx] = out[y * rw + x];
            }
    }

    /// Gaussian blur: a separable Gaussian, evaluated directly for deviations
    /// below 2 and with three box passes above that. {@code edge} extends the
    /// border pixels past the image; otherwise reads outside it count as zero.
    public static void blur(int[] px, int w, int h, float std, boolean edge) {
        // A deviation of zero or less, or an empty image, leaves the pixels unchanged.
        if (std <= 0 || w <= 0 || h <= 0) return;
        // Premultiplied channels; colour is clamped to the blurred alpha on the way back.
        float[][] planes = new float[4][w * h];
        // Plane 0 holds alpha, then red, green and blue; if px is shorter than w*h, the rest of
        // each plane stays zero.
        for (int i = 0; i < px.length && i < w * h; i++) {
            int p = px[i];
            planes[0][i] = p >>> 24;
            planes[1][i] = (p >> 16) & 0xFF;
            planes[2][i] = (p >> 8) & 0xFF;
            planes[3][i] = p & 0xFF;
        }
        blurPlanes(planes, w, h, std, std, edge);
        for (int i = 0; i < w * h; i++) {
            // Colour is clamped to the rounded alpha, so every channel stays at or below alpha and
            // the result is still validly premultiplied.
            int al = clamp(planes[0][i], 255);
            px[i] = (al << 24) | (clamp(planes[1][i], al) << 16) | (clamp(planes[2][i], al) << 8) | clamp(planes[3][i], al);
        }
    }

    /// Per-plane blur core. {@code sx/sy} are the independent x/y deviations;
    /// a deviation of zero or less skips that direction.
    public static void blurPlanes(float[][] planes, int w, int h, float sx, float sy, boolean edge) {
        // Scratch is sized to the longer side, so one set of a, b and sums serves both rows of
        // length w and columns of length h.
        int longest = Math.max(w, h);
        float[] a = new float[longest], b = new float[longest];
        // Double prefix sums avoid float drift over long lines.
        double[] sums = new double[longest + 1];
        float[] strip = sy > 0 ? new float[Math.min(STRIP, w) * h] : null;
        for (float[] plane : planes) {
            // Each row is copied out to a, blurred there, and copied back, so line always sees a
            // contiguous run starting at index 0.
            if (sx > 0) for (int y = 0; y < h; y++) {
                System.arraycopy(plane, y * w, a, 0, w);
                line(a, b, sums, w, sx, edge);
                System.arraycopy(a, 0, plane, y * w, w);
            }
            // Vertical pass as strips: transpose STRIP columns so each blur
            // line is contiguous. Reducing a column in place instead strides
            // the whole plane per tap, a cache miss per pixel on large blurs.
            if (sy > 0) for (int x = 0; x < w; x += STRIP)
                columns(plane, w, h, x, Math.min(STRIP, w - x), strip, a, b, sums, sy, edge);
        }
    }

    /// Columns per transpose strip.
    private static final int STRIP = 16;

    /// One reduction pass for {@code count} columns starting at {@code x0}.
    /// The transposed layout hands every column the same contiguous length-{@code h}
    /// view, so {@link #line} serves both directions untouched.
    private static void columns(float[] plane, int w, int h, int x0, int count, float[] strip,
                                float[] a, float[] b, double[] sums, float std, boolean edge) {
        // Column c of the strip occupies strip[c*h] up to strip[c*h + h], so each column becomes
        // one contiguous line.
        for (int y = 0; y < h; y++)
            for (int c = 0; c < count; c++) strip[c * h + y] = plane[y * w + x0 + c];
        for (int c = 0; c < count; c++) {
            System.arraycopy(strip, c * h, a, 0, h);
            line(a, b, sums, h, std, edge);
            System.arraycopy(a, 0, strip, c * h, h);
        }
        for (int y = 0; y < h; y++)
            for (int c = 0; c < count; c++) plane[y * w + x0 + c] = strip[c * h + y];
    }

    private static int clamp(float v, int max) { return Math.max(0, Math.min(max, Math.round(v))); }

    /// One blur line, in place via {@code b}. Direct gaussian below a
    /// deviation of 2.0, three box passes above.
    private static void line(float[] a, float[] b, double[] sums, int n, float std, boolean edge) {
        // For example, std = 1.5 gives r = 5 and six weights; each side weight counts twice in sum
        // because the kernel is symmetric, so dividing by sum normalises it. With edge off, zeros
        // read past the ends still count in the divisor, so borders fade.
        if (std < 2.0f) {
            int r = (int) Math.ceil(3 * std);
            float[] k = new float[r + 1];
            float sum = 0;
            for (int j = 0; j <= r; j++) {
                k[j] = (float) Math.exp(-(j * j) / (2.0 * std * std));
                sum += j == 0 ? k[j] : 2 * k[j];
            }
            for (int i = 0; i < n; i++) {
                float v = k[0] * a[i];
                for (int j = 1; j <= r; j++) v += k[j] * (at(a, n, i - j, edge) + at(a, n, i + j, edge));
                b[i] = v / sum;
            }
            System.arraycopy(b, 0, a, 0, n);
            return;
        }
        // Box width from the deviation; three alternating passes (a->b->a->b).
        int d = (int) Math.floor(std * 3 * Math.sqrt(2 * Math.PI) / 4 + 0.5);
        // The passes go a to b, b to a, then a to b, so the result ends in b; the copy afterwards
        // moves it back into a.
        if (d % 2 == 1) { box(a, b, sums, n, d / 2, d / 2, edge); box(b, a, sums, n, d / 2, d / 2, edge); box(a, b, sums, n, d / 2, d / 2, edge); }
        else { box(a, b, sums, n, d / 2, d / 2 - 1, edge); box(b, a, sums, n, d / 2 - 1, d / 2, edge); box(a, b, sums, n, d / 2, d / 2, edge); }
        System.arraycopy(b, 0, a, 0, n);
    }

    /// One box pass: prefix sums over an extended window (out-of-range reads
    /// clamp to the edge value or zero per {@code edge}), {@code lo} taps left
    /// and {@code hi} right of center.
    private static void box(float[] in, float[] out, double[] p, int n, int lo, int hi, boolean edge) {
        p[0] = 0;
        // p[i] is the sum of in[0] through in[i-1], so the window from i-lo to i+hi sums to
        // p[i+hi+1] - p[i-lo]. p needs n + 1 entries.
        for (int i = 0; i < n; i++) p[i + 1] = p[i] + in[i];
        double k = 1.0 / (lo + hi + 1.0);
        // Interior runs read the prefix sums directly; the edge bands go through
        // the extended window, and a window wider than the line has no interior.
        int first = Math.min(lo, n), last = Math.max(n - hi, first);
        for (int i = 0; i < first; i++) out[i] = (float) (k * extended(in, p, n, i - lo, i + hi, edge));
        // in and out are always different arrays here, so the prefix sums stay valid while out is
        // written.
        for (int i = first; i < last; i++) out[i] = (float) (k * (p[i + hi + 1] - p[i - lo]));
        for (int i = last; i < n; i++) out[i] = (float) (k * extended(in, p, n, i - lo, i + hi, edge));
    }

    /// Window sum over extended coordinates of an in-range backing array.
    private static double extended(float[] in, double[] p, int n, long from, long to, boolean edge) {
        double sum = 0;
        // Each position from `from` up to -1 repeats in[0]; from = -3 and to = 1 adds three copies
        // of in[0], then p[2] - p[0] for the in-range part.
        if (edge && from < 0) sum += (double) (Math.min(to, -1) - from + 1) * in[0];
        long a = Math.max(from, 0), z = Math.min(to, n - 1);
        if (a <= z) sum += p[(int) z + 1] - p[(int) a];
        // In zero mode, out-of-range positions add nothing, but the caller's k still divides by
        // the full window width.
        if (edge && to >= n) sum += (double) (to - Math.max(from, n) + 1) * in[n - 1];
        return sum;
    }

    /**
     * Single-tap counterpart of extended, used by the direct kernel.
     */
    private static float at(float[] a, int n, int i, boolean edge) {
        if (i < 0) return edge ? a[0] : 0;
        if (i >= n) return edge ? a[n - 1] : 0;
        return a[i];
    }

    /// Colour matrix: un-premultiply, apply the 5x4 matrix, clamp each
    /// channel to {@code [0,1]}, re-premultiply.
    public static void matrix(int[] px, float[] m) {
        // Every entry of px is transformed, not only the first w*h.
        for (int i = 0; i < px.length; i++) px[i] = matrix(px[i], m);
    }

    public static int matrix(int p, float[] m) {
        int pa = p >>> 24;
        float a = pa / 255f, r = 0, g = 0, b = 0;
        // A fully transparent pixel keeps zero colour, which avoids dividing by zero alpha.
        if (pa > 0) {
            r = (((p >> 16) & 0xFF) / 255f) / a;
            g = (((p >> 8) & 0xFF) / 255f) / a;
            b = ((p & 0xFF) / 255f) / a;
        }
        // Each row uses five entries: the r, g, b and a coefficients, then a constant offset, so m
        // needs at least 20 values.
        float o0 = row(m, 0, r, g, b, a), o1 = row(m, 1, r, g, b, a);
        float o2 = row(m, 2, r, g, b, a), o3 = row(m, 3, r, g, b, a);
        // Each output is already clamped to 0..1, and rounding is monotonic, so each colour
        // channel stays at or below the new alpha.
        int oa = Math.round(o3 * 255);
        return (oa << 24) | (Math.round(o0 * o3 * 255) << 16) | (Math.round(o1 * o3 * 255) << 8) | Math.round(o2 * o3 * 255);
    }

    private static float row(float[] m, int row, float r, float g, float b, float a) {
        int i = row * 5;
        float v = m[i + 4] + m[i] * r + m[i + 1] * g + m[i + 2] * b + m[i + 3] * a;
        return Math.max(0, Math.min(1, v));
    }

    /// Drop shadow: blur of the alpha, offset, filled with the shadow colour,
    /// then the source graphic composited over it.
    public static void shadow(int[] px, int w, int h, Effects.Shadow s) {
        int[] shade = new int[w * h];
        // Only alpha is kept; colour is zero, which is still valid premultiplied data for blur.
        for (int i = 0; i < shade.length; i++) shade[i] = px[i] & 0xFF000000;
        blur(shade, w, h, s.std(), false);
        // Offsets are rounded to whole pixels, and output (x, y) reads the shade at (x-dx, y-dy),
        // so a positive dx moves the shadow right.
        int dx = Math.round(s.dx()), dy = Math.round(s.dy());
        for (int y = 0; y < h; y++) {
            int sy = y - dy;
            for (int x = 0; x < w; x++) {
                int sx = x - dx;
                // Shadow alpha at the offset source position, zero outside the image.
                int a = (sx >= 0 && sy >= 0 && sx < w && sy < h) ? (shade[sy * w + sx] >>> 24) : 0;
                px[y * w + x] = shadow(px[y * w + x], a, s.color());
            }
        }
    }

    /// One pixel of the drop shadow: shadow colour at the shadow's alpha, then
    /// the un-offset graphic over it (which already carries the source alpha).
    public static int shadow(int over, int shade, int color) {
        // The shade alpha is multiplied by the colour's alpha with truncation, and the colour's
        // RGB is then premultiplied by that result; for example, shade 128 with an opaque red of
        // 255 gives a = 128 and red = 128.
        int a = shade * (color >>> 24) / 255;
        int under = (a << 24)
            | (((color >> 16) & 0xFF) * a / 255) << 16
            | (((color >> 8) & 0xFF) * a / 255) << 8
            | (color & 0xFF) * a / 255;
        // Source over, with the graphic on top and a truncating scale: the shadow shows only
        // through the part the pixel leaves uncovered.
        return over + scale(under, 255 - (over >>> 24));
    }

    /** {@code p * k / 255} per channel, truncating. */
    public static int scale(int p, int k) {
        // For k in 0..255, each scaled channel fits back into its own byte before shifting.
        return ((p >>> 24) * k / 255 << 24) | (((p >> 16) & 0xFF) * k / 255 << 16)
            | (((p >> 8) & 0xFF) * k / 255 << 8) | ((p & 0xFF) * k / 255);
    }

    /// Mask {@code p} by an 8-bit multiplier {@code k}: {@link #cut} with
    /// negative {@code k} taken as zero, and 255 or more leaving the pixel untouched.
    public static int mask(int p, int k) {
        // A negative k becomes zero, and cut then returns a fully transparent pixel.
        return k >= 255 ? p : cut(p, Math.max(0, k));
    }

    /// {@code p * a / 255} per channel, rounded; 255 or more leaves the pixel untouched.
    public static int cut(int p, int a) {
        if (a >= 255) return p;
        return (mul8(a, p >>> 24) << 24) | (mul8(a, (p >> 16) & 0xFF) << 16)
            | (mul8(a, (p >> 8) & 0xFF) << 8) | mul8(a, p & 0xFF);
    }

    /// Source over: {@code s + d * (1 - s.a)} per channel, from premultiplied pixels.
    public static int over(int s, int d) {
        int k = 255 - (s >>> 24);
        // An opaque source hides d entirely, and a zero destination adds nothing, so both cases
        // return s as it is.
        if (k == 0 || d == 0) return s;
        return ((s >>> 24) + mul8(k, d >>> 24) << 24)
            | (((s >> 16) & 0xFF) + mul8(k, (d >> 16) & 0xFF) << 16)
            | (((s >> 8) & 0xFF) + mul8(k, (d >> 8) & 0xFF) << 8)
            | ((s & 0xFF) + mul8(k, d & 0xFF));
    }

    /** {@code a * b / 255}, rounded, in fixed point. */
    private static int mul8(int a, int b) { return (a * b * 65793 + (1 << 23)) >>> 24; }

    /// Luminance of an 8-bit RGB color as a 0..255 byte.
    public static int luminance(int m) {
        // The weights sum to 1, so white maps to 255; the alpha byte is ignored.
        float l = 0.2125f * ((m >> 16) & 0xFF) + 0.7154f * ((m >> 8) & 0xFF) + 0.0721f * (m & 0xFF);
        return Math.round(l);
    }

    /// Combined coverage of {@code a} (source) and {@code b} (destination),
    /// both in {@code 0..255}, for operator {@code op}; any other value is over.
    public static int cover(int a, int b, int op) {
        float s = a / 255f, d = b / 255f;
        // For example, a = 128 and b = 255 with op 2 give about 0.502 times 255, which rounds to
        // 128.
        float r = switch (op) {
            case 1 -> s * (1 - d);        // s * (1 - d)
            case 2 -> s * d;              // s * d
            case 3 -> s * (1 - d) + d * (1 - s); // xor
            default -> s + d * (1 - s);   // over
        };
        return Math.round(r * 255);
    }
}
