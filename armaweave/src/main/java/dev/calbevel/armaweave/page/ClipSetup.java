/*
 * Pushes the clips a box opens before it paints and sets up the scroller frames that scrolling and
 * sticky boxes need, all on the shared Recorder. clipSetup works out the box's inner clip
 * rectangle from its borders, fieldset padding, clip margin and open axes, with corner radii or
 * corner shapes. It then records the result in a ClipPlan. A scrolling box enters a scroller frame
 * instead of pushing a clip, and a fragmented box only records edge offsets that pushFragmentClip
 * applies once per fragment. cutOf and clippedLater rebuild ancestor clips around deferred paints,
 * and sticky adds a scroller frame whose travel is bounded by the nearest keyed scroller or held
 * clip.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Overflow;
import dev.calbevel.armaweave.css.Radii;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.ClipShape;
import dev.calbevel.armaweave.data.Frame;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Clip-stack setup: the scroller, shaped, viewport and fragment clips opened before a box paints,
 *  the CSS clip-rect geometry, and the sticky-element scroller. These methods push clips and
 *  install scroller frames on the recorder. */
final class ClipSetup {

    /**
     * Every clip push, scroller frame, hit record and band change goes through this recorder, so
     * the order of calls here is the order the recorder sees them.
     */
    private final Recorder rec;

    ClipSetup(Recorder rec) {
        this.rec = rec;
    }

    /** Push the clip for one fragment (pass) of a fragmented box. Edges between fragments drop
     *  their border and corner radii along the flow axis. */
    void pushFragmentClip(boolean cut, Box b, Style s, float x, float y, int pass, int passes,
                          Recorder.Corners ownClip,
                          boolean cutY, float cutL, float cutT, float cutR, float cutB) {
        if (!cut) return;
        // colFrags holds four floats per fragment (x and y offset from the box origin, then width
        // and height), so fragment pass starts at index pass * 4.
        float[] frags = b.colFrags;
        int i = pass * 4;
        int flow = Style.flowOf(s.wmode);
        boolean firstF = pass == 0, lastF = pass == passes - 1;
        // inner fragment edges carry no border along the flow axis
        float eT = b.border(0) - cutT, eB = b.border(2) - cutB;
        float eL = b.border(3) - cutL, eR = b.border(1) - cutR;
        // A fragment after the first opens its leading edge along the flow, so content that
        // continues from the previous fragment is not cut off at a border that is not drawn there.
        if (!firstF) {
            if (flow == 0) eT = 0;
            else if (flow == 1) eR = 0;
            else eL = 0;
        }
        // Likewise a fragment before the last opens its trailing edge.
        if (!lastF) {
            if (flow == 0) eB = 0;
            else if (flow == 1) eL = 0;
            else eR = 0;
        }
        // Example: pass 1 of 3 with flow 0, a top border of 2 and cutT 0. eT starts at 2 but
        // becomes 0 because this is not the first fragment, and eB also becomes 0, so the clip
        // spans the fragment's full height from y + frags[5].
        float fx = x + frags[i] + eL, fw = frags[i + 2] - eL - eR;
        float fy = y + frags[i + 1] + eT, fh = frags[i + 3] - eT - eB;
        // The rounded clip is only used when the vertical axis is not open; the open case falls to
        // the plain rectangle below, stretched 1e6 beyond each vertical edge.
        if (ownClip != null && !cutY) {
            float[] rx = Arrays.copyOfRange(ownClip.xy(), 0, 4), ry = Arrays.copyOfRange(ownClip.xy(), 4, 8);
            // For each flow, the first two entries are the corners that lose their radii on a
            // non-first fragment and the last two are those that lose them on a non-last fragment;
            // the copies keep ownClip's own arrays unchanged.
            int[][] gone = {{0, 1, 2, 3}, {1, 2, 0, 3}, {0, 3, 1, 2}};
            for (int e = 0; e < 4; e++)
                if (e < 2 ? !firstF : !lastF) ry[gone[flow][e]] = rx[gone[flow][e]] = 0;
            rec.c.pushClip(fx, fy, fw, fh, rx, ry);
        } else rec.c.pushClip(fx, cutY ? fy - 1e6f : fy, fw, cutY ? fh + 2e6f : fh);
    }

    /** Open a box's scroller (overflow) and its clip (overflow-clip-margin, border-radius),
     *  recording each in {@code plan}. A scrolling box enters a scroller frame; otherwise the clip
     *  is pushed, or for a cut box only its edge offsets are recorded. */
    void clipSetup(Recorder.ClipPlan plan, Box b, Style s, float x, float y,
                           boolean viewportClip, boolean viewport, boolean scrolls, boolean marquee,
                           boolean cut, int hit) {
        // A table's caption space above and below is left out of the clip, unless paint
        // containment applies.
        boolean tableBox = b.style.isTable() && !s.containPaint;
        float cap = tableBox ? b.capTop : 0;
        float capB = tableBox ? b.capBottom : 0;
        // The clip starts at the padding box, which is the border box minus all four borders.
        float ix = x + b.border(3), iy = y + cap + b.border(0);
        float iw = b.w - b.border(1) - b.border(3), ih = b.h - cap - capB - b.border(0) - b.border(2);
        // The corner radii are shrunk by the larger of the top and left borders.
        float bw = Math.max(b.border(0), b.border(3));
        // When this box is its parent's fieldset content box, the clip grows by the parent's
        // padding so it reaches the parent's padding edge.
        if (b.parent != null && contentClip(b.parent, b)) {
            Box fs = b.parent;
            ix -= fs.pad(3); iy -= fs.pad(0);
            iw += fs.pad(1) + fs.pad(3); ih += fs.pad(0) + fs.pad(2);
        }
        float[] br = b.radii();
        // The viewport clip replaces the box geometry with the whole canvas and has no border or
        // radii.
        if (viewportClip) {
            ix = 0;
            iy = 0;
            iw = rec.canvasW;
            ih = rec.canvasH;
            bw = 0;
            br = new float[4];
        }
        float[] bxy = b.radiiXY();
        float[] marginXY = null;
        // radius only decides below whether a corner clip is built; a plain unbordered box with no
        // radius keeps it at zero.
        float radius = Math.max(0f, Radii.max(br) - bw);
        // overflow visible on one axis with clip on the other leaves that axis unclipped
        boolean openX = s.overflowX == Overflow.VISIBLE && s.overflowY == Overflow.CLIP,
                openY = s.overflowY == Overflow.VISIBLE && s.overflowX == Overflow.CLIP;
        // Clip margins apply on an axis only when that axis clips or hides overflow, or when paint
        // containment is set.
        boolean marginX = s.overflowX == Overflow.CLIP || s.overflowX == Overflow.HIDDEN || s.containPaint;
        boolean marginY = s.overflowY == Overflow.CLIP || s.overflowY == Overflow.HIDDEN || s.containPaint;
        // paint containment clips on both axes, even when the overflow properties are visible
        if ((s.clipBox != 0 || s.clipMargin != 0f) && !scrolls && (marginX || marginY)) {
            // a hidden axis takes no positive margin and no clip box 2 reference
            float mx = s.overflowX == Overflow.HIDDEN ? Math.min(0f, s.clipMargin) : s.clipMargin;
            float my = s.overflowY == Overflow.HIDDEN ? Math.min(0f, s.clipMargin) : s.clipMargin;
            // Values of clipBox: 2 moves an edge out by the border, 1 moves it in by the padding,
            // and 0 keeps the padding edge.
            int bx = s.overflowX == Overflow.HIDDEN && s.clipBox == 2 ? 0 : s.clipBox;
            int by = s.overflowY == Overflow.HIDDEN && s.clipBox == 2 ? 0 : s.clipBox;
            // Example: clipMargin 5, bx 2 and a left border of 3 give l = 8, so ix moves 8 left,
            // to 5 beyond the border edge.
            float l = mx + (bx == 2 ? b.border(3) : bx == 1 ? -b.pad(3) : 0f);
            float t = my + (by == 2 ? b.border(0) : by == 1 ? -b.pad(0) : 0f);
            float r = mx + (bx == 2 ? b.border(1) : bx == 1 ? -b.pad(1) : 0f);
            float bt = my + (by == 2 ? b.border(2) : by == 1 ? -b.pad(2) : 0f);
            // on a hidden axis, an edge pulled in past its padding falls back to zero
            if (s.overflowX == Overflow.HIDDEN) {
                // Example: hidden, clipBox 1, margin -4 and left padding 10 give l = -14, which is
                // past -10, so l resets to the padding edge.
                if (l < -b.pad(3)) l = 0f;
                if (r < -b.pad(1)) r = 0f;
            }
            if (s.overflowY == Overflow.HIDDEN) {
                if (t < -b.pad(0)) t = 0f;
                if (bt < -b.pad(2)) bt = 0f;
            }
            // The offsets are outward distances: a positive value grows the clip and a negative
            // one shrinks it.
            if (marginX) {
                ix -= l;
                iw += l + r;
            }
            if (marginY) {
                iy -= t;
                ih += t + bt;
            }
            // only an already-rounded clip grows its radius with the margin
            if (Radii.max(br) > 0f)
                radius = Math.max(0f, radius + (l + t + r + bt) / 4f);
            // corner radii of the margin-adjusted clip
            marginXY = BoxPaint.clipMarginXY(bxy != null
                    ? PaintShapes.insetXY(bxy, b.border(3), b.border(0), b.border(1), b.border(2))
                    : PaintShapes.ellOf(BoxPaint.rr0(br, bw)),
                    l, t, r, bt, b.w - b.border(1) - b.border(3), b.h - b.border(0) - b.border(2));
        }
        // an open axis spans a huge extent and drops the corner radii
        if (openX || openY) {
            radius = 0f;
            br = new float[4];
            bxy = new float[8];
            if (openX) {
                ix -= 1e6f;
                iw += 2e6f;
            }
            if (openY) {
                iy -= 1e6f;
                ih += 2e6f;
            }
        }
        // a rounded or bordered box gets a corner clip at its inner border edge
        Recorder.Corners own = null;
        // A corner clip is built for any box with a border or a nonzero inner radius, and it
        // becomes the plan's inner clip that descendants inherit.
        if (radius + bw > 0f) {
            float[] rr = new float[4];
            for (int i = 0; i < 4; i++) {
                // Each inner radius is the outer radius minus bw, clamped at zero, and it is zero
                // on an open axis.
                rr[i] = Math.max(0f, (openX || openY ? 0f : br[i]) - bw);
            }
            own = plan.inner = new Recorder.Corners(ix, iy, iw, ih, rr,
                    marginXY != null ? marginXY
                            : bxy == null ? PaintShapes.ellOf(rr)
                            : PaintShapes.insetXY(bxy, b.border(3), b.border(0), b.border(1), b.border(2)));
            plan.ownClip = own;
        }
        // shaped corners need an exact shaped clip; in holds the clip's inset from the border box
        float[] cs = b.cornerShapes();
        CornerGeometry.Shape shape = null;
        float[] in = null;
        // A corner shape needs a rounded clip, elliptical radii and no open axis. The shape covers
        // the border box without the caption, and in lists the top, right, bottom and left insets
        // from it to the clip.
        if (own != null && cs != null && bxy != null && !openX && !openY) {
            float by0 = y + cap, bh = b.h - cap - capB;
            shape = new CornerGeometry.Shape(x, by0, b.w, bh,
                    Arrays.copyOfRange(bxy, 0, 4), Arrays.copyOfRange(bxy, 4, 8), cs);
            in = new float[]{iy - by0, x + b.w - ix - iw, by0 + bh - iy - ih, ix - x};
        }
        if (scrolls && !viewport) {
            // The scroll range is the content extent beyond the inner box. Example: content height
            // 500, height 200 and insetY 20 give 500 - 180 = 320, and a negative result clamps to
            // 0.
            float maxY = s.scrolls() ? Math.max(0f, b.contentHeight - (b.h - b.insetY())) : 0f;
            float maxX = s.scrollsX() ? Math.max(0f, b.contentWidth - (b.w - b.insetX())) : 0f;
            int id = rec.scroller(b, ix, iy, iw, ih, viewportShape(own, shape, in),
                    s.scrolls(), s.scrollsX(), iw + maxX, ih + maxY, b.key, hit);
            // The saved state lets the caller leave the scroller frame later.
            plan.saved = rec.enter(Frame.Kind.SCROLLER, id);
            if (marquee) rec.textPaint.marqueeBox(b, id);
            Frame.Scroller sc = rec.scrollers.get(id);
            // The current band is narrowed by the scroller's band, which is shifted from
            // scroller-local coordinates to the clip origin.
            rec.band = rec.bandIn(rec.band, ix, iy, iw, ih, new float[]{ix + sc.bandX(), iy + sc.bandY(),
                    ix + sc.bandX() + sc.bandW(), iy + sc.bandY() + sc.bandH()});
        }
        // In each branch the clip is pushed now, and plan.again can push the same geometry again;
        // the lambdas capture copies of the values.
        if (!scrolls) {
            if (shape != null) {
                CornerGeometry.Shape sh = shape;
                float[] at = in;
                rec.c.pushShapedClip(sh, at[0], at[1], at[2], at[3]);
                plan.again = () -> rec.c.pushShapedClip(sh, at[0], at[1], at[2], at[3]);
            } else if (cut) {
                // a fragmented box only records its clip's edge offsets; pushFragmentClip applies them
                // per fragment, and an open Y axis leaves the vertical edges unclipped
                plan.cutY = openY;
                // cutL and cutR are how far the clip reaches beyond the inner border edges;
                // pushFragmentClip subtracts them from the border widths. Example: a left border
                // of 3 with a clip margin of 5 gives cutL = 8.
                if (!openX) {
                    plan.cutL = x + b.border(3) - ix;
                    plan.cutR = ix + iw - (x + b.w - b.border(1));
                }
                if (!openY) {
                    plan.cutT = y + b.border(0) - iy;
                    plan.cutB = iy + ih - (y + b.h - b.border(2));
                }
            } else if (own != null) {
                rec.c.pushClip(ix, iy, iw, ih, Arrays.copyOfRange(own.xy(), 0, 4), Arrays.copyOfRange(own.xy(), 4, 8));
                float[] c = {ix, iy, iw, ih};
                float[] oxy = own.xy();
                plan.again = () -> rec.c.pushClip(c[0], c[1], c[2], c[3],
                        Arrays.copyOfRange(oxy, 0, 4), Arrays.copyOfRange(oxy, 4, 8));
            } else {
                rec.c.pushClip(ix, iy, iw, ih);
                float[] c = {ix, iy, iw, ih};
                plan.again = () -> rec.c.pushClip(c[0], c[1], c[2], c[3]);
            }
            // A box that hides overflow on either axis records its clip rectangle and the current
            // scroller count, which sticky later uses to find enclosing held clips.
            if (s.overflowX == Overflow.HIDDEN || s.overflowY == Overflow.HIDDEN) {
                rec.holds.add(new float[]{ix, iy, iw, ih, rec.scrollers.size()});
                plan.held = true;
            }
        }
    }

    /** The clip shape carried by a scroller: the shaped corners if any, else the rounded rect, or
     *  null when the clip is rectangular. */
    private static ClipShape viewportShape(Recorder.Corners own, CornerGeometry.Shape shape, float[] in) {
        // A box without a corner clip gives its scroller a rectangular clip.
        if (own == null) return null;
        float[] xy = own.xy();
        if (shape != null)
            return new ClipShape(own.x(), own.y(), own.w(), own.h(),
                    shape.rx(), shape.ry(), shape.s(), in);
        float[] rx = Arrays.copyOfRange(xy, 0, 4);
        float[] ry = Arrays.copyOfRange(xy, 4, 8);
        // When all x radii or all y radii are zero, the rounded rect is a plain rectangle, so no
        // shape is carried.
        return rx[0] + rx[1] + rx[2] + rx[3] <= 0f || ry[0] + ry[1] + ry[2] + ry[3] <= 0f
                ? null : new ClipShape(own.x(), own.y(), own.w(), own.h(), rx, ry, null, null);
    }

    /** Enter the viewport's scroller over the full canvas; the band becomes the scroller's band. */
    Recorder.Saved viewportScroller(Box b, Style s, int hit) {
        // This uses the same scroll range formula as clipSetup, but the scrollport is the full
        // canvas.
        float maxY = s.scrolls() ? Math.max(0f, b.contentHeight - (b.h - b.insetY())) : 0f;
        float maxX = s.scrollsX() ? Math.max(0f, b.contentWidth - (b.w - b.insetX())) : 0f;
        int id = rec.scroller(b, 0f, 0f, rec.canvasW, rec.canvasH, null,
                s.scrolls(), s.scrollsX(), rec.canvasW + maxX, rec.canvasH + maxY, b.key, hit);
        Recorder.Saved sv = rec.enter(Frame.Kind.SCROLLER, id);
        Frame.Scroller sc = rec.scrollers.get(id);
        // The band is set directly in scroller coordinates rather than intersected, because the
        // viewport scroller sits at the canvas origin.
        rec.band = new float[]{sc.bandX(), sc.bandY(), sc.bandX() + sc.bandW(), sc.bandY() + sc.bandH()};
        return sv;
    }

    /** CSS 2.1 clip: the {@link Style#clipRect}. The rect is relative to the border box;
     *  {@code auto} (NaN) edges sit on it, and an inverted rect is empty (never negative). */
    void pushRectClip(Box b, Style s, float x, float y) {
        // clipRect is ordered top, right, bottom, left, and each edge is an offset from the border
        // box origin.
        float[] k = s.clipRect;
        float left = Float.isNaN(k[3]) ? x : x + k[3], top = Float.isNaN(k[0]) ? y : y + k[0];
        float right = Float.isNaN(k[1]) ? x + b.w : x + k[1];
        float bottom = Float.isNaN(k[2]) ? y + b.h : y + k[2];
        // Example: box 100x80 at (0,0) with k = {10, 50, NaN, NaN} clips to (0, 10, 50, 70); right
        // 5 with left 20 gives width 0.
        rec.c.pushClip(left, top, Math.max(0f, right - left), Math.max(0f, bottom - top));
    }

    /** Close a shape clip with its inner shape masks, over the shape's rect widened by its margin. */
    void closeShapeClip(Recorder.Fx shapeClip, Recorder.ShapeGeo sgc, float[] sr) {
        // sr is the shape rectangle as x, y, w, h; both masks and the closed area extend m beyond
        // each side.
        rec.boxPaint.closeMasks(shapeClip,
                sr[0] - sgc.m(), sr[1] - sgc.m(), sr[2] + 2 * sgc.m(), sr[3] + 2 * sgc.m(),
                rec.boxPaint.shapeMasks(sgc, "inner", sr[0], sr[1], sr[2], sr[3]));
    }

    /** The inner border-box clip of a box at {@code (x,y)}, with open axes widened and its corner
     *  radii, as inherited by deferred descendants. */
    Recorder.Cut cutOf(Box b, float x, float y) {
        // This uses the same rules as clipSetup for padding-box edges, open axes and inner radii,
        // but without caption space, fieldset padding, clip margins or the viewport case.
        Style s = b.style;
        float ix = x + b.border(3), iy = y + b.border(0);
        float iw = b.w - b.border(1) - b.border(3), ih = b.h - b.border(0) - b.border(2);
        float bw = Math.max(b.border(0), b.border(3));
        float[] br = b.radii();
        float[] bxy = b.radiiXY();
        float radius = Math.max(0f, Radii.max(br) - bw);
        // overflow visible on one axis with clip on the other leaves that axis unclipped
        boolean openX = s.overflowX == Overflow.VISIBLE && s.overflowY == Overflow.CLIP,
                openY = s.overflowY == Overflow.VISIBLE && s.overflowX == Overflow.CLIP;
        if (openX || openY) {
            radius = 0f;
            bxy = new float[8];
            if (openX) {
                ix -= 1e6f;
                iw += 2e6f;
            }
            if (openY) {
                iy -= 1e6f;
                ih += 2e6f;
            }
        }
        Recorder.Corners own = null;
        if (radius + bw > 0f) {
            float[] rr = new float[4];
            for (int i = 0; i < 4; i++) rr[i] = Math.max(0f, (openX || openY ? 0f : br[i]) - bw);
            own = new Recorder.Corners(ix, iy, iw, ih, rr,
                    bxy == null ? PaintShapes.ellOf(rr) : PaintShapes.insetXY(bxy, b.border(3), b.border(0), b.border(1), b.border(2)));
        }
        return new Recorder.Cut(b, ix, iy, iw, ih, own);
    }

    /** A deferred paint of {@code k} that re-pushes each ancestor cut's clip (and its hit record)
     *  around it, popping them afterwards. */
    Recorder.Later clippedLater(Walk w, Box k, float cx, float cy,
                                        Recorder.Level l, List<Recorder.Cut> cuts) {
        Recorder.Corners corners = null;
        // The last cut in the list that has corners supplies the inner clip passed to the deferred
        // paint.
        for (Recorder.Cut q : cuts) if (q.own() != null) corners = q.own();
        Recorder.Corners inner = corners;
        return new Recorder.Later(k, cx, cy, inner, l.hit(), Stacking.z(k), w.nextOrder(), pw -> {
            // Hit records are chained from the level's hit at the moment the paint runs: each
            // cut's "#clip" record becomes the parent of the next.
            int hitPos = l.hit();
            for (Recorder.Cut cut : cuts) {
                if (cut.own() != null)
                    rec.c.pushClip(cut.x(), cut.y(), cut.w(), cut.h(), Arrays.copyOfRange(cut.own().xy(), 0, 4), Arrays.copyOfRange(cut.own().xy(), 4, 8));
                else
                    rec.c.pushClip(cut.x(), cut.y(), cut.w(), cut.h());
                hitPos = rec.hits.add(hitPos, rec.space, cut.x(), cut.y(), cut.w(), cut.h(), null, null, "#clip", Set.of(), null, 288, null);
            }
            try {
                rec.paint(pw, k, cx, cy, inner, hitPos);
            } finally {
                // Exactly one pop per cut, matching the pushes above; the finally block keeps the
                // clip stack balanced even if the paint throws.
                for (int i = 0; i < cuts.size(); i++) rec.c.popClip();
            }
        });
    }

    /** Whether {@code k} is clipped by {@code clip}: non-absolute boxes are, fixed ones are not, and
     *  other absolute boxes are when {@code clip} contains their containing block. */
    static boolean clippedBy(Box k, Box clip) {
        // In-flow and relatively placed boxes are always clipped by their ancestors' overflow.
        if (!k.style.absolute) return true;
        // overflow clipping does not apply to fixed boxes
        if (k.style.fixed) return false;
        // The containing block of an absolute box is its nearest positioned ancestor.
        Box cb = k.parent;
        while (cb != null && !cb.style.positioned) cb = cb.parent;
        // The clip applies when it is the containing block or one of its ancestors. With no
        // positioned ancestor, cb is null and the result is false.
        for (Box q = cb; q != null; q = q.parent) if (q == clip) return true;
        return contentClip(cb, clip);
    }

    /** Whether {@code clip} is the fieldset content box of {@code cb}. */
    static boolean contentClip(Box cb, Box clip) {
        // True only when clip is the box that Layout reports as cb's fieldset content; a null cb
        // gives false.
        return cb != null && Layout.fieldsetContent(cb) == clip;
    }

    /** {@code position: sticky}: adds a sticky scroller frame bounded by the nearest keyed scroller
     *  or held clip, with its travel limited by the containing block. */
    Recorder.Saved sticky(Box b, float ox, float oy, float x, float y, int hitParent) {
        // the nearest scroll ancestor is the closest scroller with a key
        int over = rec.space;
        while (over >= 0 && rec.scrollers.get(over).key() == null) over = rec.scrollers.get(over).parent();
        // rec.space is the current scroller index, and the walk above follows parent links until
        // it finds a scroller with a key, or until the index drops below zero.
        Box p = b.parent;
        // an enclosing held clip opened inside that scroller takes its place
        rec.holdReads++;
        // A held clip counts only if it was recorded after the chosen scroller existed, that is,
        // if the scroller count stored in it is above over. Each read is counted in holdReads.
        float[] hold = rec.holds.isEmpty() || rec.holds.get(rec.holds.size() - 1)[4] <= over
                ? null : rec.holds.get(rec.holds.size() - 1);
        boolean clipTo = hold != null;
        if (hold == null && over < 0 && !Float.isNaN(rec.canvasW))
            hold = new float[]{0, 0, rec.canvasW, rec.canvasH, 0};
        // With neither a scroller nor a hold, including the canvas fallback, or with no parent
        // box, there is nothing to stick against.
        if ((over < 0 && hold == null) || p == null) return null;
        Frame.Scroller sc = hold != null ? null : rec.scrollers.get(over);
        // When a held clip is the bound, the sticky slot gets no scroller index (-1), and the
        // scrollport is the held rectangle.
        if (hold != null) over = -1;
        float scx = hold != null ? hold[0] : sc.x(), scy = hold != null ? hold[1] : sc.y();
        float scw = hold != null ? hold[2] : sc.w(), sch = hold != null ? hold[3] : sc.h();
        Style s = b.style;
        // Percentage insets resolve against the scrollport: top and bottom against its height,
        // left and right against its width.
        float top = s.offset[0].resolve(sch), right = s.offset[1].resolve(scw),
                bottom = s.offset[2].resolve(sch), left = s.offset[3].resolve(scw);
        // All four insets are auto, so the box never sticks and no frame is added.
        if (Float.isNaN(top) && Float.isNaN(right) && Float.isNaN(bottom) && Float.isNaN(left)) return null;
        // the containing block skips table parts, mapping the origin back through each
        float cox = ox, coy = oy;
        Box cb = p;
        // Each table part skipped subtracts its position and relative shift, so cox and coy end at
        // the origin of the non-table containing block.
        while (cb.parent != null && cb.style.isTablePart()) {
            cox -= cb.x + RelativeShift.shiftX(cb);
            coy -= cb.y + RelativeShift.shiftY(cb);
            cb = cb.parent;
        }
        // A scrolling containing block lets the box travel across its full scrollable content
        // rather than only its visible content box.
        boolean scrolls = cb.style.clips() && (cb.style.scrolls() || cb.style.scrollsX());
        float pw = cb.w - cb.insetX(), ph = cb.h - cb.insetY();
        float cbLeft = cox + cb.contentLeft(), cbTop = coy + cb.contentTop();
        // a scrolling containing block limits travel to its scrollable overflow
        float cbRight = cbLeft + (scrolls ? Math.max(pw, cb.contentWidth) : pw);
        // Margins are resolved against the containing block's content width pw on all four sides.
        float cbBottom = cbTop + (scrolls ? Math.max(ph, cb.contentHeight) : ph);
        // a grid item is limited by its grid area
        if (cb == p && p.style.isGrid() && b.area != null) {
            // The grid area is given as x, y, w, h relative to the item's origin ox, oy.
            cbLeft = ox + b.area[0]; cbTop = oy + b.area[1];
            cbRight = cbLeft + b.area[2]; cbBottom = cbTop + b.area[3];
        }
        // NaN marks an inset that is not set, so that direction has no sticking.
        float loY = Float.NaN, spanY = 0, hiY = Float.NaN, backY = 0;
        float loX = Float.NaN, spanX = 0, hiX = Float.NaN, backX = 0;
        // per inset: where sticking starts, and how far the box may travel within the containing block
        if (!Float.isNaN(top)) {
            // Example: top 10, y 300 and scrollport y 100 give loY = 190. A containing block
            // bottom of 1000 with a box height of 50 and no margin gives spanY = 650.
            loY = y - scy - top;
            spanY = Math.max(0f, cbBottom - y - b.h - Layout.margin(b, 2, pw));
        }
        if (!Float.isNaN(bottom)) {
            // hiY is how far the box bottom lies below the line bottom inset up from the
            // scrollport bottom; backY is the room above the box inside the containing block.
            hiY = y + b.h - (scy + sch - bottom);
            backY = Math.max(0f, y - cbTop - Layout.margin(b, 0, pw));
        }
        if (!Float.isNaN(left)) {
            loX = x - scx - left;
            spanX = Math.max(0f, cbRight - x - b.w - Layout.margin(b, 1, pw));
        }
        if (!Float.isNaN(right)) {
            hiX = x + b.w - (scx + scw - right);
            backX = Math.max(0f, x - cbLeft - Layout.margin(b, 3, pw));
        }
        // The new frame's id is its index, appended after all existing scrollers.
        int id = rec.scrollers.size();
        rec.scrollers.add(new Frame.Scroller(id, rec.space, null, x, y, b.w, b.h,
                clipTo ? hold[0] : -1e6f, clipTo ? hold[1] : -1e6f,
                clipTo ? hold[2] : 2e6f, clipTo ? hold[3] : 2e6f, null, b.w, b.h, 0f, 0f, b.w, b.h,
                0f, 0f, 0f, false, false, false, 0, 0f, null, 0));
        // The sticky frame sits at the box with its own size. Only an enclosing held clip bounds
        // it; otherwise the 2e6-wide bounds leave it effectively unbounded.
        rec.hits.scroller(id, rec.hits.add(hitParent, rec.space, x, y, 0, 0, null, null,
                b.tag, Set.of(), null, 384, null));
        // The sticky slot pairs the frame with the scroller it tracks and the eight travel limits
        // computed above.
        rec.slots.add(new Frame.Sticky(id, over, loY, spanY, hiY, backY, loX, spanX, hiX, backX));
        Recorder.Saved sv = rec.enter(Frame.Kind.SCROLLER, id);
        // Inside a sticky frame the position depends on scrolling, so the band is cleared rather
        // than kept.
        rec.band = null;
        return sv;
    }
}
