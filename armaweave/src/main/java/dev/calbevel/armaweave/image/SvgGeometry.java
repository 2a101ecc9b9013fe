/*
 * Converts a parsed SVG tree into flattened vector items for VectorArt, and returns null for the
 * whole image as soon as any element uses a feature it cannot reproduce exactly. build fits the
 * viewBox into the draw box, then node walks the tree recursively, carrying inherited presentation
 * values, the accumulated transform, the viewport size and an opacity factor. shape resolves the
 * paints, flattens the element's geometry and appends one or two items. The instance holds the
 * item list, a segment count shared by every shape of one image, and an overflow flag; each build
 * call uses a fresh instance.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.css.UnitContext;
import dev.calbevel.armaweave.data.VectorArt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns SVGs into vector geometry instead of pixels.
 * Anything it can't express exactly makes it give up and return null.
 * Disabled by the system property armaweave.svg.geometry=false.
 */
public final class SvgGeometry {

    /**
     * Read on every build call, so it can be switched at runtime; the system property is consulted
     * only once, when the class initialises.
     */
    public static volatile boolean enabled =
            !"false".equals(System.getProperty("armaweave.svg.geometry"));
    /** Segment budget before it gives up. */
    public static final int MAX_SEGMENTS = 4096;
    /** Lower bound of the mesh work budget. */
    private static final long MESH_FLOOR = 20_000L;

    /** Renderable shape tags. */
    private static final Set<String> SHAPES = Set.of(
            "line", "polyline", "polygon", "rect", "circle", "ellipse", "path");
    /** Non-painting nodes that are skipped. */
    private static final Set<String> SKIPPED = Set.of("title", "desc", "metadata", "style");

    /** Attributes that change an element's paint past paths and fills. */
    private static final List<String> BANNED_ATTRS = List.of(
            "mask", "filter", "clip-path", "marker-start", "marker-mid", "marker-end", "marker");

    /** Initial values of the presentation attributes. */
    private static final Map<String, String> INITIAL = Map.of(
            "fill", "black",
            "fill-opacity", "1",
            "fill-rule", "nonzero",
            "stroke", "none",
            "stroke-width", "1",
            "stroke-linecap", "butt",
            "stroke-linejoin", "miter",
            "stroke-miterlimit", "4",
            "stroke-dasharray", "none",
            "visibility", "visible");

    /**
     * Appended in document order, which is also the paint order.
     */
    private final List<VectorArt.Item> items = new ArrayList<>();
    private final double scale;
    private final double boxW, boxH; // draw box in CSS pixels
    /**
     * Counts segments across all shapes of one image, not per shape.
     */
    private int segments;
    /**
     * Sticky: once any shape reaches past the draw box it stays true, and is handed to VectorArt
     * instead of causing a bail.
     */
    private boolean overflows;

    private SvgGeometry(double scale, double w, double h) {
        this.scale = scale;
        this.boxW = w;
        this.boxH = h;
    }

    /** Vector art, or null as soon as anything can't be drawn exactly. */
    public static VectorArt build(Svg.Node root, float w, float h, float scale) {
        if (!enabled || !root.tag.equals("svg") || w <= 0 || h <= 0 || scale <= 0) return null;
        String[] fit = Svg.rootFit(root, w, h);
        double[] vb = SvgPath.viewBox(fit[0]);
        AffineTransform outer = SvgPath.fit(vb, fit[1], w, h);
        if (outer == null) return null;
        // The root's own opacity, filter, mask and clip-path cannot be reproduced either.
        if (opacity(root.props.get("opacity")) < 1f || root.attrs.containsKey("mask")
                || root.attrs.containsKey("filter") || root.attrs.containsKey("clip-path")) return null;
        for (String p : List.of("filter", "clip-path", "mask-image")) {
            String v = root.props.get(p);
            if (v != null && !v.isBlank() && !v.trim().equals("none")) return null;
        }
        SvgGeometry g = new SvgGeometry(scale, w, h);
        // Percentages resolve against this viewport: the viewBox width and height when a viewBox
        // exists, otherwise the draw box.
        double[] vp = vb != null ? new double[]{vb[2], vb[3]} : new double[]{w, h};
        Map<String, String> inh = inherit(root, new HashMap<>(INITIAL));
        // A single child that cannot be drawn exactly discards everything collected so far.
        for (Svg.Node k : root.kids)
            if (!g.node(k, inh, outer, vp, 1f)) return null;
        return new VectorArt(g.items, g.overflows);
    }

    private static Map<String, String> inherit(Svg.Node n, Map<String, String> parent) {
        // Copies the map so that a child's values never leak into its siblings; an "inherit" value
        // leaves the parent's value in place.
        Map<String, String> m = new HashMap<>(parent);
        for (String p : Svg.INHERITED) {
            String v = n.props.get(p);
            if (v != null && !v.equals("inherit")) m.put(p, v);
        }
        return m;
    }

    private static float opacity(String v) {
        if (v == null) return 1f;
        String t = v.trim();
        try {
            // For example "50%" gives 0.5 and "1.7" is clamped to 1; an unparsable value counts as
            // fully opaque.
            float f = t.endsWith("%")
                    ? Float.parseFloat(t.substring(0, t.length() - 1)) / 100f
                    : Float.parseFloat(t);
            return Math.max(0f, Math.min(1f, f));
        } catch (RuntimeException bad) {
            return 1f;
        }
    }

    private static double len(String v, double ref, double fallback) {
        if (v == null) return fallback;
        double d = SvgPath.length(v, ref, 16.0);
        // Missing or unparsable lengths fall back to the given default.
        return Double.isNaN(d) ? fallback : d;
    }

    private boolean node(Svg.Node n, Map<String, String> inh, AffineTransform parent,
                         double[] vp, float fade) {
        // Whitespace-only text is harmless, but any visible text makes the image bail.
        if (n.tag.equals("#text")) return n.text == null || n.text.isBlank();
        if (SKIPPED.contains(n.tag)) return true;
        boolean group = n.tag.equals("g");
        // Unknown tags bail, except for a defs element whose only children are blank text.
        if (!group && !SHAPES.contains(n.tag))
            return n.tag.equals("defs") && n.kids.stream()
                    .allMatch(k -> k.tag.equals("#text") && (k.text == null || k.text.isBlank()));
        // These checks look at the markup attributes; the checks that follow look at the computed
        // props.
        for (String banned : BANNED_ATTRS)
            if (n.attrs.containsKey(banned)) return false;
        // Comes after the banned-attribute check, so a hidden element that carries a mask still
        // bails.
        if ("none".equals(n.props.get("display"))) return true; // invisible: exact to skip
        String fl = n.props.get("filter");
        if (fl != null && !fl.trim().equals("none")) return false;
        // Compositing props are only accepted at their no-op values.
        String bm = n.props.get("mix-blend-mode");
        if (bm != null && !bm.trim().equals("normal")) return false;
        if ("isolate".equals(n.props.get("isolation"))) return false;
        String cp = n.props.get("clip-path");
        if (cp != null && !cp.trim().equals("none")) return false;
        String mi = n.props.get("mask-image");
        if (mi != null && !mi.isBlank() && !mi.trim().equals("none")) return false;
        Map<String, String> st = inherit(n, inh);
        // Copies the parent matrix because siblings reuse it; concatenating into it directly would
        // skew them.
        AffineTransform ctm = new AffineTransform(parent);
        AffineTransform own = transform(n, vp);
        if (own == null) return false;
        ctm.concatenate(own);
        float op = opacity(n.props.get("opacity"));
        if (group) {
            // A translucent group would have to be composited as one layer; children keep the
            // unchanged fade.
            if (op < 1f) return false; // group compositing
            for (Svg.Node k : n.kids)
                if (!node(k, st, ctm, vp, fade)) return false;
            return true;
        }
        // Element opacity is folded into fade, and the flag tells shape that this opacity came
        // from the element itself.
        return shape(n, st, ctm, vp, fade * op, op < 1f);
    }

    /** Element transform; unsupported transform boxes or offset paths bail with null. */
    private static AffineTransform transform(Svg.Node n, double[] vp) {
        String t = n.props.get("transform");
        String tr = n.props.get("translate");
        String ro = n.props.get("rotate");
        String sc = n.props.get("scale");
        String origin = n.props.get("transform-origin");
        String box = n.props.get("transform-box");
        // A missing transform-box passes; any value other than view-box bails.
        if (box != null && !box.equals("view-box")) return null; // element-relative frame
        String path = n.props.get("offset-path");
        if (path != null && !Transforms.none(path)) return null;
        if (t == null) {
            // Fall back to the transform attribute.
            String attr = n.attrs.get("transform");
            AffineTransform at = attr == null ? null : SvgPath.transform(attr);
            if (attr != null && at == null) return null;
            // With no transform at all this yields the identity; a transform attribute that fails
            // to parse has already bailed.
            if (tr == null && ro == null && sc == null) return at == null ? new AffineTransform() : at;
            return null; // individual transform properties are not supported here
        }
        if (origin == null) origin = "0 0";
        // Element width and height are passed as zero because only the view-box frame is accepted
        // above.
        float[] m = Transforms.matrix(t, tr, ro, sc, origin,
                /*element w*/ 0f, /*h*/ 0f, (float) vp[0], (float) vp[1],
                /*size*/ 16f, UnitContext.NONE);
        // A null matrix is treated as the identity.
        if (m == null) return new AffineTransform();
        // Snap near-zero entries left by trigonometric rounding.
        for (int i = 0; i < 6; i++) if (Math.abs(m[i]) < 1e-5f) m[i] = 0f;
        return new AffineTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
    }

    /** 0 none, higher is a color, -1 means bail. */
    private static long paint(String v, Map<String, String> st, float alpha) {
        if (v == null) return 0;
        v = v.trim();
        if (v.equals("none")) return 0;
        if (v.startsWith("url(")) return -1; // gradient or pattern
        int current = 0xFF000000;
        String c = st.get("color");
        // currentColor resolves from the inherited color, defaulting to opaque black.
        if (c != null && Colors.valid(c)) current = Colors.parse(c, 0xFF000000);
        // An invalid colour string becomes opaque black rather than making the image bail.
        int argb = v.equalsIgnoreCase("currentcolor") ? current
                : !Colors.valid(v) ? 0xFF000000 : Colors.parse(v, current);
        int a = Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, alpha)));
        // A paint whose alpha rounds to zero is reported as 0, the same as none.
        return a == 0 ? 0 : ((a << 24) | (argb & 0x00FFFFFF)) & 0xFFFF_FFFFL;
    }

    /** Adds one painted shape or treats it as inert; false bails the whole image. */
    private boolean shape(Svg.Node n, Map<String, String> st, AffineTransform ctm,
                          double[] vp, float fade, boolean elementOpacity) {
        // Visibility is inherited, so a hidden ancestor hides the shape unless the shape sets it
        // visible again.
        if (!"visible".equals(st.get("visibility"))) return true; // hidden: nothing paints
        Shape s = geometry(n, vp);
        if (s == null) return true; // degenerate => no paint
        boolean line = n.tag.equals("line"); // fill never applies to lines
        // Fill and stroke are each scaled by the shared fade and by their own opacity.
        long fill = line ? 0L : paint(st.get("fill"), st, fade * opacity(st.get("fill-opacity")));
        long stroke = paint(st.get("stroke"), st, fade * opacity(st.get("stroke-opacity")));
        if (fill < 0 || stroke < 0) return false;
        String dash = st.get("stroke-dasharray");
        // Percentages resolve against the viewport diagonal divided by the square root of 2; the
        // default width is 1.
        double width = len(st.get("stroke-width"), Math.hypot(vp[0], vp[1]) / Math.sqrt(2), 1.0);
        // The negated test also drops the stroke when the width is NaN.
        if (stroke != 0 && !(width > 0)) stroke = 0; // width 0 lays nothing
        if (stroke != 0 && dash != null && !dash.trim().equals("none")
                && !dash.trim().equals("0")) return false; // dashes are not supported
        // A single paint can carry element opacity in its alpha, but overlapping fill and stroke
        // would need a shared layer.
        if (elementOpacity && fill != 0 && stroke != 0) return false; // two-mesh group compositing
        if (fill == 0 && stroke == 0) return true; // invisible => no paint
        if (Svg.crisp(st.get("shape-rendering"))) return false; // pixel-snapped output
        if (stroke != 0 && "non-scaling-stroke".equals(n.props.get("vector-effect"))) return false; // screen-px width

        double[] m = new double[6];
        ctm.getMatrix(m);
        // Frobenius norm of the linear part; a uniform scale s gives s times the square root of 2.
        double sigma = Math.sqrt(m[0]*m[0] + m[1]*m[1] + m[2]*m[2] + m[3]*m[3]);
        // Flatten at the final bitmap scale, then collect the vertices as floats.
        List<float[]> subs = new ArrayList<>();
        List<Boolean> closed = new ArrayList<>();
        float[] cur = new float[16];
        int curLen = 0;
        boolean open = false;
        double[] seg = new double[6];
        // Flatten with the linear part of the transform and the device scale applied.
        AffineTransform devTransform = AffineTransform.getScaleInstance(scale, scale);
        devTransform.concatenate(new AffineTransform(m[0], m[1], m[2], m[3], 0, 0));
        PathIterator it = Flatten.of(s, devTransform).getPathIterator(null);
        while (!it.isDone()) {
            int t = it.currentSegment(seg);
            // A moveto or a close ends the current subpath, if one is open.
            if (t == PathIterator.SEG_MOVETO || t == PathIterator.SEG_CLOSE) {
                if (open) {
                    boolean close = t == PathIterator.SEG_CLOSE;
                    // A closed subpath repeating its start point drops the duplicate.
                    if (close && curLen >= 4
                            && cur[0] == cur[curLen - 2] && cur[1] == cur[curLen - 1]) {
                        curLen -= 2;
                    }
                    subs.add(Arrays.copyOf(cur, curLen));
                    closed.add(close);
                    open = false;
                    curLen = 0;
                }
                if (t == PathIterator.SEG_MOVETO) {
                    cur[0] = (float) seg[0];
                    cur[1] = (float) seg[1];
                    curLen = 2;
                    open = true;
                }
            } else {
                // Doubling keeps appends amortised constant.
                if (curLen + 2 > cur.length) cur = Arrays.copyOf(cur, cur.length * 2);
                cur[curLen++] = (float) seg[0];
                cur[curLen++] = (float) seg[1];
            }
            // Every iterator segment counts, movetos and closes included; going past the limit
            // bails the whole image.
            if (++segments > MAX_SEGMENTS) return false;
            it.next();
        }
        // Keeps a final subpath that was never closed.
        if (open) {
            subs.add(Arrays.copyOf(cur, curLen));
            closed.add(false);
        }
        // Concatenates the subpaths; ends holds point indices, not float indices, so subpaths of 4
        // and 3 points give ends {4, 7}.
        int total = 0;
        for (float[] p : subs) total += p.length;
        float[] pts = new float[total];
        int[] ends = new int[subs.size()];
        boolean[] closedFlags = new boolean[subs.size()];
        int at = 0;
        for (int i = 0; i < ends.length; i++) {
            System.arraycopy(subs.get(i), 0, pts, at, subs.get(i).length);
            at += subs.get(i).length;
            ends[i] = at / 2;
            closedFlags[i] = closed.get(i);
        }
        if (pts.length == 0) return true;

        // Fill mesh budget scales with the drawn area in device pixels.
        if (fill != 0 && !meshWithin(pts, ends, Math.max(MESH_FLOOR,
                Math.max(1, Math.round(boxW * scale * boxH * scale)) / 4)))
            return false;

        // Non-miter joins are allowed a reach of 1.5 half-widths.
        double half = (stroke == 0) ? 0 : width / 2.0;
        // Miter joins reach up to the miter limit, capped at 20, and other joins reach 1.5
        // half-widths. For width 2, limit 4 and the identity matrix: 1 times 4 times the square
        // root of 2, about 5.66.
        double reach = half * Math.max(1,
                ("miter".equals(st.get("stroke-linejoin")) || st.get("stroke-linejoin") == null)
                        ? Math.min(len(st.get("stroke-miterlimit"), 0.0, 4.0), 20.0) : 1.5) * sigma;
        // Each vertex is mapped to the draw box and widened by reach; a 0.01 tolerance absorbs
        // rounding.
        for (int i = 0; i < pts.length; i += 2) {
            double x = m[0]*pts[i] + m[2]*pts[i+1] + m[4];
            double y = m[1]*pts[i] + m[3]*pts[i+1] + m[5];
            if (x - reach < -0.01 || y - reach < -0.01
                    || x + reach > boxW + 0.01 || y + reach > boxH + 0.01) overflows = true;
        }

        // Codes: 0 butt, 1 round, 2 square; unrecognised values count as butt.
        int cap = switch (st.get("stroke-linecap")) {
            case "round" -> 1; case "square" -> 2; default -> 0;
        };
        int join = switch (st.get("stroke-linejoin")) {
            case "round" -> 1; case "bevel" -> 2; default -> 0;
        };
        // Unlike the reach estimate, this limit is not capped at 20, only kept at least 1.
        float limit = (float) Math.max(1.0, len(st.get("stroke-miterlimit"), 0, 4));
        float[] matrix = {(float) m[0], (float) m[1], (float) m[2],
                (float) m[3], (float) m[4], (float) m[5]};
        boolean evenOdd = "evenodd".equals(st.get("fill-rule"));
        // With stroke-first paint order, a stroke-only item followed by a fill-only item makes the
        // fill paint on top; both items share the same arrays.
        if (fill != 0 && stroke != 0 && Svg.strokeFirst(st.get("paint-order"))) {
            items.add(new VectorArt.Item(pts, ends, closedFlags, matrix,
                    0, evenOdd, (int) stroke, (float) half, cap, join, limit));
            items.add(new VectorArt.Item(pts, ends, closedFlags, matrix,
                    (int) fill, evenOdd, 0, 0, cap, join, limit));
        } else {
            items.add(new VectorArt.Item(pts, ends, closedFlags, matrix,
                    (int) fill, evenOdd, (int) stroke, (float) half, cap, join, limit));
        }
        return true;
    }

    /** Estimates mesh work from edge count and edge crossings against a budget. */
    static boolean meshWithin(float[] pts, int[] ends, long budget) {
        int n = pts.length / 2;
        // Sized by point count: a subpath of k points yields at most k edges.
        double[] ax = new double[n], ay = new double[n], bx = new double[n], by = new double[n];
        int edgeCount = 0, start = 0;
        for (int end : ends) {
            for (int i = start; i < end; i++) {
                int j = i + 1 < end ? i + 1 : start;
                // A subpath of one point has no edges.
                if (j == i) continue;
                ax[edgeCount] = pts[2*i]; ay[edgeCount] = pts[2*i+1];
                bx[edgeCount] = pts[2*j]; by[edgeCount] = pts[2*j+1];
                edgeCount++;
            }
            start = end;
        }
        final int count = edgeCount;
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) order[i] = i;
        Arrays.sort(order, Comparator.comparingDouble(i -> Math.min(ax[i], bx[i])));
        long cost = count;
        for (int a = 0; a < count; a++) {
            int i = order[a];
            double right = Math.max(ax[i], bx[i]);
            for (int b = a + 1; b < count; b++) {
                int j = order[b];
                // The sort by left x means no later edge can overlap once one starts to the right
                // of this edge.
                if (Math.min(ax[j], bx[j]) > right) break;
                if (crosses(ax[i], ay[i], bx[i], by[i], ax[j], ay[j], bx[j], by[j])
                        && (cost += 4) > budget) return false; // each crossing costs 4
            }
        }
        return cost <= budget;
    }

    /** Proper interior crossing only; touching endpoints don't count. */
    private static boolean crosses(double x1, double y1, double x2, double y2,
                                   double x3, double y3, double x4, double y4) {
        double d1 = side(x3, y3, x4, y4, x1, y1), d2 = side(x3, y3, x4, y4, x2, y2);
        double d3 = side(x1, y1, x2, y2, x3, y3), d4 = side(x1, y1, x2, y2, x4, y4);
        // Strict signs: collinear, touching or shared endpoints give a zero product and do not
        // count.
        return d1 * d2 < 0 && d3 * d4 < 0;
    }

    private static double side(double x1, double y1, double x2, double y2, double px, double py) {
        // Cross product: its sign tells which side of the directed segment the point lies on, and
        // zero means collinear.
        return (x2 - x1) * (py - y1) - (y2 - y1) * (px - x1);
    }

    /** Element geometry in user units, or null when it paints nothing. */
    private Shape geometry(Svg.Node n, double[] vp) {
        Map<String, String> a = n.attrs;
        // dd is the normalised diagonal that percentage radii resolve against.
        double dw = vp[0], dh = vp[1], dd = Math.hypot(dw, dh) / Math.sqrt(2);
        switch (n.tag) {
            case "rect" -> {
                // Missing position and size attributes default to 0.
                double x = len(a.get("x"), dw, 0), y = len(a.get("y"), dh, 0);
                double w = len(a.get("width"), dw, 0), h = len(a.get("height"), dh, 0);
                if (w <= 0 || h <= 0) return null;
                double rx = len(a.get("rx"), dw, Double.NaN), ry = len(a.get("ry"), dh, Double.NaN);
                // Each corner radius that is missing or negative takes the other; if both are, the
                // rectangle is sharp. With rx 5, no ry and width 6, both become 5 and then rx is
                // clamped to 3.
                if (Double.isNaN(rx) || rx < 0) rx = Double.isNaN(ry) || ry < 0 ? 0 : ry;
                if (Double.isNaN(ry) || ry < 0) ry = rx;
                rx = Math.min(rx, w / 2); ry = Math.min(ry, h / 2);
                return rx <= 0 || ry <= 0
                        ? new Rectangle2D.Double(x, y, w, h)
                        : Flatten.roundRect(x, y, w, h, rx, ry);
            }
            case "circle" -> {
                double r = len(a.get("r"), dd, 0);
                // A zero, negative or missing radius paints nothing.
                if (r <= 0) return null;
                return Flatten.ellipse(len(a.get("cx"), dw, 0), len(a.get("cy"), dh, 0), r, r);
            }
            case "ellipse" -> {
                double rx = len(a.get("rx"), dw, Double.NaN), ry = len(a.get("ry"), dh, Double.NaN);
                // One missing radius takes the other; if both are missing they stay NaN, and the
                // negated tests below return null.
                if (Double.isNaN(rx)) rx = ry;
                if (Double.isNaN(ry)) ry = rx;
                if (!(rx > 0) || !(ry > 0)) return null;
                return Flatten.ellipse(len(a.get("cx"), dw, 0), len(a.get("cy"), dh, 0), rx, ry);
            }
            case "line" -> {
                // A zero-length line is still returned; only its stroke could paint, since lines
                // get no fill.
                return new Line2D.Double(len(a.get("x1"), dw, 0), len(a.get("y1"), dh, 0),
                        len(a.get("x2"), dw, 0), len(a.get("y2"), dh, 0));
            }
            case "path" -> {
                String d = a.get("d");
                // A missing d attribute paints nothing.
                return d == null ? null : SvgPath.parse(d);
            }
            default -> { // polyline or polygon
                double[] pts = SvgPath.numbers(a.get("points"));
                // Fewer than one coordinate pair paints nothing; an odd trailing number is ignored
                // by the loop bound.
                if (pts.length < 2) return null;
                Path2D.Double p = new Path2D.Double();
                p.moveTo(pts[0], pts[1]);
                for (int i = 2; i + 1 < pts.length; i += 2) p.lineTo(pts[i], pts[i + 1]);
                // Only polygon closes back to its first point; polyline stays open.
                if (n.tag.equals("polygon")) p.closePath();
                return p;
            }
        }
    }
}
