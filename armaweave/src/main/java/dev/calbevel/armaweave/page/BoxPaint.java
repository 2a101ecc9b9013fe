/*
 * Paints a box's own decoration onto the recorder's canvas: background colors and image layers,
 * borders, shadows, column and gap rules, collapsed table borders and SVG border-shapes. The entry
 * points (background, fragments, slicedBackground, stretched, spotFragments, backdrop) each work
 * out a snapped border box, corner radii and border widths, then pass them to background and
 * paintBackground. paintBackground chooses a border-shape, solid-ring, masked, animated or plain
 * color path, paints the image layers, and finishes in border. Fragmented boxes are painted once
 * per fragment, either against the fragment's own rectangle or against the whole unbroken length
 * shifted under the fragment's clip. Every clip, opacity or effect group a method opens is closed
 * before it returns, and the recorder is the only state held.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.css.Radii;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.Track;
import dev.calbevel.armaweave.css.UnitContext;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.VectorArt;
import dev.calbevel.armaweave.image.Svg;
import dev.calbevel.armaweave.image.SvgGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A box's own paint: backgrounds, borders and shadows, whole or per
    fragment. */
final class BoxPaint {

    /**
     * The shared recorder: its canvas c, snapping, images, shadows and effect groups are used by
     * every method here.
     */
    private final Recorder rec;

    BoxPaint(Recorder rec) { this.rec = rec; }

    /** A background sliced at page cuts: every stretch between cuts
        re-paints the whole unbroken box, clipped to that stretch. */
    void slicedBackground(Walk walk, Box b, float[] r, float[] radii, float[] cs) {
        // The whole box is re-painted at its height plus every room the cuts add, so each slice
        // shows its own part of one continuous background rather than a restarted one.
        float all = r[3] + Recorder.rooms(cs);
        float lo = r[1];
        // The even entries of cs are cut positions, and the loop runs cs.length / 2 + 1 times: one
        // stretch ending at each cut, then a last one ending at the box bottom. For example, with
        // r = {0, 100, 200, 400} and one cut at 300, k = 0 paints 100..300 and k = 1 paints
        // 300..500.
        for (int k = 0; k <= cs.length / 2; k++) {
            float hi = k < cs.length / 2 ? cs[2 * k] : r[1] + r[3];
            // Stretches no longer than 0.001 are skipped, but the last is always painted so the
            // bottom of the box still gets its paint when a cut falls on it.
            if (hi > lo + 0.001f || k == cs.length / 2) {
                // The first stretch has no rooms above it, because NEGATIVE_INFINITY counts none.
                // Later stretches lift the stretched box by the rooms before their start, so the
                // right part of it falls under the clip.
                float shift = Recorder.roomsAbove(cs, k == 0 ? Float.NEGATIVE_INFINITY : cs[2 * (k - 1)]);
                // Math.max keeps the clip height from going negative when a cut lies above the
                // current start.
                rec.c.pushClip(r[0], lo, r[2], Math.max(0, hi - lo));
                background(walk, b, r[0], r[1] - shift, r[2], all, radii);
                rec.c.popClip();
            }
            // The next stretch starts here even when this one was skipped as empty.
            lo = hi;
        }
    }

    /** The canvas background, then the backgrounds of boxes stretched
        over the gap, each clipped to the gap. */
    void stretched(Walk walk, Box root) {
        // The canvas base and background go first, so the stretched boxes below paint over them.
        rec.canvasBase(root);
        rec.canvasBackground(root);
        // Each entry gives a box and the position it is painted at, so that it spans the gap that
        // starts at stretchFrom and is stretchGap long.
        for (Recorder.Stretch st : rec.stretch) {
            Box b = st.box();
            // The box whose background already went to the canvas is skipped so it isn't painted
            // twice, and hidden boxes are skipped as well.
            if (b == rec.canvasFrom || rec.hid(walk, b.style)) continue;
            if (b.style.isNone()) continue;
            // A box cut at pages is shifted up by the rooms above the
            // stretch and grown by all of its rooms.
            float[] cs = rec.pageCuts == null ? null : rec.pageCuts.get(b);
            // Without cuts the box simply grows by the gap. With cuts it is lifted by the rooms
            // counted up to just above stretchFrom and grown by all rooms, as slicedBackground
            // does.
            float[] r = cs == null ? rec.snap(st.x(), st.y(), b.w, b.h + rec.stretchGap)
                    : rec.snap(st.x(), st.y() - Recorder.roomsAbove(cs, rec.stretchFrom - 0.02f), b.w, b.h + Recorder.rooms(cs));
            // The widths are cloned because the top and bottom are zeroed next: NO_BORDER is
            // shared and static, and the style's array belongs to the box.
            float[] bw = b.cb != null ? NO_BORDER.clone() : b.style.borderWidth.clone();
            // Only the side borders run through the gap.
            bw[2] = 0;
            bw[0] = 0;
            // Clipping to the gap band keeps everything outside the stretch from being painted
            // twice.
            rec.c.pushClip(r[0], rec.stretchFrom, r[2], rec.stretchGap);
            // Zero radii leave the stretch with square corners. Passing inline as false lets a cut
            // box still go through cutBackground.
            background(walk, b, r[0], r[1], r[2], r[3], new float[4], bw, false);
            rec.c.popClip();
        }
    }

    /** The inner radius of a ring whose outer radii are {@code br}. */
    static float[] rr0(float[] br, float bw) {
        // Each corner shrinks by the same width and never goes below zero: br {10, 4, 0, 6} with
        // bw 5 gives {5, 0, 0, 1}.
        float[] out = new float[4];
        for (int i = 0; i < 4; i++) out[i] = Math.max(0, br[i] - bw);
        return out;
    }

    /** Corner radii per axis of a clip grown by the margins l, t, r, b;
        corners without a radius on both axes stay sharp. */
    static float[] clipMarginXY(float[] pad, float l, float t, float r, float b, float w, float h) {
        // pad holds four x radii and then four y radii, in the corner order top-left, top-right,
        // bottom-right, bottom-left. mx and my pick the margin each corner meets on each axis.
        float[] mx = {l, r, r, l}, my = {t, t, b, b};
        float[] out = new float[8];
        for (int i = 0; i < 4; i++) {
            if (pad[i] <= 0 || pad[i + 4] <= 0) continue;  // sharp corner: clip 0
            // Each axis grows against its own side length: x against w, y against h.
            out[i] = grownBy(pad[i], mx[i], w);
            out[i + 4] = grownBy(pad[i + 4], my[i], h);
        }
        return out;
    }
    /** A radius shrunk by a negative margin, or grown outward by a
        positive one. */
    private static float grownBy(float radius, float m, float side) {
        // A zero or negative margin shrinks the radius and floors it at 0. A radius of 8 with m =
        // -3 gives 5, and with m = -10 gives 0.
        if (m <= 0) return Math.max(0, radius + m);
        // A positive margin goes to CornerGeometry.outsetRadius with a ratio of 2·radius/side, or
        // 2 when the side is not positive. A radius of 10 on a side of 40 passes 0.5.
        return (float) CornerGeometry.outsetRadius(radius, m, 2 * (side > 0 ? radius / side : 1));
    }

    /** True when all eight corner lengths share one value. */
    static boolean sameCorners(float[] xy) {
        // Each entry is compared to the first within 0.01, so sub-pixel drift still counts as one
        // value.
        for (int i = 1; i < 8; i++) if (Math.abs(xy[i] - xy[0]) > 0.01f) return false;
        return true;
    }

    /** The walk's corner shape laid over the given border box. */
    static CornerGeometry.Shape shape(Walk w, float x, float y, float width, float h) {
        // shpXY holds four x radii and then four y radii. copyOfRange hands the Shape its own
        // arrays.
        return new CornerGeometry.Shape(x, y, width, h, Arrays.copyOfRange(w.shpXY, 0, 4), Arrays.copyOfRange(w.shpXY, 4, 8), w.shp);
    }

    /** A background color filled within the corner shape, inset to the
        color area when there is one. */
    private void shapedColor(Walk w, float x, float y, float width, float h, float[] ca, int color) {
        CornerGeometry.Shape sh = shape(w, x, y, width, h);
        // contour takes insets as top, right, bottom, left. The color area ca is an x, y, w, h
        // rectangle, so each inset is its distance from the matching border-box edge. For x = 0, w
        // = 100, ca[0] = 5 and ca[2] = 90, the right inset is 100 - 5 - 90 = 5.
        rec.c.fillPolys(color, ca == null ? sh.contour(0) : sh.contour(ca[1] - y, x + width - ca[0] - ca[2], y + h - ca[1] - ca[3], ca[0] - x));
    }

    /** A shape-conforming border: the ring between the outer contour and
        the widths-inset contour. A uniform color is a single fill; mixed
        colors are split into mitred sides. */
    private void shapedBorder(Walk w, float x, float y, float width, float h, float[] bw, int[] bc) {
        CornerGeometry.Shape sh = shape(w, x, y, width, h);
        // The inner contour is inset by the four border widths, in top, right, bottom, left order.
        float[] out = sh.contour(0), in = sh.contour(bw[0], bw[1], bw[2], bw[3]);
        // When all four colors match, the outer and inner contours go to one fill call and no
        // per-side split is needed.
        if (bc[0] == bc[1] && bc[1] == bc[2] && bc[2] == bc[3]) { rec.c.fillPolys(bc[0], out, in); return; }
        mitred(out, in, x, y, width, h, bw, bc);
    }

    /**
     * Plain mitred sides, without cutting each wedge to its side's band.
     */
    private void mitred(float[] out, float[] in, float x, float y, float width, float h, float[] bw, int[] bc) {
        mitred(out, in, x, y, width, h, bw, bc, false);
    }

    /**
     * out and in are the outer and inner outlines. Each visible side paints the part of the ring
     * that falls in its wedge from CornerGeometry.wedge. In strips mode every side is always
     * painted on its own.
     */
    private void mitred(float[] out, float[] in, float x, float y, float width, float h, float[] bw, int[] bc, boolean strips) {
        // Visible sides that all share one color fill as one path.
        int one = 0;
        // Strips mode starts with same as false, which skips the single-fill shortcut.
        boolean same = !strips;
        for (int i = 0; same && i < 4; i++)
            if (bw[i] > 0) {
                // one == 0 works as "no color yet" because a color with alpha 0 is rejected first,
                // so every color that is accepted is nonzero. A transparent visible side, or a
                // second distinct color, ends the shortcut.
                if (Colors.alpha(bc[i]) == 0 || one != 0 && bc[i] != one) same = false;
                else one = bc[i];
            }
        // one != 0 also rules out the case where no side has a width.
        if (same && one != 0) {
            // An empty inner outline means the inside has collapsed, so the outer outline is
            // filled whole.
            if (in.length == 0) rec.c.fillPolys(one, out); else rec.c.fillPolys(one, out, in);
            return;
        }
        for (int i = 0; i < 4; i++) {
            // Sides with no width or a fully transparent color paint nothing.
            if (bw[i] <= 0 || Colors.alpha(bc[i]) == 0) continue;
            float[] wedge = CornerGeometry.wedge(i, x, y, width, h, bw);
            if (strips) {
                // Each side's wedge is cut to that side's own band.
                float[] band = i == 0 ? new float[]{x, y, x + width, y, x + width, y + bw[0], x, y + bw[0]}
                        : i == 2 ? new float[]{x, y + h - bw[2], x + width, y + h - bw[2], x + width, y + h, x, y + h}
                        : i == 1 ? new float[]{x + width - bw[1], y, x + width, y, x + width, y + h, x + width - bw[1], y + h}
                        : new float[]{x, y, x + bw[3], y, x + bw[3], y + h, x, y + h};
                // After clipping, the wedge only covers the band that is this side's border width
                // deep along its own edge.
                wedge = CornerGeometry.clip(wedge, band);
                if (wedge.length == 0) continue;
            }
            // The side's share of the ring is the outer outline cut to the wedge, minus the inner
            // outline cut to the same wedge.
            float[] o = CornerGeometry.clip(out, wedge), n = CornerGeometry.clip(in, wedge);
            if (o.length == 0) continue;
            // When the wedge misses the inner outline, its whole share of the outer outline is
            // filled.
            if (n.length == 0) rec.c.fillPolys(bc[i], o);
            else rec.c.fillPolys(bc[i], o, n);
        }
    }

    /**
     * Compared over a's length within 0.01; b must be at least as long as a.
     */
    private static boolean sameXY(float[] a, float[] b) {
        for (int i = 0; i < a.length; i++) if (Math.abs(a[i] - b[i]) > 0.01f) return false;
        return true;
    }

    /** The box's corner radii per axis; at corners the box shares with
        the clip, the clip's corner is taken when it is the larger one. */
    static float[] cornersXY(Box b, float[] r, Recorder.Corners clip) {
        // Eight values: four x radii, then four y radii, in top-left, top-right, bottom-right,
        // bottom-left order.
        float[] out = b.radiiXY();
        if (clip == null) return out;
        // Edges within 0.75 of the clip's edges count as shared, which absorbs sub-pixel sums.
        float e = 0.75f;
        boolean left = Math.abs(r[0] - clip.x()) < e, top = Math.abs(r[1] - clip.y()) < e;
        boolean right = Math.abs(r[0] + r[2] - clip.x() - clip.w()) < e, bottom = Math.abs(r[1] + r[3] - clip.y() - clip.h()) < e;
        // A corner is shared only when both of its edges lie on the clip, and the corner order
        // matches that of the radii.
        boolean[] at = {left && top, right && top, right && bottom, left && bottom};
        for (int k = 0; k < 4; k++)
            if (at[k]) {
                // Compared by each corner's smaller axis.
                float own = Math.min(out[k], out[k + 4]);
                float theirs = Math.min(clip.xy()[k], clip.xy()[k + 4]);
                // Both axes are taken from the clip together so the corner keeps one source's
                // shape. Own radii {4, 6} give 4 and clip radii {10, 3} give 3, so the box keeps
                // its own.
                if (theirs > own) { out[k] = clip.xy()[k]; out[k + 4] = clip.xy()[k + 4]; }
            }
        return out;
    }

    private static float[] radii(Box b, float[] r, Recorder.Corners clip) {
        float[] out = b.radii();
        if (clip == null) return out;
        float e = 0.75f;  // tolerance for sub-pixel sums; only true corners pass
        boolean left = Math.abs(r[0] - clip.x()) < e, top = Math.abs(r[1] - clip.y()) < e;
        boolean right = Math.abs(r[0] + r[2] - clip.x() - clip.w()) < e, bottom = Math.abs(r[1] + r[3] - clip.y() - clip.h()) < e;
        if (left && top) out[0] = Math.max(out[0], clip.radii()[0]);
        if (right && top) out[1] = Math.max(out[1], clip.radii()[1]);
        if (right && bottom) out[2] = Math.max(out[2], clip.radii()[2]);
        if (left && bottom) out[3] = Math.max(out[3], clip.radii()[3]);
        return out;
    }

    /** A box's background under a backdrop filter, painted inside an
        effect group; without a filter, a translucent box is faded. */
    void backdrop(Walk walk, Box box, float x, float y) {
        // The rectangle is snapped to device pixels before painting, and the unsnapped x and y go
        // to closeFx.
        float[] r = rec.snap(x, y, box.w, box.h);
        // Any value other than none opens an effect group that the background paints into.
        String bf = box.style.get("backdrop-filter").trim();
        Recorder.Fx group = bf.equals("none") ? null : rec.effectGroups.openFx();
        // Opacity is pushed here only when there is no filter group.
        boolean faded = group == null && box.style.opacity < 1;
        if (faded) rec.c.pushOpacity(box.style.opacity);
        // Zero radii are passed in, so this background is painted with square corners.
        background(walk, box, r[0], r[1], r[2], r[3], new float[4]);
        if (faded) rec.c.popOpacity();
        if (group != null) rec.effectGroups.closeFx(group, box, x, y, false);
    }

    /** A box's background color and images painted only within the
        area {@code area}. */
    void spotBackground(Box b, float[] r, float[] area) {
        Style s = b.style;
        // The color fills the area rectangle with square corners.
        if (Colors.alpha(s.background) > 0)
            rec.c.fillRect(area[0], area[1], area[2], area[3], s.background);
        // The images keep their placement against the whole box r but are painted only within
        // area.
        if (!s.get("background-image").equals("none"))
            BackgroundPainter.paint(rec.c, rec.images, rec.scale, rec.drawn, b, s, r[0], r[1], r[2], r[3], -1, false, area);
    }

    void background(Walk walk, Box b, float x, float y, float w, float h, float[] radii) {
        // Boxes with a cb paint their background with zero border widths.
        background(walk, b, x, y, w, h, radii, b.cb != null ? NO_BORDER : b.style.borderWidth, false);
    }

    /**
     * Shared zero widths. Any caller that writes to the widths must clone them first.
     */
    private static final float[] NO_BORDER = new float[4];

    /** Border widths floored to whole device pixels, at least one;
        the same array when nothing changes. */
    float[] wholeWidths(float[] bw) {
        // k is at least 1, so at scales below 1 the widths still floor to whole CSS pixels.
        float k = Math.max(1, rec.scale);
        float[] o = null;
        for (int i = 0; i < 4; i++) {
            if (bw[i] <= 0) continue;
            // At scale 2, 1.3 becomes floor(2.601) / 2 = 1.0, and 0.2 becomes max(1, 0) / 2 = 0.5.
            // The 0.001 lets 1.4999 reach 3 / 2 = 1.5.
            float v = Math.max(1, (float) Math.floor(bw[i] * k + 0.001)) / k;
            // The clone is made lazily on the first change, so the caller's array is never written
            // to.
            if (v != bw[i]) { if (o == null) o = bw.clone(); o[i] = v; }
        }
        return o == null ? bw : o;
    }

    /** A fragmented box painted fragment by fragment: shadows,
        background, borders and inset shadows, with borders and corners
        dropped at break edges unless decorations clone. */
    void fragments(Walk walk, Box b, float[] r, float[] radii0, float ox, float oy) {
        // Trailing fragments without height are not painted.
        int n = b.colFrags.length / 4;
        while (n > 1 && b.colFrags[(n - 1) * 4 + 3] <= 0.01f) n--;
        // When decorations clone, every fragment keeps all its borders and corners and is painted
        // as a whole box of its own.
        boolean clone = ColumnLayout.clone(b);
        float[] t = b.fragTall;
        // Caption handling applies only to a table with captions whose fragTall holds a start and
        // end pair for each painted fragment.
        boolean caps = b.style.isTable() && t != null && t.length == 2 * n && b.capTop + b.capBottom > 0;
        // boxEnd is the end of the table's own span along the flow, and it is read only when caps
        // is set.
        float boxTop = b.capTop, boxEnd = caps ? t[2 * n - 1] - b.capBottom : 0;  // table: this element's own spans
        // With flow 0 the fragments break along y. With flow 1 they break along x measured from
        // the right edge, and with any other flow along x from the left.
        int fl = Style.flowOf(b.style.wmode);
        // Text offsets are set to this box's origin before any fragment paints.
        walk.textX = ox;
        walk.textY = oy;
        for (int i = 0; i < n; i++) {
            // colFrags holds x, y, w and h for each fragment, relative to ox and oy.
            float fx = ox + b.colFrags[i * 4], fy = oy + b.colFrags[i * 4 + 1], fw = b.colFrags[i * 4 + 2], fh = b.colFrags[i * 4 + 3];
            // Fragments outside the strip are skipped.
            if (walk.strip != null && !PaintShapes.inStrip(walk.strip, fx, fy)) continue;
            // first and lastF decide which break edges keep their borders and corners.
            boolean first = i == 0, lastF = i == n - 1;
            if (caps) {
                // The band is the fragment's span clamped to the table's own span, and it ends no
                // later than where the next fragment starts.
                float start = Math.max(t[2 * i], boxTop), stop = Math.min(Math.min(t[2 * i + 1], boxEnd),
                        i + 1 < n ? Math.max(t[2 * i + 2], start) : boxEnd);
                // An empty band is skipped, except when the table's own span is itself empty and
                // the band starts at its top, so such a table still paints once.
                if (stop <= start + 0.01f && !(boxEnd <= boxTop && start == boxTop)) continue;  // empty band
                // The fragment shrinks to the table band and shifts by the
                // caption part it leaves out.
                if (fl == 0) fy += start - t[2 * i] - b.capTop;
                else if (fl == 1) fx += fw - (stop - t[2 * i]) - b.capBottom;
                else fx += start - t[2 * i] - b.capTop;
                // The fragment's length along the flow becomes the length of its band.
                if (fl == 0) fh = stop - start; else fw = stop - start;
                // first and last are judged by the band, not by the index, so a fragment that
                // holds only caption does not count as a break edge.
                first = start <= boxTop + 0.01f;
                lastF = stop >= boxEnd - 0.01f;
            }
            // Snapped to device pixels; f is the fragment's own painted rectangle.
            float[] f = rec.snap(fx, fy, fw, fh);
            float[] full = b.cb != null ? NO_BORDER : b.style.borderWidth;
            // Sliced fragments resolve their radii against the whole
            // unbroken box; off is the length of the fragments before
            // this one, all the whole length.
            float off = 0;
            float all = 0;
            // Sliced when nothing clones, there is more than one fragment, and
            // box-decoration-break is anything but clone (slice by default).
            boolean sliced = !clone && n > 1 && !b.style.get("box-decoration-break", "slice").equals("clone");
            float[] radii = radii0;
            if (sliced) {
                for (int j = 0; j < n; j++) {
                    // The length along the flow: the clamped band for caption tables, otherwise
                    // the height for flow 0 or the width for the other flows.
                    float h = caps ? Math.max(0, Math.min(t[2 * j + 1], boxEnd) - Math.max(t[2 * j], boxTop))
                            : b.colFrags[j * 4 + (fl == 0 ? 3 : 2)];
                    if (j < i) off += h;
                    all += h;
                }
                // Radii resolve against the whole unbroken box, using all along the flow axis.
                // With fragment lengths 100, 150 and 50, all is 300, and fragment 1 has off = 100.
                float[] xy = Radii.resolveXY(b.style.radLenX, b.style.radLenY, fl == 0 ? f[2] : all, fl == 0 ? all : f[3], b.style.cornerS);
                radii = new float[4];
                // One radius per corner: the smaller of its x and y.
                for (int j = 0; j < 4; j++) radii[j] = Math.min(xy[j], xy[j + 4]);
            }
            // Break edges lose their border and corners.
            float[] bw = full.clone(), rd = radii.clone();
            // The start edge is the top in flow 0, the right in flow 1 and the left otherwise;
            // that edge's width and its two corners are dropped.
            if (!clone && !first) {
                if (fl == 0) { bw[0] = 0; rd[1] = 0; rd[0] = 0; }
                else if (fl == 1) { bw[1] = 0; rd[2] = 0; rd[1] = 0; }
                else { bw[3] = 0; rd[3] = 0; rd[0] = 0; }
            }
            // The end edge is the opposite side, and it is dropped the same way.
            if (!clone && !lastF) {
                if (fl == 0) { bw[2] = 0; rd[3] = 0; rd[2] = 0; }
                else if (fl == 1) { bw[3] = 0; rd[3] = 0; rd[0] = 0; }
                else { bw[1] = 0; rd[2] = 0; rd[1] = 0; }
            }
            // Shadows per fragment; sliced ones span the whole box and are
            // cut at the break edges.
            if (!sliced) rec.shadows.shadow(walk, rec.c, b, f, rd, walk.ell);
            else if (fl == 0) rec.shadows.slicedShadow(walk, b, new float[]{f[0], f[1] - off, f[2], all},
                    radii, walk.ell, false, first ? -100000 : f[1], lastF ? 100000 : f[1] + f[3]);
            else if (fl == 1) rec.shadows.slicedShadow(walk, b, new float[]{f[0] + f[2] + off - all, f[1], all, f[3]},
                    radii, walk.ell, true, lastF ? -100000 : f[0], first ? 100000 : f[0] + f[2]);
            else rec.shadows.slicedShadow(walk, b, new float[]{f[0] - off, f[1], all, f[3]}, radii, walk.ell, true,
                    first ? -100000 : f[0], lastF ? 100000 : f[0] + f[2]);
            // Sliced backgrounds with images or an inner clip paint the
            // whole box under each fragment's clip; a cut box's first
            // fragment goes through the cut painting.
            boolean inner = sliced && !b.style.get("background-clip", "border-box").equals("border-box");
            // The cut painting is used only for the first fragment of a box with a cut.
            boolean gapped = first && b.cut != null;
            // In flow 0 the whole length is painted through cutBackground, shown only through this
            // fragment's clip.
            if (gapped && inner && fl == 0) {
                rec.c.pushClip(f[0], f[1], f[2], f[3]);
                cutBackground(walk, b, f[0], f[1], f[2], all, rd, bw);
                rec.c.popClip();
            } else if (!gapped && sliced && (PaintShapes.imaged(b.style) || inner)) {
                rec.c.pushClip(f[0], f[1], f[2], f[3]);
                // Shifting by off lines this fragment's part up under its clip. In flow 1 the
                // whole box ends off past the fragment's right edge: for f[0] = 500, f[2] = 100,
                // off = 100 and all = 300, it spans 400..700.
                if (fl == 0) background(walk, b, f[0], f[1] - off, f[2], all, radii, full, false);
                else if (fl == 1) background(walk, b, f[0] + f[2] + off - all, f[1], all, f[3], radii, full, false);
                else background(walk, b, f[0] - off, f[1], all, f[3], radii, full, false);
                rec.c.popClip();
            } else if (gapped) cutBackground(walk, b, f[0], f[1], f[2], f[3], rd, bw);
            else background(walk, b, f[0], f[1], f[2], f[3], rd, bw, false);
            // Inset shadows come after the background and border so they paint over both.
            rec.shadows.insetShadows(walk, rec.c, b, f, rd);
        }
    }

    /** The border box of a table without its caption bands. */
    static float[] tableBox(Box b, float x, float y) {
        // Without captions the flow is treated as 0, and the box is the whole border box.
        float top = b.capTop, bottom = b.capBottom;
        int fl = top + bottom == 0 ? 0 : Style.flowOf(b.style.wmode);
        // In flow 0 the captions are taken off the top and bottom: capTop 30 on b.h 200 gives y +
        // 30 and a height of 170. In the other flows they are taken off the width, with the left
        // offset being capBottom in flow 1 and capTop otherwise.
        return fl == 0 ? new float[]{x, y + top, b.w, b.h - top - bottom}
                : new float[]{x + (fl == 1 ? bottom : top), y, b.w - top - bottom, b.h};
    }

    /** The background of a fragmented box painted only within its spot
        cells, each fragment against the whole unbroken box. */
    void spotFragments(Walk walk, Box b, float[] r, float[] radii) {
        // fragTall must hold a start and end pair for each fragment, since t[2n-1] is read.
        float[] q = b.colFrags, t = b.fragTall;
        int n = q.length / 4, cells = b.spotCells.length;
        int fl = Style.flowOf(b.style.wmode);
        // Pass 1: each cell's area per fragment, and the whole length.
        float[][] at = new float[n * cells][];
        // all starts at the last fragment's end and grows to cover any later end, and in flow 0 to
        // cover any cell reaching further.
        float all = t[2 * n - 1], t0 = t[0];
        for (int i = 0; i < n; i++) {
            all = Math.max(all, t[2 * i + 1]);
            for (int k = 0; k < cells; k++) {
                // cellIn gives null when the cell has no part in fragment i, and that fragment is
                // skipped for the cell.
                float[] fs = TableRows.cellIn(b, i, b.spotCells[k]);
                at[i * cells + k] = fs;
                if (fs != null && fl == 0) all = Math.max(all, t[2 * i] + fs[1] + fs[3]);
            }
        }
        // all becomes the length measured from the first fragment's start. With t = {0, 300, 300,
        // 520} and no longer cell, it is 520.
        all -= t0;
        float fx, fy, fw;
        // Pass 2: paint under each cell's clip.
        for (int i = 0; i < n; i++) {
            float t0i = t[2 * i];
            // The fragment origin: q holds offsets relative to r.
            fx = r[0] + q[i * 4]; fy = r[1] + q[i * 4 + 1]; fw = q[i * 4 + 2];
            for (int k = 0; k < cells; k++) {
                float[] p = at[i * cells + k];
                if (p == null) continue;
                // The cell's area is given relative to the fragment's origin.
                rec.c.pushClip(fx + p[0], fy + p[1], p[2], p[3]);
                // The whole box is moved back by this fragment's start, so the part that belongs
                // to it falls under the cell clip.
                if (fl == 0) background(walk, b, fx, fy - t0i, r[2], all, radii);
                else background(walk, b, fl == 1 ? fx + fw + t0i - all : fx - t0i, fy, all, r[3], radii);
                rec.c.popClip();
            }
        }
    }

    /** The box's column rules; double and groove-like styles map to
        their stand-ins. */
    void columnRules(Box b, float[] r) {
        Style s = b.style;
        // A rule with no width or a fully transparent color paints nothing.
        if (s.ruleWidth <= 0 || Colors.alpha(s.ruleColor) == 0) return;
        // colRules holds x, y, w and h per rule, relative to r; an incomplete group at the end is
        // ignored.
        for (int i = 0; i + 3 < b.colRules.length; i += 4) {
            float[] f = rec.snap(r[0] + b.colRules[i], r[1] + b.colRules[i + 1], b.colRules[i + 2], b.colRules[i + 3]);
            // Style 2 fills as a plain rectangle, without BorderPaint.
            if (s.ruleStyle == 2) rec.c.fillRect(f[0], f[1], f[2], f[3], s.ruleColor);
            else {
                int col = s.ruleColor;
                // Styles 8 and 9 are painted as 7 and 6; every other style is passed as it is.
                int st = s.ruleStyle == 8 ? 7 : s.ruleStyle == 9 ? 6 : s.ruleStyle;
                // The rule is painted as a left border as wide as the rule's rectangle, with zero
                // radii.
                BorderPaint.paint(rec.c, f[0], f[1], f[2], f[3], new float[8], new float[]{0, 0, 0, f[2]}, new int[]{col, col, col, col}, new int[]{st, st, st, st});
            }
        }
    }

    /** Gap rules of a fragmented box, per fragment: from the fragment's
        own layout when it has one, else the whole box's rules cut to the
        fragment's band. [only]: just that fragment, or all when negative. */
    void fragmentRules(Box b, float[] r, int only) {
        float[] q = b.colFrags;
        for (int j = 0; j < q.length / 4; j++) {
            // When only is set, every other fragment is skipped.
            if (only >= 0 && j != only) continue;
            // ofFragment gives null when the fragment has no layout of its own, and then the whole
            // box's rules are cut to this fragment below.
            java.util.List<GapRules.Seg> own = GapRules.ofFragment(b, q, j, q.length / 4);
            if (own != null) {
                java.util.List<GapRules.Seg> shifted = new java.util.ArrayList<>();
                // Only the fragment's offset is added here; paintGaps adds r.
                for (GapRules.Seg g : own)
                    shifted.add(new GapRules.Seg(g.x() + q[j * 4], g.y() + q[j * 4 + 1], g.w(), g.h(),
                            g.vertical(), g.color(), g.style(), g.width()));
                paintGaps(shifted, r);
                continue;
            }
            // top and end are this fragment's span on the unbroken box's y axis; without gapEnds,
            // end is top plus the fragment height.
            float top = b.gapTops[j];
            float end = b.gapEnds != null ? b.gapEnds[j] : top + q[j * 4 + 3];
            java.util.List<GapRules.Seg> part = new java.util.ArrayList<>();
            // The next fragment's top limits where vertical rules may start.
            float next = j + 1 < q.length / 4 ? b.gapTops[j + 1] : Float.MAX_VALUE;
            for (GapRules.Seg g : b.gapTall) {
                // As an example, with top 200 and end 400, a vertical rule at y 150 of height 300
                // clamps to 200..400. Both ends count as cut, so each moves in by capInset, and
                // the rule is placed at q[j*4+1] + 0.
                float gy0 = g.y(), gy1 = g.y() + g.h();
                if (g.vertical() && gy0 >= next - 0.01f) continue;
                // A vertical rule ending between the cut and the fragment
                // end is extended to the end.
                boolean capEnd = g.vertical() && b.gapCuts != null && !Float.isNaN(b.gapCuts[j])
                        && gy1 >= b.gapCuts[j] - 0.01f && gy1 <= end + 0.01f;
                if (capEnd) gy1 = end;
                // A vertical rule starting within the head band starts at
                // the fragment top.
                boolean capStart = g.vertical() && b.gapHeads != null && !Float.isNaN(b.gapHeads[j * 2])
                        && gy0 >= b.gapHeads[j * 2] - 0.01f
                        && gy0 <= b.gapHeads[j * 2 + 1] + 0.01f;
                if (capStart) gy0 = Math.min(gy0, top);
                // A vertical rule starting above the head band and ending
                // within it is left out.
                if (g.vertical() && b.gapHeads != null && !Float.isNaN(b.gapHeads[j * 2])
                        && gy0 < b.gapHeads[j * 2] - 0.01f
                        && gy1 >= b.gapHeads[j * 2] - 0.01f && gy1 <= b.gapHeads[j * 2 + 1] + 0.01f) continue;
                // Clamped to the fragment's span, and dropped when nothing is left.
                float y0 = Math.max(gy0, top), y1 = Math.min(gy1, end);
                if (y1 <= y0) continue;
                // Horizontal rules centered past the cut or within the
                // head band are left out.
                if (!g.vertical() && b.gapCuts != null && !Float.isNaN(b.gapCuts[j])
                        && g.y() + g.h() / 2 >= b.gapCuts[j] - 0.01f && g.y() < end
                        || !g.vertical() && b.gapHeads != null && !Float.isNaN(b.gapHeads[j * 2])
                        && g.y() + g.h() / 2 >= b.gapHeads[j * 2] - 0.01f
                        && g.y() + g.h() / 2 <= b.gapHeads[j * 2 + 1] + 0.01f) continue;
                if (!g.vertical() && (y0 > g.y() + 0.01f || y1 < gy1 - 0.01f)) continue;  // horizontal rules are never cut
                boolean cutTop = g.vertical() && (y0 > gy0 + 0.01f || capStart);
                boolean cutBottom = g.vertical() && (y1 < gy1 - 0.01f || capEnd);
                if (cutTop) y0 += GapRules.capInset(b, true, true);
                if (cutBottom) y1 -= GapRules.capInset(b, true, false);
                if (y1 <= y0) continue;
                // y is rebased from the unbroken box onto the fragment, by subtracting top and
                // adding the fragment's own y.
                part.add(new GapRules.Seg(g.x() + q[j * 4], q[j * 4 + 1] + y0 - top, g.w(),
                        y1 - y0, g.vertical(), g.color(), g.style(), g.width()));
            }
            paintGaps(part, r);
        }
    }

    /** A box's own gap rules. */
    void gapRules(Box b, float[] r) { paintGaps(GapRules.of(b), r); }

    void paintGaps(java.util.List<GapRules.Seg> segs, float[] r) {
        for (GapRules.Seg g : segs) {
            // Each segment is offset by r and snapped before painting.
            float[] f = rec.snap(r[0] + g.x(), r[1] + g.y(), g.w(), g.h());
            // Style 2 is filled as a plain rectangle.
            if (g.style() == 2) { rec.c.fillRect(f[0], f[1], f[2], f[3], g.color()); continue; }
            int col = g.color();
            // As in columnRules, styles 8 and 9 map to 7 and 6.
            int st = g.style() == 8 ? 7 : g.style() == 9 ? 6 : g.style();
            // A vertical rule is painted as a left border and a horizontal one as a bottom border,
            // each as thick as the rectangle.
            float[] bw = g.vertical() ? new float[]{0, 0, 0, f[2]} : new float[]{0, 0, f[3], 0};
            BorderPaint.paint(rec.c, f[0], f[1], f[2], f[3], new float[8], bw, new int[]{col, col, col, col}, new int[]{st, st, st, st});
        }
    }

    /** A table's collapsed borders, whole or clipped to each fragment. */
    void collapsedBorders(Box b, float x, float y) {
        float[] q = b.colFrags;
        float[] t = b.fragTall;
        // The borders are painted whole when there is one fragment or none, or when fragTall
        // doesn't hold one start and end pair per fragment.
        if (q == null || t == null || t.length != q.length / 2 || q.length <= 4) { segs(b, b.collapsed.segs, x, y, true); return; }
        // Clips grow by the widest border to the sides, and at the
        // first fragment's start and the last fragment's end.
        float m = 0;
        // m is the widest segment, so clips are wide enough for any border that straddles the
        // table edge.
        for (CollapsedBorders.Seg g : b.collapsed.segs) m = Math.max(m, g.width());
        int n = q.length / 4;
        int fl = Style.flowOf(b.style.wmode);
        for (int i = 0; i < n; i++) {
            // Only the first fragment's start and the last fragment's end grow; the inner break
            // edges stay tight so a border is not painted twice across a break.
            float startM = i == 0 ? m : 0, endM = i == n - 1 ? m : 0;
            float fx = x + q[i * 4], fy = y + q[i * 4 + 1], fw = q[i * 4 + 2];
            // Per-fragment pieces when there is one per fragment, else the
            // whole set.
            java.util.List<CollapsedBorders.Seg> own = b.collapsed.pieces != null && b.collapsed.pieces.size() == n
                    ? b.collapsed.pieces.get(i) : b.collapsed.segs;
            if (fl == 0) {
                // The clip spans the table width plus m on both sides. The segments are placed
                // with the origin moved back by this fragment's start t[2i].
                rec.c.pushClip(fx - m, fy - startM, b.w + 2 * m, q[i * 4 + 3] + startM + endM);
                segs(b, own, fx, fy - t[2 * i], false);
            } else {
                // In flow 1 the end margin goes on the left, because fragments progress from the
                // right.
                rec.c.pushClip(fl == 1 ? fx - endM : fx - startM, fy - m, fw + startM + endM, b.h + 2 * m);
                segs(b, own, fl == 1 ? fx + fw + t[2 * i] - b.w : fx - t[2 * i], fy, false);
            }
            rec.c.popClip();
        }
    }

    private void segs(Box b, java.util.List<CollapsedBorders.Seg> list, float x, float y, boolean whole) {
        // Whole tables snap the box origin; fragment origins are used as given.
        float[] o = whole ? rec.snap(x, y, b.w, b.h) : new float[]{x, y};
        for (CollapsedBorders.Seg g : list) {
            float[] r = rec.snap(o[0] + g.x(), o[1] + g.y(), g.w(), g.h());
            if (g.style() == 2) { rec.c.fillRect(r[0], r[1], r[2], r[3], g.color()); continue; }
            float t = g.width();
            // A horizontal segment is painted as a top border and a vertical one as a left border,
            // with width g.width().
            float[] bw = g.horizontal() ? new float[]{t, 0, 0, 0} : new float[]{0, 0, 0, t};
            BorderPaint.paint(rec.c, r[0], r[1], r[2], r[3], new float[8], bw, new int[]{g.color(), g.color(), g.color(), g.color()}, new int[]{g.style(), g.style(), g.style(), g.style()});
        }
    }

    /** The geometry of a box's border-shape: one or two shapes as SVG
        element templates, each laid over its own reference box, with the
        stroke width and color, the margin their paint needs, and the
        outer and inner edges when they are ellipses. Null when there is
        no usable border-shape. */
    Recorder.ShapeGeo shapeGeo(Box b, float w, float h, float[] bw) {
        Style s = b.style;
        String v = s.get("border-shape").trim();
        // There is no geometry for none, when shadows.noPictures() is set, or for an empty box.
        if (v.equals("none") || rec.shadows.noPictures() || w <= 0 || h <= 0) return null;
        List<String> shapes = new ArrayList<>();
        // The value is split at whitespace outside parentheses, so "circle(40%) padding-box"
        // becomes the two tokens "circle(40%)" and "padding-box".
        int depth = 0, from = 0;
        // A space placed after the last index flushes the final token.
        for (int i = 0; i <= v.length(); i++) {
            char ch = i < v.length() ? v.charAt(i) : ' ';
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (Character.isWhitespace(ch) && depth == 0) {
                if (i > from) shapes.add(v.substring(from, i));
                from = i + 1;
            }
        }
        List<String> boxes = new ArrayList<>(), sh = new ArrayList<>();
        for (String t : shapes) {
            // A token with '(' after its first character is a shape. Any other token names the box
            // of the shape before it; a keyword before any shape is ignored, and a second keyword
            // replaces the first.
            if (t.indexOf('(') > 0) { sh.add(t); boxes.add(null); }
            else if (!boxes.isEmpty()) boxes.set(boxes.size() - 1, t.toLowerCase());
        }
        // Only one or two shapes are supported.
        if (sh.isEmpty() || sh.size() > 2) return null;
        // The stroke takes the width and color of the first bordered
        // side, in an order that depends on the writing mode.
        int side = 0, order[] = switch (s.wmode) {
            // The sides are indexed top 0, right 1, bottom 2, left 3; writing modes 1 and 3 try
            // the right side first, and 2 and 4 try the left.
            case 1, 3 -> new int[]{1, 0, 3, 2}; case 2, 4 -> new int[]{3, 0, 1, 2};
            default -> new int[]{0, 3, 2, 1};
        };
        // When no side has a width, side stays 0 and the stroke width is 0.
        for (int i : order) if (bw[i] > 0) { side = i; break; }
        float sw = bw[side];
        // Each shape resolves against its reference box, given as insets
        // from the border box; percentages resolve against the parent's
        // inner width. Without a box, a lone shape takes the half-border
        // box, a pair the border box and the padding box.
        float cw = b.parent == null ? 0 : b.parent.w - b.parent.insetX();
        String[] el = new String[sh.size()];
        float[][] ells = new float[sh.size()][];
        float over = 0;
        for (int k = 0; k < sh.size(); k++) {
            // An explicit box keyword wins; otherwise the default depends on how many shapes there
            // are and on the shape's position.
            String box = boxes.get(k) != null ? boxes.get(k)
                    : sh.size() == 1 ? "half-border-box" : k == 0 ? "border-box" : "padding-box";
            float[] in = new float[4];
            for (int i = 0; i < 4; i++) {
                float bwi = s.borderWidth[i];
                // The insets are per side: padding-box by the border width, content-box by border
                // plus padding, half-border-box by half the width, and margin-box outward by the
                // margin. For a border of 4 and padding of 10, content-box insets by 14.
                in[i] = switch (box) {
                    case "padding-box" -> bwi;
                    case "content-box" -> bwi + s.padding[i].resolveOr(cw, 0);
                    case "half-border-box" -> bwi / 2;
                    case "margin-box" -> -(s.margin != null && s.margin[i] != null
                            ? s.margin[i].resolveOr(cw, 0) : 0);
                    default -> 0;
                };
            }
            // The reference box's size. If it is not positive, the shape gets no element and the
            // whole geometry is null.
            float iw = w - in[1] - in[3], ih = h - in[0] - in[2];
            String e = iw > 0 && ih > 0 ? shapeElement(sh.get(k), iw, ih, s.fontSize, s.units()) : null;
            if (e == null) return null;
            // Only the first ellipse is read, and its attributes must appear in exactly this
            // order.
            Matcher em = Pattern.compile("<ellipse cx=\"(-?[\\d.]+)\" cy=\"(-?[\\d.]+)\" rx=\"([\\d.]+)\" ry=\"([\\d.]+)\"").matcher(e);
            if (em.find()) {
                // An ellipse: how far it reaches past the border box.
                float cx = Float.parseFloat(em.group(1)) + in[3], cy = Float.parseFloat(em.group(2)) + in[0];
                float rx = Float.parseFloat(em.group(3)), ry = Float.parseFloat(em.group(4));
                // The largest overhang past any edge. For w = 100, cx = 50 and rx = 60, both rx -
                // cx and cx + rx - w are 10, so over becomes at least 10.
                over = Math.max(over, Math.max(Math.max(rx - cx, cx + rx - w), Math.max(ry - cy, cy + ry - h)));
                ells[k] = new float[]{cx, cy, rx, ry};
            } else {
                // Any other shape: every number in it is taken as a
                // coordinate that may reach past the border box.
                Matcher mt = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(e);
                // Any number found counts, including attribute values, and it is bounded against
                // max(w, h) on both axes.
                while (mt.find()) {
                    float n = Float.parseFloat(mt.group());
                    over = Math.max(over, Math.max(-n - in[3], n + in[3] - Math.max(w, h)));
                }
            }
            // The %s slot is left for paint attributes that are filled in later with
            // String.format, and the translate places the shape at its reference box.
            el[k] = "<g transform=\"translate(" + in[3] + " " + in[0] + ")\"%s>" + e + "</g>";
        }
        // A lone shape's stroke runs on its outline, so its edges lie half
        // the stroke width outside and inside it.
        float[] outer = roundEdge(ells[0], sh.size() == 1 ? sw / 2 : 0);
        float[] inner = roundEdge(ells[sh.size() == 1 ? 0 : 1], sh.size() == 1 ? -sw / 2 : 0);
        // The margin covers the stroke, two more pixels and the overhang: sw 3 and over 10.4 give
        // ceil(15.4) = 16.
        return new Recorder.ShapeGeo(el, sw, s.borderColor[side],
                (float) Math.ceil(Math.max(sw, 1) + 2 + Math.max(0, over)), outer, inner);
    }

    /** The bounds and per-axis corner radii of ellipse e grown by d; null
        without an ellipse, when a non-circle would be grown, or when the
        result is empty. */
    private static float[] roundEdge(float[] e, float d) {
        // Growing by a non-zero d is done only for circles, where rx and ry match within 0.01.
        if (e == null || d != 0 && Math.abs(e[2] - e[3]) > 0.01f) return null;
        // An ellipse {50, 50, 40, 40} grown by 2 gives bounds 8, 8, 84, 84 with every radius 42.
        float rx = e[2] + d, ry = e[3] + d;
        if (rx <= 0 || ry <= 0) return null;
        // Twelve values: the bounds x, y, w, h, then four x radii and four y radii.
        return new float[]{e[0] - rx, e[1] - ry, 2 * rx, 2 * ry, rx, rx, rx, rx, ry, ry, ry, ry};
    }

    /** Paints an SVG body over the box grown by the shape's margin: as
        vector art when it converts, else as a rasterized image. False
        when nothing could be painted. */
    private boolean shapePicture(OpWriter out, Recorder.ShapeGeo g, float x, float y, float w, float h, String body) {
        float m = g.m();
        // The viewBox starts at -m, so the shape's coordinates stay unchanged while the margin
        // gives room around it.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + (w + 2 * m)
                + "\" height=\"" + (h + 2 * m) + "\" viewBox=\"" + -m + " " + -m + " " + (w + 2 * m) + " " + (h + 2 * m) + "\">" + body + "</svg>";
        Svg.Node node = Svg.parseFile(svg);
        // When the SVG doesn't parse, nothing is painted.
        if (node == null) return false;
        // Vector art is tried first, and only when SvgGeometry is enabled.
        VectorArt art = SvgGeometry.enabled ? SvgGeometry.build(node, w + 2 * m, h + 2 * m, rec.scale) : null;
        if (art != null) {
            out.vector(art, x - m, y - m, w + 2 * m, h + 2 * m);
            return true;
        }
        // The id comes from a hash of the SVG text, so identical shapes share one id.
        String id = "bshape" + Long.toHexString(Hash64.of(svg));
        // The parsed node is held under the id, so the image key built from it can be resolved.
        rec.hold(id, node);
        ImageRef ref = ImageRef.of(Svg.key(id, w + 2 * m, h + 2 * m, rec.scale),
                (int) Math.ceil((w + 2 * m) * rec.scale), (int) Math.ceil((h + 2 * m) * rec.scale));
        // When the image is not available, nothing is recorded and the call reports false.
        if (rec.images.need(ref) == null) return false;
        rec.drawn.add(ref);
        // The whole image is drawn into the grown rectangle, using the full 0..1 source range.
        out.image(ref, x - m, y - m, w + 2 * m, h + 2 * m, 0, 0, 1, 1, 0);
        return true;
    }

    /** A mask made of one painted SVG body, combined by {@code op}. */
    Frame.Mask shapeMask(Recorder.ShapeGeo g, float x, float y, float w, float h, String body, int op) {
        // The mask is recorded by its own writer, so its operations stay apart from the main
        // canvas.
        OpWriter mw = new OpWriter(rec.scale);
        shapePicture(mw, g, x, y, w, h, body);
        // The picture's result is ignored, so a shape that fails to paint gives a mask with
        // whatever the writer recorded.
        return new Frame.Mask(mw.finish(), false, op);
    }

    /** The masks selecting a region of the shape: "ring" its border
        band, "inner" its inside, anything else the whole shape. */
    List<Frame.Mask> shapeMasks(Recorder.ShapeGeo g, String region, float x, float y, float w, float h) {
        int n = g.el().length;
        // Each mask body fills or strokes in black, inserted into the shape's %s slot.
        String fill0 = String.format(g.el()[0], " fill=\"#000\" stroke=\"none\"");
        String fill1 = n > 1 ? String.format(g.el()[1], " fill=\"#000\" stroke=\"none\"") : null;
        String stroke = String.format(g.el()[0], stroke("#000", g.sw()));
        return switch (region) {
            // A lone shape's ring is its stroke. A pair's ring is the first shape's fill combined
            // by op 1 with the second shape's fill.
            case "ring" -> n == 1
                    ? List.of(shapeMask(g, x, y, w, h, stroke, 0))
                    : List.of(shapeMask(g, x, y, w, h, fill0, 1), shapeMask(g, x, y, w, h, fill1, 0));
            case "inner" -> n == 1
                    ? List.of(shapeMask(g, x, y, w, h, fill0, 1), shapeMask(g, x, y, w, h, stroke, 0))
                    : List.of(shapeMask(g, x, y, w, h, fill1, 0));
            // Any other region masks to the first shape's whole fill.
            default -> List.of(shapeMask(g, x, y, w, h, fill0, 0));
        };
    }

    /** Closes an effect group opened with openFx as a layer under the
        given masks. */
    void closeMasks(Recorder.Fx f, float x, float y, float w, float h, List<Frame.Mask> masks) {
        // rec.cut() runs before the effect is popped, and the effect covers the layers from
        // f.first() up to the current count.
        rec.cut();
        rec.fx.pop();
        rec.slots.add(new Frame.Effect(f.first(), rec.layers.size(), f.space(), f.depth(), f.order(), x, y, w, h,
                new float[4], 1, Effects.Blend.NORMAL, List.of(), List.of(), false, null, masks, rec.c.clipNow(), false));
    }

    /** A box with a border-shape: the background color and each image
        layer masked to the region its clip selects, then the border
        stroked along a lone shape or filled between two. */
    private void shapedBox(Box b, float x, float y, float w, float h, Recorder.ShapeGeo g) {
        Style s = b.style;
        // The painted area grows by the shape's margin so strokes and overhanging shapes are not
        // clipped away.
        float[] ex = {x - g.m(), y - g.m(), w + 2 * g.m(), h + 2 * g.m()};
        // The color takes the clip of the bottom layer.
        List<BackgroundPainter.Layer> ls = BackgroundPainter.layers(s::get);
        boolean two = g.el().length > 1;
        String[] clips = s.get("background-clip").split(",");
        if (Colors.alpha(s.background) > 0) {
            // The bottom layer is the last one, and the clip list repeats: three layers with two
            // clips take index 2 % 2 = 0.
            String clip = clips[(ls.size() - 1) % clips.length].trim().toLowerCase();
            Recorder.Fx f = rec.effectGroups.openFx();
            rec.c.fillRect(ex[0], ex[1], ex[2], ex[3], s.background);
            closeMasks(f, ex[0], ex[1], ex[2], ex[3], shapeMasks(g, regionOf(clip, two), x, y, w, h));
        }
        if (!s.get("background-image").equals("none"))
            for (int li = ls.size() - 1; li >= 0; li--) {
                String clip = ls.get(li).clip().trim().toLowerCase();
                // Padding-box and content-box clips limit the paint to that area; every other clip
                // uses the grown area.
                float[] k = clip.equals("padding-box") || clip.equals("content-box")
                        ? BackgroundPainter.area(b, clip, x, y, w, h) : ex;
                Recorder.Fx f = rec.effectGroups.openFx();
                BackgroundPainter.paint(rec.c, rec.images, rec.scale, rec.drawn, b, s, x, y, w, h, li, false, k);
                closeMasks(f, ex[0], ex[1], ex[2], ex[3], shapeMasks(g, regionOf(clip, two), x, y, w, h));
            }
        // Nothing is stroked when a lone shape has no stroke width or when the border color is
        // fully transparent.
        if (g.sw() <= 0 && !two || Colors.alpha(g.col()) == 0) return;
        if (!two) {
            // The color goes in as RGB and its alpha as stroke-opacity: an alpha of 128 gives
            // 0.5019608.
            String body = String.format(g.el()[0], stroke(paintOf(g.col()), g.sw()) + " stroke-opacity=\"" + (Colors.alpha(g.col()) / 255f) + "\"");
            shapePicture(rec.c, g, x, y, w, h, body);
        } else {
            // Two shapes: the border color fills the ring between them.
            Recorder.Fx f = rec.effectGroups.openFx();
            // The border color floods the grown area and is masked down to the ring between the
            // two shapes.
            rec.c.fillRect(ex[0], ex[1], ex[2], ex[3], g.col());
            closeMasks(f, ex[0], ex[1], ex[2], ex[3], shapeMasks(g, "ring", x, y, w, h));
        }
    }

    /** SVG stroke attributes, without fill. */
    static String stroke(String paint, float width) { return stroke("none", paint, width); }

    static String stroke(String fill, String paint, float width) {
        // The miter limit is fixed and the stroke width is written as given.
        return " fill=\"" + fill + "\" stroke=\"" + paint + "\" stroke-width=\"" + width + "\" stroke-miterlimit=\"90.5\"";
    }

    /** The shape region a background-clip selects. */
    private static String regionOf(String clip, boolean two) {
        // A border-area clip selects the ring. Any other clip selects the inside of a pair, or the
        // whole of a lone shape.
        return clip.equals("border-area") ? "ring" : two ? "inner" : "all";
    }

    /** An argb int's color as an SVG paint. */
    private static String paintOf(int argb) {
        // Only the low 24 bits are written, as six hex digits; alpha is dropped.
        return "#" + CssWords.hex(argb & 0xffffff, 6, false);
    }

    /** One shape function as the inner markup of its SVG, without the
        white fill; null when it doesn't evaluate. */
    private static String shapeElement(String shape, float w, float h, float fs, UnitContext units) {
        String svg = Effects.shapeSvg(shape, w, h, fs, Style.DEFAULT_FONT_SIZE, units);
        if (svg == null) return null;
        // The markup starts after the first closing quote and bracket following viewBox, which
        // means the opening tag must end with viewBox.
        int a = svg.indexOf("\">", svg.indexOf("viewBox")) + 2;
        int z = svg.lastIndexOf("</svg>");
        // The white fill is removed so the mask and stroke paint can set their own fill.
        return svg.substring(a, z).replace(" fill=\"#fff\"", "");
    }

    /** A background with a cut in its top border: the box, lowered by
        half the paint lift, is painted in four clipped parts; the part
        over the cut is painted without borders. */
    private void cutBackground(Walk walk, Box b, float x, float y, float w, float h, float[] radii, float[] bw) {
        // The box is lowered by half of paintLift and shortened by the same amount, so its bottom
        // stays put: a paintLift of 8 gives ly = y + 4 and lh = h - 4.
        float oy = y, oh = h, ly = oy + b.paintLift / 2, lh = oh - b.paintLift / 2, big = 10000;
        // The cut spans cut[2] across, starting cut[0] from the box's left.
        float cx0 = x + b.cut[0], cx1 = cx0 + b.cut[2];
        // band is the bottom of the top border; below it, nothing is cut.
        float band = ly + bw[0];
        // The four clips cover every part of the box between them, and big reaches far past the
        // box so nothing at its edges is lost.
        rec.c.pushClip(x - big, band, w + 2 * big, h + big);  // below the top border
        paintBackground(walk, b, x, ly, w, lh, radii, bw, false, false);
        rec.c.popClip();
        rec.c.pushClip(x - big, ly - big, cx0 - x + big, band - ly + big);   // left of the cut
        paintBackground(walk, b, x, ly, w, lh, radii, bw, false, false);
        rec.c.popClip();
        rec.c.pushClip(cx1, ly - big, x + w - cx1 + big, band - ly + big);   // right of the cut
        paintBackground(walk, b, x, ly, w, lh, radii, bw, false, false);
        rec.c.popClip();
        rec.c.pushClip(cx0, ly - big, cx1 - cx0, band - ly + big);           // the cut itself
        // Only the part over the cut drops its borders, so the top border is not drawn across the
        // cut.
        paintBackground(walk, b, x, ly, w, lh, radii, bw, false, true);
        rec.c.popClip();
    }

    /** A box's background and border; unfragmented boxes with a cut go
        through the cut painting. */
    void background(Walk walk, Box b, float x, float y, float w, float h, float[] radii, float[] bw, boolean inline) {
        // Only whole, non-inline boxes with a cut go through cutBackground; fragments call it for
        // themselves.
        if (!inline && b.cut != null && b.colFrags == null) { cutBackground(walk, b, x, y, w, h, radii, bw); return; }
        paintBackground(walk, b, x, y, w, h, radii, bw, inline, false);
    }

    private void paintBackground(Walk walk, Box b, float x, float y, float w, float h, float[] radii, float[] bw, boolean inline, boolean borderless) {
        // Inline pieces use the walk's decoration style when it has one.
        Style s = inline && walk.decorStyle != null ? walk.decorStyle : b.style;
        if (!inline && b.colFrags == null) {
            // Border-shapes apply only to whole, non-inline boxes, and shapedBox paints its own
            // border, so this path returns early.
            Recorder.ShapeGeo sg0 = shapeGeo(b, w, h, bw);
            if (sg0 != null) { shapedBox(b, x, y, w, h, sg0); return; }
        }
        // Whole widths are published only for whole, unbroken boxes without a cut, and they are
        // removed after the images are painted.
        BackgroundPainter.WHOLE_BORDER.set(!inline && b.colFrags == null && b.cut == null ? bw : null);
        Track track = inline ? null : s.backgroundTrack;
        // For the box that feeds the canvas, or one that embeds it, no color or images are painted
        // here; only its border is.
        boolean propagated = !inline && (b == rec.canvasFrom || b.embedCanvas);
        Effects.Blend[] blends = inline || track != null || propagated ? null : BackgroundPainter.blends(s);
        // An outer group is opened only when the layers blend, and it is closed after the last
        // layer.
        Recorder.Fx group = blends == null ? null : rec.effectGroups.openFx();
        String[] clipKinds = (!inline || walk.inlineBlk != null) && track == null && !propagated
                ? BackgroundPainter.maskedClips(s) : null;
        // A solid ring border with a plain background paints as two
        // filled rounded rectangles, and the border is then done.
        boolean ring = !propagated && track == null && blends == null && walk.shp == null && !inline && (clipKinds == null || clipKinds.length == 1 && clipKinds[0] == null)
                && s.get("border-image-source").equals("none") && BackgroundPainter.solidRing(b, s, bw);
        // Propagated boxes skip every color path.
        if (!propagated) {
            if (ring) {
                // The ring is filled in two steps: the outer shape in the top border color, then
                // the inner shape in the background color.
                float[] e = walk.ell != null ? walk.ell : PaintShapes.ellOf(radii);
                fillEll(x, y, w, h, e, s.borderColor[0]);
                // The inner box uses whole-pixel widths, the same ones border would use. For w =
                // 100 with 3-pixel sides, the inner fill is 94 wide at x + 3.
                float[] ww = wholeWidths(bw);
                float iw = w - ww[1] - ww[3], ih = h - ww[0] - ww[2];
                if (iw > 0 && ih > 0)
                    fillEll(x + ww[3], y + ww[0], iw, ih, PaintShapes.insetXY(e, ww[3], ww[0], ww[1], ww[2], iw, ih), s.background);
            } else if (clipKinds != null && clipKinds[clipKinds.length - 1] != null && Colors.alpha(s.background) > 0) {
                // A color with a masked clip is filled in its own group
                // and closed under the mask of the bottom layer's clip.
                Recorder.Fx g = rec.effectGroups.openFx();
                // The color is filled inside its own group and then masked by the bottom layer's
                // clip.
                PaintShapes.fill(rec.c, x, y, w, h, radii, s.background);
                rec.effectGroups.closeMasked(walk, g, b, x, y, w, h, radii, bw, clipKinds[clipKinds.length - 1]);
            } else if (track != null) {
                // An animated background records a tween fill under a key derived from the box
                // key, then adds a slot that binds the key to the track.
                String key = b.key + "#bg";
                float[] ca = BackgroundPainter.colorArea(b, s, x, y, w, h, inline ? null : bw);
                // With a color area, its single radius ca[4] goes on all four corners.
                if (ca == null) rec.c.tweenFill(key, x, y, w, h, radii, s.background, 1);
                else rec.c.tweenFill(key, ca[0], ca[1], ca[2], ca[3], new float[]{ca[4], ca[4], ca[4], ca[4]}, s.background, 1);
                rec.addSlot(layer -> new Frame.Animated(layer, key, track));
            } else if (Colors.alpha(s.background) > 0) {
                // The color area is computed without border widths for inline pieces.
                float[] ca = BackgroundPainter.colorArea(b, s, x, y, w, h, inline ? null : bw);
                if (walk.shp != null) shapedColor(walk, x, y, w, h, ca, s.background);
                else if (walk.ell == null && (ca == null || !(Radii.max(radii) > 0))) {
                    if (ca == null) PaintShapes.fill(rec.c, x, y, w, h, radii, s.background);
                    else rec.c.fillRoundRect(ca[0], ca[1], ca[2], ca[3], ca[4], s.background);
                }
                else if (ca == null) fillEll(x, y, w, h, walk.ell != null ? walk.ell : PaintShapes.ellOf(radii), s.background);
                else fillEll(ca[0], ca[1], ca[2], ca[3], PaintShapes.insetXY(walk.ell != null ? walk.ell : PaintShapes.ellOf(radii),
                        ca[0] - x, ca[1] - y, x + w - ca[0] - ca[2], y + h - ca[1] - ca[3], ca[2], ca[3]), s.background);
            }
        }
        // Blended layers or masked upper layers paint layer by layer,
        // each in its own group; otherwise all images paint at once.
        boolean layerMasks = false;
        // Only layers above the bottom count here; the bottom layer's masked clip is handled with
        // the color.
        if (clipKinds != null) for (int li = 0; li + 1 < clipKinds.length; li++) layerMasks |= clipKinds[li] != null;
        if (blends == null && !layerMasks) {
            if (!propagated && !s.get("background-image").equals("none"))
                BackgroundPainter.paint(rec.c, rec.images, rec.scale, rec.drawn, b, s, x, y, w, h);
        } else {
            // Layers are painted from the bottom (the last index) to the top, and each one opens a
            // blend group only when its blend is not normal.
            int n = BackgroundPainter.layers(s::get).size();
            for (int li = n - 1; li >= 0; li--) {
                Recorder.Fx layer = blends == null || blends[li] == Effects.Blend.NORMAL ? null : rec.effectGroups.openFx();
                String kind = clipKinds == null ? null : clipKinds[li];
                Recorder.Fx mk = kind == null ? null : rec.effectGroups.openFx();
                BackgroundPainter.paint(rec.c, rec.images, rec.scale, rec.drawn, b, s, x, y, w, h, li);
                // The mask is closed before the blend group, so the clip applies inside the blend.
                if (mk != null) rec.effectGroups.closeMasked(walk, mk, b, x, y, w, h, radii, bw, kind);
                if (layer != null) rec.effectGroups.closeBlend(layer, x, y, w, h, radii, blends[li]);
            }
            if (group != null) rec.effectGroups.closeBlend(group, x, y, w, h, radii, Effects.Blend.NORMAL);
        }
        // Cleared on every path that reaches here, so the widths never carry over to the next box.
        BackgroundPainter.WHOLE_BORDER.remove();
        // The ring path has already painted the border, and the borderless cut part must not paint
        // one.
        if (!borderless && !ring) border(walk, b, s, x, y, w, h, radii, bw);
    }

    private void border(Walk walk, Box b, Style s, float x, float y, float w, float h, float[] radii, float[] bw) {
        // When a border image paints, it replaces the border entirely.
        if (!s.get("border-image-source").equals("none") &&
                BackgroundPainter.borderImage(rec.c, rec.images, rec.scale, rec.drawn, b, s, x, y, w, h)) return;
        int[] bc = s.borderColor;
        // Whole-pixel widths, so the later comparisons and strokes land on device pixels.
        bw = wholeWidths(bw);
        if (bw[0] == 0 && bw[1] == 0 && bw[2] == 0 && bw[3] == 0) return;
        // Shaped corners take the ring fill for plain styles, and BorderPaint with the shape for
        // any other style.
        if (walk.shp != null && BorderPaint.plain(s.borderStyle)) { shapedBorder(walk, x, y, w, h, bw, bc); return; }
        if (walk.shp != null) { BorderPaint.paint(rec.c, x, y, w, h, walk.shpXY, bw, bc, s.borderStyle, shape(walk, x, y, w, h)); return; }
        // Non-plain styles go to BorderPaint with the corner radii.
        if (!BorderPaint.plain(s.borderStyle)) { BorderPaint.paint(rec.c, x, y, w, h, walk.ell != null ? walk.ell : PaintShapes.ellOf(radii), bw, bc, s.borderStyle); return; }
        boolean uniform = bw[0] == bw[1] && bw[1] == bw[2] && bw[2] == bw[3]
                && bc[0] == bc[1] && bc[1] == bc[2] && bc[2] == bc[3];
        // A stroke fits when the inner corners need no scaling down:
        // either there are no corners, or the inset corners stay the
        // same after fitting to the inner box.
        float[] ringXY = walk.ell != null ? walk.ell : PaintShapes.ellOf(radii);
        // The inset radii, computed with and without the inner box's size, must agree within 0.01;
        // otherwise fitting would scale them.
        boolean fits = walk.ell == null && Radii.max(radii) <= 0
                || sameXY(PaintShapes.insetXY(ringXY, bw[3], bw[0], bw[1], bw[2]),
                PaintShapes.insetXY(ringXY, bw[3], bw[0], bw[1], bw[2], w - bw[1] - bw[3], h - bw[0] - bw[2]));
        if (uniform && fits && walk.ell != null && circular(walk.ell)) {
            // Stroked along the centerline, half the width inside.
            float hw = bw[0] / 2;
            // The stroke runs along the centerline, so its rectangle is inset by half the width on
            // each side and its radii by half as well.
            strokeEll(x + hw, y + hw, w - bw[0], h - bw[0],
                    PaintShapes.insetXY(walk.ell, hw, hw, hw, hw), bw[0], bc[0]);
        } else if (uniform && fits && walk.ell == null) {
            float hw = bw[0] / 2;
            // Each of the given radii shrinks by half the width for the centerline.
            strokeEll(x + hw, y + hw, w - bw[0], h - bw[0],
                    PaintShapes.insetXY(ringXY, hw, hw, hw, hw), bw[0], bc[0]);
        } else if (radii[0] > 0 || radii[1] > 0 || radii[2] > 0 || radii[3] > 0) {
            // Rounded: the ring between the outer and the inset outline,
            // split into mitred sides.
            float[] xy = walk.ell != null ? walk.ell : PaintShapes.ellOf(radii);
            float[] out = CornerGeometry.outline(x, y, w, h, Arrays.copyOfRange(xy, 0, 4), Arrays.copyOfRange(xy, 4, 8), null);
            // The inner radii are inset by the widths and fitted to the inner box; when the inner
            // box is empty, no inner outline is made.
            float[] inXY = PaintShapes.insetXY(xy, bw[3], bw[0], bw[1], bw[2], w - bw[1] - bw[3], h - bw[0] - bw[2]);
            float[] in = w - bw[1] - bw[3] <= 0 || h - bw[0] - bw[2] <= 0 ? new float[0]
                    : CornerGeometry.outline(x + bw[3], y + bw[0], w - bw[1] - bw[3], h - bw[0] - bw[2],
                    Arrays.copyOfRange(inXY, 0, 4), Arrays.copyOfRange(inXY, 4, 8), null);
            mitred(out, in, x, y, w, h, bw, bc);
        } else if (PaintShapes.diagonalJoin(bw, bc)) {
            float[] out = CornerGeometry.outline(x, y, w, h, new float[4], new float[4], null);
            float[] in = w - bw[1] - bw[3] <= 0 || h - bw[0] - bw[2] <= 0 ? new float[0]
                    : CornerGeometry.outline(x + bw[3], y + bw[0], w - bw[1] - bw[3], h - bw[0] - bw[2], new float[4], new float[4], null);
            // When every visible side is opaque, the whole ring is first
            // filled with the first side's color; the sides are then
            // painted over it in strips.
            int base = 0;
            // base is the first visible side's color; a translucent side leaves the ring unfilled,
            // because overlapping fills would darken.
            boolean opaque = true;
            for (int i = 0; i < 4; i++) if (bw[i] > 0) {
                if (Colors.alpha(bc[i]) != 255) opaque = false;
                else if (base == 0) base = bc[i];
            }
            if (opaque && base != 0) {
                if (in.length == 0) rec.c.fillPolys(base, out);
                else rec.c.fillPolys(base, out, in);
            }
            // Strips mode paints each side only within its own band.
            mitred(out, in, x, y, w, h, bw, bc, true);
        } else {
            float x2 = x + w, y2 = y + h;
            // The top and bottom strips run the full width and the side strips the full height, so
            // they overlap at the corners.
            float[][] strips = {{x, y, w, bw[0]}, {x2 - bw[1], y, bw[1], h}, {x, y2 - bw[2], w, bw[2]}, {x, y, bw[3], h}};
            for (int i = 0; i < 4; i++) {
                if (bw[i] <= 0 || Colors.alpha(bc[i]) == 0) continue;
                float[] st = strips[i];
                rec.c.fillRect(st[0], st[1], st[2], st[3], bc[i]);
            }
        }
    }

    /** True when every corner's x and y radii are equal. */
    private static boolean circular(float[] xy) {
        // A corner counts as circular when its x and y radii are within 0.01 of each other.
        for (int i = 0; i < 4; i++) if (Math.abs(xy[i] - xy[i + 4]) > 0.01f) return false;
        return true;
    }
    void fillEll(float x, float y, float w, float h, float[] xy, int color) {
        // Radii are scaled to fit the rectangle before filling, so oversized corners cannot
        // overlap.
        float[] fit = Radii.scaleXY(Arrays.copyOfRange(xy, 0, 4), Arrays.copyOfRange(xy, 4, 8), w, h);
        rec.c.fillRoundRect(x, y, w, h, Arrays.copyOfRange(fit, 0, 4), Arrays.copyOfRange(fit, 4, 8), color);
    }
    void strokeEll(float x, float y, float w, float h, float[] xy, float width, int color) {
        // The radii are passed unscaled; callers supply ones that already fit.
        rec.c.strokeRoundRect(x, y, w, h, Arrays.copyOfRange(xy, 0, 4), Arrays.copyOfRange(xy, 4, 8), width, color);
    }
}
