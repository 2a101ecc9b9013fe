/*
 * Converts resolved paints into AWT paints. Solids map to Color. Gradients and patterns become a
 * Per paint, whose context sends each device pixel centre back through the inverse transform and
 * asks a Sampler for a premultiplied colour. Gradient samplers compute a parameter t and blend the
 * surrounding stops. Pattern samplers read texels with nearest or bilinear lookup, wrapping,
 * clamping or going transparent outside the image.
 */
package dev.calbevel.armaweave.canvas;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;

/**
 * Turns resolved {@link CanvasPaint}s into AWT {@link Paint}s. Gradients and
 * patterns are sampled per device pixel and produce premultiplied ARGB.
 */
final class CanvasPaints {

    private CanvasPaints() {
    }

    /**
     * Solids become a {@link Color}; gradients and patterns map each device
     * pixel back through the inverse of {@code toDevice} (composed with the
     * pattern's matrix) and sample there. A non-invertible transform paints
     * nothing.
     */
    static Paint of(CanvasPaint p, AffineTransform toDevice, boolean smooth, boolean clamp) {
        if (p instanceof CanvasPaint.Solid s) {
            // The alpha flag keeps the solid's alpha channel instead of forcing it opaque.
            return new Color(s.argb(), true);
        }
        AffineTransform inverse;
        try {
            if (p instanceof CanvasPaint.Pattern pat) {
                // pattern space → device, then inverted
                AffineTransform m = new AffineTransform(toDevice);
                // Concatenating applies the pattern matrix first, then toDevice.
                m.concatenate(new AffineTransform(pat.m()));
                inverse = m.createInverse();
            } else {
                inverse = toDevice.createInverse();
            }
        } catch (NoninvertibleTransformException e) {
            // degenerate transform: transparent
            return new Color(0, true);
        }
        // Solid has already returned and the interface is sealed, so anything that is not a
        // Gradient here is a Pattern.
        Sampler sampler = p instanceof CanvasPaint.Gradient g ? gradient(g)
                : pattern((CanvasPaint.Pattern) p, smooth, clamp);
        return new Per(inverse, sampler);
    }

    private interface Sampler {
        int at(double x, double y);
    }

    /**
     * A paint that maps each device pixel centre through {@code inverse} and
     * takes the sampler's premultiplied colour there.
     */
    private record Per(AffineTransform inverse, Sampler sampler) implements Paint {

        private static final DirectColorModel PRE =
                new DirectColorModel(ColorModel.getRGBdefault().getColorSpace(), 32,
                        0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000, true,
                        DataBuffer.TYPE_INT);

        @Override
        public int getTransparency() {
            // Samplers can return partial alpha, so opacity is never promised.
            return TRANSLUCENT;
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
                Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
            // samplers return premultiplied ARGB, so the colour model says so
            return new PaintContext() {

                @Override
                public void dispose() {
                }

                @Override
                public ColorModel getColorModel() {
                    return PRE;
                }

                @Override
                public Raster getRaster(int x, int y, int w, int h) {
                    int[] px = new int[w * h];
                    double[] p = new double[2];
                    for (int j = 0; j < h; j++) {
                        for (int i = 0; i < w; i++) {
                            // Sampling uses the pixel centre, x + 0.5, rather than its corner.
                            p[0] = x + i + 0.5;
                            p[1] = y + j + 0.5;
                            inverse.transform(p, 0, p, 0, 1);
                            px[j * w + i] = sampler.at(p[0], p[1]);
                        }
                    }
                    return Raster.createWritableRaster(PRE.createCompatibleSampleModel(w, h),
                            new DataBufferInt(px, px.length), null);
                }
            };
        }
    }

    private static Sampler gradient(CanvasPaint.Gradient g) {
        double[] v = g.g();
        double[] offs = g.offsets();
        int[] cols = g.argb();
        // With no stops it returns transparent, which also keeps stop() from reading offs[0] of an
        // empty array.
        if (cols.length == 0) return (x, y) -> 0; // no stops: transparent
        return switch (g.kind()) {
            case CanvasPaint.Gradient.LINEAR -> {
                // t is the projection of the point onto the start→end vector over its squared
                // length; from (0,0) to (10,0), the point (5,3) gives 50/100 = 0.5. A zero-length
                // vector paints transparent.
                double dx = v[2] - v[0], dy = v[3] - v[1];
                double len = dx * dx + dy * dy;
                yield (x, y) -> len == 0 ? 0
                        : stop(offs, cols, ((x - v[0]) * dx + (y - v[1]) * dy) / len);
            }
            case CanvasPaint.Gradient.RADIAL -> radial(v, offs, cols);
            default -> (x, y) -> { // conic: angle from the +x axis less the rotation, as a fraction of a turn
                // Subtracting the rotation, then the remainder and the +2π step, puts the angle in
                // [0, 2π); for example atan2 = −π/2 with rotation 0 becomes 3π/2, which is t =
                // 0.75.
                double a = Math.atan2(y - v[2], x - v[1]) - v[0];
                a %= Math.PI * 2;
                if (a < 0) a += Math.PI * 2;
                return stop(offs, cols, a / (Math.PI * 2));
            };
        };
    }

    /** Two-circle radial gradient: the larger root t whose radius
     * {@code r0 + t * dr} is non-negative, else the smaller, else transparent. */
    private static Sampler radial(double[] v, double[] offs, int[] cols) {
        double x0 = v[0], y0 = v[1], r0 = v[2];
        double dx = v[3] - x0, dy = v[4] - y0, dr = v[5] - r0;
        // Solving |p − t·d| = r0 + t·dr gives a·t² − 2b·t + c = 0, with a depending only on the
        // two circles.
        double a = dx * dx + dy * dy - dr * dr;
        return (x, y) -> {
            double px = x - x0, py = y - y0;
            double b = px * dx + py * dy + r0 * dr;
            double c = px * px + py * py - r0 * r0;
            double t;
            if (Math.abs(a) < 1e-12) { // a ≈ 0: the quadratic degenerates to linear
                if (b == 0) return 0;
                t = c / (2 * b);
                return r0 + t * dr < 0 ? 0 : stop(offs, cols, t);
            }
            double disc = b * b - a * c;
            if (disc < 0) return 0;
            double s = Math.sqrt(disc);
            // Roots are (b ± √disc)/a. For circles both centred at 0 with r0 = 0 and r1 = 10, the
            // point (5,0) gives a = −100, c = 25, roots ±0.5, and t = 0.5.
            double hi = Math.max((b + s) / a, (b - s) / a);
            double lo = Math.min((b + s) / a, (b - s) / a);
            if (r0 + hi * dr >= 0) t = hi;
            else if (r0 + lo * dr >= 0) t = lo;
            else return 0;
            return stop(offs, cols, t);
        };
    }

    /** Premultiplied colour at {@code t}; outside the stop range the end stops
     * hold. */
    private static int stop(double[] offs, int[] cols, double t) {
        int n = offs.length;
        if (t <= offs[0]) return premul(cols[0]);
        if (t >= offs[n - 1]) return premul(cols[n - 1]);
        // Here offs[0] < t < offs[n−1], so the scan stops at the first offset ≥ t without running
        // past the end.
        int i = 1;
        while (offs[i] < t) i++;
        double span = offs[i] - offs[i - 1];
        // f is the fraction between the two stops; with offsets [0, 1] and t = 0.25 it is 0.25.
        double f = span <= 0 ? 1.0 : (t - offs[i - 1]) / span;
        return premul(mix(cols[i - 1], cols[i], f));
    }

    private static int mix(int a, int b, double f) {
        // Alpha and colour are blended as straight values, and premul runs only after blending.
        int ca = Math.round((float) ((a >>> 24) + ((b >>> 24) - (a >>> 24)) * f));
        int cr = Math.round((float) (((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * f));
        int cg = Math.round((float) (((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * f));
        int cb = Math.round((float) ((a & 0xff) + ((b & 0xff) - (a & 0xff)) * f));
        return (ca << 24) | (cr << 16) | (cg << 8) | cb;
    }

    /** Straight → premultiplied: {@code Per.PRE} declares premultiplied output,
     * and stops may interpolate alpha (transparent → opaque). */
    private static int premul(int argb) {
        return CanvasImage.premultiply(argb >>> 24, (argb >> 16) & 0xff,
                (argb >> 8) & 0xff, argb & 0xff);
    }

    private static Sampler pattern(CanvasPaint.Pattern p, boolean smooth, boolean clamp) {
        CanvasImage img = p.image();
        int w = img.width, h = img.height;
        if (w == 0 || h == 0) return (x, y) -> 0; // no backing pixels: transparent
        boolean rx = p.repeatX(), ry = p.repeatY();
        // Texel (i, j) sits at centre (i + .5, j + .5). Repeating axes wrap;
        // otherwise out-of-range texels are transparent, or the nearest edge
        // texel when clamp is set.
        return (x, y) -> {
            // Nearest sampling takes the texel whose square contains the point.
            if (!smooth) return texel(img, (int) Math.floor(x), (int) Math.floor(y), rx, ry, clamp);
            // Subtracting half a texel aligns to texel centres; x = 2.0 gives x0 = 1 and tx = 0.5,
            // an even blend of texels 1 and 2.
            double fx = x - 0.5, fy = y - 0.5;
            int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
            double tx = fx - x0, ty = fy - y0;
            int c00 = texel(img, x0, y0, rx, ry, clamp);
            int c10 = texel(img, x0 + 1, y0, rx, ry, clamp);
            int c01 = texel(img, x0, y0 + 1, rx, ry, clamp);
            int c11 = texel(img, x0 + 1, y0 + 1, rx, ry, clamp);
            return lerp(lerp(c00, c10, tx), lerp(c01, c11, tx), ty);
        };
    }

    private static int texel(CanvasImage img, int x, int y, boolean rx, boolean ry,
            boolean clamp) {
        int w = img.width, h = img.height;
        if (rx) {
            // floorMod wraps negative coordinates too; x = −1 with w = 4 gives 3.
            x = Math.floorMod(x, w);
        } else if (x < 0 || x >= w) {
            if (!clamp) return 0; // outside a non-repeating axis: transparent
            x = Math.max(0, Math.min(w - 1, x));
        }
        if (ry) {
            y = Math.floorMod(y, h);
        } else if (y < 0 || y >= h) {
            if (!clamp) return 0;
            y = Math.max(0, Math.min(h - 1, y));
        }
        // Texels are premultiplied, so bilinear blending can mix channels directly.
        return img.argb[y * w + x];
    }

    private static int lerp(int a, int b, double f) {
        if (f <= 0) return a;
        int out = 0;
        // Each of the four byte channels is blended on its own and shifted back into place.
        for (int s = 0; s < 32; s += 8) {
            int ca = (a >>> s) & 0xff;
            int cb = (b >>> s) & 0xff;
            out |= ((int) Math.round(ca + (cb - ca) * f)) << s;
        }
        return out;
    }
}
