/*
 * Computes, for a box with a shape-outside value, the horizontal range its shape covers in any
 * vertical band, so surrounding lines can wrap around it. The static factory `of` reads the style,
 * picks a reference rectangle inside the margin box and adjusts the corner radii to it. It then
 * builds one of two things: a flattened polygon for rounded boxes and basic shape functions
 * (through `function`, `round` and `rounded`), or a per-row extent table from an image or gradient
 * alpha mask. Vertical flows are measured in swapped axes, and the finished edges or mask are
 * transposed, so `span` always works in block-order coordinates. `span` queries whichever mode the
 * constructor filled and widens the result by shape-margin.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.css.MotionPath;
import dev.calbevel.armaweave.css.Numbers;
import dev.calbevel.armaweave.css.Radii;
import dev.calbevel.armaweave.css.UnitContext;
import dev.calbevel.armaweave.data.AlphaMask;
import dev.calbevel.armaweave.image.Gradient;

import java.util.Locale;

final class ShapeOutline {
    /**
     * Edge endpoints as parallel arrays, one entry per polygon edge; zero length in raster mode.
     */
    private final float[] ex1, ey1, ex2, ey2;
    /**
     * shape-margin in px; both constructors clamp it to at least zero.
     */
    private final float margin;
    /**
     * Margin-box size in block order; span clamps its band to [0, boxH] and its result to [0,
     * boxW].
     */
    private final float boxW, boxH;
    /**
     * True when the polygon has no edges or a zero-width or zero-height bounding box; raster mode
     * never sets it.
     */
    private final boolean empty;
    /**
     * Sorted start y of every edge, which span adds as extra sample scanlines.
     */
    private final float[] ys;
    /** Raster mode: per pixel row, the horizontal extent of the pixels
     * whose alpha exceeds the threshold (NaN for empty rows). Rows
     * within the margin combine at query time. */
    private float[] rowLo, rowHi;
    /**
     * Top of the mask rectangle and the height of one mask row, both in box coordinates.
     */
    private float rowY0, rowH;

    /** A flattened polygon path built from line and arc segments. */
    private static final class Path {
        /**
         * Each edge is {x1, y1, x2, y2}.
         */
        final java.util.List<float[]> edges = new java.util.ArrayList<>();
        /**
         * Current point (px, py) and start of the current subpath (sx, sy), which closePath
         * returns to.
         */
        float px, py, sx, sy;

        void moveTo(float x, float y) { px = x; sx = x; py = y; sy = y; }

        /**
         * Every segment is recorded from the current point, so moveTo must come before the first
         * lineTo or arc.
         */
        void lineTo(float x, float y) {
            edges.add(new float[] { px, py, x, y });
            px = x;
            py = y;
        }

        void closePath() { lineTo(sx, sy); }

        /** Arc from angle a0 to a1 (radians, y down), around (cx,cy)
         * with radii rx/ry, flattened to a polyline. */
        void arc(float cx, float cy, float rx, float ry, double a0, double a1) {
            // About one step per px of arc length along the longer radius, plus 8, at least 4;
            // e.g. a quarter arc of radius 10 gives ceil(15.7 + 8) = 24 steps. The first point is
            // joined from the current point, so callers place it at the arc start.
            int steps = Math.max(4, (int) Math.ceil(
                    Math.abs(a1 - a0) * Math.max(rx, ry) / 0.5 / 2 + 8));
            // i runs to steps inclusive so the last point lands exactly on a1.
            for (int i = 0; i <= steps; i++) {
                double a = a0 + (a1 - a0) * i / steps;
                lineTo((float) (cx + rx * Math.cos(a)), (float) (cy + ry * Math.sin(a)));
            }
        }
    }

    private ShapeOutline(Path path, float margin, float boxW, float boxH) {
        java.util.List<float[]> edges = path.edges;
        int n = edges.size();
        ex1 = new float[n]; ey1 = new float[n]; ex2 = new float[n]; ey2 = new float[n];
        ys = new float[n];
        float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
        float minY = minX, maxY = maxX;
        for (int i = 0; i < n; i++) {
            float[] e = edges.get(i);
            minX = Math.min(minX, Math.min(e[0], e[2])); maxX = Math.max(maxX, Math.max(e[0], e[2]));
            minY = Math.min(minY, Math.min(e[1], e[3])); maxY = Math.max(maxY, Math.max(e[1], e[3]));
            ex1[i] = e[0]; ey1[i] = e[1]; ex2[i] = e[2]; ey2[i] = e[3];
            // Only the start y is kept; in a closed path every edge's end is the next edge's
            // start, so all vertices are covered.
            ys[i] = e[1];
        }
        java.util.Arrays.sort(ys);
        this.empty = n == 0 || maxX <= minX || maxY <= minY;
        this.margin = Math.max(0, margin);
        this.boxW = boxW;
        this.boxH = boxH;
    }

    private ShapeOutline(AlphaMask m, float threshold, float dx, float dy, float dw, float dh,
            float margin, float boxW, float boxH) {
        // Raster mode: all edge arrays share one empty array, so at finds nothing and span
        // branches on rowLo instead.
        ex1 = new float[0]; ey1 = ex1; ex2 = ex1; ey2 = ex1; ys = ex1;
        // A mask with no qualifying pixels still counts as non-empty; its rows are all NaN, and
        // span returns null from the row loop.
        this.empty = false;
        this.margin = Math.max(0, margin);
        this.boxW = boxW;
        this.boxH = boxH;
        rowLo = new float[m.height()];
        rowHi = new float[m.height()];
        rowY0 = dy;
        // Mask rows map evenly onto the destination height dh.
        rowH = dh / m.height();
        for (int r = 0; r < m.height(); r++) {
            // Only the leftmost and rightmost qualifying columns are kept, so transparent gaps
            // between them count as shape.
            int lo = -1, hi = -1;
            for (int c = 0; c < m.width(); c++) {
                if (m.at(c, r) > threshold) {
                    if (lo < 0) lo = c;
                    hi = c;
                }
            }
            // Column c covers dx + c·dw/width up to dx + (c+1)·dw/width; e.g. width 100, dw 200,
            // dx 10, lo 5, hi 9 gives 20 to 30.
            rowLo[r] = lo < 0 ? Float.NaN : dx + lo * dw / m.width();
            rowHi[r] = lo < 0 ? Float.NaN : dx + (hi + 1) * dw / m.width();
        }
    }

    /** [lo, hi] of the path crossed by the scanline at y, or null. */
    private float[] at(float y) {
        // The union of all crossings is taken, so the result is the outer extent with holes and
        // concave gaps included.
        float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < ex1.length; i++) {
            float ya = ey1[i], yb = ey2[i];
            // Edge ends are inclusive, so a scanline through a vertex meets both edges there.
            if (y < Math.min(ya, yb) || y > Math.max(ya, yb)) continue;
            // A horizontal edge lying on y contributes its whole length; interpolating it would
            // divide by zero.
            if (ya == yb) {
                lo = Math.min(lo, Math.min(ex1[i], ex2[i]));
                hi = Math.max(hi, Math.max(ex1[i], ex2[i]));
            } else {
                float x = ex1[i] + (y - ya) / (yb - ya) * (ex2[i] - ex1[i]);
                lo = Math.min(lo, x);
                hi = Math.max(hi, x);
            }
        }
        return lo > hi ? null : new float[] { lo, hi };
    }

    /** Content range present in the y-band [y0, y1] (this box's space),
     * expanded horizontally by shape-margin with the disc offset at
     * each sampled scanline; null = absent. */
    float[] span(float y0, float y1) {
        // Float row boundaries can miss an extent meeting them by one
        // ulp; a little tolerance is invisible at layout scale.
        // A zero-height band degenerates to the single row containing
        // it, so one code path serves both.
        if (y1 - y0 > 0.02f) { y0 += 0.01f; y1 -= 0.01f; }
        else y0 = y1 = (y0 + y1) / 2;
        // An empty outline with a positive margin goes on; with no edges at all, `at` finds
        // nothing and the result is still null.
        if (empty && margin == 0) return null;
        // Scanlines farther than margin from the band can't reach it; e.g. band 20 to 30 with
        // margin 5 looks at 15 to 35, clipped to the box height.
        float a = Math.max(0, y0 - margin), b = Math.min(boxH, y1 + margin);
        if (a > b) return null;
        float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
        if (rowLo != null) {
            // Vertical distance between row r and the band, then the
            // row's extent widened by the disc offset at that distance.
            for (int r = 0; r < rowLo.length; r++) {
                if (Float.isNaN(rowLo[r])) continue;
                // Row r spans ra to rb; dy is zero when the row overlaps the band.
                float ra = rowY0 + r * rowH, rb = ra + rowH;
                float dy = ra > y1 ? ra - y1 : rb < y0 ? y0 - rb : 0;
                if (dy > margin) continue;
                // The horizontal reach of the margin disc at vertical distance dy; e.g. margin 10
                // and dy 6 give dx 8.
                float dx = (float) Math.sqrt(Math.max(0, margin * margin - dy * dy));
                lo = Math.min(lo, rowLo[r] - dx);
                hi = Math.max(hi, rowHi[r] + dx);
            }
            if (lo > hi) return null;
            return new float[] { Math.max(0, lo), Math.min(boxW, hi) };
        }
        // With no margin, the extremes of a piecewise-linear outline over [a, b] lie at a, b or a
        // vertex, so those samples are exact; a margin adds a half-pixel grid to approximate the
        // disc sweep.
        java.util.List<Float> samples = new java.util.ArrayList<>();
        samples.add(a);
        samples.add(b);
        for (float v : ys) if (v > a && v < b) samples.add(v);
        if (margin > 0) for (float v = a + 0.5f; v < b; v += 0.5f) samples.add(v);
        for (float y : samples) {
            float[] e = at(y);
            if (e == null) continue;
            // Horizontal distance from the band that this scanline can
            // reach: the exact disc offset, not the ±margin box.
            float dy = y < y0 ? y0 - y : y > y1 ? y - y1 : 0;
            if (dy > margin) continue;
            float dx = (float) Math.sqrt(Math.max(0, margin * margin - dy * dy));
            lo = Math.min(lo, e[0] - dx);
            hi = Math.max(hi, e[1] + dx);
        }
        if (lo > hi) return null;
        return new float[] { Math.max(0, lo), Math.min(boxW, hi) };
    }

    /** Reorders the four edge values for writing flow f. */
    private static float[] physical(float[] l, int f) {
        // l is {top, right, bottom, left}; each slot of the result holds the value that becomes
        // that side in block order, e.g. for flow 1 the old left becomes the new top. `of` calls
        // this only for non-zero flows.
        return switch (f) {
            case 1 -> new float[] { l[3], l[0], l[1], l[2] };
            case 2 -> new float[] { l[3], l[2], l[1], l[0] };
            default -> new float[] { l[1], l[2], l[3], l[0] };
        };
    }

    /** Transposes a raster mask for a vertical flow, flipping the source
     * columns for flow 1 and the source rows for flow 3. */
    private static AlphaMask turn(AlphaMask m, int f) {
        // Output width is the source height and vice versa; output pixel (c, r) reads source
        // column r and row c, with the flips applied.
        int w = m.height(), h = m.width();
        byte[] a = new byte[w * h];
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++) {
                int X = f == 1 ? m.width() - 1 - r : r;
                int Y = f == 3 ? m.height() - 1 - c : c;
                a[r * w + c] = m.alpha()[Y * m.width() + X];
            }
        return new AlphaMask(w, h, a);
    }
    private static boolean isPicture(String fn) {
        // Only url() and the four gradient families count as pictures; other functions go to
        // `function`.
        String l = fn.toLowerCase(Locale.ROOT);
        return l.startsWith("url(")
                || l.matches("(repeating-)?(linear|radial|conic)-gradient\\(.*");
    }

    /** The picture's alpha mask: an image loaded through the metrics, or
     * a gradient rendered so its longer side is at most 512 pixels. */
    private static AlphaMask pictureMask(String fn, float w, float h, TextMetrics m) {
        if (fn.regionMatches(true, 0, "url(", 0, 4)) {
            // A url that yields null or an empty string gives no mask, and `of` then gives no
            // shape.
            String src = BackgroundPainter.url(fn);
            return src == null || src.isEmpty() ? null : m.shapeMask(src);
        }
        Gradient g = Gradient.parse(fn);
        if (g == null) return null;
        // k shrinks the longer side to 512 but never enlarges; e.g. 1024 by 300 gives k 0.5 and a
        // 512 by 150 mask.
        double k = Math.min(1f, 512f / Math.max(w, h));
        int mw = Math.max(1, (int) Math.ceil(w * k)),
            mh = Math.max(1, (int) Math.ceil(h * k));
        Gradient.Shader sh = g.shader(w, h);
        byte[] a = new byte[mw * mh];
        for (int y = 0; y < mh; y++)
            for (int x = 0; x < mw; x++)
                a[y * mw + x] = (byte) (sh.at((x + 0.5f) * w / mw, (y + 0.5f) * h / mh) >>> 24);
        return new AlphaMask(mw, mh, a);
    }
    /**
     * rad holds four x radii, then four y radii, in corner order top-left, top-right,
     * bottom-right, bottom-left.
     */
    private static float ry(float[] rad, int i) { return rad[4 + i]; }

    /** @return the outer outline in block order, or null when the kid
     * isn't shaped. */
    static ShapeOutline of(Box kid, float ml, float mt, float mr, float mb, float cw,
            dev.calbevel.armaweave.page.TextMetrics m) {
        String v = kid.style.get("shape-outside").trim();
        if (v.isEmpty() || v.equals("none")) return null;
        float fs = kid.style.fontSize;
        UnitContext units = kid.style.units();
        // For a vertical flow the box is measured with width and height
        // swapped; the finished outline is transposed at the end.
        int f = kid.style.phys().flow;
        // Margins arrive as separate left, top, right, bottom parameters and are packed top,
        // right, bottom, left for physical.
        float[] M = { mt, mr, mb, ml };
        float[] B = { kid.border(0), kid.border(1), kid.border(2), kid.border(3) };
        float[] P = { kid.pad(0), kid.pad(1), kid.pad(2), kid.pad(3) };
        float kw = kid.w, kh = kid.h;
        float[] rad;
        if (f != 0) {
            M = physical(M, f);
            B = physical(B, f);
            P = physical(P, f);
            kw = kid.h;
            kh = kid.w;
            // Radii resolve against the swapped size so they match the box as measured.
            rad = dev.calbevel.armaweave.css.Radii.resolveXY(kid.style.phys().radLenX,
                    kid.style.phys().radLenY, kw, kh, kid.style.phys().cornerS);
        } else rad = kid.radiiXY();
        mt = M[0]; mr = M[1]; mb = M[2]; ml = M[3];
        // W and H are the margin box in the measuring frame.
        float W = kw + ml + mr, H = kh + mt + mb;
        // A shape function plus an optional reference box, in any order;
        // a reference box alone shapes that box.
        String box = null, fn = null;
        // Any unknown token, or a second box keyword or second function, rejects the whole value,
        // giving no shape.
        for (String t : Effects.tokens(v)) {
            String l = t.toLowerCase(Locale.ROOT);
            if (CssWords.in(l, "margin-box", "border-box", "padding-box",
                    "content-box")) {
                if (box != null) return null;
                box = l;
            } else if (t.indexOf('(') > 0 || t.toLowerCase(Locale.ROOT).startsWith("url(")) {
                if (fn != null) return null;
                fn = t;
            } else return null;
        }
        if (box == null && fn == null) return null;
        if (box == null) box = "margin-box";
        float bt = B[0], br = B[1], bb = B[2], bl = B[3];
        float pt = P[0], pr = P[1], pb = P[2], pl = P[3];
        // The reference rectangle, in the margin box's coordinates.
        float[] ref = switch (box) {
            case "border-box" -> new float[] { ml, mt, kw, kh };
            case "padding-box" -> new float[] { ml + bl, mt + bt,
                    kw - bl - br, kh - bt - bb };
            case "content-box" -> new float[] { ml + bl + pl, mt + bt + pt,
                    kw - bl - br - pl - pr, kh - bt - bb - pt - pb };
            default -> new float[] { 0, 0, W, H };
        };
        // Painted outline to reference rectangle: how much each edge
        // grows, and so how the corner radii inflate with it.
        float[] grow = switch (box) {
            case "margin-box" -> new float[] { mt, mr, mb, ml };
            case "padding-box" -> new float[] { -bt, -br, -bb, -bl };
            case "content-box" -> new float[] { -bt - pt, -br - pr, -bb - pb, -bl - pl };
            default -> new float[] { 0, 0, 0, 0 };
        };
        // Adjust the painted corner radii by the growth of their edges.
        float[] rx = new float[4], ry = new float[4];
        for (int i = 0; i < 4; i++) {
            // Corners 0 and 3 follow the left edge's growth and 1 and 2 the right's; corners 0 and
            // 1 follow the top and 2 and 3 the bottom.
            float gx = i == 0 || i == 3 ? grow[3] : grow[1];
            float gy = i < 2 ? grow[0] : grow[2];
            // A corner with both radii zero stays square whatever the growth.
            boolean round = rad[i] > 0 || ry(rad, i) > 0;
            // cover is twice the smaller radius-to-size ratio, with a zero-size side counting as
            // 1; any adjusted radius below zero clamps to 0.
            float cover = 2f * Math.min(kw > 0 ? rad[i] / kw : 1, kh > 0 ? ry(rad, i) / kh : 1);
            rx[i] = round ? Math.max(0, (float) CornerGeometry.outsetRadius(rad[i], gx, cover)) : 0;
            ry[i] = round ? Math.max(0, (float) CornerGeometry.outsetRadius(ry(rad, i), gy, cover)) : 0;
        }
        float rw = Math.max(0, ref[2]), rh = Math.max(0, ref[3]);
        String msv = kid.style.get("shape-margin").trim();
        // A percentage shape-margin resolves against cw, and an unresolvable value becomes 0.
        Float sm = dev.calbevel.armaweave.css.Effects.lp(msv.isEmpty() ? "0" : msv, cw, fs, 16, units);
        float margin = sm == null ? 0 : sm;
        // An image element is shaped by its content box; anything else
        // by the reference box.
        if (fn != null && isPicture(fn)) {
            float[] dst = kid.isImage()
                ? new float[] { ml + bl + pl, mt + bt + pt,
                        kw - bl - br - pl - pr, kh - bt - bb - pt - pb }
                : ref;
            // A zero-area rectangle, or no metrics to load images through, gives no shape.
            if (dst[2] <= 0 || dst[3] <= 0 || m == null) return null;
            if (fn.regionMatches(true, 0, "url(", 0, 4)) {
                LayoutMarks.readsImage(kid, BackgroundPainter.url(fn));
            }
            AlphaMask mask = pictureMask(fn, dst[2], dst[3], m);
            if (mask == null) return null;
            // shape-image-threshold: the normalized alpha a pixel
            // must EXCEED to count as shape (default 0: any opacity).
            float thr = 0;
            // Clamped to [0, 1]; a value that can't be read falls back to 0.
            thr = Math.max(0, Math.min(1, Numbers.floatOr(kid.style.get("shape-image-threshold").trim(), 0)));
            if (f != 0) {
                // Turn the mask and its rectangle into the block frame.
                mask = turn(mask, f);
                // The rectangle is transposed like the edges below: block x comes from the old y
                // and block y from the old x, mirrored for flows 3 and 1; e.g. flow 1 with W 100,
                // x 10 and width 50 gives y 40.
                float lx = f == 3 ? H - dst[1] - dst[3] : dst[1];
                float ly = f == 1 ? W - dst[0] - dst[2] : dst[0];
                dst = new float[] { lx, ly, dst[3], dst[2] };
                // f is non-zero here, so the box is H wide and W tall.
                return new ShapeOutline(mask, thr, dst[0], dst[1], dst[2], dst[3],
                        margin, f == 0 ? W : H, f == 0 ? H : W);
            }
            return new ShapeOutline(mask, thr, dst[0], dst[1], dst[2], dst[3],
                    margin, W, H);
        }
        Path shape;
        if (fn == null) {
            // A reference box alone: its outline with the adjusted radii.
            shape = rounded(ref[0], ref[1], rw, rh, rx, ry);
        } else {
            shape = function(fn, ref, rx, ry, fs, units);
            if (shape == null) return null;
        }
        // For a vertical flow, transpose every edge into block
        // coordinates, mirroring as the flow requires.
        if (f != 0) {
            for (float[] e : shape.edges) {
                float x1 = f == 3 ? H - e[1] : e[1];
                float y1 = f == 1 ? W - e[0] : e[0];
                float x2 = f == 3 ? H - e[3] : e[3];
                float y2 = f == 1 ? W - e[2] : e[2];
                e[0] = x1; e[1] = y1; e[2] = x2; e[3] = y2;
            }
            // The block-order box is H wide and W tall.
            return new ShapeOutline(shape, margin, H, W);
        }
        return new ShapeOutline(shape, margin, W, H);
    }

    private static Path function(String t, float[] ref, float[] brx, float[] bry,
            float fs, UnitContext units) {
        // Only tokens with a '(' after their first character arrive here, so open is positive.
        int open = t.indexOf('(');
        if (!t.endsWith(")")) return null;
        String name = t.substring(0, open).toLowerCase(Locale.ROOT);
        String arg = t.substring(open + 1, t.length() - 1).trim();
        float x = ref[0], y = ref[1], w = Math.max(0, ref[2]), h = Math.max(0, ref[3]);
        switch (name) {
            case "circle", "ellipse" -> {
                // Padding with spaces finds " at " even at either end; e.g. "50px at left top"
                // gives radii "50px" and position "left top".
                int at = (" " + arg + " ").indexOf(" at ");
                String radii = at < 0 ? arg : arg.substring(0, Math.max(0, at - 1));
                if (at >= 0 && at + 3 > arg.length()) return null;
                String pos = at < 0 ? "" : arg.substring(at + 3);
                // c is the centre, relative to the reference box's origin.
                float[] c = Effects.position(pos, w, h, fs, 16, units);
                if (c == null) return null;
                java.util.List<String> rt = Effects.tokens(radii);
                boolean circle = name.equals("circle");
                // A circle takes at most one radius and an ellipse at most two.
                if (rt.size() > (circle ? 1 : 2)) return null;
                String sx = rt.isEmpty() ? "closest-side" : rt.get(0);
                String sy = rt.size() < 2 ? sx : rt.get(1);
                float rx, ry;
                if (circle) {
                    Float r = Effects.side(sx, c[0], w, c[1], h);
                    // A non-keyword radius resolves against the reference diagonal over √2; e.g.
                    // 300 by 400 gives 500/√2 ≈ 353.6.
                    if (r == null) r = Effects.lp(sx, (float) (Math.hypot(w, h) / Math.sqrt(2)), fs, 16, units);
                    if (r == null || r < 0) return null;
                    rx = ry = r;
                } else {
                    // Each axis resolves on its own, with NaN and 0 passed for the other axis.
                    Float a = Effects.side(sx, c[0], w, Float.NaN, 0);
                    Float b = Effects.side(sy, c[1], h, Float.NaN, 0);
                    if (a == null) a = Effects.lp(sx, w, fs, 16, units);
                    if (b == null) b = Effects.lp(sy, h, fs, 16, units);
                    if (a == null || b == null || a < 0 || b < 0) return null;
                    rx = a;
                    ry = b;
                }
                Path e = new Path();
                // Start at angle 0, the arc's first point, so the flattened ellipse closes on
                // itself.
                e.moveTo(x + c[0] + rx, y + c[1]);
                e.arc(x + c[0], y + c[1], rx, ry, 0, 2 * Math.PI);
                e.closePath();
                return e;
            }
            case "inset" -> {
                // Text after the word round holds the corner radii.
                String[] parts = arg.split("\\bround\\b", 2);
                java.util.List<String> t2 = Effects.tokens(parts[0]);
                if (t2.isEmpty() || t2.size() > 4) return null;
                float[] side = new float[4];
                for (int i = 0; i < 4; i++) {
                    // Missing sides follow the shorthand: bottom copies top, left copies right,
                    // and a single value sets all four.
                    String s = t2.get(i < t2.size() ? i : ((i == 3 && t2.size() > 1) ? 1 : (i == 2 ? 0 : 0)));
                    // Top and bottom (even indices) resolve against h; right and left resolve
                    // against w.
                    Float v = dev.calbevel.armaweave.css.Effects.lp(s, i % 2 == 0 ? h : w, fs, 16, units);
                    if (v == null) return null;
                    side[i] = v;
                }
                // Oversized insets give a negative width or height, which round clamps to zero.
                return round(x + side[3], y + side[0], w - side[1] - side[3],
                        h - side[0] - side[2], parts.length > 1 ? parts[1] : "", fs, units);
            }
            case "xywh", "rect" -> {
                String[] parts = arg.split("\\bround\\b", 2);
                java.util.List<String> t2 = Effects.tokens(parts[0]);
                if (t2.size() != 4) return null;
                boolean isRect = name.equals("rect");
                float[] v = new float[4];
                for (int i = 0; i < 4; i++) {
                    Float f;
                    // rect values are edge offsets top, right, bottom, left from the box's
                    // top-left; auto means the box edge itself, so 0 for top and left, w for right
                    // and h for bottom.
                    if (isRect && t2.get(i).equals("auto")) f = i == 1 ? w : i == 2 ? h : 0;
                    else f = dev.calbevel.armaweave.css.Effects.lp(t2.get(i), isRect ? (i % 2 == 0 ? h : w) : (i % 2 == 0 ? w : h), fs, 16, units);
                    if (f == null) return null;
                    v[i] = f;
                }
                String r = parts.length > 1 ? parts[1] : "";
                // e.g. rect(10px 90px 50px 20px) gives a 70 by 40 box at (20, 10) from the
                // reference origin.
                return isRect ? round(x + v[3], y + v[0], v[1] - v[3], v[2] - v[0], r, fs, units)
                              : round(x + v[0], y + v[1], v[2], v[3], r, fs, units);
            }
            case "polygon" -> {
                String body = arg;
                // Both fill-rule keywords are seven characters long; the rule itself is dropped,
                // since at takes the outer extent anyway.
                if (body.startsWith("evenodd") || body.startsWith("nonzero"))
                    body = body.substring(7).replaceFirst("^\\s*,", "").trim();
                Path p = new Path();
                boolean first = true;
                // Points are separated by commas; each must be exactly two lengths, with
                // percentages against w and h.
                for (String pair : body.split(",")) {
                    java.util.List<String> pt = Effects.tokens(pair);
                    if (pt.size() != 2) return null;
                    Float px = dev.calbevel.armaweave.css.Effects.lp(pt.get(0), w, fs, 16, units);
                    Float py = dev.calbevel.armaweave.css.Effects.lp(pt.get(1), h, fs, 16, units);
                    if (px == null || py == null) return null;
                    if (first) { p.moveTo(x + px, y + py); first = false; }
                    else p.lineTo(x + px, y + py);
                }
                // A polygon with no points gives no shape.
                if (first) return null;
                p.closePath();
                return p;
            }
            case "path", "shape" -> {
                // The motion-path parser flattens the shape into closed
                // subpaths of x,y pairs.
                java.util.List<float[]> subs = MotionPath.outline(t, w, h, fs, units);
                if (subs == null) return null;
                Path p = new Path();
                for (float[] s : subs) {
                    // Subpath coordinates are relative to the reference box, so each is shifted by
                    // its origin.
                    p.moveTo(x + s[0], y + s[1]);
                    for (int i = 2; i + 1 < s.length; i += 2) p.lineTo(x + s[i], y + s[i + 1]);
                    p.closePath();
                }
                return p;
            }
            default -> { return null; }
        }
    }

    private static Path round(float x, float y, float w, float h, String round,
            float fs, UnitContext units) {
        w = Math.max(0, w);
        h = Math.max(0, h);
        // Tokens before a slash are horizontal radii resolved against w, and tokens after it are
        // vertical radii against h; without a slash the same tokens serve both.
        String[] halves = round.split("/");
        float[] rx = Effects.corners(dev.calbevel.armaweave.css.Effects.tokens(halves[0]),
                w, fs, 16, units);
        float[] ry = (halves.length > 1)
                ? Effects.corners(dev.calbevel.armaweave.css.Effects.tokens(halves[1]),
                        h, fs, 16, units)
                : Effects.corners(dev.calbevel.armaweave.css.Effects.tokens(halves[0]),
                        h, fs, 16, units);
        if (rx == null || ry == null) return null;
        return rounded(x, y, w, h, rx, ry);
    }

    private static Path rounded(float x, float y, float w, float h, float[] rx, float[] ry) {
        // Takes eight values back: x radii, then y radii, in corner order.
        float[] r = Radii.scaleXY(rx, ry, w, h);
        float[] cx = new float[4], cy = new float[4];
        System.arraycopy(r, 0, cx, 0, 4);
        System.arraycopy(r, 4, cy, 0, 4);
        Path p = new Path();
        // Clockwise from the top-left approach point.
        p.moveTo(x + cx[0], y);
        p.lineTo(x + w - cx[1], y);
        // Angles run with y pointing down, so -π/2 to 0 turns from the top edge into the right
        // edge; a corner gets an arc only when both its radii are positive.
        if (cx[1] > 0 && cy[1] > 0) p.arc(x + w - cx[1], y + cy[1], cx[1], cy[1], -Math.PI / 2, 0);
        p.lineTo(x + w, y + h - cy[2]);
        if (cx[2] > 0 && cy[2] > 0) p.arc(x + w - cx[2], y + h - cy[2], cx[2], cy[2], 0, Math.PI / 2);
        p.lineTo(x + cx[3], y + h);
        if (cx[3] > 0 && cy[3] > 0) p.arc(x + cx[3], y + h - cy[3], cx[3], cy[3], Math.PI / 2, Math.PI);
        p.lineTo(x, y + cy[0]);
        if (cx[0] > 0 && cy[0] > 0) p.arc(x + cx[0], y + cy[0], cx[0], cy[0], Math.PI, 3 * Math.PI / 2);
        p.closePath();
        return p;
    }
}
