/*
 * Applies the primitives of an SVG filter element to a rectangle of premultiplied ARGB pixels.
 * region resolves the filter's x, y, width and height, as bounding-box fractions or user-space
 * lengths, through the painter offset and scale in Ctx into an integer device rectangle. run hands
 * that rectangle and the caller's pixels, row-major over it, to a fresh Worker. The Worker unpacks
 * the pixels to premultiplied float RGBA and evaluates the fe children in document order, each in
 * sRGB or linearRGB. It clips each result to its sub-region and files it under its result name,
 * then converts the last result back to sRGB and packs it into ints. Every working image is
 * exactly w×h of the region, so all primitives index pixels as (y*w+x)*4.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.ImageStore;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.fx.EffectPixels;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/** SVG {@code <filter>} primitives on int ARGB pixels. */
public final class SvgFilter {
    /**
     * Holds only static entry points and nested helpers; never instantiated.
     */
    private SvgFilter() {}

    /** Geometry for filters: painter grid + element box + viewport + fonts. */
    public record Ctx(double ox, double oy, double sx, double sy,
                      double bx, double by, double bw, double bh,
                      double vw, double vh, double fs) {}

    /**
     * Cap on region pixel count. At four floats per pixel, a working image at the cap takes
     * 40e6*16 = 640e6 bytes, and each primitive allocates at least one.
     */
    private static final int MAX_AREA = 40_000_000;

    /** Filter output region in painter device pixels; null = nothing painted. */
    public static int[] region(Svg.Node f, Ctx c) {
        // With no window, a region over MAX_AREA yields null instead of being cut down.
        return region(f, c, null);
    }

    /**
     * Returns {x0, y0, x1, y1} as a half-open device rectangle, or null when nothing can be
     * painted. With objectBoundingBox units, values are fractions of the element box. With
     * userSpaceOnUse, they are lengths whose percentages resolve against the viewport. Example:
     * box bx=10, bw=100, sx=2, ox=0, with x resolving to -0.1 and width to 1.2, gives x=0 and
     * w=120, so x0 = floor(0.001) = 0 and x1 = ceil(239.999) = 240. window is an optional clip
     * rectangle in the same device coordinates.
     */
    public static int[] region(Svg.Node f, Ctx c, int[] window) {
        // Any filterUnits value other than userSpaceOnUse, including a missing one, means
        // objectBoundingBox.
        boolean obb = !"userspaceonuse".equals(lower(f.attrs.get("filterunits")));
        // A zero or negative box makes bounding-box fractions meaningless, so nothing is painted.
        if (obb && (c.bw() <= 0 || c.bh() <= 0)) return null;
        double[] r = new double[4];
        String[] names = {"x", "y", "width", "height"};
        // Defaults used when the attribute is absent or does not parse (parsing then gives NaN).
        String[] def = {"-10%", "-10%", "120%", "120%"};
        for (int i = 0; i < 4; i++) {
            String v = f.attrs.get(names[i]);
            // Even indices (x, width) resolve against the viewport width, odd ones (y, height)
            // against the viewport height.
            double ref = (i % 2 == 0) ? c.vw() : c.vh();
            double d = Double.NaN;
            // A value that fails to parse yields NaN, and the next line swaps in the default, so a
            // bad attribute behaves like a missing one.
            if (v != null) d = obb ? fraction(v, c.fs(), ref) : SvgPath.length(v, ref, c.fs());
            if (Double.isNaN(d)) d = obb ? fraction(def[i], c.fs(), ref) : SvgPath.length(def[i], ref, c.fs());
            r[i] = d;
        }
        double x = r[0], y = r[1], w = r[2], h = r[3];
        // Bounding-box fractions become user units: the origin shifts by the box corner and the
        // sizes scale by the box size.
        if (obb) {
            x = c.bx() + x * c.bw();
            y = c.by() + y * c.bh();
            w *= c.bw();
            h *= c.bh();
        }
        // Written as !(w > 0) so a NaN width or height is rejected as well as zero and negative
        // ones.
        if (!(w > 0) || !(h > 0)) return null;
        // Floor of the left/top edge and ceiling of the right/bottom edge cover every touched
        // pixel. The 0.001 slack stops float noise from adding a pixel: an edge at 99.9995 floors
        // to 100, and one at 200.0004 ceils to 200.
        int[] out = {
            (int) Math.floor(c.ox() + x * c.sx() + 0.001),
            (int) Math.floor(c.oy() + y * c.sy() + 0.001),
            (int) Math.ceil(c.ox() + (x + w) * c.sx() - 0.001),
            (int) Math.ceil(c.oy() + (y + h) * c.sy() - 0.001)};
        // Scales of zero or negative sign can produce an empty or inverted rectangle.
        if (out[2] <= out[0] || out[3] <= out[1]) return null;
        // Widened to long so very large regions cannot overflow int before the comparison.
        if (((long) out[2] - out[0]) * ((long) out[3] - out[1]) > MAX_AREA) {
            if (window == null) return null;
            // An oversized region is cut to its intersection with the window, which may leave
            // nothing.
            out = new int[]{Math.max(out[0], window[0]), Math.max(out[1], window[1]),
                Math.min(out[2], window[2]), Math.min(out[3], window[3])};
            if (out[2] <= out[0] || out[3] <= out[1]) return null;
        }
        return out;
    }

    /**
     * Resolves v against a reference of 1.0, so a percentage such as 50% yields 0.5, a fraction of
     * the box, while plain numbers pass through as fractions.
     */
    private static double fraction(String v, double fs, double ref) {
        return SvgPath.length(v, 1.0, fs);
    }

    /** font-size of the node in px, 16 by default; for em-lengths. */
    public static double fontSize(Svg.Node f) {
        // Reads only the style property; the value's own percentages or ems resolve against 16,
        // and a missing or unparseable value also gives 16.
        String v = f.props.get("font-size");
        double d = v == null ? Double.NaN : SvgPath.length(v, 16, 16);
        return Double.isNaN(d) ? 16 : d;
    }

    /** Run the filter. src/result are premultiplied ARGB over the region. */
    public static int[] run(Svg.Node f, Ctx c, int[] region, int[] src) {
        // region must be non-empty as returned by region(), and src must hold at least w*h pixels
        // in row-major order.
        int w = region[2] - region[0], h = region[3] - region[1];
        // A new Worker per call keeps named results and the running last result from leaking
        // between filter runs.
        Worker k = new Worker(f, c, region, w, h);
        return k.run(src);
    }

    /**
     * Trims and lowercases with Locale.ROOT so keyword matching does not depend on the default
     * locale.
     */
    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Working image: premultiplied float RGBA over the region. */
    private static final class Img {
        /**
         * Four floats per pixel in R, G, B, A order, premultiplied, sized for the whole region.
         */
        final float[] d;
        /**
         * linear records which colour space the channels hold, so toSpace knows whether to
         * convert. tainted marks results derived from a source flagged by
         * x-armaweave-tainted-source or from colour values that colorTainted matches.
         */
        boolean linear, tainted;
        /**
         * The primitive sub-region in region-local pixels, half-open. Later primitives use it as
         * their default sub-region, and tile uses it as the tile.
         */
        int x0, y0, x1, y1;
        /**
         * A new image is fully transparent with empty bounds; callers must set x1/y1 (blank does)
         * before it counts as covering anything.
         */
        Img(int n) { d = new float[n * 4]; }
        /**
         * Deep copy of the pixel array and all flags, so a primitive can write its result without
         * altering a shared input.
         */
        Img copy() {
            Img o = new Img(d.length / 4);
            System.arraycopy(d, 0, o.d, 0, d.length);
            o.linear = linear; o.tainted = tainted;
            o.x0 = x0; o.y0 = y0; o.x1 = x1; o.y1 = y1;
            return o;
        }
    }

    /**
     * Per-run state: the filter node, geometry, region size, named results and the running default
     * input.
     */
    private static final class Worker {
        /**
         * ox/oy are the region's device origin; subtracting them turns device coordinates into
         * array coordinates.
         */
        final Svg.Node f; final Ctx c; final int w, h, ox, oy;
        /**
         * Only an exact objectBoundingBox value turns this on; otherwise primitive lengths are
         * user units.
         */
        final boolean primObb;
        /**
         * Named results by trimmed name; a later primitive reusing a name replaces the earlier one
         * for all following lookups.
         */
        final Map<String, Img> results = new HashMap<>();
        /**
         * source is the converted SourceGraphic; last is the previous primitive's result, the
         * default input of the next one.
         */
        Img source, last;
        /**
         * Unclipped sub-region from the latest subregion() call. image reads it for the same
         * primitive, so subregion must run first, as primitive does.
         */
        int[] raw;

        Worker(Svg.Node f, Ctx c, int[] region, int w, int h) {
            this.f = f; this.c = c; this.w = w; this.h = h;
            this.ox = region[0]; this.oy = region[1];
            primObb = "objectboundingbox".equals(lower(f.attrs.get("primitiveunits")));
        }

        /**
         * Unpacks each int straight into floats without dividing by alpha, since the input is
         * already premultiplied. The source starts flagged as sRGB (linear=false).
         */
        int[] run(int[] src) {
            int n = w * h;
            source = new Img(n);
            for (int i = 0; i < n; i++) {
                int p = src[i];
                // Fully transparent pixels are skipped because the new array is already zero.
                if (p == 0) continue;
                source.d[i * 4] = ((p >> 16) & 0xff) / 255f;
                source.d[i * 4 + 1] = ((p >> 8) & 0xff) / 255f;
                source.d[i * 4 + 2] = (p & 0xff) / 255f;
                source.d[i * 4 + 3] = (p >>> 24) / 255f;
            }
            // SourceGraphic covers the whole region, so subregion unions over it default to the
            // full area.
            source.x1 = w; source.y1 = h;
            source.tainted = f.attrs.containsKey("x-armaweave-tainted-source");
            for (Svg.Node k : f.kids) {
                // Only filter primitives run here. Transfer functions, light sources and merge
                // nodes are children read by their parent primitive.
                if (!k.tag.startsWith("fe") || k.tag.startsWith("fefunc") || k.tag.endsWith("light")
                    || k.tag.equals("femergenode")) continue;
                if ("none".equals(k.props.get("display"))) {
                    // display has no effect on filter primitives
                }
                Img r;
                // A runtime failure inside a primitive is treated the same as a primitive that
                // returns null.
                try {
                    r = primitive(k);
                } catch (RuntimeException bad) {
                    r = null;
                }
                // Null also comes from invalid parameters (negative radius, bad kernel, unknown
                // tag), and always becomes a transparent full-region result.
                if (r == null) {
                    // failed primitive: transparent result over the whole filter region
                    r = new Img(n);
                    r.x1 = w; r.y1 = h;
                }
                // Failed primitives still become last, so the next primitive's implicit input is
                // transparent rather than the older result.
                last = r;
                String name = k.attrs.get("result");
                // Blank names are not stored; the name is trimmed to match the trimmed lookup in
                // input.
                if (name != null && !name.isBlank()) results.put(name.trim(), r);
            }
            // An empty filter produces transparent output. Otherwise the final result is converted
            // back to sRGB before packing.
            Img out = last == null ? new Img(n) : toSpace(last, false);
            int[] px = new int[n];
            // Clamps each channel to 0..1 and rounds to 0..255. Colour bytes are capped at alpha
            // to keep the premultiplied rule (colour ≤ alpha); e.g. a=0.5 gives 128, and r=0.6
            // gives 153, capped to 128.
            for (int i = 0; i < n; i++) {
                if (out.d[i * 4 + 3] <= 0) continue;
                float a = clamp01(out.d[i * 4 + 3]);
                int ai = Math.round(a * 255);
                int cr = Math.min(ai, Math.round(clamp01(out.d[i * 4]) * 255));
                int cg = Math.min(ai, Math.round(clamp01(out.d[i * 4 + 1]) * 255));
                int cb = Math.min(ai, Math.round(clamp01(out.d[i * 4 + 2]) * 255));
                px[i] = (ai << 24) | (cr << 16) | (cg << 8) | cb;
            }
            return px;
        }

        // ---- color space of a primitive ----
        boolean linear(Svg.Node k) {
            // Lookup order: primitive style, primitive attribute, filter style, filter attribute,
            // then each ancestor of the filter, style before attribute, stopping at the first
            // value found.
            String v = k.props.get("color-interpolation-filters");
            if (v == null) v = k.attrs.get("color-interpolation-filters");
            if (v == null) v = f.props.get("color-interpolation-filters");
            if (v == null) v = f.attrs.get("color-interpolation-filters");
            for (Svg.Node a = f.parent; v == null && a != null; a = a.parent) {
                v = a.props.get("color-interpolation-filters");
                if (v == null) v = a.attrs.get("color-interpolation-filters");
            }
            // Missing or linearRGB means linear; any other value, such as sRGB or auto, means
            // sRGB.
            v = lower(v);
            return v == null || v.equals("linearrgb");
        }

        /**
         * Returns the same object when it is already in the wanted space, so callers must not
         * write into the result; primitive copies results that alias an input.
         */
        Img toSpace(Img in, boolean linear) {
            if (in.linear == linear) return in;
            // Conversion works on a copy, leaving the caller's image, possibly a stored named
            // result, unchanged.
            Img o = in.copy();
            o.linear = linear;
            float[] d = o.d;
            for (int i = 0; i < d.length; i += 4) {
                float a = d[i + 3];
                // Transparent pixels have no colour to convert and stay zero.
                if (a <= 0) continue;
                for (int j = 0; j < 3; j++) {
                    // Unpremultiplies, converts, then premultiplies again; the clamp keeps
                    // out-of-range colours inside the transfer curve's domain.
                    float v = clamp01(d[i + j] / a);
                    d[i + j] = (linear ? toLinear(v) : toSrgb(v)) * a;
                }
            }
            return o;
        }

        /**
         * sRGB to linear transfer curve: linear below the knee, power 2.4 above. Example: 0.5
         * gives ((0.5+0.055)/1.055)^2.4 ≈ 0.214.
         */
        static float toLinear(float v) {
            return v <= 0.04045f ? v / 12.92f : (float) Math.pow((v + 0.055f) / 1.055f, 2.4);
        }

        /**
         * Inverse of toLinear: 0.214 gives 1.055*0.214^(1/2.4) - 0.055 ≈ 0.5.
         */
        static float toSrgb(float v) {
            return v <= 0.0031308f ? v * 12.92f : (float) (1.055 * Math.pow(v, 1 / 2.4) - 0.055);
        }

        // ---- parsing helpers ----
        double prop(Svg.Node k, String name, double fallback) {
            // Reads the raw attribute, not the style property; a missing or unparseable value
            // gives the fallback.
            String v = k.attrs.get(name);
            if (v == null) return fallback;
            try {
                return Double.parseDouble(v.trim());
            } catch (NumberFormatException bad) {
                return fallback;
            }
        }

        /**
         * Returns null for a missing value or any token that is not a number, and an empty array
         * for a blank one; tokens come from CssWords.splitSpacesCommas.
         */
        double[] numbers(String v) {
            if (v == null) return null;
            String[] t = CssWords.splitSpacesCommas(v.trim());
            // A blank string splits into one empty token, which would otherwise fail to parse and
            // return null.
            if (t.length == 1 && t[0].isEmpty()) return new double[0];
            double[] out = new double[t.length];
            try {
                for (int i = 0; i < t.length; i++) out[i] = Double.parseDouble(t[i]);
            } catch (NumberFormatException bad) {
                return null;
            }
            return out;
        }

        /**
         * Converts a user-space length to device pixels along an axis. With bounding-box primitive
         * units, it first scales by the box size: v=0.05, bw=200 and sx=2 give 20 pixels.
         */
        double dev(double v, int axis) {
            if (primObb) v *= axis == 0 ? c.bw() : c.bh();
            return v * (axis == 0 ? c.sx() : c.sy());
        }

        /**
         * One number fills both axes and two are used as given. Missing, empty, unparseable or
         * more than two values fall back to the defaults: "3" gives {3,3}, and "1 2 3" gives
         * {d0,d1}.
         */
        double[] pair(Svg.Node k, String name, double d0, double d1) {
            double[] v = numbers(k.attrs.get(name));
            // Malformed pairs are not an error here; the caller decides what the defaults mean.
            if (v == null || v.length == 0 || v.length > 2) return new double[]{d0, d1};
            return v.length == 1 ? new double[]{v[0], v[0]} : v;
        }

        // ---- sub-region per primitive ----
        int[] subregion(Svg.Node k, List<Img> inputs, boolean standard) {
            // The default box is the whole region when an input is a standard keyword, when there
            // are no inputs, or for feTile; otherwise it is the union of the inputs' sub-regions.
            int[] def = {0, 0, w, h};
            // Union of input bounds: inputs spanning 0..10 and 5..20 on x give a default of 0..20.
            if (!standard && !inputs.isEmpty()) {
                int x0 = Integer.MAX_VALUE, y0 = x0, x1 = Integer.MIN_VALUE, y1 = x1;
                for (Img i : inputs) {
                    x0 = Math.min(x0, i.x0); y0 = Math.min(y0, i.y0);
                    x1 = Math.max(x1, i.x1); y1 = Math.max(y1, i.y1);
                }
                def = new int[]{x0, y0, x1, y1};
            }
            double[] ux = new double[4];
            boolean any = false;
            // x/y/width/height from attributes, in device pixels
            String[] names = {"x", "y", "width", "height"};
            double[] vals = new double[4];
            for (int i = 0; i < 4; i++) {
                String v = k.attrs.get(names[i]);
                vals[i] = Double.NaN;
                if (v == null) continue;
                double ref = (i % 2 == 0) ? c.vw() : c.vh();
                // Bounding-box fractions of the primitive become user units by box offset and
                // scale, as in region().
                double d = primObb ? fraction(v, c.fs(), ref) : SvgPath.length(v, ref, c.fs());
                // x and y shift by the box corner, while width and height only scale by the box
                // size.
                if (primObb && !Double.isNaN(d))
                    d = i == 0 ? c.bx() + d * c.bw() : i == 1 ? c.by() + d * c.bh()
                        : i == 2 ? d * c.bw() : d * c.bh();
                vals[i] = d;
            }
            int x0 = def[0], y0 = def[1], x1 = def[2], y1 = def[3];
            // Each given edge maps to device pixels, rounds, and becomes region-local by
            // subtracting the region origin; missing edges keep the default box.
            if (!Double.isNaN(vals[0])) x0 = (int) Math.round(c.ox() + vals[0] * c.sx()) - ox;
            if (!Double.isNaN(vals[1])) y0 = (int) Math.round(c.oy() + vals[1] * c.sy()) - oy;
            // The right edge is the left edge in user units, either given or mapped back from the
            // default x0, plus the width. Example: no x, default x0=10, ox=100, c.ox=0, sx=2 gives
            // user x 55; width 20 then gives round(110+40)-100 = 50.
            if (!Double.isNaN(vals[2])) x1 = (int) Math.round(c.ox() + (Double.isNaN(vals[0]) ? (x0 + ox - c.ox()) / c.sx() : vals[0]) * c.sx() + vals[2] * c.sx()) - ox;
            if (!Double.isNaN(vals[3])) y1 = (int) Math.round(c.oy() + (Double.isNaN(vals[1]) ? (y0 + oy - c.oy()) / c.sy() : vals[1]) * c.sy() + vals[3] * c.sy()) - oy;
            // raw keeps the unclipped box for feImage placement; negative sizes collapse to zero
            // width or height.
            raw = new int[]{x0, y0, Math.max(x1, x0), Math.max(y1, y0)};
            // The returned box is clipped to the region array, so primitives may loop over it
            // without bounds checks.
            return new int[]{Math.max(0, x0), Math.max(0, y0), Math.min(w, Math.max(x1, x0)), Math.min(h, Math.max(y1, y0))};
        }

        // ---- inputs ----
        Img input(String name, boolean first) {
            // Keywords are matched case-sensitively after trimming; a null name becomes the empty
            // string and so falls through to the default input.
            String n = name == null ? "" : name.trim();
            switch (n) {
                // The shared source image is returned itself; primitive copies any result
                // identical to it before clipping.
                case "SourceGraphic": return source;
                case "SourceAlpha": {
                    // Built fresh on each call, with only the alpha channel of SourceGraphic and
                    // no colour.
                    Img o = new Img(w * h);
                    for (int i = 0; i < w * h; i++) o.d[i * 4 + 3] = source.d[i * 4 + 3];
                    o.x1 = w; o.y1 = h;
                    return o;
                }
                // These inputs have no content here and resolve to a transparent image covering
                // the region.
                case "BackgroundImage", "BackgroundAlpha", "FillPaint", "StrokePaint": {
                    Img o = new Img(w * h); o.x1 = w; o.y1 = h; return o;  // transparent
                }
            }
            // A name not yet produced by an earlier primitive is not found, even if a later
            // primitive defines it.
            Img r = results.get(n);
            if (r != null) return r;
            // An empty or unknown name takes the previous result, or SourceGraphic when this is
            // the first primitive.
            return last != null ? last : source;
        }

        // ---- primitives ----
        Img primitive(Svg.Node k) {
            // Evaluates one primitive: resolves inputs, picks the sub-region, runs the operation
            // in the primitive's colour space, then sets taint and space flags and clips to the
            // sub-region.
            String t = k.tag;
            // Each primitive converts its inputs into its own colour space, so neighbouring
            // primitives may work in different spaces.
            boolean lin = linear(k);
            Img a = null, b = null;
            List<Img> ins = new ArrayList<>();
            boolean standard = false;
            // Generators draw without input; every other primitive reads at least in.
            boolean hasIn = switch (t) {
                case "feflood", "feimage", "feturbulence" -> false;
                default -> true;
            };
            if (hasIn) {
                String in1 = k.attrs.get("in");
                // feMerge takes its inputs from its merge nodes, not from in.
                if (!t.equals("femerge")) {
                    a = input(in1, last == null);
                    ins.add(a);
                    // The first primitive also counts as standard when in names no stored result,
                    // since it then resolves to SourceGraphic; && binds tighter than ||.
                    standard |= isStandard(in1) || last == null && !results.containsKey(trim(in1));
                }
                // Two-input primitives read in2; a missing in2 falls back like a missing in.
                if (t.equals("fecomposite") || t.equals("feblend") || t.equals("fedisplacementmap")) {
                    String in2 = k.attrs.get("in2");
                    b = input(in2, last == null);
                    ins.add(b);
                    standard |= isStandard(in2);
                }
                // Each merge node contributes one input, in document order, and a missing in on a
                // node takes the default input.
                if (t.equals("femerge"))
                    for (Svg.Node m : k.kids) {
                        if (!m.tag.equals("femergenode")) continue;
                        Img mi = input(m.attrs.get("in"), last == null);
                        ins.add(mi);
                        standard |= isStandard(m.attrs.get("in"));
                    }
            }
            // feTile always defaults to the full region, because it fills beyond its input's
            // bounds.
            int[] sub = subregion(k, ins, standard || ins.isEmpty() || t.equals("fetile"));
            // a zero-deviation blur is an identity: pass the input through untouched,
            // no premultiply/unpremultiply roundtrip
            boolean passthrough = t.equals("fegaussianblur") && a != null && noBlur(k);
            // Every branch converts its image inputs into the primitive's colour space first;
            // feMerge converts inside merge.
            Img out = passthrough ? a : switch (t) {
                case "fegaussianblur" -> blur(k, toSpace(a, lin));
                case "feoffset" -> offset(k, toSpace(a, lin));
                case "feflood" -> flood(k, lin, sub);
                case "fecolormatrix" -> matrix(k, toSpace(a, lin));
                case "fecomposite" -> composite(k, toSpace(a, lin), toSpace(b, lin));
                case "femerge" -> merge(ins, lin);
                case "feblend" -> blend(k, toSpace(a, lin), toSpace(b, lin));
                case "femorphology" -> morphology(k, toSpace(a, lin));
                case "fecomponenttransfer" -> transfer(k, toSpace(a, lin));
                case "fedropshadow" -> dropShadow(k, toSpace(a, lin), lin);
                case "feimage" -> image(k, sub);
                case "fetile" -> tile(toSpace(a, lin), sub);
                case "feturbulence" -> turbulence(k, sub);
                case "fedisplacementmap" -> displace(k, toSpace(a, lin), toSpace(b, lin));
                case "feconvolvematrix" -> convolve(k, toSpace(a, lin), sub);
                case "fediffuselighting", "fespecularlighting" -> lighting(k, toSpace(a, lin), lin, sub);
                // Unknown primitive tags return null, which run turns into a transparent result.
                default -> null;
            };
            // Invalid parameters inside an operation also arrive here as null.
            if (out == null) return null;
            // Results that are an input, or source itself, must be copied, because clip zeroes
            // pixels and rewrites bounds in place; without the copy, SourceGraphic or a stored
            // named result would be damaged.
            if (out == a || out == b || out == source) out = out.copy();
            boolean taint = false;
            // A result is tainted if any of its inputs is.
            for (Img i : ins) taint |= i.tainted;
            // Only primitives that paint their own colour check that colour for taint.
            String colorProp = switch (t) {
                case "feflood", "fedropshadow" -> "flood-color";
                case "fediffuselighting", "fespecularlighting" -> "lighting-color";
                default -> null;
            };
            if (colorProp != null) taint |= colorTainted(k, colorProp);
            // feImage and feTurbulence results start untainted whatever their inputs or colours.
            if (t.equals("feimage") || t.equals("feturbulence")) taint = false;
            out.tainted = taint;
            // Image pixels arrive as sRGB; a passthrough keeps its input's space flag because its
            // pixels are unchanged.
            if (t.equals("feimage")) out.linear = false;  // loaded images are sRGB
            else if (!passthrough) out.linear = lin;
            // The result's bounds become the sub-region, and everything outside it turns
            // transparent.
            clip(out, sub);
            return out;
        }

        /** Paint generators taint the filter only while their color is not a plain sRGB color. */
        boolean colorTainted(Svg.Node k, String prop) {
            // Joins the style property, attribute and style attribute of the colour. An absent
            // second or third part appears as "|null" and is removed before matching.
            String v = k.props.get(prop) + "|" + k.attrs.get(prop) + "|" + k.attrs.get("style");
            v = v.toLowerCase(Locale.ROOT).replace("|null", "");
            // Plain substring matching, so these words anywhere in the style attribute count, even
            // under another property.
            return v.contains("currentcolor") || v.contains("color-mix") || v.contains("color(")
                || v.contains("canvas") || v.contains("light-dark");
        }

        String trim(String s) {
            return s == null ? "" : s.trim();
        }

        /**
         * Exact, case-sensitive keywords after trimming; null is not standard.
         */
        boolean isStandard(String n) {
            if (n == null) return false;
            return switch (n.trim()) {
                case "SourceGraphic", "SourceAlpha", "BackgroundImage", "BackgroundAlpha",
                    "FillPaint", "StrokePaint" -> true;
                default -> false;
            };
        }

        /** primitive results never leak outside their sub-region */
        void clip(Img o, int[] s) {
            // Walks the whole region rather than only the border, so it costs w*h per primitive.
            o.x0 = s[0]; o.y0 = s[1]; o.x1 = s[2]; o.y1 = s[3];
            // Pixels outside [s0,s2) × [s1,s3) are set to transparent black.
            for (int y = 0; y < h; y++) {
                boolean row = y >= s[1] && y < s[3];
                for (int x = 0; x < w; x++) {
                    if (!row || x < s[0] || x >= s[2]) {
                        int i = (y * w + x) * 4;
                        o.d[i] = o.d[i + 1] = o.d[i + 2] = o.d[i + 3] = 0;
                    }
                }
            }
        }

        /**
         * A transparent image covering the whole region, the starting canvas of most primitives.
         */
        Img blank() {
            Img o = new Img(w * h); o.x1 = w; o.y1 = h; return o;
        }

        boolean noBlur(Svg.Node k) {
            // True only when both deviations are non-negative and scale to zero device pixels. A
            // negative deviation is no passthrough, and blur then returns null.
            double[] sd = pair(k, "stddeviation", 0, 0);
            return sd[0] >= 0 && sd[1] >= 0 && dev(sd[0], 0) <= 0 && dev(sd[1], 1) <= 0;
        }

        /** feGaussianBlur on planes scaled to 0..255 and quantized to 1/4096 */
        Img blur(Svg.Node k, Img in) {
            // Missing or malformed stdDeviation means 0, which blur treats as the identity.
            double[] sd = pair(k, "stddeviation", 0, 0);
            // A negative deviation on either axis disables the primitive, giving a transparent
            // result.
            if (sd[0] < 0 || sd[1] < 0) return null;
            float sx = (float) dev(sd[0], 0), sy = (float) dev(sd[1], 1);
            // zero deviation is the identity
            if (sx <= 0 && sy <= 0) return in;
            // Blurs a copy, so the input is left intact.
            Img o = in.copy();
            float[][] planes = new float[4][w * h];
            split(o.d, planes);
            // Channels are scaled to 0..255 and snapped to multiples of 1/4096 before blurring.
            // For example, 0.3 becomes 76.5, which is exactly 313344/4096.
            for (float[] pl : planes) for (int i = 0; i < pl.length; i++) pl[i] = Math.round(pl[i] * 255f * 4096f) / 4096f;
            // One call blurs all four premultiplied planes with the device-space deviations.
            dropShadowless(planes, sx, sy);
            for (float[] pl : planes) for (int i = 0; i < pl.length; i++) pl[i] /= 255f;
            join(planes, o.d);
            return o;
        }

        void dropShadowless(float[][] planes, float sx, float sy) {
            // Forwards to EffectPixels.blurPlanes, which works on the planes in place.
            EffectPixels.blurPlanes(planes, w, h, sx, sy, false);
        }

        void split(float[] d, float[][] planes) {
            // Interleaved RGBA to one array per channel, the layout blurPlanes works on; join
            // reverses it.
            for (int i = 0; i < w * h; i++)
                for (int j = 0; j < 4; j++) planes[j][i] = d[i * 4 + j];
        }

        void join(float[][] planes, float[] d) {
            for (int i = 0; i < w * h; i++)
                for (int j = 0; j < 4; j++) d[i * 4 + j] = planes[j][i];
        }

        Img offset(Svg.Node k, Img in) {
            // Offsets round to whole device pixels: dx=1.3 user units at sx=2 is 2.6, which
            // becomes 3.
            int dx = (int) Math.round(dev(prop(k, "dx", 0), 0));
            int dy = (int) Math.round(dev(prop(k, "dy", 0), 1));
            // Starting from a blank image leaves uncovered pixels transparent.
            Img o = blank();
            shift(in.d, o.d, dx, dy);
            return o;
        }

        void shift(float[] in, float[] out, int dx, int dy) {
            // Output pixel (x,y) takes input pixel (x-dx, y-dy); sources outside the region leave
            // the output transparent, with no wrapping.
            for (int y = 0; y < h; y++) {
                int sy = y - dy;
                if (sy < 0 || sy >= h) continue;
                for (int x = 0; x < w; x++) {
                    int sx = x - dx;
                    if (sx < 0 || sx >= w) continue;
                    System.arraycopy(in, (sy * w + sx) * 4, out, (y * w + x) * 4, 4);
                }
            }
        }

        /** premultiplied flood/lighting color in the working space */
        float[] color(Svg.Node k, String colorProp, String opacityProp, boolean lin) {
            // Style property first, then attribute.
            String cv = k.props.get(colorProp);
            if (cv == null) cv = k.attrs.get(colorProp);
            String cur = k.props.get("color");
            // currentColor resolves to the color property when it is valid, otherwise opaque
            // black.
            int current = 0xff000000;
            if (cur != null && Colors.valid(cur)) current = Colors.parse(cur, 0xff000000);
            // A missing or invalid colour gives white for lighting-color and opaque black for
            // every other property.
            int argb = cv == null || !Colors.valid(cv.trim()) ? (colorProp.equals("lighting-color") ? 0xffffffff : 0xff000000)
                : Colors.parse(cv.trim(), current);
            float op = 1f;
            String ov = k.props.get(opacityProp);
            if (ov == null) ov = k.attrs.get(opacityProp);
            if (ov != null) try {
                String t = ov.trim();
                // Accepts a number or a percentage, so "50%" gives 0.5; unparseable text gives 1.
                op = t.endsWith("%") ? Float.parseFloat(t.substring(0, t.length() - 1)) / 100 : Float.parseFloat(t);
            } catch (NumberFormatException bad) { op = 1f; }
            // Alpha is the clamped opacity times the colour's own alpha: opacity 0.5 on alpha byte
            // 128 gives 0.5*128/255 ≈ 0.251.
            float a = clamp01(op) * (argb >>> 24) / 255f;
            float r = ((argb >> 16) & 0xff) / 255f, g = ((argb >> 8) & 0xff) / 255f, b = (argb & 0xff) / 255f;
            // Colour channels go linear before premultiplying, so the flood matches the
            // primitive's working space; red 0.5 becomes about 0.214.
            if (lin) {
                r = toLinear(r); g = toLinear(g); b = toLinear(b);
            }
            return new float[]{r * a, g * a, b * a, a};
        }

        Img flood(Svg.Node k, boolean lin, int[] sub) {
            // Colour resolves once and is stamped into every pixel of the sub-region.
            float[] c4 = color(k, "flood-color", "flood-opacity", lin);
            Img o = blank();
            // Only the sub-region is filled; the rest stays transparent.
            for (int y = sub[1]; y < sub[3]; y++)
                for (int x = sub[0]; x < sub[2]; x++) System.arraycopy(c4, 0, o.d, (y * w + x) * 4, 4);
            return o;
        }

        /** feColorMatrix; matrices work on unpremultiplied pixels, alpha last */
        Img matrix(Svg.Node k, Img in) {
            // A missing type means matrix.
            String type = lower(k.attrs.get("type"));
            if (type == null) type = "matrix";
            double[] v = numbers(k.attrs.get("values"));
            // Identity 4×5 matrix in row-major order; each row holds the weights for r, g, b and
            // a, then a constant.
            float[] m = {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
            switch (type) {
                case "matrix" -> {
                    // Only exactly 20 values replace the identity; any other count leaves it in
                    // place.
                    if (v != null && v.length == 20) for (int i = 0; i < 20; i++) m[i] = (float) v[i];
                    else if (v != null && v.length != 0 || !k.attrs.containsKey("values")) {
                        // keeps the identity matrix
                    }
                }
                case "saturate" -> {
                    // Missing values mean 1, which is the identity, and more than one value also
                    // forces 1. With s=0, every colour row becomes 0.213r+0.715g+0.072b, which is
                    // grey.
                    float s = (v == null || v.length == 0) ? 1 : (float) v[0];
                    if (v != null && v.length > 1) s = 1;
                    m = new float[]{.213f + .787f * s, .715f - .715f * s, .072f - .072f * s, 0, 0,
                        .213f - .213f * s, .715f + .285f * s, .072f - .072f * s, 0, 0,
                        .213f - .213f * s, .715f - .715f * s, .072f + .928f * s, 0, 0, 0, 0, 0, 1, 0};
                }
                case "huerotate" -> {
                    // Degrees; anything other than exactly one value means no rotation.
                    double deg = v == null || v.length != 1 ? 0 : v[0];
                    float co = (float) Math.cos(Math.toRadians(deg)), si = (float) Math.sin(Math.toRadians(deg));
                    m = new float[]{.213f + co * .787f - si * .213f, .715f - co * .715f - si * .715f, .072f - co * .072f + si * .928f, 0, 0,
                        .213f - co * .213f + si * .143f, .715f + co * .285f + si * .140f, .072f - co * .072f - si * .283f, 0, 0,
                        .213f - co * .213f - si * .787f, .715f - co * .715f + si * .715f, .072f + co * .928f + si * .072f, 0, 0, 0, 0, 0, 1, 0};
                }
                // Colour rows are zero, and alpha becomes the weighted sum of unpremultiplied r, g
                // and b, ignoring the old alpha.
                case "luminancetoalpha" -> m = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    .2125f, .7154f, .0721f, 0, 0};
                default -> {
                    // An unknown type returns the input unchanged; primitive then copies it before
                    // clipping.
                    return in;  // unknown type is an error: identity
                }
            }
            Img o = blank();
            for (int i = 0; i < w * h; i++) {
                // Works on unpremultiplied colour; a transparent pixel enters as r=g=b=0, so
                // constant columns can still give it colour or alpha.
                float a = in.d[i * 4 + 3];
                float r = 0, g = 0, b = 0;
                if (a > 0) {
                    r = in.d[i * 4] / a; g = in.d[i * 4 + 1] / a; b = in.d[i * 4 + 2] / a;
                }
                float[] res = new float[4];
                for (int row = 0; row < 4; row++)
                    res[row] = clamp01(m[row * 5] * r + m[row * 5 + 1] * g + m[row * 5 + 2] * b + m[row * 5 + 3] * a + m[row * 5 + 4]);
                // The new alpha premultiplies the new colour.
                o.d[i * 4] = res[0] * res[3];
                o.d[i * 4 + 1] = res[1] * res[3];
                o.d[i * 4 + 2] = res[2] * res[3];
                o.d[i * 4 + 3] = res[3];
            }
            return o;
        }

        Img composite(Svg.Node k, Img a, Img b) {
            // A missing operator means over, and unknown operators also fall to the over branch.
            String op = lower(k.attrs.get("operator"));
            if (op == null) op = "over";
            // Arithmetic coefficients come from attributes only, each defaulting to 0.
            float k1 = (float) prop(k, "k1", 0), k2 = (float) prop(k, "k2", 0), k3 = (float) prop(k, "k3", 0), k4 = (float) prop(k, "k4", 0);
            Img o = blank();
            for (int i = 0; i < w * h; i++) {
                float aa = a.d[i * 4 + 3], ba = b.d[i * 4 + 3];
                for (int j = 0; j < 4; j++) {
                    // Formulas run on premultiplied values, alpha included, with a as the source
                    // and b as the destination.
                    float p = a.d[i * 4 + j], q = b.d[i * 4 + j], r;
                    r = switch (op) {
                        case "in" -> p * ba;
                        case "out" -> p * (1 - ba);
                        case "atop" -> p * ba + q * (1 - aa);
                        case "xor" -> p * (1 - ba) + q * (1 - aa);
                        // Example: k2=k3=1 and p=q=0.6 gives 1.2, which clamps to 1.
                        case "arithmetic" -> clamp01(k1 * p * q + k2 * p + k3 * q + k4);
                        default -> p + q * (1 - aa);  // over
                    };
                    o.d[i * 4 + j] = r;
                }
                // Arithmetic can push colour above alpha, so colour is capped at alpha to keep the
                // result validly premultiplied.
                if (op.equals("arithmetic")) {
                    float al = o.d[i * 4 + 3];
                    for (int j = 0; j < 3; j++) o.d[i * 4 + j] = Math.min(al, o.d[i * 4 + j]);
                }
            }
            return o;
        }

        Img merge(List<Img> ins, boolean lin) {
            // Inputs are composited in order, each over what came before, so the first merge node
            // ends up at the bottom.
            Img o = blank();
            for (Img raw : ins) {
                // Each input is converted to the merge's colour space separately.
                Img in = toSpace(raw, lin);
                for (int i = 0; i < w * h; i++) {
                    // SourceOver
                    float ia = in.d[i * 4 + 3];
                    for (int j = 0; j < 4; j++) o.d[i * 4 + j] = in.d[i * 4 + j] + o.d[i * 4 + j] * (1 - ia);
                }
            }
            return o;
        }

        Img blend(Svg.Node k, Img top, Img back) {
            // A missing mode means normal; in is the top layer and in2 the backdrop.
            String mode = lower(k.attrs.get("mode"));
            if (mode == null) mode = "normal";
            Img o = blank();
            float[] cs = new float[3], cb = new float[3], res = new float[3];
            for (int i = 0; i < w * h; i++) {
                float as = top.d[i * 4 + 3], ab = back.d[i * 4 + 3];
                for (int j = 0; j < 3; j++) {
                    // Blend functions take unpremultiplied colour; transparent pixels use black.
                    cs[j] = as > 0 ? top.d[i * 4 + j] / as : 0;
                    cb[j] = ab > 0 ? back.d[i * 4 + j] / ab : 0;
                }
                // These four modes mix all three channels together; every other mode works channel
                // by channel.
                if (mode.equals("hue") || mode.equals("saturation") || mode.equals("color") || mode.equals("luminosity"))
                    nonSeparable(mode, cb, cs, res);
                else for (int j = 0; j < 3; j++) res[j] = separable(mode, cb[j], cs[j]);
                for (int j = 0; j < 3; j++) {
                    // Source-over with the blend term: premultiplied top where there is no
                    // backdrop, premultiplied backdrop where there is no top, and the blended
                    // colour where both overlap. With normal mode and as=1, the result is the top
                    // colour.
                    o.d[i * 4 + j] = (1 - ab) * top.d[i * 4 + j] + (1 - as) * back.d[i * 4 + j] + as * ab * res[j];
                }
                // Alpha is the union of both layers: 0.5 over 0.5 gives 0.75.
                o.d[i * 4 + 3] = as + ab - as * ab;
            }
            return o;
        }

        /** separable blend function of backdrop b and source s, per channel */
        float separable(String mode, float b, float s) {
            // Mode names match the lowercased attribute, so they must be spelled with hyphens as
            // here; unknown modes act as normal.
            return switch (mode) {
                case "multiply" -> b * s;
                case "screen" -> b + s - b * s;
                // Overlay is hard-light with backdrop and source swapped.
                case "overlay" -> separable("hard-light", s, b);
                case "darken" -> Math.min(b, s);
                case "lighten" -> Math.max(b, s);
                // Guards keep the divisions finite: a black backdrop stays 0, and a white source
                // gives 1.
                case "color-dodge" -> b == 0 ? 0 : s >= 1 ? 1 : Math.min(1, b / (1 - s));
                case "color-burn" -> b >= 1 ? 1 : s <= 0 ? 0 : 1 - Math.min(1, (1 - b) / s);
                case "hard-light" -> s <= 0.5f ? b * 2 * s : b + (2 * s - 1) - b * (2 * s - 1);
                case "soft-light" -> {
                    // Soft-light darkens for s ≤ 0.5, otherwise lightens toward d, a cubic below
                    // b=0.25 and a square root above.
                    if (s <= 0.5f) yield b - (1 - 2 * s) * b * (1 - b);
                    float d = b <= 0.25f ? ((16 * b - 12) * b + 4) * b : (float) Math.sqrt(b);
                    yield b + (2 * s - 1) * (d - b);
                }
                case "difference" -> Math.abs(b - s);
                case "exclusion" -> b + s - 2 * b * s;
                default -> s;  // normal
            };
        }

        float lum(float[] c) {
            // Weighted luminance of an unpremultiplied colour.
            return 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2];
        }

        float[] clipColor(float[] c) {
            // Pulls channels toward their luminance until all lie in 0..1, keeping luminance.
            // Example: (1.2, 0.9, 0.9) with l=0.99 becomes (1.0, ~0.986, ~0.986). Changes the
            // array in place.
            float l = lum(c), n = Math.min(c[0], Math.min(c[1], c[2])), x = Math.max(c[0], Math.max(c[1], c[2]));
            if (n < 0) for (int i = 0; i < 3; i++) c[i] = l + (c[i] - l) * l / (l - n);
            if (x > 1) for (int i = 0; i < 3; i++) c[i] = l + (c[i] - l) * (1 - l) / (x - l);
            return c;
        }

        float[] setLum(float[] c, float l) {
            // Moves all three channels by the same amount to reach luminance l, then clips.
            float d = l - lum(c);
            return clipColor(new float[]{c[0] + d, c[1] + d, c[2] + d});
        }

        float sat(float[] c) {
            // Saturation is the spread between the largest and smallest channel.
            return Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2]));
        }

        float[] setSat(float[] c, float s) {
            // Rescales so the largest channel becomes s, the smallest 0, and the middle one
            // proportional.
            int mx = 0, mn = 0;
            for (int i = 1; i < 3; i++) { if (c[i] > c[mx]) mx = i; if (c[i] < c[mn]) mn = i; }
            float[] o = new float[3];
            // A grey colour, where all channels are equal, has no largest channel and gives black.
            if (mx == mn) return o;
            int mid = 3 - mx - mn;
            // Example: (0.5, 0.5, 0.2) with s=1 picks index 0 as max and 2 as min, so the middle
            // becomes (0.5-0.2)/0.3 = 1.
            o[mid] = (c[mid] - c[mn]) * s / (c[mx] - c[mn]);
            o[mx] = s;
            return o;
        }

        void nonSeparable(String mode, float[] cb, float[] cs, float[] out) {
            // Any mode other than hue, saturation and color reaches this as luminosity.
            float[] r = switch (mode) {
                case "hue" -> setLum(setSat(cs, sat(cb)), lum(cb));
                case "saturation" -> setLum(setSat(cb, sat(cs)), lum(cb));
                case "color" -> setLum(cs, lum(cb));
                default -> setLum(cb, lum(cs));
            };
            System.arraycopy(r, 0, out, 0, 3);
        }

        /** feMorphology dilate/erode as two separable passes */
        Img morphology(Svg.Node k, Img in) {
            // Missing or malformed radius means 0, which disables the primitive below.
            double[] r = pair(k, "radius", 0, 0);
            String op = lower(k.attrs.get("operator"));
            // Any operator other than dilate erodes.
            boolean dilate = "dilate".equals(op);
            // A negative radius disables the primitive, giving a transparent result.
            if (r[0] < 0 || r[1] < 0) return null;
            int rx = (int) Math.round(dev(r[0], 0)), ry = (int) Math.round(dev(r[1], 1));
            // Both radii zero also disable it: the result is transparent, not a copy of the input.
            if (r[0] == 0 && r[1] == 0) return null;
            // radii that round to zero or below still run the passes with radius 0
            if (rx <= 0 && ry <= 0 && (r[0] > 0 || r[1] > 0)) { rx = Math.max(rx, 0); ry = Math.max(ry, 0); }
            // A horizontal pass into tmp, then a vertical pass into o; max and min are separable,
            // so two passes equal a full rectangle. rx=ry=1 gives a 3×3 window.
            Img tmp = blank(), o = blank();
            pass(in.d, tmp.d, rx, true, dilate);
            pass(tmp.d, o.d, ry, false, dilate);
            return o;
        }

        void pass(float[] in, float[] out, int r, boolean horizontal, boolean dilate) {
            // n walks along the line and m counts lines, so one loop serves both directions.
            int n = horizontal ? w : h, m = horizontal ? h : w;
            for (int line = 0; line < m; line++)
                for (int i = 0; i < n; i++)
                    for (int j = 0; j < 4; j++) {
                        // Starting values let any real sample win: 0 for max, the largest float
                        // for min.
                        float v = dilate ? 0 : Float.MAX_VALUE;
                        for (int t = i - r; t <= i + r; t++) {
                            float s;
                            if (t >= 0 && t < n) s = horizontal ? in[(line * w + t) * 4 + j] : in[(t * w + line) * 4 + j];
                            else if (dilate) continue;  // outside is transparent: never the max
                            else s = 0;                 // erode: outside clears
                            v = dilate ? Math.max(v, s) : Math.min(v, s);
                        }
                        if (v == Float.MAX_VALUE) v = 0;
                        if (horizontal) out[(line * w + i) * 4 + j] = v;
                        else out[(i * w + line) * 4 + j] = v;
                    }
        }

        Img transfer(Svg.Node k, Img in) {
            // Later duplicate children of the same tag replace earlier ones.
            Svg.Node[] fn = new Svg.Node[4];  // R,G,B,A
            for (Svg.Node kid : k.kids) {
                switch (kid.tag) {
                    case "fefuncr" -> fn[0] = kid;
                    case "fefuncg" -> fn[1] = kid;
                    case "fefuncb" -> fn[2] = kid;
                    case "fefunca" -> fn[3] = kid;
                    default -> { }
                }
            }
            Func[] funcs = new Func[4];
            // A missing child or a child without a type gives null, which leaves that channel
            // unchanged.
            for (int i = 0; i < 4; i++) funcs[i] = func(fn[i]);
            Img o = blank();
            for (int i = 0; i < w * h; i++) {
                float a = in.d[i * 4 + 3];
                float[] v = new float[]{0, 0, 0, a};
                // Transfer functions take unpremultiplied colour; transparent pixels enter as
                // black.
                if (a > 0) for (int j = 0; j < 3; j++) v[j] = in.d[i * 4 + j] / a;
                float[] res = new float[4];
                // Alpha has its own function and is transformed like the colour channels.
                for (int j = 0; j < 4; j++) res[j] = funcs[j] == null ? v[j] : funcs[j].apply(v[j]);
                // The transformed alpha premultiplies the transformed colour.
                for (int j = 0; j < 3; j++) o.d[i * 4 + j] = res[j] * res[3];
                o.d[i * 4 + 3] = res[3];
            }
            return o;
        }

        /**
         * One transfer function for a single channel; its parameters are read once, when it is
         * built.
         */
        private final class Func {
            final String type; final double[] tv; final double slope, intercept, amplitude, exponent, offset;

            Func(Svg.Node f, String type) {
                this.type = type;
                // Used by table and discrete types; a missing or unparseable list gives null,
                // which they treat as the identity.
                tv = numbers(f.attrs.get("tablevalues"));
                // Defaults make linear and gamma the identity when their parameters are absent.
                slope = prop(f, "slope", 1); intercept = prop(f, "intercept", 0);
                amplitude = prop(f, "amplitude", 1); exponent = prop(f, "exponent", 1);
                offset = prop(f, "offset", 0);
            }

            float apply(float c) {
                float r;
                switch (type) {
                    case "table" -> {
                        // An empty or missing table leaves the value unchanged.
                        if (tv == null || tv.length == 0) return c;
                        // n intervals between n+1 values. Example: values {0, 1, 0.5} with c=0.75
                        // gives n=2 and kk=1, so 1 + (0.75-0.5)*2*(0.5-1) = 0.75.
                        int n = tv.length - 1;
                        // V_k + (C_s - k/n)*n * (V_k+1 - V_k)
                        double pos = c * n;
                        int kk = Math.min(n, (int) Math.floor(pos));
                        if (kk >= n) r = (float) tv[n];
                        else r = (float) (tv[kk] + (c - (float) kk / n) * n * (tv[kk + 1] - tv[kk]));
                    }
                    // n equal steps. Values {0, 0.5, 1} with c=0.5 take floor(1.5)=1, giving 0.5;
                    // c=1 is capped at index 2, giving 1.
                    case "discrete" -> {
                        if (tv == null || tv.length == 0) return c;
                        int n = tv.length;
                        r = (float) tv[Math.min(n - 1, (int) Math.floor(c * n))];
                    }
                    // slope*c + intercept, clamped below.
                    case "linear" -> r = (float) (slope * c + intercept);
                    case "gamma" -> r = (float) (amplitude * Math.pow(c, exponent) + offset);
                    default -> {
                        // Unknown types return c unclamped.
                        return c;  // identity
                    }
                }
                // Every computed result is clamped to 0..1.
                return clamp01(r);
            }
        }

        private Func func(Svg.Node f) {
            // No child or no type means null, and transfer treats null as the identity.
            if (f == null) return null;
            String type = lower(f.attrs.get("type"));
            return type == null ? null : new Func(f, type);
        }

        /** feDropShadow = flood masked by input alpha, blurred, offset, under the graphic */
        Img dropShadow(Svg.Node k, Img in, boolean lin) {
            // Defaults differ from feGaussianBlur: stdDeviation 2 and offset 2 when missing or
            // malformed.
            double[] sd = pair(k, "stddeviation", 2, 2);
            if (sd[0] < 0 || sd[1] < 0) return null;
            int dx = (int) Math.round(dev(prop(k, "dx", 2), 0));
            int dy = (int) Math.round(dev(prop(k, "dy", 2), 1));
            float[] col = color(k, "flood-color", "flood-opacity", lin);
            float[][] planes = new float[4][w * h];
            // Only alpha is kept; the shadow takes its shape from the input's coverage.
            for (int i = 0; i < w * h; i++) planes[3][i] = in.d[i * 4 + 3];
            float sx = (float) dev(sd[0], 0), sy = (float) dev(sd[1], 1);
            // Only the alpha plane is blurred, and a zero deviation skips blurring.
            if (sx > 0 || sy > 0) EffectPixels.blurPlanes(new float[][]{planes[3]}, w, h, sx, sy, false);
            Img sh = blank();
            for (int i = 0; i < w * h; i++) {
                float a = planes[3][i];
                // The premultiplied flood colour times the blurred coverage gives the
                // premultiplied shadow.
                for (int j = 0; j < 4; j++) sh.d[i * 4 + j] = col[j] * a;
            }
            Img moved = blank();
            // The offset applies after the blur, in whole device pixels.
            shift(sh.d, moved.d, dx, dy);
            Img o = blank();
            // The input is drawn over the moved shadow, so the output holds both.
            for (int i = 0; i < w * h; i++) {  // SourceGraphic over shadow
                float ia = in.d[i * 4 + 3];
                for (int j = 0; j < 4; j++) o.d[i * 4 + j] = in.d[i * 4 + j] + moved.d[i * 4 + j] * (1 - ia);
            }
            return o;
        }

        Img image(Svg.Node k, int[] sub) {
            // href wins over xlink:href; with neither, the primitive fails and gives a transparent
            // result.
            String href = k.attrs.get("href");
            if (href == null) href = k.attrs.get("xlink:href");
            if (href == null) return null;
            href = href.trim();
            // Placement uses the unclipped sub-region, so clipping does not shift or rescale the
            // image.
            int[] full = raw != null ? raw : sub;
            int sw = full[2] - full[0], sh = full[3] - full[1];
            if (sw <= 0 || sh <= 0) return null;
            // A fragment reference renders a local element through elementPixels instead of
            // loading a file.
            if (href.startsWith("#")) {  // referenced element, rendered into the filter pixels
                return fromPixels(elementPixels(k, href.substring(1), full));
            }
            // The loaded picture provides either a raster or a parsed SVG root.
            SvgImages.Pic pic = SvgImages.load(href, true);
            if (pic == null) return null;
            BufferedImage img = pic.raster();
            Svg.Node svgRoot = pic.svg();
            // An SVG's natural size comes from the box size converted back to user units.
            double[] nat = svgRoot == null ? null : Svg.naturalSize(svgRoot, sw / c.sx(), sh / c.sy());
            if (img == null && (nat == null || !(nat[0] > 0) || !(nat[1] > 0))) return null;
            // preserveAspectRatio fitted into the unclipped sub-region box, device pixels
            String par = k.attrs.get("preserveaspectratio");
            // An optional leading defer is skipped; align defaults to xMidYMid, and slice must
            // come right after it, otherwise meet applies.
            String[] pt = par == null ? new String[0] : CssWords.splitSpaces(par.trim());
            int pi = pt.length > 0 && pt[0].equals("defer") ? 1 : 0;
            String align = pt.length > pi ? pt[pi] : "xMidYMid";
            boolean slice = pt.length > pi + 1 && pt[pi + 1].equals("slice");
            // Image size in device pixels. Example: a 100×50 image at sx=sy=1 in a 200×200 box
            // under meet scales by min(2, 4) = 2 to 200×100, with dy = (200-100)/2 = 50.
            double iw = (img != null ? img.getWidth() : nat[0]) * c.sx(), ih = (img != null ? img.getHeight() : nat[1]) * c.sy();
            double dw = sw, dh = sh, dx = 0, dy = 0;
            if (!align.equals("none")) {
                // Slice covers the box, cropping the overflow; meet fits the whole image inside
                // it.
                double sc = slice ? Math.max(sw / iw, sh / ih) : Math.min(sw / iw, sh / ih);
                dw = iw * sc;
                dh = ih * sc;
                // Align keywords match by substring and are case-sensitive, so xMaxYMin sets dx to
                // sw-dw and dy to 0.
                dx = align.contains("xMin") ? 0 : align.contains("xMax") ? sw - dw : (sw - dw) / 2;
                dy = align.contains("YMin") ? 0 : align.contains("YMax") ? sh - dh : (sh - dh) / 2;
            }
            // The canvas is the size of the region and premultiplied, so the drawing lines up
            // pixel for pixel with the working images.
            BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D g = canvas.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Drawing is clipped to the clipped sub-region, even though placement used the
            // unclipped one.
            g.setClip(sub[0], sub[1], sub[2] - sub[0], sub[3] - sub[1]);
            if (img == null) {  // SVG image content, rasterized in isolation
                // SVG content is rasterized at its final device size, at least 1×1, rather than
                // scaled afterwards.
                int tw = Math.max(1, (int) Math.round(dw)), th = Math.max(1, (int) Math.round(dh));
                ByteBuffer b = Svg.isolated(() -> SvgPainter.paint(svgRoot, (float) nat[0], (float) nat[1], tw, th));
                BufferedImage v = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
                // The painter's bytes arrive as R, G, B, A and are repacked as ARGB ints.
                for (int i = 0; i < tw * th; i++)
                    v.setRGB(i % tw, i / tw, ((b.get(i * 4 + 3) & 0xff) << 24) | ((b.get(i * 4) & 0xff) << 16)
                        | ((b.get(i * 4 + 1) & 0xff) << 8) | (b.get(i * 4 + 2) & 0xff));
                // Drawn unscaled at the rounded fitted offset, because it was already painted at
                // the target size.
                g.drawImage(v, (int) Math.round(full[0] + dx), (int) Math.round(full[1] + dy), null);
            } else g.drawImage(img, new AffineTransform(dw / img.getWidth(), 0, 0, dh / img.getHeight(),
                full[0] + dx, full[1] + dy), null);
            g.dispose();
            // getRGB returns non-premultiplied ARGB, which fromPixels premultiplies.
            return fromPixels(canvas.getRGB(0, 0, w, h, null, 0, w));
        }

        Img fromPixels(int[] px) {
            // Unpacks non-premultiplied ARGB ints into a premultiplied full-region image; null
            // input gives null.
            if (px == null) return null;
            Img o = blank();
            for (int i = 0; i < w * h; i++) {
                int p = px[i];
                float a = (p >>> 24) / 255f;
                o.d[i * 4] = ((p >> 16) & 0xff) / 255f * a;
                o.d[i * 4 + 1] = ((p >> 8) & 0xff) / 255f * a;
                o.d[i * 4 + 2] = (p & 0xff) / 255f * a;
                o.d[i * 4 + 3] = a;
            }
            return o;
        }

        Svg.Node svgData(String uri) {
            try {
                int comma = uri.indexOf(',');
                // without a comma this throws and the URI is rejected
                uri.substring(0, comma).toLowerCase(Locale.ROOT);
                String text = ImageStore.dataText(uri);
                return text == null ? null : Svg.parseFile(text);
            } catch (Exception bad) { return null; }
        }

        /** a local element painted into the filter's pixel region */
        int[] elementPixels(Svg.Node k, String id, int[] sub) {
            // Climbs to the document root so the id search covers the whole tree, not just the
            // filter's subtree.
            Svg.Node root = f;
            while (root.parent != null) root = root.parent;
            // The first depth-first match wins; an unknown id makes the primitive fail.
            Svg.Node target = findId(root, id);
            if (target == null) return null;
            // x/y offsets land at filter pixel (sub) after the region mapping
            Map<String, String> sa = new HashMap<>();
            // The wrapper svg is w×h pixels, and its viewBox covers the region in user units, so
            // painting reproduces the painter's mapping. Example: ox=100, c.ox=0, sx=2 and w=50
            // give viewBox x 50 and width 25.
            sa.put("width", String.valueOf(w));
            sa.put("height", String.valueOf(h));
            sa.put("viewbox", (ox - c.ox()) / c.sx() + " " + (oy - c.oy()) / c.sy() + " "
                + (w / c.sx()) + " " + (h / c.sy()));
            Svg.Node svg = new Svg.Node("svg", sa);
            // Fonts are shared with the root, so text in the element resolves the same faces.
            svg.fonts = root.fonts;
            Map<String, String> ga = new HashMap<>();
            // Moves the element by the sub-region's top-left corner in user units; when that is
            // zero, no transform is added.
            double tx = (sub[0] + ox - c.ox()) / c.sx(), ty = (sub[1] + oy - c.oy()) / c.sy();
            if (tx != 0 || ty != 0) ga.put("transform", "translate(" + tx + " " + ty + ")");
            Svg.Node group = new Svg.Node("g", ga);
            group.kids.add(target);
            svg.kids.add(group);
            // Painted at region size with a one-to-one pixel mapping.
            ByteBuffer b = SvgPainter.paint(svg, w, h, w, h);
            int[] px = new int[w * h];
            // RGBA bytes are repacked as ARGB ints, then treated as non-premultiplied by
            // fromPixels.
            for (int i = 0; i < px.length; i++)
                px[i] = ((b.get(i * 4 + 3) & 0xff) << 24) | ((b.get(i * 4) & 0xff) << 16)
                    | ((b.get(i * 4 + 1) & 0xff) << 8) | (b.get(i * 4 + 2) & 0xff);
            return px;
        }

        Svg.Node findId(Svg.Node n, String id) {
            // Pre-order search: a node matches before its children are checked.
            if (id.equals(n.attrs.get("id"))) return n;
            for (Svg.Node kid : n.kids) {
                Svg.Node r = findId(kid, id);
                if (r != null) return r;
            }
            return null;
        }

        BufferedImage decode(String uri) {
            try {
                int comma = uri.indexOf(',');
                if (comma < 0) return null;
                String head = uri.substring(5, comma).toLowerCase(Locale.ROOT);
                if (head.contains("svg")) return null;  // SVG data is not decoded here
                byte[] bytes = ImageStore.dataUrl(uri);
                return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (Exception bad) { return null; }
        }

        Img tile(Img in, int[] sub) {
            // The tile is the input's own sub-region, not the whole region.
            int tw = in.x1 - in.x0, th = in.y1 - in.y0;
            // An input with empty bounds has nothing to repeat, so the result is transparent.
            if (tw <= 0 || th <= 0) return blank();
            Img o = blank();
            for (int y = sub[1]; y < sub[3]; y++) {
                // floorMod wraps coordinates on both sides of the tile. With y0=10 and th=20, row
                // 5 maps to 10+15 = 25.
                int sy = in.y0 + Math.floorMod(y - in.y0, th);
                for (int x = sub[0]; x < sub[2]; x++) {
                    int sx = in.x0 + Math.floorMod(x - in.x0, tw);
                    System.arraycopy(in.d, (sy * w + sx) * 4, o.d, (y * w + x) * 4, 4);
                }
            }
            return o;
        }

        // ---- Perlin noise (feTurbulence) ----
        Img turbulence(Svg.Node k, int[] sub) {
            // Negative frequencies reset both axes to 0; malformed ones already default to 0.
            double[] bf = pair(k, "basefrequency", 0, 0);
            if (bf[0] < 0 || bf[1] < 0) bf = new double[]{0, 0};
            // numOctaves truncates toward zero; negative disables the primitive, and 0 yields a
            // zero sum.
            int octaves = (int) prop(k, "numoctaves", 1);
            if (octaves < 0) return null;
            // Anything other than fractalNoise gives turbulence, and only an exact stitch value
            // turns stitching on.
            boolean fractal = "fractalnoise".equals(lower(k.attrs.get("type")));
            boolean stitch = "stitch".equals(lower(k.attrs.get("stitchtiles")));
            // The seed rounds to the nearest integer before Perlin normalizes it.
            int seed = (int) Math.round(prop(k, "seed", 0));
            Perlin p = new Perlin(seed);
            Img o = blank();
            // The sub-region in device coordinates, converted to user units below as the stitch
            // tile.
            double tx = sub[0] + ox, ty = sub[1] + oy, tw = sub[2] - sub[0], th = sub[3] - sub[1];
            double[] pt = new double[2];
            for (int y = sub[1]; y < sub[3]; y++)
                for (int x = sub[0]; x < sub[2]; x++) {
                    // sample point in user units
                    pt[0] = (x + ox - c.ox()) / c.sx();
                    pt[1] = (y + oy - c.oy()) / c.sy();
                    float[] rgba = new float[4];
                    for (int ch = 0; ch < 4; ch++) {
                        // Each channel uses its own gradient table, so R, G, B and A get
                        // independent noise.
                        double s = p.turbulence(ch, pt, bf[0], bf[1], octaves, fractal, stitch,
                            (tx - c.ox()) / c.sx(), (ty - c.oy()) / c.sy(), tw / c.sx(), th / c.sy());
                        // Fractal noise maps roughly -1..1 onto 0..1; turbulence sums absolute
                        // values and is only clamped.
                        rgba[ch] = clamp01((float) (fractal ? (s + 1) / 2 : s));
                    }
                    int i = (y * w + x) * 4;
                    // Noise gives unpremultiplied colour, so it is premultiplied by its own alpha
                    // channel.
                    o.d[i] = rgba[0] * rgba[3];
                    o.d[i + 1] = rgba[1] * rgba[3];
                    o.d[i + 2] = rgba[2] * rgba[3];
                    o.d[i + 3] = rgba[3];
                }
            return o;
        }

        Img displace(Svg.Node k, Img in, Img map) {
            // A tainted map leaves the input unchanged instead of displacing it.
            if (map.tainted) return in;
            // A missing scale means 0, and then px = floor(x+0.5) = x, which copies the input.
            double scale = prop(k, "scale", 0);
            // The scale goes to device pixels per axis, times the box size with bounding-box
            // primitive units.
            double sx = primObb ? scale * c.bw() * c.sx() : scale * c.sx();
            double sy = primObb ? scale * c.bh() * c.sy() : scale * c.sy();
            // Selectors are case-sensitive; a missing or unknown selector reads alpha.
            int xc = channel(k.attrs.get("xchannelselector")), yc = channel(k.attrs.get("ychannelselector"));
            Img o = blank();
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int mi = (y * w + x) * 4;
                    float ma = map.d[mi + 3];
                    // Colour selectors read unpremultiplied map colour; alpha is used directly.
                    float cx = xc == 3 ? ma : (ma > 0 ? map.d[mi + xc] / ma : 0);
                    float cy = yc == 3 ? ma : (ma > 0 ? map.d[mi + yc] / ma : 0);
                    // A map value of 0.5 means no move. With scale 10 and sx=1, cx=1 samples from
                    // x+5.
                    int px = (int) Math.floor(x + sx * (cx - 0.5) + 0.5);
                    int py = (int) Math.floor(y + sy * (cy - 0.5) + 0.5);
                    // Samples outside the region leave the pixel transparent black.
                    if (px < 0 || py < 0 || px >= w || py >= h) continue;  // transparent black
                    System.arraycopy(in.d, (py * w + px) * 4, o.d, mi, 4);
                }
            return o;
        }

        int channel(String v) {
            // Only uppercase R, G and B choose colour channels; everything else means alpha.
            v = v == null ? "" : v.trim();
            return switch (v) {
                case "R" -> 0;
                case "G" -> 1;
                case "B" -> 2;
                default -> 3;
            };
        }

        Img convolve(Svg.Node k, Img in, int[] sub) {
            // Order defaults to 3×3 and must be a pair of positive integers; order 3.5 or 0
            // disables the primitive.
            double[] order = pair(k, "order", 3, 3);
            if (order[0] != Math.floor(order[0]) || order[1] != Math.floor(order[1])
                || order[0] <= 0 || order[1] <= 0) return null;
            int ow = (int) order[0], oh = (int) order[1];
            double[] km = numbers(k.attrs.get("kernelmatrix"));
            // The kernel must have exactly ow*oh entries, or the primitive is disabled.
            if (km == null || km.length != ow * oh) return null;
            double sum = 0;
            for (double v : km) sum += v;
            // Divisor 0 or absent falls back to the kernel sum, or to 1 when the sum is 0. A 3×3
            // kernel of ones thus divides by 9.
            double div = prop(k, "divisor", 0);
            if (div == 0) div = sum == 0 ? 1 : sum;
            double bias = prop(k, "bias", 0);
            // The target defaults to the kernel centre, floor(order/2), so order 3 gives 1.
            int tx = (int) prop(k, "targetx", Math.floor(ow / 2.0));
            int ty = (int) prop(k, "targety", Math.floor(oh / 2.0));
            // A target outside the kernel disables the primitive.
            if (tx < 0 || tx >= ow || ty < 0 || ty >= oh) return null;
            String edge = lower(k.attrs.get("edgemode"));
            // A missing edgeMode means duplicate; unknown values also duplicate.
            if (edge == null) edge = "duplicate";
            // Only the literal true preserves alpha.
            boolean keepAlpha = "true".equals(lower(k.attrs.get("preservealpha")));
            // Edges are those of the primitive's sub-region, not of the whole region.
            int rx0 = sub[0], ry0 = sub[1], rx1 = sub[2], ry1 = sub[3];
            Img o = blank();
            for (int y = ry0; y < ry1; y++)
                for (int x = rx0; x < rx1; x++) {
                    double[] acc = new double[4];
                    for (int j = 0; j < oh; j++)
                        for (int i = 0; i < ow; i++) {
                            int sx = x - tx + i, sy = y - ty + j;
                            // Out-of-area samples are skipped for none, wrapped for wrap, and
                            // clamped to the nearest edge pixel otherwise.
                            if (sx < rx0 || sx >= rx1 || sy < ry0 || sy >= ry1) {
                                if (edge.equals("none")) continue;
                                int rw = rx1 - rx0, rh = ry1 - ry0;
                                // Wrap repeats the sub-region: with rx0=0 and rw=10, x=-1 reads
                                // x=9.
                                if (edge.equals("wrap")) {
                                    sx = rx0 + Math.floorMod(sx - rx0, rw);
                                    sy = ry0 + Math.floorMod(sy - ry0, rh);
                                } else { // duplicate
                                    sx = Math.max(rx0, Math.min(rx1 - 1, sx));
                                    sy = Math.max(ry0, Math.min(ry1 - 1, sy));
                                }
                            }
                            // The kernel is read flipped on both axes, so output at the target
                            // reads the last kernel entry for i=j=0.
                            double kv = km[(oh - 1 - j) * ow + (ow - 1 - i)];
                            int si = (sy * w + sx) * 4;
                            float a = in.d[si + 3];
                            for (int ch = 0; ch < 3; ch++) {
                                float v = in.d[si + ch];
                                // With preserveAlpha, colour is convolved unpremultiplied, and
                                // transparent samples contribute black.
                                if (keepAlpha) v = a > 0 ? v / a : 0;
                                acc[ch] += v * kv;
                            }
                            acc[3] += a * kv;
                        }
                    int oi = (y * w + x) * 4;
                    float a0 = in.d[oi + 3];
                    // Alpha is either kept from the source pixel or convolved, divided, biased and
                    // clamped.
                    float alpha = keepAlpha ? a0 : clamp01((float) (acc[3] / div + bias));
                    for (int ch = 0; ch < 3; ch++) {
                        float v = clamp01((float) (acc[ch] / div + bias));
                        // Preserved alpha premultiplies the colour; otherwise colour is capped at
                        // the convolved alpha.
                        o.d[oi + ch] = keepAlpha ? v * alpha : Math.min(v, alpha);
                    }
                    o.d[oi + 3] = alpha;
                }
            return o;
        }

        // ---- lighting ----
        Img lighting(Svg.Node k, Img in, boolean lin, int[] sub) {
            boolean specular = k.tag.equals("fespecularlighting");
            // Parameters come from attributes only, each defaulting to 1.
            double ss = prop(k, "surfacescale", 1);
            double kc = specular ? prop(k, "specularconstant", 1) : prop(k, "diffuseconstant", 1);
            double exp = prop(k, "specularexponent", 1);
            // A negative constant, or a specular exponent outside 1..128, disables the primitive.
            if (kc < 0 || specular && (exp < 1 || exp > 128)) return null;
            Svg.Node light = null;
            // When several light sources are present, the last one wins; with none, the primitive
            // is disabled.
            for (Svg.Node kid : k.kids) if (kid.tag.endsWith("light") && kid.tag.startsWith("fe")) light = kid;
            if (light == null) return null;
            // Lighting colour opacity comes from flood-opacity; the premultiplied result is
            // divided back to plain colour on the next line.
            float[] lc = color(k, "lighting-color", "flood-opacity", lin);  // premultiplied
            float lr = lc[0] / (lc[3] == 0 ? 1 : lc[3]), lg = lc[1] / (lc[3] == 0 ? 1 : lc[3]), lb = lc[2] / (lc[3] == 0 ? 1 : lc[3]);
            if (lc[3] == 0) lb = lg = lr = 0;
            // Light z coordinates scale by the mean of both axis scales, since z has no axis of
            // its own.
            double zs = (c.sx() + c.sy()) / 2;  // light z into device pixels
            double[] lp = {0, 0, 0}, pa = {0, 0, 0};
            double az = 0, el = 0, sexp = 1, cone = Double.NaN;
            switch (light.tag) {
                case "fedistantlight" -> {
                    // Degrees become radians; azimuth and elevation both default to 0.
                    az = Math.toRadians(prop(light, "azimuth", 0));
                    el = Math.toRadians(prop(light, "elevation", 0));
                }
                default -> {
                    // Point and spot light positions map into region pixels, so they share
                    // coordinates with the loop's x and y.
                    lp = new double[]{lightX(prop(light, "x", 0), 0), lightX(prop(light, "y", 0), 1), prop(light, "z", 0) * zs};
                    if (light.tag.equals("fespotlight")) {
                        pa = new double[]{lightX(prop(light, "pointsatx", 0), 0), lightX(prop(light, "pointsaty", 0), 1), prop(light, "pointsatz", 0) * zs};
                        // Spot falloff exponent defaults to 1. A limiting cone angle is stored as
                        // the absolute cosine of the angle, and stays NaN when absent.
                        sexp = prop(light, "specularexponent", 1);
                        // NaN: never try to limit
                        if (light.attrs.containsKey("limitingconeangle"))
                            cone = Math.abs(Math.cos(Math.toRadians(prop(light, "limitingconeangle", 90))));
                    }
                }
            }
            double[] s = new double[3];
            if (light.tag.equals("fespotlight")) {
                // Unit vector along the spot axis, from the light toward pointsAt; a zero-length
                // axis leaves zeros.
                s = new double[]{pa[0] - lp[0], pa[1] - lp[1], pa[2] - lp[2]};
                double len = Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
                if (len > 0) for (int i = 0; i < 3; i++) s[i] /= len;
            }
            Img o = blank();
            int x0 = sub[0], y0 = sub[1], x1 = sub[2], y1 = sub[3];
            // An empty sub-region gives a transparent result without evaluating the light.
            if (x1 - x0 <= 0 || y1 - y0 <= 0) return o;
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++) {
                    // Surface normal from the alpha gradient; the z part is implied as 1 before
                    // normalizing.
                    double[] n = normal(in, x, y, x0, y0, x1, y1, ss);
                    // Normalizes (nx, ny, 1): a flat surface gives (0, 0, 1).
                    double nl = Math.sqrt(n[0] * n[0] + n[1] * n[1] + 1);
                    double nx = n[0] / nl, ny = n[1] / nl, nz = 1 / nl;
                    double lx, ly, lz;  // unit vector from surface to light
                    if (light.tag.equals("fedistantlight")) {
                        // A distant light points the same way for every pixel: azimuth turns in
                        // the plane and elevation lifts it.
                        lx = Math.cos(az) * Math.cos(el);
                        ly = Math.sin(az) * Math.cos(el);
                        lz = Math.sin(el);
                    } else {
                        // Surface height is alpha times surfaceScale, so opaque areas sit higher
                        // than transparent ones.
                        double z = ss * in.d[(y * w + x) * 4 + 3];
                        lx = lp[0] - x; ly = lp[1] - y; lz = lp[2] - z;
                        double len = Math.sqrt(lx * lx + ly * ly + lz * lz);
                        if (len > 0) {
                            lx /= len; ly /= len; lz /= len;
                        }
                    }
                    double r = lr, g = lg, b = lb;  // unpremultiplied light color
                    if (light.tag.equals("fespotlight")) {
                        // Cosine between the spot axis and the direction from the light to this
                        // pixel.
                        double minus = -(lx * s[0] + ly * s[1] + lz * s[2]);
                        // Pixels behind the light or outside the cone receive no light.
                        if (minus <= 0 || !Double.isNaN(cone) && minus < cone) {
                            r = g = b = 0;
                        } else {
                            // Falloff raises that cosine to the spot exponent: cosine 0.5 with
                            // exponent 2 gives 0.25.
                            double f = Math.pow(minus, sexp);  // single multiplier
                            r *= f; g *= f; b *= f;
                        }
                    }
                    double f;
                    if (specular) {
                        // half angle between unit L and unit V=(0,0,1)
                        double hx = lx, hy = ly, hz = lz + 1;
                        // H is L plus the eye vector (0,0,1); dividing by its length inside nh
                        // normalizes it.
                        double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
                        double nh = hl == 0 ? 0 : (nx * hx + ny * hy + nz * hz) / hl;
                        // Negative N·H is cut to 0 before the power, so faces turned away get no
                        // highlight.
                        f = kc * Math.pow(Math.max(nh, 0), exp);
                    } else {
                        // Lambert term: the cosine between normal and light, never negative.
                        f = kc * Math.max(0, nx * lx + ny * ly + nz * lz);
                    }
                    float rr = clamp01((float) (r * f)), gg = clamp01((float) (g * f)), bb = clamp01((float) (b * f));
                    int i = (y * w + x) * 4;
                    // Diffuse output is opaque. Specular alpha is the brightest channel, so colour
                    // never exceeds alpha.
                    float a = specular ? Math.max(rr, Math.max(gg, bb)) : 1;
                    o.d[i] = rr; o.d[i + 1] = gg; o.d[i + 2] = bb; o.d[i + 3] = a;
                }
            return o;
        }

        double lightX(double v, int axis) {
            // User coordinate to region pixel: v=10 with sx=2, c.ox=0 and ox=5 gives 15.
            return axis == 0 ? c.ox() + v * c.sx() - ox : c.oy() + v * c.sy() - oy;
        }

        /** surface normal x/y components from the weighted alpha gradient; z is 1 */
        double[] normal(Img in, int x, int y, int x0, int y0, int x1, int y1, double ss) {
            // Per axis, takes the alpha difference along that axis, averaged across it with
            // weights 1, 2, 1, and times minus surfaceScale.
            double[] out = new double[2];
            for (int axis = 0; axis < 2; axis++) {
                int lo = axis == 0 ? x : y, mn = axis == 0 ? x0 : y0, mx = (axis == 0 ? x1 : y1) - 1;
                int ac = axis == 0 ? y : x, amn = axis == 0 ? y0 : x0, amx = (axis == 0 ? y1 : x1) - 1;
                // At a sub-region edge, the difference is one-sided: the missing side reuses the
                // centre pixel.
                boolean hasLo = lo > mn, hasHi = lo < mx;
                if (!hasLo && !hasHi) continue;
                double wsum = 0, hi = 0, lw = 0;
                for (int d = -1; d <= 1; d++) {
                    int a = ac + d;
                    if (a < amn || a > amx) continue;
                    // The centre row weighs twice its neighbours; rows outside the sub-region are
                    // skipped, which lowers wsum.
                    double wt = d == 0 ? 2 : 1;
                    wsum += wt;
                    int pHi = hasHi ? lo + 1 : lo, pLo = hasLo ? lo - 1 : lo;
                    hi += wt * alpha(in, axis, pHi, a);
                    lw += wt * alpha(in, axis, pLo, a);
                }
                // Interior pixels span two pixels, so the factor is 1/wsum. One-sided differences
                // span one pixel, so it doubles: 2/4, or 2/3 in a corner.
                double factor = (hasLo && hasHi ? 1 : 2) / wsum;
                out[axis] = -ss * factor * (hi - lw);
            }
            return out;
        }

        double alpha(Img in, int axis, int along, int across) {
            // along runs on the gradient axis and across on the other; they swap into x and y by
            // axis.
            int px = axis == 0 ? along : across, py = axis == 0 ? across : along;
            int idx = (py * w + px) * 4;
            return in.d[idx + 3];
        }
    }

    static float clamp01(float v) {
        // Limits v to 0..1.
        return v < 0 ? 0 : Math.min(1, v);
    }

    /** Perlin noise with the fractal-sum composition used by feTurbulence */
    private static final class Perlin {
        /**
         * B is the lattice size, BM its mask, and N is added to coordinates so they stay positive
         * before truncation.
         */
        static final int B = 256, BM = 255, N = 4096;
        /**
         * 2B+2 entries let lattice[i + by] with both indices up to 255 stay in bounds, reaching at
         * most 510.
         */
        final int[] lattice = new int[B + B + 2];
        /**
         * Separate gradient tables for the four channels, each with the same duplicated tail as
         * lattice.
         */
        final double[][][] grad = new double[4][B + B + 2][2];

        Perlin(long seed) {
            long m = Integer.MAX_VALUE;
            // Seeds are moved into 1..m-1: 0 becomes 1 and -5 becomes 6; the next line caps the
            // top.
            if (seed <= 0) seed = -(seed % (m - 1)) + 1;
            if (seed > m - 1) seed = m - 1;
            for (int k = 0; k < 4; k++) {
                for (int i = 0; i < B; i++) {
                    lattice[i] = i;
                    for (int j = 0; j < 2; j++) {
                        seed = random(seed);
                        // Each component lies in [-1, 1) before normalizing: (seed mod 512 - 256)
                        // / 256.
                        grad[k][i][j] = (seed % (B + B) - B) / (double) B;
                    }
                    // Gradients become unit vectors; a zero vector is left as it is.
                    double s = Math.sqrt(grad[k][i][0] * grad[k][i][0] + grad[k][i][1] * grad[k][i][1]);
                    if (s != 0) {
                        grad[k][i][0] /= s; grad[k][i][1] /= s;
                    }
                }
            }
            // shuffle with the advancing seed
            for (int i = B - 1; i > 0; i--) {
                // Swap of positions i and j, with j drawn from the next random value.
                int k = lattice[i];
                seed = random(seed);
                int j = (int) (seed % B);
                lattice[i] = lattice[j];
                lattice[j] = k;
            }
            // The first B+2 entries repeat after B, so lookups on a masked index plus one need no
            // wrap.
            for (int i = 0; i < B + 2; i++) {
                lattice[B + i] = lattice[i];
                for (int k = 0; k < 4; k++) {
                    grad[k][B + i][0] = grad[k][i][0];
                    grad[k][B + i][1] = grad[k][i][1];
                }
            }
        }

        /** minstd_rand0 */
        static long random(long seed) {
            // Computes 16807*seed mod (2^31-1) by Schrage's split, which keeps the intermediate
            // product small; a non-positive result is raised by the modulus. Seed 1 gives 16807.
            long r = 16807L * (seed % 127773L) - 2836L * (seed / 127773L);
            return r <= 0 ? r + Integer.MAX_VALUE : r;
        }

        static double curve(double t) {
            // Smoothstep 3t²-2t³: flat at 0 and 1, with t=0.25 giving 0.15625.
            return t * t * (3 - 2 * t);
        }

        static double lerp(double t, double a, double b) {
            // Linear interpolation from a at t=0 to b at t=1.
            return a + t * (b - a);
        }

        double noise(int ch, double vx, double vy, boolean stitch, int width, int height, int wrapX, int wrapY) {
            // Adding N keeps t positive, so the int cast acts as floor for inputs above -N.
            double t = vx + N;
            int bx0 = (int) t;
            double rx0 = t - (int) t, rx1 = rx0 - 1;
            t = vy + N;
            int by0 = (int) t;
            double ry0 = t - (int) t, ry1 = ry0 - 1;
            int bx1 = bx0 + 1, by1 = by0 + 1;
            // With stitching, lattice cells past the tile's right or bottom edge wrap back by the
            // tile size in cells.
            if (stitch) {
                if (bx0 >= wrapX) bx0 -= width;
                if (bx1 >= wrapX) bx1 -= width;
                if (by0 >= wrapY) by0 -= height;
                if (by1 >= wrapY) by1 -= height;
            }
            // Masking to 0..255 wraps the lattice, so the noise repeats every 256 cells.
            bx0 &= BM;
            bx1 &= BM;
            by0 &= BM;
            by1 &= BM;
            // Two levels of lattice lookup hash the four cell corners into gradient indices.
            int i = lattice[bx0], j = lattice[bx1];
            int b00 = lattice[i + by0], b10 = lattice[j + by0], b01 = lattice[i + by1], b11 = lattice[j + by1];
            // Dot products of each corner gradient with the offset to that corner, blended with
            // smoothed weights first along x, then along y.
            double sx = curve(rx0), sy = curve(ry0);
            double[] q = grad[ch][b00];
            double u = rx0 * q[0] + ry0 * q[1];
            q = grad[ch][b10];
            double v = rx1 * q[0] + ry0 * q[1];
            double a = lerp(sx, u, v);
            q = grad[ch][b01];
            u = rx0 * q[0] + ry1 * q[1];
            q = grad[ch][b11];
            v = rx1 * q[0] + ry1 * q[1];
            double b = lerp(sx, u, v);
            return lerp(sy, a, b);
        }

        double turbulence(int ch, double[] point, double fx, double fy, int octaves,
                          boolean fractal, boolean stitch, double tx, double ty, double tw, double th) {
            // Stitch values stay zero when stitching is off; noise then ignores them.
            int width = 0, height = 0, wrapX = 0, wrapY = 0;
            if (stitch) {
                // Adjusts frequency so the tile holds a whole number of cycles, taking the nearer
                // of floor and ceil by ratio. Example: tw=100 and fx=0.013 give lo=0.01 and
                // hi=0.02; 1.3 < 1.538, so 0.01 is chosen.
                if (fx != 0) {
                    double lo = Math.floor(tw * fx) / tw, hi = Math.ceil(tw * fx) / tw;
                    fx = fx / lo < hi / fx ? lo : hi;
                }
                if (fy != 0) {
                    double lo = Math.floor(th * fy) / th, hi = Math.ceil(th * fy) / th;
                    fy = fy / lo < hi / fy ? lo : hi;
                }
                // Tile size in lattice cells, rounded; wrapX is the lattice coordinate where the
                // tile ends, including the N offset.
                width = (int) (tw * fx + 0.5);
                wrapX = (int) (tx * fx + N + width);
                height = (int) (th * fy + 0.5);
                wrapY = (int) (ty * fy + N + height);
            }
            double sum = 0;
            // Each octave doubles the frequency and halves the weight.
            double vx = point[0] * fx, vy = point[1] * fy, ratio = 1;
            // Octaves add up in order, and the loop may stop early when later terms can no longer
            // change the sum.
            for (int o = 0; o < octaves; o++) {
                double n = noise(ch, vx, vy, stitch, width, height, wrapX, wrapY);
                sum += (fractal ? n : Math.abs(n)) / ratio;
                vx *= 2;
                vy *= 2;
                ratio *= 2;
                // |noise| stays below 2: once 2 / ratio no longer changes the sum, no later octave can
                if (sum + 2 / ratio == sum) break;
                // Stitch bounds double with the frequency; subtracting N keeps the offset added
                // once.
                if (stitch) {
                    width *= 2;
                    wrapX = 2 * wrapX - N;
                    height *= 2;
                    wrapY = 2 * wrapY - N;
                }
            }
            return sum;
        }
    }
}
