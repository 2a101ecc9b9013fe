/*
 * Paints SVG linear and radial gradients by mapping each device pixel center back into gradient
 * space, turning that point into a gradient parameter, applying the spread mode and interpolating
 * between the color stops. createContext builds one inverse transform per paint request. The
 * Context's getRaster then calls param and colorAt for every pixel of the requested tile.
 * linearRgb must be called before painting, because colorAt reads the flag on every sample.
 */
package dev.calbevel.armaweave.image;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/// Linear and radial SVG gradient paint. Every device pixel is mapped back into
/// gradient space through the inverse transform and colored from the stops, with
/// pad/reflect/repeat spreading. No `java.awt.*` gradient implementation is used.
final class SvgGradientPaint implements Paint {

    enum Spread {PAD, REFLECT, REPEAT}

    private final boolean radial;
    /**
     * For a radial gradient, (x1, y1) is the circle center and r its radius. For a linear one,
     * (x1, y1) to (x2, y2) is the axis. (fx, fy) is the focal point and is read only by the radial
     * branch of param.
     */
    private final double x1, y1, x2, y2, r, fx, fy;
    /**
     * Ascending stop offsets, parallel by index to argb; colorAt reads offsets[0], so at least one
     * stop is required.
     */
    private final float[] offsets;
    private final int[] argb; // ARGB (straight alpha)
    private final Spread spread;
    private final AffineTransform gradientToUser;

    private boolean linear;

    SvgGradientPaint(boolean radial, double x1, double y1, double x2, double y2,
                     double r, double fx, double fy, float[] offsets, Color[] colors,
                     Spread spread, AffineTransform gradientToUser) {
        this.radial = radial;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.r = r;
        double dx = fx - x1, dy = fy - y1, d = Math.hypot(dx, dy);
        // Keeping the focal point strictly inside the circle makes q in param negative, so its
        // quadratic always has a positive root. Example: r=10 and a focal point 20 away from the
        // center is pulled in to 9.99 along the same direction.
        if (radial && d > r * 0.999) { // clamp the focal point inside the circle
            dx *= r * 0.999 / d;
            dy *= r * 0.999 / d;
        }
        this.fx = radial ? x1 + dx : fx;
        this.fy = radial ? y1 + dy : fy;
        this.offsets = offsets;
        argb = new int[colors.length];
        for (int i = 0; i < colors.length; i++) argb[i] = colors[i].getRGB();
        this.spread = spread;
        this.gradientToUser = gradientToUser;
    }

    /// color-interpolation linearRGB: when on, the color channels are interpolated
    /// in linear light and re-encoded to sRGB at sample time.
    SvgGradientPaint linearRgb(boolean on) {
        this.linear = on;
        return this;
    }

    /**
     * Maps each 8-bit sRGB channel value to linear light using the standard sRGB transfer curve.
     */
    private static final float[] TO_LINEAR = new float[256];

    static {
        for (int i = 0; i < 256; i++) {
            double c = i / 255.0;
            TO_LINEAR[i] = (float) (c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
    }

    /**
     * Inverse sRGB curve, clamped to 0..1 and rounded to an 8-bit channel value.
     */
    private static int toSrgb(float l) {
        double c = l <= 0.0031308 ? l * 12.92 : 1.055 * Math.pow(l, 1.0 / 2.4) - 0.055;
        return (int) Math.round(Math.max(0.0, Math.min(1.0, c)) * 255);
    }

    @Override
    public int getTransparency() {
        return TRANSLUCENT;
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                      AffineTransform xform, RenderingHints hints) {
        AffineTransform all = new AffineTransform(xform);
        // Concatenating in this order maps gradient space to user space to device space, so the
        // inverse takes device pixels back to gradient space.
        all.concatenate(gradientToUser);
        AffineTransform inv;
        try {
            inv = all.createInverse();
        } catch (NoninvertibleTransformException e) {
            // A singular transform falls back to identity, so painting still proceeds using raw
            // device coordinates.
            inv = new AffineTransform();
        }
        return new Context(inv);
    }

    /// Gradient parameter at (gradient-space) point p.
    private double param(double px, double py) {
        if (!radial) {
            double dx = x2 - x1, dy = y2 - y1;
            // Projection onto the axis, normalized by its squared length. Example: an axis from
            // x=0 to x=100 gives 0.25 at x=25.
            return ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy);
        }
        // Scale s at which the ray from the focal point through p meets the circle;
        // the parameter is its inverse, so the circle itself sits at 1.
        double dx = px - fx, dy = py - fy, ex = fx - x1, ey = fy - y1;
        // Solves |f + s·d − c|² = r², that is a·s² + 2b·s + q = 0, taking the larger root.
        // Example: focal point at the center, r=10, a point 5 away gives a=25, b=0, q=−100, so s=2
        // and the parameter is 0.5.
        double a = dx * dx + dy * dy;
        // The focal point itself maps to 0.
        if (a == 0) return 0;
        double b = dx * ex + dy * ey;
        double q = ex * ex + ey * ey - r * r;
        double s = (-b + Math.sqrt(Math.max(0, b * b - a * q))) / a;
        return s > 0 ? 1 / s : 0;
    }

    private int colorAt(double t) {
        switch (spread) {
            case REFLECT -> {
                // abs comes first because % keeps the sign. Examples: 1.3 becomes 0.7, and −0.4
                // becomes 0.4.
                t = Math.abs(t) % 2;
                if (t > 1) t = 2 - t;
            }
            // Example: −0.25 becomes 0.75. PAD leaves t as it is, and the end clamps below then
            // extend the first and last colors.
            case REPEAT -> t -= Math.floor(t);
            default -> {
            }
        }
        int n = offsets.length;
        if (t <= offsets[0]) return argb[0];
        if (t >= offsets[n - 1]) return argb[n - 1];
        int i = 0;
        while (i < n - 2 && t >= offsets[i + 1]) i++;
        float span = offsets[i + 1] - offsets[i];
        // Duplicate offsets give a hard edge that takes the later color.
        if (span <= 0) return argb[i + 1];
        float u = (float) ((t - offsets[i]) / span);
        int a = argb[i], b = argb[i + 1], out = 0;
        // Walks the channels alpha, red, green, blue. Example: red halfway (u=0.5) from 0 to 255
        // gives 128.
        for (int s = 24; s >= 0; s -= 8) {
            int ca = (a >>> s) & 0xFF, cb = (b >>> s) & 0xFF;
            if (linear && s < 24) // alpha stays linear; color channels in linear light
                out |= toSrgb(TO_LINEAR[ca] + (TO_LINEAR[cb] - TO_LINEAR[ca]) * u) << s;
            else out |= (Math.round(ca + (cb - ca) * u)) << s;
        }
        return out;
    }

    private final class Context implements PaintContext {
        private final AffineTransform inv;

        Context(AffineTransform inv) {
            this.inv = inv;
        }

        @Override
        public void dispose() {
        }

        @Override
        public ColorModel getColorModel() {
            // The default model holds non-premultiplied ARGB in int pixels. This matches what
            // colorAt produces and makes the DataBufferInt cast hold.
            return ColorModel.getRGBdefault();
        }

        @Override
        public Raster getRaster(int x, int y, int w, int h) {
            WritableRaster ras = getColorModel().createCompatibleWritableRaster(w, h);
            int[] data = ((DataBufferInt) ras.getDataBuffer()).getData();
            double[] pt = new double[2];
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++) {
                    // Adding 0.5 samples the pixel center rather than its corner.
                    pt[0] = x + i + 0.5;
                    pt[1] = y + j + 0.5;
                    inv.transform(pt, 0, pt, 0, 1);
                    data[j * w + i] = colorAt(param(pt[0], pt[1])); // non-premultiplied ARGB
                }
            return ras;
        }
    }
}
