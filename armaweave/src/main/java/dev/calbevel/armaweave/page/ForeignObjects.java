/*
 * Places foreignObject content inside an SVG. space() maps the SVG's viewBox onto its content area
 * according to preserveAspectRatio and stores the interior viewport in fo.foView. It then rewrites
 * the foreignObject's layout style with a composed transform and transform-origin. foBase holds
 * the uncomposed style, foMade the composed one and foKey the parameters, so repeated calls start
 * from the base and skip work when nothing changed. viewBox and userToBox read origin and foView.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.image.Svg;
import dev.calbevel.armaweave.image.SvgPath;

import java.util.Map;

/** {@code <foreignObject>} content inside an {@code <svg>}: the user-space
 *  origin, the interior viewport, and the transform that maps the
 *  content's box into the SVG's viewBox. */
final class ForeignObjects {
    private ForeignObjects() {}

    static boolean is(Box b) {
        return b.kind == Box.Kind.ELEMENT && "foreignObject".equals(b.tag);
    }

    static boolean any(Box svg) {
        // Only a box with svgKids set is scanned for foreignObject children.
        if (svg.svgKids == null) return false;
        for (var k : svg.kids) if (is(k)) return true;
        return false;
    }

    private static String attr(Box b, String name) {
        // An exact attribute name match is tried first, then a case-insensitive one.
        var v = b.attrs.get(name);
        if (v != null) return v;
        for (var e : b.attrs.entrySet())
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        return null;
    }

    private static double num(Box b, String name) {
        var v = Svg.cssLength(attr(b, name));
        try {
            // Only px values are parsed, so "10px" gives 10. A missing attribute, another unit, or
            // an unparsable number gives 0.
            return v == null ? 0 : v.endsWith("px")
                ? Double.parseDouble(v.substring(0, v.length() - 2)) : 0;
        } catch (NumberFormatException e) { return 0; }
    }

    /** foreignObject user-space origin. */
    static double[] origin(Box fo) {
        return new double[] { num(fo, "x"), num(fo, "y") };
    }

    /** The transform from user units to box px: the content's zoom,
     *  then the user origin. */
    static String userToBox(Box fo) {
        double[] o = origin(fo);
        // A zoom of 0 or less is treated as 1.
        float z = fo.style.zoom > 0 ? fo.style.zoom : 1;
        return "scale(" + z + ") translate(" + (-o[0]) + " " + (-o[1]) + ")";
    }

    /** The interior's viewport offset by (x, y); the box's own size
     *  when space() has not run. */
    static float[] viewBox(Box fo, float x, float y) {
        float[] v = fo.foView;
        return v == null ? new float[] { x, y, fo.w, fo.h }
            : new float[] { x + v[0], y + v[1], v[2], v[3] };
    }

    static void space(Box svg, Box fo) {
        // start from the style before any earlier composition
        var base = fo.style == fo.foMade ? fo.foBase : fo.style;
        float z = base.zoom > 0 ? base.zoom : 1;
        float iw = svg.w - svg.insetX(), ih = svg.h - svg.insetY();
        double[] vb = SvgPath.viewBox(attr(svg, "viewBox"));
        // map the viewBox onto the viewport per preserveAspectRatio
        double a = 1, d = 1, tx = 0, ty = 0;
        if (vb != null && vb[2] > 0 && vb[3] > 0) {
            double sx = iw / vb[2], sy = ih / vb[3];
            String par = attr(svg, "preserveAspectRatio");
            String[] w = par == null ? new String[0]
                : CssWords.splitSpaces(par.trim());
            // A leading "defer" is skipped, and the default is xMidYMid meet.
            int at = w.length > 0 && w[0].equals("defer") ? 1 : 0;
            String align = w.length > at ? w[at] : "xMidYMid";
            boolean slice = w.length > at + 1 && w[at + 1].equals("slice");
            double fx = 0, fy = 0;
            if (align.equals("none")) {
                tx = -vb[0] * sx;
                ty = -vb[1] * sy;
            } else {
                // meet uses the smaller scale and slice the larger. For example, content 200×100
                // with viewBox 0 0 100 100 gives sx 2 and sy 1. Under meet k is 1, and xMid gives
                // tx = (200 - 100) × .5 = 50 with ty 0.
                double k = slice ? Math.max(sx, sy) : Math.min(sx, sy);
                sx = k; sy = k;
                fx = align.contains("xMid") ? .5
                    : align.contains("xMax") ? 1 : 0;
                fy = align.contains("YMid") ? .5
                    : align.contains("YMax") ? 1 : 0;
                tx = -vb[0] * k + (iw - vb[2] * k) * fx;
                ty = -vb[1] * k + (ih - vb[3] * k) * fy;
            }
            // The scales are divided by zoom because the content is already laid out zoomed.
            a = sx / z;
            d = sy / z;
        }
        // The content area starts inside the SVG's left and top padding.
        double px = svg.pad(3) + tx, py = svg.pad(0) + ty;
        // the svg's border-box corner relative to the foreignObject box
        double ox = -(fo.x - svg.border(3));
        double oy = -(fo.y - svg.border(0));
        // The viewport is the viewBox size times zoom when the viewBox is valid, and the content
        // area otherwise.
        fo.foView = new float[] { (float) ox, (float) oy,
            vb != null && vb[2] > 0 && vb[3] > 0
                ? (float) (vb[2] * z) : iw,
            vb != null && vb[2] > 0 && vb[3] > 0
                ? (float) (vb[3] * z) : ih };
        String own = base.get("transform", "none");
        // plain means the mapping neither moves nor scales.
        boolean plain = px == 0 && py == 0 && a == 1 && d == 1;
        // skip recomposing when the composed style is current and its
        // parameters are unchanged
        String key = plain + "|" + px + "|" + py + "|" + a + "|" + d
            + "|" + ox + "|" + oy;
        // Nothing is recomposed while the composed style is still applied and its parameters are
        // unchanged.
        if (fo.style == fo.foMade && key.equals(fo.foKey)) return;
        fo.foBase = base;
        fo.foKey = key;
        // With nothing to compose, the base style is restored and foMade is cleared.
        if (plain && Transforms.none(own)) {
            fo.layoutStyle(base);
            fo.foMade = null;
            return;
        }
        // The viewBox mapping comes first and the element's own transform follows. The origin is
        // the SVG's border-box corner, so both apply in SVG space.
        String t = (plain ? "" : "translate(" + px + "px, " + py
            + "px) scale(" + a + ", " + d + ") ") + (Transforms.none(own) ? "" : own);
        fo.layoutStyle(base.with(Map.of(
            "transform", t.trim(),
            "transform-origin", ox + "px " + oy + "px"), svg.style));
        fo.foMade = fo.style;
    }

}
