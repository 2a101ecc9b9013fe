/*
 * Sets and clears layout flags and cached results on a Box tree. mark and markTo flag a box, wipe
 * its subtree's memo and widthsKept, and set childNeedsLayout on its ancestors so a layout walk
 * can find the dirty path. settled later clears those flags, and imageArrived re-marks the boxes
 * that readsImage recorded.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.ImageRef;

import java.util.ArrayList;

/**
 * Dirty-marking primitives for boxes: layout flags, memo and widths drops,
 * image-read bookkeeping.
 */
final class LayoutMarks {
    private LayoutMarks() {}

    /**
     * Mark a box for layout: drop its subtree's memos and mark every ancestor
     * as having a child that needs layout.
     */
    static void mark(Box b) {
        if (b == null) return;
        b.needsLayout = true;
        drop(b);
        for (Box a = b.parent; a != null; a = a.parent) {
            a.childNeedsLayout = true;
            // Ancestors lose their memo and kept widths too, since a changed child can change
            // their results.
            a.memo = null;
            a.widthsKept = 0;
        }
    }

    /**
     * Like {@link #mark}, but the climb stops at the first ancestor with a
     * {@code solo} that has a parent; the widths of that ancestor's parent chain
     * are dropped and the ancestor is returned. Returns null if the climb
     * reached the root.
     */
    static Box markTo(Box b) {
        b.needsLayout = true;
        drop(b);
        for (Box a = b.parent; a != null; a = a.parent) {
            a.childNeedsLayout = true;
            a.memo = null;
            a.widthsKept = 0;
            // Ancestors above the solo box keep their memo and childNeedsLayout flag; only their
            // widths are dropped.
            if (a.solo != null && a.parent != null) {
                widthsUp(a.parent);
                return a;
            }
        }
        return null;
    }

    /** Drop the widths of a box and all its ancestors. */
    private static void widthsUp(Box a) {
        for (; a != null; a = a.parent) {
            a.widthsKept = 0;
        }
    }

    /** Mark the ancestors of {@code b} without dirtying {@code b} itself. */
    static void climb(Box b) {
        for (Box a = b.parent; a != null; a = a.parent) {
            a.childNeedsLayout = true;
            a.memo = null;
            a.widthsKept = 0;
        }
    }

    /** Reset the subtree's {@code padBase} to NaN. */
    static void unlaid(Box b) {
        b.padBase = Float.NaN;
        for (Box k : b.kids) unlaid(k);
    }

    /** Drop the memos and widths of a whole subtree. */
    private static void drop(Box b) {
        b.memo = null;
        b.widthsKept = 0;
        for (Box k : b.kids) drop(k);
    }

    /** Record an image source the box reads, once per source. */
    static void readsImage(Box b, String src) {
        if (src == null || src.isEmpty()) return;
        // The list is created lazily on the first source and sized for one entry.
        if (b.imageReads == null) b.imageReads = new ArrayList<>(1);
        else if (b.imageReads.contains(src)) return;
        b.imageReads.add(src);
    }

    /** Mark every box in the subtree that reads an image with this key; returns
     * how many were marked. */
    static int imageArrived(Box b, String key) {
        int n = 0;
        if (b.imageReads != null) for (String src : b.imageReads) {
            // Sources are compared through the key of an ImageRef built from them. The break marks
            // each box once however many of its sources match, and its kids are searched either
            // way.
            if (ImageRef.of(src, 0, 0).key().equals(key)) {
                mark(b);
                n++;
                break;
            }
        }
        for (Box k : b.kids) n += imageArrived(k, key);
        return n;
    }

    /** Drop the subtree's memos and placements; image reads are kept. */
    static void forget(Box b) {
        drop(b);
        placements(b);
    }

    /** Clear the placements of a whole subtree. */
    private static void placements(Box b) {
        b.placement = null;
        for (Box k : b.kids) placements(k);
    }

    /** Clear the layout flags of a subtree, skipping branches that are already
     * clean. */
    static void settled(Box b) {
        // Pruning a clean box skips its whole subtree; this relies on mark and climb having set
        // childNeedsLayout on every ancestor of a dirty box.
        if (!b.needsLayout && !b.childNeedsLayout) return;
        b.childNeedsLayout = false;
        b.needsLayout = false;
        for (Box k : b.kids) settled(k);
    }

}
