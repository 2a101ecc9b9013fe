/*
 * Settles how far boxes can scroll once layout is done. settleSideways and settleDown set
 * contentWidth and contentHeight, derive the scroll range and clamp the scroll offsets.
 * rightExtent and leftOverflow measure horizontal reach from line fragments, children, flex items
 * and grid lines. snapAfterLayout builds snap points from a similar extent and moves the position
 * onto a stop. afterTransform reruns both settle steps up the ancestor chain, and the shared
 * Layout decides through keepsExtents whether Extents data counts.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Overflow;
import dev.calbevel.armaweave.data.Snap;

import java.util.List;

// The scrollable overflow of boxes: snap points after layout, scroll sizes settled
// after layout and transforms, and the left and right extents of their content.
final class ScrollableOverflow {
    private final Layout lay;

    ScrollableOverflow(Layout lay) {
        this.lay = lay;
    }

    // Rebuilds the snap points of a clipping element that has a scroll-snap-type and
    // snaps its scroll position to them.
    void snapAfterLayout(Box b) {
        // The old points are kept for comparison and cleared first, so a box that returns early
        // keeps no stale points.
        Snap was = b.snap;
        b.snap = null;
        if (b.kind != Box.Kind.ELEMENT || !b.style.clips()
                || b.style.get(Layout.I_SCROLL_SNAP_TYPE).equals("none")) {
            return;
        }
        float room = b.w - b.insetX();
        float roomY = b.h - b.insetY();
        // A box whose style differs from its physical style stops here and gets no snap points.
        if (b.style != b.style.phys()) {
            return;
        }
        float right = b.contentLeft();
        for (Box.Frag f : b.frags) {
            right = Math.max(right, f.x() + f.w());
        }
        for (Box kid : b.kids) {
            if (kid.kind != Box.Kind.TEXT && !Extents.pending(kid)) {
                right = Math.max(right, kidEnd(kid, keepsExtents(), endPad(b, 1)));
            }
        }
        // In a vertical flow the content width alone gives the horizontal range.
        float maxX = b.style.flow != 0 ? b.contentWidth - room : right - b.contentLeft() - room;
        // Both ranges are clamped at 0, so content smaller than the port yields no negative scroll
        // room.
        Snap now = SnapPoints.of(b, Math.max(0.0f, maxX),
                Math.max(0.0f, b.contentHeight - roomY));
        b.snap = now;
        if (now == null) {
            return;
        }
        // A stop that is still valid is kept unless snapping is mandatory or the stop
        // was keyed.
        Snap.Pick on = was == null ? null : was.at(b.scrollX, b.scrollY);
        if (on != null && !now.mandatory() && on.keyX() == null && on.keyY() == null) {
            return; // Still a valid local stop.
        }
        // Otherwise the stationary stop nearest the current position is chosen, and any key of the
        // old stop is carried over. An axis with overflow clip keeps its offset.
        Snap.Pick to = now.choose(Snap.Kind.STATIONARY, b.scrollX, b.scrollY,
                b.scrollX, b.scrollY, on == null ? null : on.keyX(), on == null ? null : on.keyY());
        if (now.useX() && b.style.overflowX != Overflow.CLIP) {
            b.scrollX = to.x();
        }
        if (now.useY() && b.style.overflowY != Overflow.CLIP) {
            b.scrollY = to.y();
        }
    }

    // Grows the content height to the extent of the content below it and re-clamps the
    // vertical scroll offset.
    void settleDown(Box b) {
        if (!b.style.scrollableY()) {
            return;
        }
        if (b.kind == Box.Kind.TEXT) {
            return;
        }
        if (b.parent == null) {
            if (b.style.phys().flow != 0) {
                return;
            }
            // Keeps the height before the flow extent is added.
            b.flowContentHeight = b.contentHeight;
            float low = Math.max(0.0f, Extents.flow(b, true, keepsExtents()));
            if (low > b.contentTop() + b.contentHeight) {
                b.contentHeight = low - b.contentTop();
            }
            reclampY(b);
            return;
        }
        // A direct child of the root gets no downward room.
        if (b.parent.parent == null) {
            return;
        }
        float shifted = Math.max(0.0f, Extents.flow(b, false, keepsExtents()));
        // The bottom never drops under the current content bottom, so contentHeight cannot shrink.
        // The flow extent counts less padding side 2.
        float bottom = Math.max(b.contentTop() + b.contentHeight, shifted - b.pad(2));
        // Flex and grid items count with their bottom margin edge.
        if (b.style.isFlex() || b.style.isGrid()) {
            float cw = b.w - b.insetX();
            for (Box kid : b.kids) {
                if (FlexLayout.inFlex(kid)) {
                    bottom = Math.max(bottom, kid.y + kid.h + Layout.margin(kid, 2, cw));
                }
            }
        }
        // Grid row lines count too, except in subgrids.
        if (b.gridLines != null && !b.gridLines.subgrid() && b.style.isGrid()
                && b.style.phys().flow == 0) {
            // Row line ends are measured from the content top.
            bottom = Math.max(bottom, b.contentTop() + maxLine(b.gridLines.rowEnd()));
        }
        b.contentHeight = bottom - b.contentTop();
        reclampY(b);
    }

    private static void reclampY(Box b) {
        // Clamps the asked offset rather than the current one, so a position cut short comes back
        // when content grows. With 500 visible and contentHeight 1200, an asked 900 gives 700;
        // after growth to 1500 it gives 900.
        b.scrollY = Math.max(0.0f, Math.min(b.scrollAsked,
                Math.max(0.0f, b.contentHeight - (b.h - b.insetY()))));
    }

    // The largest finite line end, or 0.
    private static float maxLine(float[] ends) {
        // Starting at 0 also discards negative line ends.
        float m = 0.0f;
        for (float e : ends) {
            if (!Float.isNaN(e) && !Float.isInfinite(e)) {
                m = Math.max(m, e);
            }
        }
        return m;
    }

    // Extents are used only outside paged layout, flow taps and frames.
    private boolean keepsExtents() {
        // A NaN pageH marks layout that is not paged.
        return Float.isNaN(lay.pageH) && lay.flowTap == null && lay.space.frame == 0;
    }

    // The root has no padding to allow for.
    private static float endPad(Box b, int side) {
        return b.parent == null ? 0.0f : b.pad(side);
    }

    // The right edge of a child; an absolute, transformed or shifted child also counts
    // its own right edge less the end padding.
    private float kidEnd(Box kid, boolean use, float endPad) {
        boolean abs = kid.style.absolute;
        // An absolute child has no in-flow edge, so negative infinity leaves only its own right
        // edge. A plain, unshifted child uses only its in-flow reach.
        float inFlow = abs ? Float.NEGATIVE_INFINITY : kid.x + Extents.reach(kid, use);
        if (!abs && !kid.style.transformed && RelativeShift.shiftX(kid) == 0.0f) {
            return inFlow;
        }
        return Math.max(inFlow, Extents.kidRight(kid, use) - endPad);
    }

    private float kidStart(Box kid, boolean use, float startPad) {
        boolean abs = kid.style.absolute;
        // This mirrors kidEnd: positive infinity drops the in-flow edge of an absolute child, and
        // the start padding is added back.
        float inFlow = abs ? Float.POSITIVE_INFINITY : kid.x + Extents.leftReach(kid, use);
        if (!abs && !kid.style.transformed && RelativeShift.shiftX(kid) == 0.0f) {
            return inFlow;
        }
        return Math.min(inFlow, Extents.kidLeft(kid, use) + startPad);
    }

    // Re-settles the scroll sizes of the clipping ancestors up to one that clips all,
    // collecting those whose scroll position moved.
    void afterTransform(Box from, List<Box> moved) {
        for (Box a = from.parent; a != null && a.kind == Box.Kind.ELEMENT;
                a = a.parent) {
            // Only the root and clipping ancestors have their ranges redone, and only those whose
            // offsets changed are collected. An ancestor that clips all is handled before the walk
            // stops, and a non-element ancestor ends the walk at once.
            if (a.parent == null || a.style.clips()) {
                float x = a.scrollX;
                float y = a.scrollY;
                settleSideways(a);
                settleDown(a);
                if (x != a.scrollX || y != a.scrollY) {
                    moved.add(a);
                }
            }
            if (Extents.clipsAll(a)) {
                break;
            }
        }
    }

    // Sets the horizontal scroll range; a box that doesn't scroll sideways, other than
    // a marquee, gets none.
    void settleSideways(Box b) {
        // A marquee keeps a horizontal range even when its style does not scroll sideways.
        if (!b.style.scrollableX() && !b.tag.equals("marquee")) {
            b.contentWidth = 0.0f;
            b.scrollX = 0.0f;
            b.scrollMin = 0.0f;
            return;
        }
        // On top of the keepsExtents rule, Extents data is used only in a horizontal flow.
        boolean use = keepsExtents() && b.style.phys().flow == 0;
        b.contentWidth = rightExtent(b, use) - b.contentLeft();
        // leftOverflow is never negative, so scrollMin is at most 0 and the clamp range is never
        // empty. With contentWidth 800, 300 visible and 120 of left overflow, scrollX is held
        // between -120 and 500.
        b.scrollMin = -leftOverflow(b, use);
        b.scrollX = Math.max(b.scrollMin,
                Math.min(b.scrollX, Math.max(0.0f, b.contentWidth - (b.w - b.insetX()))));
    }

    // How far right-to-left content reaches to the left of the content edge.
    float leftOverflow(Box b) {
        return leftOverflow(b, keepsExtents());
    }

    private float leftOverflow(Box b, boolean use) {
        // Only right-to-left content in a horizontal flow can overflow to the left.
        if (!b.style.rtl || b.style.phys().flow != 0) {
            return 0.0f;
        }
        float start = b.contentLeft();
        float left = start;
        List<Box.Frag> fr = b.frags;
        for (Box.Frag f : fr) {
            float x = f.x();
            // Trailing hanging characters don't count.
            if (f.atom() == null && f.live() == null && f.text() != null && f.rtl()
                    && LineText.hangs(f.style())) {
                String t = f.text();
                int e = t.length();
                while (e > 0 && (LineText.hangSep(t.charAt(e - 1))
                        || t.charAt(e - 1) == ' ' && f.style().preserves())) {
                    e--;
                }
                if (e < t.length()) {
                    x += lay.lineBreaker.tw(t.substring(e), f.style());
                }
            }
            left = Math.min(left, x);
        }
        boolean items = b.style.isFlex() || b.style.isGrid();
        float cw = b.w - b.insetX();
        float startPad = endPad(b, 3);
        for (Box kid : b.kids) {
            if (kid.kind != Box.Kind.TEXT && !Extents.pending(kid)) {
                left = Math.min(left, kidStart(kid, use, startPad));
                // Flex and grid items count with their left margin edge.
                if (items && FlexLayout.inFlex(kid)) {
                    left = Math.min(left, kid.x - Layout.margin(kid, 3, cw));
                }
            }
        }
        return start - left;
    }

    float rightExtent(Box b) {
        return rightExtent(b, keepsExtents());
    }

    // The rightmost edge of the line fragments and children of a box.
    private float rightExtent(Box b, boolean use) {
        float right = b.contentLeft();
        List<Box.Frag> fr = b.frags;
        for (int i = 0; i < fr.size(); i++) {
            Box.Frag f = fr.get(i);
            // Trailing hanging characters at a line end don't count.
            float w = f.w();
            // A left-to-right text fragment ends a line when it is the last fragment or the next
            // one has another y. Only then is its trailing hanging width removed, never below 0.
            if (f.atom() == null && f.live() == null && f.text() != null && !f.rtl()
                    && (i + 1 == fr.size() || fr.get(i + 1).y() != f.y())
                    && LineText.hangs(f.style())) {
                String t = f.text();
                int e = t.length();
                while (e > 0 && (LineText.hangSep(t.charAt(e - 1))
                        || t.charAt(e - 1) == ' ' && f.style().preserves())) {
                    e--;
                }
                if (e < t.length()) {
                    w = Math.max(0.0f, w - lay.lineBreaker.tw(t.substring(e), f.style()));
                }
            }
            right = Math.max(right, f.x() + w);
        }
        float pad = endPad(b, 1);
        for (Box kid : b.kids) {
            if (kid.kind != Box.Kind.TEXT && !Extents.pending(kid)) {
                right = Math.max(right, kidEnd(kid, use, pad));
            }
        }
        // Flex and grid items count with their right margin edge.
        if (b.style.isFlex() || b.style.isGrid()) {
            float cw = b.w - b.insetX();
            for (Box kid : b.kids) {
                if (FlexLayout.inFlex(kid)) {
                    right = Math.max(right, kid.x + kid.w + Layout.margin(kid, 1, cw));
                }
            }
        }
        // Grid column lines count too, except in subgrids and right-to-left grids.
        if (b.gridLines != null && !b.gridLines.subgrid() && b.style.isGrid()
                && b.style.phys().flow == 0 && !b.style.rtl) {
            // Column line ends are measured from the content's left edge.
            right = Math.max(right, b.contentLeft() + maxLine(b.gridLines.colEnd()));
        }
        return right;
    }
}
