/*
 * Caches per-box extent measurements for layout: how far painted content reaches right, left and
 * down, and the lowest flow extent of a box's children. Each of six slots pairs a value with the
 * layout generation (b.laid) at which it was stored. A cached value is used only while that
 * generation still matches and the box owns its layout. Measurements recurse through children,
 * adding offsets and relative shifts, mapping transformed children through their matrix, and
 * trimming at clip edges plus any clip margin. When RelayoutCheck is on, cached reads are
 * recomputed and compared.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Overflow;
import dev.calbevel.armaweave.css.Position;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.Transforms;

import java.util.Arrays;

/** Per-box reach cached at the box's layout generation (`laidAt`, see Box.laid). */
final class Extents {
    /**
     * Slot indices into laidAt and saved. Each view/all pair differs only in whether
     * fixed-position children are skipped.
     */
    static final int RIGHT = 0, LEFT = 1, DOWN = 2, DOWN_ALL = 3, FLOW = 4, FLOW_ALL = 5;
    /**
     * -1 marks a slot as not yet stored.
     */
    private final int[] laidAt = {-1, -1, -1, -1, -1, -1};
    private final float[] saved = new float[6];

    private static boolean holds(Box b, int slot) {
        Extents x = b.extents;
        // A slot is valid only when its stamp equals the box's current laid value and the box
        // still owns its layout.
        return x != null && x.laidAt[slot] == b.laid && Layout.ownsLayout(b);
    }

    private static float kept(Box b, int slot, float again) {
        float k = b.extents.saved[slot];
        // In checking mode the fresh value is reported alongside the cached one and is what gets
        // returned.
        if (RelayoutCheck.ON) {
            RelayoutCheck.extent(b, k, again, slot);
            return again;
        }
        return k;
    }

    private static float keep(Box b, int slot, float value) {
        // Boxes that do not own their layout are never cached, and the value passes straight
        // through.
        if (!Layout.ownsLayout(b)) {
            return value;
        }
        Extents x = b.extents;
        if (x == null) {
            x = b.extents = new Extents();
        }
        x.laidAt[slot] = b.laid;
        x.saved[slot] = value;
        return value;
    }

    /** Unstamps `b` and everything above it so their measurements recompute. */
    static void drop(Box b) {
        // Walks up to the root because every ancestor's extents include this box.
        for (Box p = b; p != null; p = p.parent) {
            if (p.extents != null) {
                Arrays.fill(p.extents.laidAt, -1);
            }
        }
    }

    /**
     * Resets only b's own stamps and leaves its ancestors cached.
     */
    static void dropOwn(Box b) {
        if (b.extents != null) {
            Arrays.fill(b.extents.laidAt, -1);
        }
    }

    /** Lowest extent of the box's element children in flow. `view` leaves fixed children out;
     *  `use` reuses cached values. */
    static float flow(Box b, boolean view, boolean use) {
        int slot = view ? FLOW : FLOW_ALL;
        if (use && holds(b, slot)) {
            // again is computed only for the relayout check; otherwise the 0 is ignored.
            float again = RelayoutCheck.ON ? flow(b, view, false) : 0f;
            return kept(b, slot, again);
        }
        // When no child counts, negative infinity is returned as is.
        float low = Float.NEGATIVE_INFINITY;
        for (Box kid : b.kids) {
            if (kid.kind == Box.Kind.TEXT || kid.clampedOut || pending(kid)
                    || (view && kid.style.position == Position.FIXED)) {
                continue;
            }
            float y = kid.y + RelativeShift.shiftY(kid);
            if (kid.style.transformed) {
                low = Math.max(low, kidBottom(kid, view, use));
            } else if (kid.style.relative || kid.style.absolute || Extents.clipsY(kid.style)) {
                // positioned or clipped children contribute their full content height
                low = Math.max(low, y + down(kid, view, use));
            } else {
                // A plain in-flow child contributes its own flow extent, not its height. For
                // example, y=10 with a child flow of 30 gives 40.
                low = Math.max(low, y + flow(kid, view, use));
            }
        }
        return use ? keep(b, slot, low) : low;
    }

    /** Bottom of the box's painted content, at least its own height, limited by a vertical
     *  clip. Same `use` contract as [#flow]. */
    static float down(Box b, boolean view, boolean use) {
        int slot = view ? DOWN : DOWN_ALL;
        if (use && holds(b, slot)) {
            float again = RelayoutCheck.ON ? down(b, view, false) : 0f;
            return kept(b, slot, again);
        }
        // Starting from the box's own height makes the result at least b.h.
        float bottom = b.h;
        // a box clipped at its bottom edge reaches only its own height
        if (clipsY(b.style) && clipOut(b, 2) == 0f) {
            return use ? keep(b, slot, bottom) : bottom;
        }
        for (Box.Frag f : b.frags) {
            bottom = Math.max(bottom, f.y() + f.h());
        }
        for (Box kid : b.kids) {
            if (kid.kind == Box.Kind.TEXT || kid.clampedOut || pending(kid)
                    || (view && kid.style.position == Position.FIXED)) {
                continue;
            }
            bottom = Math.max(bottom, kidBottom(kid, view, use));
        }
        if (clipsY(b.style)) {
            // For example, with h=100, content reaching 180 and a clip reaching 20 past the bottom
            // border edge, the result is 120.
            bottom = Math.min(bottom, b.h + clipOut(b, 2));
        }
        return use ? keep(b, slot, bottom) : bottom;
    }

    /** Overflow other than visible on the vertical axis, or layout/paint containment. */
    static boolean clipsY(Style s) {
        return s.containPaint || s.containLayout || s.overflowY != Overflow.VISIBLE;
    }

    /** Both axes clipped with no clip margin to the right or bottom. */
    static boolean clipsAll(Box b) {
        return clipsX(b.style) && clipsY(b.style)
                && clipOut(b, 1) == 0f && clipOut(b, 2) == 0f;
    }

    static boolean clipsX(Style s) {
        return s.containPaint || s.containLayout || s.overflowX != Overflow.VISIBLE;
    }

    /** How far a clip on `side` reaches past the border edge (never negative); 0 when that
     *  axis is not clipped with `overflow: clip` or paint containment. */
    static float clipOut(Box b, int side) {
        Style s = b.style;
        boolean clipAxis = side % 2 == 0    // side 0/2 are the block axis (top/bottom)
                ? s.overflowY == Overflow.CLIP || (s.containPaint && s.overflowY == Overflow.VISIBLE)
                : s.overflowX == Overflow.CLIP || (s.containPaint && s.overflowX == Overflow.VISIBLE);
        if (!clipAxis) {
            return 0f;
        }
        // clipBox picks the reference edge: 2 adds the border, 1 subtracts the padding and
        // anything else adds 0. Subtracting the border then measures from the border edge. For
        // example, clipBox 0, margin 10 and border 4 give 6, while clipBox 2 with the same values
        // gives 10.
        float edge = s.clipMargin + (s.clipBox == 2 ? b.border(side) : s.clipBox == 1 ? -b.pad(side) : 0f);
        return Math.max(0f, edge - b.border(side));
    }

    /** Leftmost extent of the box's painted content: 0 unless descendants extend left of the
     *  border edge. Clipped boxes keep 0 unless their clip reaches past the left edge. */
    static float leftReach(Box b, boolean use) {
        if (use && holds(b, LEFT)) {
            float again = RelayoutCheck.ON ? leftReach(b, false) : 0f;
            return kept(b, LEFT, again);
        }
        // Starts at 0, so the result is never positive.
        float left = 0f;
        // A box clipped horizontally looks at its descendants only when its left clip (side 3) is
        // nonzero, and unlike reach it is not trimmed to that clip.
        if (!clipsX(b.style) || clipOut(b, 3) != 0f) {
            for (Box.Frag f : b.frags) {
                left = Math.min(left, f.x());
            }
            for (Box kid : b.kids) {
                if (kid.kind != Box.Kind.TEXT && !pending(kid)) {
                    left = Math.min(left, kidLeft(kid, use));
                }
            }
        }
        return use ? keep(b, LEFT, left) : left;
    }

    /** An absolutely positioned element not yet placed; it contributes no extent. */
    static boolean pending(Box k) {
        // Text boxes, unstyled boxes and boxes that are not absolutely positioned are never
        // pending.
        return k.kind == Box.Kind.ELEMENT && k.style != null && k.style.absolute && !k.absPlaced;
    }

    /** Rightmost extent of the box's painted content, at least its own width, limited by a
     *  horizontal clip. */
    static float reach(Box b, boolean use) {
        if (use && holds(b, RIGHT)) {
            float again = RelayoutCheck.ON ? reach(b, false) : 0f;
            return kept(b, RIGHT, again);
        }
        float right = b.w;
        // Side 1 is the right. With no clip margin there, the box's own width is the final answer.
        if (clipsX(b.style) && clipOut(b, 1) == 0f) {
            return use ? keep(b, RIGHT, right) : right;
        }
        for (Box.Frag f : b.frags) {
            right = Math.max(right, f.x() + f.w());
        }
        for (Box kid : b.kids) {
            if (kid.kind != Box.Kind.TEXT && !pending(kid)) {
                right = Math.max(right, kidRight(kid, use));
            }
        }
        if (clipsX(b.style)) {
            right = Math.min(right, b.w + clipOut(b, 1));    // clip-margin paints past the border edge
        }
        return use ? keep(b, RIGHT, right) : right;
    }

    /** A child's right extent in the parent's frame; a transformed child uses its mapped
     *  bounds. */
    static float kidRight(Box k, boolean use) {
        if (!k.style.transformed) {
            // An untransformed child's extent is its offset, plus its relative shift, plus its own
            // reach.
            return k.x + RelativeShift.shiftX(k) + reach(k, use);
        }
        float[] r = mapped(k, false, use);
        // The infinity sentinels let the callers' Math.max and Math.min ignore a child whose
        // mapped bounds reach nothing.
        return unreachable(r) ? Float.NEGATIVE_INFINITY : r[2];
    }

    static float kidLeft(Box k, boolean use) {
        if (!k.style.transformed) {
            return k.x + RelativeShift.shiftX(k) + leftReach(k, use);
        }
        float[] r = mapped(k, false, use);
        return unreachable(r) ? Float.POSITIVE_INFINITY : r[0];
    }

    static float kidBottom(Box k, boolean view, boolean use) {
        if (!k.style.transformed) {
            return k.y + RelativeShift.shiftY(k) + down(k, view, use);
        }
        float[] r = mapped(k, view, use);
        return unreachable(r) ? Float.NEGATIVE_INFINITY : r[3];
    }

    /** Bounds whose right or bottom edge lies at or before the origin reach nothing. */
    private static boolean unreachable(float[] r) {
        // r is read as left at index 0, right at index 2 and bottom at index 3.
        return r[2] <= 0f || r[3] <= 0f;
    }

    /** The transformed child's content bounds in the parent frame at the child's offset. */
    private static float[] mapped(Box k, boolean view, boolean use) {
        // Starts with a translation to the child's shifted offset, then composes the child's own
        // transform after it.
        float[] t = {1f, 0f, 0f, 1f, k.x + RelativeShift.shiftX(k), k.y + RelativeShift.shiftY(k)};
        Style s = k.style;
        // The transform origin resolves against the child's w and h. A null matrix leaves the
        // plain translation in place.
        float[] own = Transforms.matrix(s.get("transform", "none"), s.get("translate", "none"),
                s.get("rotate", "none"), s.get("scale", "none"),
                s.get("transform-origin", "50% 50%"), 0f, 0f, k.w, k.h, s.fontSize, s.units());
        if (own != null) {
            t = Transforms.multiply(t, own);
        }
        float left = leftReach(k, use);
        // The untransformed content rectangle spans leftReach to reach across and 0 to down
        // vertically; its transformed bounds come back in the parent frame.
        return Transforms.bounds(t, left, 0f, reach(k, use) - left, down(k, view, use));
    }
}
