/*
 * Walks containing-block chains through up, which follows parent except where an absolutely
 * positioned element's holder is among its ancestors. The other methods build on that walk. They
 * sum scrollX and scrollY along a chain, compare two chains, and total the scroll of non-scrolling
 * ancestors that the chain skips. They also turn parent-relative x and y into offsets inside a
 * given box. Everything is static, and nothing is kept between calls.
 */
package dev.calbevel.armaweave.page;

/**
 * Sums scroll offsets along a box's chain of containing blocks. That chain is
 * not {@link Box#parent}: an absolutely positioned element with a
 * {@link Box#holder} among its ancestors is contained by that holder, and a
 * fixed one held by the root of the tree by nothing at all.
 */
final class ScrollChain {
    private ScrollChain() {}

    /** The summed horizontal scroll of the boxes on b's containing chain. */
    static float x(Box b) {
        float s = 0;
        // The walk starts at up(b), so b's own scroll is not counted.
        for (Box p = up(b); p != null; p = up(p)) {
            s += p.scrollX;
        }
        return s;
    }

    /** The summed vertical scroll of the boxes on b's containing chain. */
    static float y(Box b) {
        float s = 0;
        for (Box p = up(b); p != null; p = up(p)) {
            s += p.scrollY;
        }
        return s;
    }

    /** The next box on b's containing chain, using b's own holder. */
    static Box up(Box b) {
        return up(b, b.holder);
    }

    static Box up(Box b, Box h) {
        // Only an absolutely positioned element skips to its holder, and
        // only when the holder is one of its ancestors.
        Box p = b.parent;
        // Non-elements, unstyled boxes, boxes that are not absolutely positioned, and boxes with
        // no holder simply go to their parent.
        if (p == null || b.kind != Box.Kind.ELEMENT || b.style == null || !b.style.absolute || h == null) {
            return p;
        }
        // When the holder is not found among the ancestors, the walk falls back to the plain
        // parent.
        for (Box q = p; q != null; q = q.parent) {
            if (q == h) {
                // A fixed box held by the root of the tree has no containing
                // box in the tree.
                return b.style.fixed && h.parent == null ? null : h;
            }
        }
        return p;
    }

    /** Whether {@code m} is on the containing chain of {@code b}, starting
     *  from holder {@code h}. */
    static boolean moves(Box b, Box h, Box m) {
        // Only the first step uses the given holder; each later step uses that box's own holder.
        for (Box p = up(b, h); p != null; p = up(p)) {
            if (p == m) {
                return true;
            }
        }
        return false;
    }

    /** The summed scroll of the boxes on b's containing chain that are not
     *  on the other box's chain: {x, y}. */
    static float[] apart(Box b, Box h, Box other) {
        float x = 0;
        float y = 0;
        for (Box p = up(b, h); p != null; p = up(p)) {
            // Each box is tested against the whole of the other chain, so the cost grows with the
            // product of the two chain lengths.
            if (!moves(other, other.holder, p)) {
                x += p.scrollX;
                y += p.scrollY;
            }
        }
        return new float[]{x, y};
    }

    private static boolean baked(Box p) {
        return p.kind == Box.Kind.ELEMENT && p.style != null
                && !p.style.scrolls()
                && !p.style.scrollsX();
    }

    /**
     * The summed scroll of the non-scrolling element ancestors of {@code b}
     * that are not on its containing chain: {x, y}.
     */
    static float[] unmoved(Box b) {
        float dx = 0;
        float dy = 0;
        Box mover = up(b);
        // mover tracks the next box on the containing chain. A parent equal to mover is on the
        // chain and moves mover on, while other non-scrolling elements add their scroll. For
        // example, with a holder H two levels up, the parent between adds its scroll if baked, and
        // H advances mover to up(H).
        for (Box p = b.parent; p != null; p = p.parent) {
            if (p == mover) {
                mover = up(p);
            } else if (baked(p)) {
                dx += p.scrollX;
                dy += p.scrollY;
            }
        }
        // The shared NONE array is returned for a zero sum, so callers must not write into the
        // result.
        return dx == 0 && dy == 0 ? NONE : new float[]{dx, dy};
    }

    /** Shared zero result of {@link #unmoved}, so it is not allocated for
     *  each call. */
    private static final float[] NONE = {0, 0};

    /** The scroll of the chain from {@code b} up to, and not including,
     *  {@code to}. */
    static float within(Box b, Box to, boolean horiz) {
        float s = 0;
        // When `to` is not on the chain, the whole chain is summed.
        for (Box p = up(b); p != null && p != to; p = up(p)) {
            s += horiz ? p.scrollX : p.scrollY;
        }
        return s;
    }

    /**
     * The start of {@code b} on one axis relative to {@code in}, summing
     * parent offsets up to {@code in} and taking out the scroll of the
     * containing chain below it.
     *
     * @param horiz measuring left and {@code w}, else top and {@code h}
     */
    static float offsetIn(Box b, Box in, boolean horiz) {
        float p = horiz ? b.x : b.y;
        // `in` must be an ancestor of b, since the loop only stops on reaching it.
        for (Box a = b.parent; a != in; a = a.parent) {
            p += horiz ? a.x : a.y;
        }
        // For example, b.y 10 inside a parent at y 30 whose parent is `in`, with 5 of scroll
        // within, gives 35.
        return p - within(b, in, horiz);
    }

    static float placeIn(Box b, Box in, boolean horiz) {
        // This removes in's border on side 3 horizontally or side 0 vertically, so the position is
        // measured from inside that border.
        return offsetIn(b, in, horiz) - in.border(horiz ? 3 : 0);
    }

    static float port(Box in, boolean horiz) {
        // The extent inside the borders: width less borders 1 and 3, or height less borders 0 and
        // 2.
        return horiz ? in.w - in.border(1) - in.border(3)
                : in.h - in.border(0) - in.border(2);
    }
}
