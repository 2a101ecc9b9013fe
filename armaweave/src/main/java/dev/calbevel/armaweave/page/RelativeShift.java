/*
 * Works out how far relative positioning moves a box, horizontally and vertically. The private
 * own-shift methods read one box's offsets: an anchor context's negated shift wins, else the
 * offsets of a relative box resolved against the size of `relativeBlock`. Unset offsets come back
 * from `resolve` as NaN. `shiftX` and `shiftY` add the own shifts of ancestors that the box moves
 * with. `carried` and `chainShift` take parts of those sums for callers that apply a box's own
 * shift and its ancestors' shifts apart.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Length;

final class RelativeShift {

    /**
     * The block a relative offset resolves against: the nearest
     * ancestor that is neither an unpaired anonymous box nor a
     * non-atomic inline box.
     */
    private static Box relativeBlock(Box b) {
        // Starts at the parent, so callers must ensure `b.parent` is non-null; the own-shift
        // methods check this. The `cb.parent != null` test stops the climb at the root, so a
        // result is always returned even when every ancestor would be skipped.
        Box cb = b.parent;
        while (cb.parent != null && ((cb.kind == Box.Kind.ANONYMOUS && !cb.anonPair)
                || (cb.inlineLevel() && !cb.atomicInline()))) {
            cb = cb.parent;
        }
        return cb;
    }

    /** A relative box's shift, with the shift of its inline position
     * and of the pass-through block chain. */
    static float shiftX(Box b) {
        // For a block-level box, a left of 5 inside one pass-through parent with left 3 gives 5 +
        // 3 = 8.
        float sum = ownShiftX(b);
        if (!b.inlineLevel()) {
            // The walk stops at the first ancestor that `Layout.passThrough` rejects; shifts above
            // it are not added.
            for (Box p = b.parent; p != null && Layout.passThrough(p); p = p.parent) sum += ownShiftX(p);
        } else if (b.atomicInline() && !b.style.absolute) {
            // An inline-block that isn't absolute also takes the shifts
            // of the inline elements around it
            for (Box p = b.parent; p != null && p.kind == Box.Kind.ELEMENT
                    && p.inlineLevel() && !p.atomicInline(); p = p.parent) {
                sum += ownShiftX(p);
            }
        }
        return sum;
    }

    /** A block inside a non-atomic inline box carries its ancestors'
     * shift apart from its own; anything else carries none. */
    static float carried(Box b, boolean x) {
        // Zero for inline-level boxes, for the root, and for a block whose parent is block-level
        // or an atomic inline; only a block directly inside a non-atomic inline carries anything.
        if (b.inlineLevel() || b.parent == null || !b.parent.inlineLevel() || b.parent.atomicInline()) {
            return 0;
        }
        // Taking the own shift off the full sum leaves the ancestors' part: a `shiftX` of 12 with
        // an own shift of 5 carries 7.
        return x ? shiftX(b) - ownShiftX(b) : shiftY(b) - ownShiftY(b);
    }

    /** The vertical counterpart of {@link #shiftX}. */
    static float shiftY(Box b) {
        float sum = ownShiftY(b);
        if (!b.inlineLevel()) {
            for (Box p = b.parent; p != null && Layout.passThrough(p); p = p.parent) sum += ownShiftY(p);
        } else if (b.atomicInline() && !b.style.absolute) {
            for (Box p = b.parent; p != null && p.kind == Box.Kind.ELEMENT
                    && p.inlineLevel() && !p.atomicInline(); p = p.parent) {
                sum += ownShiftY(p);
            }
        }
        return sum;
    }

    /** The shifts of the ancestors between a box and miss, less the
     * shift of a first piece that an ancestor shares with miss. */
    static float chainShift(Box kid, Box miss, boolean x) {
        float sum = 0;
        // Stops before `miss`; with `miss` null or not an ancestor, the walk runs to the root.
        for (Box p = kid.parent; p != null && p != miss; p = p.parent) {
            sum += x ? ownShiftX(p) : ownShiftY(p);
            // When an ancestor and `miss` share the same non-null `splitIn` piece, that piece's
            // shift is subtracted once for each such ancestor.
            if (p.splitIn != null && miss != null && p.splitIn == miss.splitIn) {
                sum -= x ? ownShiftX(p.splitIn) : ownShiftY(p.splitIn);
            }
        }
        return sum;
    }

    /** One box's own relative shift. */
    private static float ownShiftX(Box b) {
        // The anchor check comes first, so an anchored box ignores its own relative offsets.
        if (b.anchorCtx != null) return -b.anchorCtx.shiftX();  // an anchored box takes its anchor's shift, negated
        if (b.style.relative && b.parent != null) {
            Box cb = relativeBlock(b);
            // Widths resolve against the containing block's width less its horizontal insets.
            float cw = cb.w - cb.insetX();
            float l = b.style.offset[3].resolve(cw), r = b.style.offset[1].resolve(cw);
            // With both left and right resolved, right wins (negated) under the `rtl` and `wmode`
            // values tested here; otherwise left wins. For example, left 10 and right 4 give -4 in
            // those modes and 10 elsewhere.
            if (!Float.isNaN(l) && !Float.isNaN(r) && (cb.style.rtl && cb.style.wmode != 2 && cb.style.wmode != 1 || cb.style.wmode == 1)) return -r;
            // A NaN offset counts as unset; with neither side set the shift is 0.
            return !Float.isNaN(l) ? l : !Float.isNaN(r) ? -r : 0;
        }
        return 0;
    }

    /**
     * Same steps as `ownShiftX` for top (offset slot 0) and bottom (slot 2), resolved against a
     * height instead of a width.
     */
    private static float ownShiftY(Box b) {
        if (b.anchorCtx != null) return -b.anchorCtx.shiftY();
        if (b.style.relative && b.parent != null) {
            Box cb = relativeBlock(b);
            // A containing block laid out in a grid or flex parent with a `givenH` has a usable
            // height even when its height length is auto.
            boolean given = cb.parent != null && (cb.parent.style.isGrid() || cb.parent.style.isFlex()) && !Float.isNaN(cb.givenH);
            // Otherwise an auto height gives NaN as the basis passed to `resolve`.
            float ch = cb.heightLen().isAuto() && !given ? Float.NaN : cb.h - cb.insetY();
            // A table part with a pixel height resolves offsets against
            // that height less its insets
            if (cb.kind == Box.Kind.ELEMENT && cb.style.display.tableOrPart() && cb.heightLen().unit() == Length.Unit.PX)
                ch = Math.max(0, cb.heightLen().resolve(Float.NaN) - cb.insetY());
            float t = b.style.offset[0].resolve(ch), bo = b.style.offset[2].resolve(ch);
            // With both top and bottom resolved, bottom wins (negated) only for a right-to-left
            // block whose `wmode` is 1 or 2; otherwise top wins.
            if (!Float.isNaN(t) && !Float.isNaN(bo) && cb.style.rtl && (cb.style.wmode == 1 || cb.style.wmode == 2)) return -bo;
            return !Float.isNaN(t) ? t : !Float.isNaN(bo) ? -bo : 0;
        }
        return 0;
    }

}
