/*
 * Paints a box's four border sides from per-side widths, colours and integer style codes, given
 * the box and its corner radii (`xy`, x radii then y radii) or an optional outline shape. `paint`
 * decides per side whether to clip to that side's straight strip. It then calls `side`, which
 * picks straight strips, whole rings, wedge-clipped outline bands (`shapedSide`/`band`) or a dash
 * pattern. `pattern` builds a closed centre-line path (`centreLine` or `pathOf`), measures its
 * arclength, and spaces dashes or dots along it using `find` and `at`. Only the side that
 * `belongs` says owns a dash's midpoint keeps that dash. `shade` supplies the darker and lighter
 * colours for styles 6 to 9.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.BorderStyles;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.data.VectorArt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Paints the four sides of a border box with their {@code border-style} treatments.
 *
 * <p>Square-cornered sides are drawn as strips clipped to their own side; rounded or outlined borders are drawn
 * as rings, wedge-clipped bands of the outline's contours, or dashes and dots placed along the band's centre
 * line (emitted as an inline {@link VectorArt}).</p>
 */
final class BorderPaint {

    private BorderPaint() {}

    /** True when every side uses style 0, 1 or 2. */
    static boolean plain(int[] styles) {
        // Any style outside 0 to 2 makes the result false; an empty array gives true.
        for (int s : styles) {
            if (s != 0 && s != 1 && s != 2) return false;
        }
        return true;
    }

    static void paint(OpWriter c, float x, float y, float w, float h,
                      float[] xy, float[] bw, int[] bc, int[] st) {
        // A null outline sends rounded corners through `xy` alone.
        paint(c, x, y, w, h, xy, bw, bc, st, null);
    }

    /** @param outline the border-box shape, or {@code null} for plain elliptical radii. */
    static void paint(OpWriter c, float x, float y, float w, float h,
                      float[] xy, float[] bw, int[] bc, int[] st, CornerGeometry.Shape outline) {
        // All four sides alike in style 5 and no outline: one side call paints the whole ring.
        if (outline == null && st[0] == 5 && alike(bw, bc, st)) {
            // Because `ring` strokes the whole loop, this single unclipped call for side 0 covers
            // all four sides at once.
            if (bw[0] > 0 && Colors.alpha(bc[0]) != 0) {
                side(c, 0, x, y, w, h, xy, bw, bc[0], st[0], null);
            }
            return;
        }
        // Each strip is the full outer span of one side at that side's width, so neighbouring
        // strips overlap in the corner squares.
        float[][] strips = {
                {x, y,                     w, bw[0]},   // top
                {x + w - bw[1], y,         bw[1], h},   // right
                {x,         y + h - bw[2], w,     bw[2]},// bottom
                {x,         y,             bw[3], h},    // left
        };
        for (int i = 0; i < 4; i++) {
            // Sides with no width, a fully transparent colour, or a style that
            // `BorderStyles.draws` rejects are skipped.
            if (bw[i] <= 0 || Colors.alpha(bc[i]) == 0 || !BorderStyles.draws(st[i])) continue;
            float[] s = strips[i];
            // Outlined borders and dashed/dotted sides on rounded corners draw unclipped; everything else
            // is clipped to its own side strip.
            boolean round = outline != null || (st[i] == 3 || st[i] == 4) && !square(xy);
            // The push and pop must stay paired. Ring-based styles draw a whole loop, and this
            // clip keeps only the part in this side's strip.
            if (!round) c.pushClip(s[0], s[1], s[2], s[3]);
            side(c, i, x, y, w, h, xy, bw, bc[i], st[i], outline);
            if (!round) c.popClip();
        }
    }

    private static void side(OpWriter c, int i, float x, float y, float w, float h,
                             float[] xy, float[] bw, int color, int style, CornerGeometry.Shape outline) {
        // `t` is this side's width; the other widths stay reachable through `bw` for ring insets.
        float t = bw[i];
        // Top and left count as the dark sides for the 3-D styles.
        boolean dark = (i == 0 || i == 3);
        // With an outline, every style except 3 and 4 is drawn as wedge-clipped bands; styles 3
        // and 4 go on to `pattern`, which walks the outline's centre contour.
        if (outline != null && style != 3 && style != 4) {
            shapedSide(c, i, x, y, w, h, bw, color, style, outline, dark); return;
        }
        // A lone side on a square box is drawn as straight strips.
        boolean lone = outline == null && square(xy)
                && bw[(i + 1) % 4] <= 0 && bw[(i + 3) % 4] <= 0;
        if (lone && (style == 5 || style == 6 || style == 7)) {
            boolean groove = style == 6;
            if (style == 5) {
                // Style 5 draws two lines of width round(t/3), at least 1, one flush with the
                // outer edge and one flush with the inner edge. For example, t = 9 gives lines at
                // offsets 0 and 6, each 3 thick. Below t = 3, a single line fills the whole width.
                float line = t < 3 ? t : Math.max(1, Math.round(t / 3f));
                strip(c, i, x, y, w, h, 0, line, color);
                if (t >= 3) strip(c, i, x, y, w, h, t - line, line, color);
            } else {
                // The outer and inner halves get opposite shades. Style 6 on a dark side (top or
                // left) puts the darker shade outside; style 7 reverses this, as do the right and
                // bottom sides.
                strip(c, i, x, y, w, h, 0, t / 2, groove == dark ? shade(color, true) : shade(color, false));
                strip(c, i, x, y, w, h, t / 2, t / 2, groove == dark ? shade(color, false) : shade(color, true));
            }
            return;
        }
        switch (style) {
            case 3: case 4:
                pattern(c, i, x, y, w, h, xy, bw, color, style == 4, outline); break;
            case 5: {
                // The split matches the lone-side case: t = 2 gives one ring of width 2, and t = 6
                // gives two rings of width 2 at offsets 0 and 4.
                if (t < 3) {
                    ring(c, x, y, w, h, xy, outline, 0, t, color);
                } else {
                    float line = Math.max(1, Math.round(t / 3f));
                    ring(c, x, y, w, h, xy, outline, 0, line, color);
                    ring(c, x, y, w, h, xy, outline, t - line, line, color);
                }
                break;
            }
            case 6: case 7: {
                boolean groove = style == 6;
                ring(c, x, y, w, h, xy, outline, 0,     t / 2, groove == dark ? shade(color, true) : shade(color, false));
                ring(c, x, y, w, h, xy, outline, t / 2, t / 2, groove == dark ? shade(color, false) : shade(color, true));
                break;
            }
            case 8: case 9: {
                boolean inset = style == 8;
                // The whole width takes one shade: darker when style 8 is on a dark side or style
                // 9 is on a light side, lighter otherwise.
                ring(c, x, y, w, h, xy, outline, 0, t, inset == dark ? shade(color, true) : shade(color, false));
                break;
            }
            default: ring(c, x, y, w, h, xy, outline, 0, t, color); break;
        }
    }

    /// Side `i` of an outlined border: bands between inset contours of the outline, clipped to the
    /// side's wedge.
    private static void shapedSide(OpWriter c, int i, float x, float y, float w, float h,
                                   float[] bw, int color, int style,
                                   CornerGeometry.Shape outline, boolean dark) {
        // Each band below is clipped to this wedge, so the four sides' bands meet along the wedge
        // edges rather than overlapping.
        float[] wedge = CornerGeometry.wedge(i, x, y, w, h, bw);
        switch (style) {
            case 5: {
                if (bw[i] < 3) { band(c, outline, wedge, bw, 0, 1, color); break; }
                float[] f = new float[4];
                // `f` holds each side's line width as a fraction of that side's width: max(1,
                // round(bw/3)) / bw, capped at 1 and 0 for absent sides. bw = 9 gives 3/9, bw = 2
                // gives 1/2, and bw = 0.5 would give 2, which the cap reduces to 1.
                for (int j = 0; j < 4; j++) f[j] = bw[j] <= 0 ? 0 : Math.min(1f, Math.max(1, Math.round(bw[j] / 3f)) / bw[j]);
                // With a null `fb`, the first call draws the outer line [0, f] and the second
                // draws the inner line [1 − f, 1] on every side.
                band(c, outline, wedge, bw, f, null, color, true);
                band(c, outline, wedge, bw, f, null, color, false);
                break;
            }
            case 6: case 7: {
                boolean groove = style == 6;
                band(c, outline, wedge, bw, 0, 0.5f, groove == dark ? shade(color, true) : shade(color, false));
                band(c, outline, wedge, bw, 0.5f, 1, groove == dark ? shade(color, false) : shade(color, true));
                break;
            }
            case 8: case 9:
                band(c, outline, wedge, bw, 0, 1, (style == 8) == dark ? shade(color, true) : shade(color, false));
                break;
            default:
                band(c, outline, wedge, bw, 0, 1, color);
        }
    }

    /// Band between fractions `a` and `b` of the border width on every side.
    private static void band(OpWriter c, CornerGeometry.Shape outline, float[] wedge, float[] bw,
                             float a, float b, int color) {
        // The same fraction on all four sides keeps the band's contours concentric with the
        // outline.
        float[] fa = {a, a, a, a}, fb = {b, b, b, b};
        band(c, outline, wedge, bw, fa, fb, color, true);
    }

    /// Band between per-side width fractions `fa` and `fb`, measured from the outer rim. With a null
    /// `fb`, `fa` is a line width: `first` gives the outer line [0, fa], otherwise the inner line
    /// [1 − fa, 1].
    private static void band(OpWriter c, CornerGeometry.Shape outline, float[] wedge, float[] bw,
                             float[] fa, float[] fb, int color, boolean first) {
        // With a null `fb` and `first` set, `from` is all zeros, so the outer contour is the
        // outline itself.
        float[] from = fb == null ? (first ? new float[4] : null) : fa;
        float[] to = fb == null ? (first ? fa : null) : fb;
        if (fb == null && !first) {
            from = new float[4]; to = new float[4];
            for (int j = 0; j < 4; j++) { from[j] = 1f - fa[j]; to[j] = 1f; }
        }
        // Fractions are turned into per-side inset distances, and the outer and inner contours are
        // clipped separately to the same wedge.
        float[] o = CornerGeometry.clip(outline.contour(bw[0] * from[0], bw[1] * from[1], bw[2] * from[2], bw[3] * from[3]), wedge);
        float[] n = CornerGeometry.clip(outline.contour(bw[0] * to[0], bw[1] * to[1], bw[2] * to[2], bw[3] * to[3]), wedge);
        // An empty outer piece means the band misses this wedge. An empty inner piece means the
        // inner contour has no part in the wedge, so only the outer piece is filled.
        if (o.length == 0) return;
        if (n.length == 0) c.fillPolys(color, new float[][]{o}); else c.fillPolys(color, o, n);
    }

    /// One uniform strip of side `i` at offset `off` (0 = flush with the outer edge), thickness `t`.
    private static void strip(OpWriter c, int i, float x, float y, float w, float h, float off, float t,
                              int color) {
        switch (i) {
            // Offsets count inward from each side's outer edge. On the right side, for example,
            // the strip starts at x + w − off − t so that off = 0 lies flush with the right edge.
            case 0: c.fillRect(x, y + off, w, t, color); break;
            case 1: c.fillRect(x + w - off - t, y, t, h, color); break;
            case 2: c.fillRect(x, y + h - off - t, w, t, color); break;
            default: c.fillRect(x + off, y, t, h, color); break;
        }
    }

    private static boolean alike(float[] bw, int[] bc, int[] st) {
        for (int i = 1; i < 4; i++) {
            // Width, colour and style are compared exactly against side 0.
            if (bw[i] != bw[0] || bc[i] != bc[0] || st[i] != st[0]) return false;
        }
        return true;
    }

    private static boolean square(float[] xy) {
        // Negative or zero radii count as square; any positive entry among the eight makes the
        // corners rounded.
        for (float v : xy) if (v > 0) return false;
        return true;
    }

    // --- dashed / dotted ---------------------------------------------------------------------------

    private static void pattern(OpWriter c, int i, float x, float y, float w, float h,
                                float[] xy, float[] bw, int color, boolean dots, CornerGeometry.Shape outline) {
        float t = bw[i];
        // Dashes are 3t long and dots t long, and the gap always equals the mark length.
        float dash = dots ? t : 3 * t, gap = dash;
        if (outline == null && square(xy)) {
            boolean horizontal = (i == 0 || i == 2);
            float span = horizontal ? w : h;
            // n is the mark count whose spacing best fits the span, with marks at both ends. For
            // example, span 100 and t = 2 with dashes (6 + 6) give n = round(106/12) = 9 and
            // period (100 − 6)/8 = 11.75. The last dash then ends exactly at 100.
            int n = Math.max(1, Math.round((span + gap) / (dash + gap)));
            float period = n == 1 ? 0 : (span - dash) / (n - 1);
            // A single mark stretches over the whole span.
            if (n == 1) dash = span;
            for (int k = 0; k < n; k++) {
                float a = k * period;
                float cx = horizontal ? x + a : (i == 3 ? x : x + w - t);
                float cy = horizontal ? (i == 0 ? y : y + h - t) : y + a;
                float cw = horizontal ? dash : t, ch = horizontal ? t : dash;
                // Dots at least 2 units thick are drawn as circles of radius t/2 centred in their
                // cells; thinner dots fall back to squares.
                if (dots && t >= 2) {
                    c.fillCircle(cx + cw / 2f, cy + ch / 2f, t / 2f, color);
                } else {
                    c.fillRect(cx, cy, cw, ch, color);
                }
            }
            return;
        }
        // Rounded or outlined: walk the band's centre line and place the dashes along it.
        float[][] path;
        if (outline != null) {
            // The path is the outline's contour inset by half of each side's width, which is the
            // centre of the band.
            path = pathOf(outline.contour(bw[0] / 2f, bw[1] / 2f, bw[2] / 2f, bw[3] / 2f));
        } else {
            // The radii are shrunk by half-widths and the box is inset by half-widths, so the path
            // runs down the middle of the border band.
            float[] cl = PaintShapes.insetXY(xy, bw[3] / 2f, bw[0] / 2f, bw[1] / 2f, bw[2] / 2f);
            path = centreLine(x + bw[3] / 2f, y + bw[0] / 2f,
                              w - (bw[3] + bw[1]) / 2f, h - (bw[0] + bw[2]) / 2f, cl);
        }
        float[] px = path[0], py = path[1], tx = path[2], ty = path[3], len = path[4];
        int m = px.length; float total = len[m - 1];
        // The last entry of `len` is the closed path's full length; a degenerate path draws
        // nothing.
        if (total <= 0) return;
        int n = Math.max(1, Math.round(total / (dash + gap)));
        // Since the gap equals the dash, `on` is half the period, and each dash sits centred in
        // its slot. For example, total = 200 with t = 4 dashes gives n = round(200/24) = 8, period
        // 25, on = 12.5, and dash k starts at 25k + 6.25.
        float period = total / n, on = period * dash / (dash + gap);
        java.util.List<float[]> polys = new java.util.ArrayList<>();
        for (int k = 0; k < n; k++) {
            float s0 = k * period + (period - on) / 2, mid = s0 + on / 2;
            // The dash's midpoint decides which side owns it.
            if (!belongs(i, at(px, py, tx, ty, len, find(len, mid), mid), x, y, w, h)) continue;
            if (dots && t >= 2) {
                // Every side walks the same closed path, and this ownership test keeps each mark
                // on exactly one side.
                polys.add(dot(px, py, len, mid, t / 2f, x, y));
            } else {
                polys.add(dash(px, py, tx, ty, len, s0, s0 + on, t / 2f, x, y));
            }
        }
        if (polys.isEmpty()) return;
        int floats = 0;
        for (float[] p : polys) floats += p.length;
        float[] pts = new float[floats]; int[] ends = new int[polys.size()]; boolean[] closed = new boolean[polys.size()];
        int at = 0;
        for (int k = 0; k < polys.size(); k++) {
            float[] p = polys.get(k); System.arraycopy(p, 0, pts, at, p.length);
            // `ends` holds each polygon's cumulative point count, which is the float offset
            // divided by 2; every polygon is closed.
            at += p.length; ends[k] = at / 2; closed[k] = true;
        }
        VectorArt.Item item = new VectorArt.Item(pts, ends, closed,
                new float[]{1, 0, 0, 1, 0, 0}, // identity transform
                color, false, 0, 0, 0, 0, 4f);
        // The polygon points are relative to (x, y), and the art is placed over the box at (x, y,
        // w, h).
        c.vector(new VectorArt(java.util.List.of(item), false), x, y, w, h);
    }

    /// Outline of the band of half-width `half` along the path between arclengths `s0` and `s1`,
    /// relative to (`ox`, `oy`).
    private static float[] dash(float[] px, float[] py, float[] tx, float[] ty, float[] len,
                                float s0, float s1, float half, float ox, float oy) {
        int a = find(len, s0), b = find(len, s1);
        java.util.List<float[]> mid = new java.util.ArrayList<>(); // {x, y, tx, ty}
        mid.add(at(px, py, tx, ty, len, a, s0));
        // Interior path vertices are included, so a dash crossing a corner bends with the curve.
        for (int k = a + 1; k <= b; k++) mid.add(new float[]{px[k], py[k], tx[k], ty[k]});
        mid.add(at(px, py, tx, ty, len, b, s1));
        float[] out = new float[mid.size() * 4]; int n = mid.size();
        for (int k = 0; k < n; k++) {
            // (−ty, tx) is the unit normal. Each centre point is pushed `half` out along it for
            // the forward edge and `half` the other way for the backward edge.
            float[] q = mid.get(k); float nx = -q[3] * half, ny = q[2] * half;
            out[2 * k] = q[0] + nx - ox; out[2 * k + 1] = q[1] + ny - oy;
            // The backward edge fills the array from the end, so one array traces one side forward
            // and the other back, forming a closed outline. k = 0 lands in the last slot, 2n − 1.
            int r = 2 * (2 * n - 1 - k);
            out[r] = q[0] - nx - ox; out[r + 1] = q[1] - ny - oy;
        }
        return out;
    }

    /// The path point and unit tangent {x, y, tx, ty} at arclength `s` within segment `k`.
    private static float[] at(float[] px, float[] py, float[] tx, float[] ty, float[] len, int k, float s) {
        // The clamp handles the final index, where there is no next point; a zero-length segment
        // gives u = 0.
        int j = Math.min(k + 1, len.length - 1);
        float span = len[j] - len[k], u = span > 0 ? (s - len[k]) / span : 0;
        // Tangents are interpolated linearly and then renormalised; a zero result falls back to
        // (1, 0).
        float rx = tx[k] + (tx[j] - tx[k]) * u, ry = ty[k] + (ty[j] - ty[k]) * u;
        float rl = (float) Math.hypot(rx, ry);
        return new float[]{px[k] + (px[j] - px[k]) * u, py[k] + (py[j] - py[k]) * u,
                rl > 0 ? rx / rl : 1, rl > 0 ? ry / rl : 0};
    }

    /// A dot polygon of radius `r` at arclength `s`, relative to (`ox`, `oy`).
    private static float[] dot(float[] px, float[] py, float[] len, float s, float r, float ox, float oy) {
        int k = find(len, s), j = Math.min(k + 1, len.length - 1);
        float span = len[j] - len[k], u = span > 0 ? (s - len[k]) / span : 0;
        float cx = px[k] + (px[j] - px[k]) * u - ox, cy = py[k] + (py[j] - py[k]) * u - oy;
        // The point count grows with radius, 4 per unit, clamped to 12..48. For example, r = 5
        // gives 20 points.
        int n = Math.max(12, Math.min(48, (int) Math.ceil(r * 4)));
        float[] out = new float[n * 2];
        for (int q = 0; q < n; q++) {
            double a = 2 * Math.PI * q / n;
            out[2 * q] = cx + r * (float) Math.cos(a);
            out[2 * q + 1] = cy + r * (float) Math.sin(a);
        }
        return out;
    }

    /** Concentric ring {@code off}..{@code off + t} from the outer edge: between the outline's contours
     *  when there is one, else a stroked rounded rectangle along the ring's centre. */
    private static void ring(OpWriter c, float x, float y, float w, float h, float[] xy,
                             CornerGeometry.Shape outline, float off, float t, int color) {
        if (outline != null) {
            c.fillPolys(color, outline.contour(off), outline.contour(off + t)); return;
        }
        // The stroke is centred at `g`, so a width-t stroke covers exactly off..off + t from the
        // outer edge.
        float g = off + t / 2f;
        float[] in = PaintShapes.insetXY(xy, g, g, g, g);
        float sx = x + g, sy = y + g, sw = w - 2 * g, sh = h - 2 * g;
        boolean circle = true;
        // If all eight inset radii agree within 0.01, a single radius is passed; otherwise
        // separate x and y radius arrays are used.
        for (int k = 1; k < 8; k++) circle &= Math.abs(in[k] - in[0]) < 0.01f;
        if (circle) {
            c.strokeRoundRect(sx, sy, sw, sh, in[0], t, color);
        } else {
            c.strokeRoundRect(sx, sy, sw, sh, java.util.Arrays.copyOfRange(in, 0, 4),
                              java.util.Arrays.copyOfRange(in, 4, 8), t, color);
        }
    }

    /// Closed path around a rounded rectangle: {px, py, tx, ty, len}, last point == first, tangents by
    /// central difference. Radii are scaled down together when they don't fit the box.
    static float[][] centreLine(float x, float y, float w, float h, float[] xy) {
        float[] rx = new float[4], ry = new float[4];
        for (int k = 0; k < 4; k++) { rx[k] = xy[k]; ry[k] = xy[k + 4]; }
        // `f` is the largest scale, at most 1, that fits each pair of adjacent radii along each
        // edge. For example, w = 100 with top radii summing to 150 gives f = 2/3. The 1e-6 floor
        // avoids dividing by zero when radii are 0.
        float f = Math.min(1f, Math.min(Math.min(w / Math.max(1e-6f, rx[0] + rx[1]), w / Math.max(1e-6f, rx[3] + rx[2])),
                Math.min(h / Math.max(1e-6f, ry[0] + ry[3]), h / Math.max(1e-6f, ry[1] + ry[2]))));
        for (int k = 0; k < 4; k++) { rx[k] *= f; ry[k] *= f; }
        java.util.List<float[]> p = new java.util.ArrayList<>();
        // Arc centres per corner TL, TR, BR, BL and their quarter arcs (clockwise, y-down).
        float[] cx = {x + rx[0], x + w - rx[1], x + w - rx[2], x + rx[3]};
        float[] cy = {y + ry[0], y + ry[1], y + h - ry[2], y + h - ry[3]};
        // The walk starts at the top of the top-right arc (angle 1.5π) and runs clockwise through
        // TR, BR, BL, TL. Each corner's arc begins where the straight edge from the previous
        // corner ends.
        int[] order = {1, 2, 3, 0};
        for (int o : order) {
            double a0 = o == 1 ? 1.5 * Math.PI : o == 2 ? 0 : o == 3 ? 0.5 * Math.PI : Math.PI;
            // A square corner gets one step, whose two points coincide at the corner; curved
            // corners get at least 8 steps, scaled by radius size.
            int steps = (rx[o] <= 0 || ry[o] <= 0) ? 1
                    : Math.max(8, (int) Math.ceil((rx[o] + ry[o]) * 0.9));
            for (int s = 0; s <= steps; s++) {
                double a = a0 + 0.5 * Math.PI * s / steps;
                p.add(new float[]{cx[o] + (float) (rx[o] * Math.cos(a)), cy[o] + (float) (ry[o] * Math.sin(a))});
            }
        }
        // Repeating the first point closes the path, so `len` ends at the full perimeter.
        p.add(p.get(0));
        int n = p.size();
        float[] px = new float[n], py = new float[n], tx = new float[n], ty = new float[n], len = new float[n];
        for (int k = 0; k < n; k++) {
            px[k] = p.get(k)[0]; py[k] = p.get(k)[1];
            if (k > 0) len[k] = len[k - 1] + (float) Math.hypot(px[k] - px[k - 1], py[k] - py[k - 1]);
        }
        for (int k = 0; k < n; k++) {
            // The endpoints wrap around using n − 2 and 1, skipping the duplicated closing point,
            // so the seam gets a proper central-difference tangent.
            int a = k == 0 ? n - 2 : k - 1, b = k == n - 1 ? 1 : k + 1;
            float dx = px[b] - px[a], dy = py[b] - py[a], l = (float) Math.hypot(dx, dy);
            tx[k] = l > 0 ? dx / l : 1; ty[k] = l > 0 ? dy / l : 0;
        }
        return new float[][]{px, py, tx, ty, len};
    }

    /// The same path arrays for a polygon, closed by repeating its first point.
    private static float[][] pathOf(float[] poly) {
        // One extra point is added; the index modulo n − 1 maps it back to vertex 0.
        int n = poly.length / 2 + 1;
        float[] px = new float[n], py = new float[n], tx = new float[n], ty = new float[n], len = new float[n];
        for (int k = 0; k < n; k++) {
            px[k] = poly[(k % (n - 1)) * 2]; py[k] = poly[(k % (n - 1)) * 2 + 1]; // last == first, as centreLine
            if (k > 0) len[k] = len[k - 1] + (float) Math.hypot(px[k] - px[k - 1], py[k] - py[k - 1]);
        }
        for (int k = 0; k < n; k++) {
            int a = k == 0 ? n - 2 : k - 1, b = k == n - 1 ? 1 : k + 1;
            float dx = px[b] - px[a], dy = py[b] - py[a], l = (float) Math.hypot(dx, dy);
            tx[k] = l > 0 ? dx / l : 1; ty[k] = l > 0 ? dy / l : 0;
        }
        return new float[][]{px, py, tx, ty, len};
    }

    /// The path index at or before arclength s.
    private static int find(float[] len, float s) {
        int lo = 0, hi = len.length - 1;
        // The invariant is len[lo] <= s < len[hi] while the range shrinks. The result stays in
        // 0..len.length − 2, so `at` always has a next point, and s past the end yields the last
        // segment.
        while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (len[mid] <= s) lo = mid; else hi = mid; }
        return lo;
    }

    /// Whether point `p` lies in side `i`'s part of the box, split along the box's normalized diagonals.
    private static boolean belongs(int i, float[] p, float x, float y, float w, float h) {
        // The point is mapped so the box spans −1..1 on both axes, which makes the dividing
        // diagonals run corner to corner even on non-square boxes.
        float nx = (p[0] - x - w / 2) / (w / 2), ny = (p[1] - y - h / 2) / (h / 2);
        // Ties on a diagonal go to top or bottom: the exact top-right corner (nx = 1, ny = −1)
        // belongs to side 0.
        boolean vertical = Math.abs(ny) >= Math.abs(nx);
        return switch (i) {
            case 0 -> vertical && ny < 0;
            case 1 -> !vertical && nx >= 0;
            case 2 -> vertical && ny >= 0;
            default -> !vertical && nx < 0;
        };
    }

    /// Darker (60 %) or lighter shade of a colour for the 3-D styles; a near-black colour lightens to a
    /// fixed grey.
    static int shade(int argb, boolean dark) {
        int a = argb >>> 24, r = argb >> 16 & 0xff, g = argb >> 8 & 0xff, b = argb & 0xff;
        // The darker shade keeps alpha and scales each channel by 6/10, so red 200 becomes 120.
        if (dark) return a << 24 | r * 6 / 10 << 16 | g * 6 / 10 << 8 | b * 6 / 10;
        // If every channel is below 60, the lighter shade is the fixed grey 0x6e6e6e, alpha kept.
        if (Math.max(r, Math.max(g, b)) < 60) return a << 24 | 0x6e6e6e;
        // Otherwise each channel moves 40 % of the way toward 255, so 100 becomes 100 + 155·4/10 =
        // 162.
        return a << 24 | r + (255 - r) * 4 / 10 << 16 | g + (255 - g) * 4 / 10 << 8 | b + (255 - b) * 4 / 10;
    }
}
