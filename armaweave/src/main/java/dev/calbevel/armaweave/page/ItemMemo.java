/*
 * Keeps one item's layout answer together with everything it was computed from, so a later pass
 * can reuse it instead of laying the item out again. The constructor stores the inputs as raw
 * float bits and keeps the style, parent style and containing-block array by identity. The reuse
 * checks sameInputs, sizeKept, floatsAllow and heldSame all compare against that stored state.
 * During a pass, asked records the float query and finish then records the results and decides
 * `later`; finish reads the flag that asked may have cleared, so asked has to come first. own,
 * inputs and handOut write the stored state back onto a box.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// What one layout pass recorded about one item: the inputs it was laid out under, the results it
// produced, and the sizing that went into it, so a later lookup can reuse the answer when the inputs match.
final class ItemMemo {
    /**
     * Compared by identity, so a memo never matches under a different Layout.
     */
    final Layout owner;
    /**
     * The pass the memo was made in; sizeKept compares it with the layout's current pass.
     */
    final int pass;
    final int frame;
    /**
     * Held by reference and compared with ==, so a different Style object with equal values still
     * misses.
     */
    final Style style;
    // Inputs, kept as raw float bits so a match is exact.
    final int width, defH, containerH, areaW, areaH, measureH, flexedBase, parentW, parentInset;
    final boolean pctAuto, wrapperDefH, collapsed;
    /**
     * Cloned on capture, so later writes to the box's array cannot change the memo; compared with
     * Arrays.equals, where null matches only null.
     */
    final float[] shim;
    /**
     * Four values, in the order sameView reads them: viewW, viewH, icbW, icbH; checked only when
     * readsView is set.
     */
    final float[] viewport;
    final Grid.Inherit subCols, subRows;
    // The parent state the inset was read from.
    final Style parentStyle;
    /**
     * These two, with parentStyle, let sameParentInset skip calling insetX() when the parent is
     * unchanged.
     */
    private final int parentBase;
    private final float[] parentCb;
    /**
     * floatCount is 0 when the space had no float list.
     */
    final int floatCount, bfcX;
    /**
     * Compared by identity first, then with Margins.same, in heldSame.
     */
    private final Margins held;
    /**
     * The starting value means the floats were never asked; NEGATIVE_INFINITY is kept as is. Any
     * other value is an offset from bfcY, so the memo can still match a space that sits at a
     * different bfcY.
     */
    float askedRel = Float.POSITIVE_INFINITY;           // relative to the asking space's bfcY
    final boolean plain, outer;
    // The resulting size, as raw float bits.
    int outW, outH;
    ItemMemo measure;
    ConstraintSpace shownIn;
    /**
     * Copied from the box by finish and written back by own.
     */
    private float ownCw, ownCh, ownFirst, ownLast, ownFs, ownPad, ownGiven, ownInH, ownInCH;
    private boolean through;
    /**
     * Replaced by finish with the recorded boxes that were still waiting.
     */
    List<Box> out = List.of();          // out-of-flow boxes the pass sent out and that are still waiting
    private float[] outStatic;          // their static positions and end flags, four values per box
    KidStep step;
    /**
     * Set by finish; read by sizeKept and by laterBelow in an ancestor's finish.
     */
    boolean later;
    /**
     * When true, sameInputs also requires the layout's viewport and initial containing block to
     * match.
     */
    boolean readsView;
    private boolean sized;
    /**
     * Filled by sized and compared one by one in sizeKept.
     */
    private int sizeCw, sizeCh, sizePctH, sizePad, sizeJ, sizeAreaW, sizeAreaH, sizeLift;
    private float sizeSw, sizeKw, sizeH;
    // The floats this pass added, if it added any.
    List<Floats.Rect> made;

    /**
     * Dereferences b.parent, so the box must have a parent.
     */
    ItemMemo(Layout owner, Box b, int pass, ConstraintSpace cs,
             boolean plain, boolean outer, float[] viewport, float width, float defH, float containerH) {
        this.owner = owner; this.plain = plain; this.outer = outer;
        floatCount = cs.floats == null ? 0 : cs.floats.size();
        bfcX = bits(cs.bfcX);
        held = cs.held;
        this.viewport = viewport; this.pass = pass; frame = cs.frame;
        style = b.style;
        this.width = bits(width);
        this.defH = bits(defH); this.containerH = bits(containerH);
        areaW = bits(b.areaW); areaH = bits(b.areaH);
        measureH = bits(b.measureH);
        flexedBase = bits(b.flexedBase);
        parentW = bits(b.parent.w); parentInset = bits(b.parent.insetX()); parentStyle = b.parent.style;
        parentBase = bits(b.parent.padBase); parentCb = b.parent.cb;
        pctAuto = b.pctAuto;
        wrapperDefH = b.wrapperDefH;
        collapsed = b.style.collapsed;
        shim = b.shim == null ? null : b.shim.clone();
        subCols = b.subCols; subRows = b.subRows;
    }

    /**
     * Raw bits keep NaN payloads and tell 0.0 from -0.0, so a width of -0 never matches a width of
     * +0.
     */
    private static int bits(float f) { return Float.floatToRawIntBits(f); }

    // Whether every input the item was laid out under is still the same, bit for bit.
    boolean sameInputs(Layout l, Box b, ConstraintSpace cs, float width, float defH, float containerH) {
        // The pass number is not compared here, so a memo from an earlier pass still matches as
        // long as the owner, frame and inputs match.
        return owner == l && frame == cs.frame
                && style == b.style
                && this.width == bits(width) && this.defH == bits(defH) && this.containerH == bits(containerH)
                && areaW == bits(b.areaW) && areaH == bits(b.areaH)
                && measureH == bits(b.measureH)
                && flexedBase == bits(b.flexedBase)
                && parentW == bits(b.parent.w) && sameParentInset(b.parent)
                && pctAuto == b.pctAuto && wrapperDefH == b.wrapperDefH && collapsed == b.style.collapsed
                && Arrays.equals(shim, b.shim)
                && Grid.Inherit.same(subCols, b.subCols) && Grid.Inherit.same(subRows, b.subRows)
                && (!readsView || sameView(l));
    }

    // Records the inputs and results of a [BlockFlow.KidSize] sizing.
    void sized(Box b, BlockFlow.KidSize s, float cw, float ch, float pctH, float pad, int jMode) {
        // Records the KidSize results sw, kw and defH next to the inputs they were computed from.
        sized = true;
        sizeCw = bits(cw); sizeCh = bits(ch); sizePctH = bits(pctH); sizePad = bits(pad); sizeJ = jMode;
        sizeAreaW = bits(b.areaW); sizeAreaH = bits(b.areaH); sizeLift = bits(b.lift);
        sizeSw = s.sw; sizeKw = s.kw; sizeH = s.defH;
    }

    // Copies the recorded sizing into `into` if it was taken under the same inputs; false otherwise.
    boolean sizeKept(Layout l, Box b, ConstraintSpace cs, float cw, float ch, int jMode, BlockFlow.KidSize into) {
        // A box or child that still needs layout always misses, even when the recorded inputs
        // match.
        if (!sized || owner != l || frame != cs.frame || style != b.style || parentStyle != b.parent.style
                || b.needsLayout || b.childNeedsLayout) return false;
        // A sizing from an earlier pass counts only if it was marked as safe to carry over.
        if (pass != l.pass && !later) return false;
        // pctH is read from the space, and padding from b.padBase, which is compared with the pad
        // value given to sized.
        if (sizeCw != bits(cw) || sizeCh != bits(ch) || sizePctH != bits(cs.pctH)
                || sizePad != bits(b.padBase) || sizeJ != jMode) return false;
        if (sizeAreaW != bits(b.areaW) || sizeAreaH != bits(b.areaH) || sizeLift != bits(b.lift)) return false;
        // tableFit is always cleared on a hit rather than restored.
        into.sw = sizeSw; into.kw = sizeKw; into.defH = sizeH; into.tableFit = false;
        return true;
    }

    /**
     * Evaluates as (same parent style, padBase bits and cb array) OR (same insetX bits). insetX()
     * is called only when the cheap identity check fails.
     */
    private boolean sameParentInset(Box p) {
        return p.style == parentStyle && bits(p.padBase) == parentBase && p.cb == parentCb
                || parentInset == bits(p.insetX());
    }

    /**
     * Expects a four-entry viewport array.
     */
    private boolean sameView(Layout l) {
        return bits(viewport[0]) == bits(l.viewW) && bits(viewport[1]) == bits(l.viewH)
                && bits(viewport[2]) == bits(l.icbW) && bits(viewport[3]) == bits(l.icbH);
    }

    // Whether the floats in the current space still allow the recorded answer to stand.
    boolean floatsAllow(ConstraintSpace cs) {
        // A memo that is not plain and never asked the floats does not depend on them.
        if (!plain && askedRel == Float.POSITIVE_INFINITY) return true;
        int n = cs.floats == null ? 0 : cs.floats.size();
        // The float count must match exactly, even for floats below the item.
        if (n != floatCount) return false;
        // Floats this pass added only match when measured from the same left edge.
        if (made != null && (cs.floats == null || bfcX != bits(cs.bfcX))) return false;
        if (n == 0 || askedRel == Float.POSITIVE_INFINITY) return true;
        // NEGATIVE_INFINITY cannot be compared against a position, so it always misses.
        if (bfcX != bits(cs.bfcX) || askedRel == Float.NEGATIVE_INFINITY) return false;
        // The lowest float must end above the asked position, with a small tolerance for rounding.
        float at = cs.bfcY + askedRel;
        // The margin is 64 ulps of max(|at|, 1). For at = 100, ulp is 2^-17, so lowest must be at
        // most about 100 - 0.00049. For at = 0.5, the margin is 64 ulps of 1, about 7.6e-6.
        return cs.floats.lowest() <= at - 64f * Math.ulp(Math.max(Math.abs(at), 1));
    }

    boolean heldSame(ConstraintSpace cs) {
        // A null held value matches only another null.
        return askedRel == Float.POSITIVE_INFINITY || held == cs.held
                || held != null && cs.held != null && held.same(cs.held);
    }

    // Records where the pass asked the floats, and whether the answer can still be reused.
    boolean asked(ConstraintSpace cs, Recorder rec) {
        // For example, with rec.top = 250 and bfcY = 200, askedRel becomes 50. A later floatsAllow
        // at bfcY = 300 then checks against 350.
        askedRel = rec.top == Float.POSITIVE_INFINITY || rec.top == Float.NEGATIVE_INFINITY
                ? rec.top : rec.top - cs.bfcY;
        int n = cs.floats == null ? 0 : cs.floats.size();
        // Whether one of the floats present before the pass reaches below the asked position.
        boolean reaches = floatCount > 0 && rec.top != Float.POSITIVE_INFINITY
                && cs.floats.lowestUpTo(floatCount) > rec.top;
        // The pass changed the float count. Added floats are kept in `made` only when the count
        // grew and no earlier float reaches below the asked position. Otherwise the answer cannot
        // be carried into later passes, and false is returned.
        if (n != floatCount) {
            made = n > floatCount && !reaches
                    ? cs.floats.since(floatCount, cs.bfcY) : null;
            if (made == null) laterOk = false;
            return made != null;
        }
        // Clear when there were no earlier floats, when a non-plain item never asked, or when no
        // earlier float reaches below the asked position.
        boolean clear = floatCount == 0
                || rec.top == Float.POSITIVE_INFINITY && !plain || !reaches;
        // A non-plain item is still accepted here, but loses the right to be carried over. A plain
        // one that is not clear is refused.
        if (!clear && !plain) laterOk = false;
        return clear || !plain;
    }

    /**
     * Starts true and is only cleared by asked; finish folds it into `later`.
     */
    private boolean laterOk = true;

    // Collects the out-of-flow boxes a pass sent out.
    static final class Recorder extends Floats.Reach {
        /**
         * waiting and fixed are the lists the boxes wait in; `out` is filled by the pass and only
         * read here.
         */
        final List<Box> waiting, fixed;
        final List<Box> out = new ArrayList<>();
        Recorder(List<Box> waiting, List<Box> fixed) { this.waiting = waiting; this.fixed = fixed; }

        // The recorded boxes still waiting in the fixed or waiting list.
        List<Box> stillOut() {
            // The result stays the shared empty list until a box survives, so the case with
            // nothing waiting allocates nothing.
            List<Box> kept = List.of();
            for (Box k : out) {
                // Fixed-style boxes are looked up in `fixed`, all others in `waiting`; boxes found
                // in neither are dropped.
                if (!(k.style.fixed ? fixed : waiting).contains(k)) continue;
                if (kept.isEmpty()) kept = new ArrayList<>(out.size());
                kept.add(k);
            }
            return kept;
        }
    }
    /**
     * Call after the pass, with the recorder passed to asked, and after asked itself.
     */
    void finish(Box b, Recorder rec, boolean clean) {
        outW = bits(b.w); outH = bits(b.h);
        through = b.through;
        ownCw = b.contentWidth; ownCh = b.contentHeight;
        ownFirst = b.firstBase; ownLast = b.lastBase; ownFs = b.fsBase; ownPad = b.padBase;
        ownGiven = b.givenH; ownInH = b.inH; ownInCH = b.inCH;
        out = rec.stillOut();
        outStatic = statics(out);
        // Whether this answer may be carried over into later passes.
        boolean kidsLater = true;
        // &= evaluates laterBelow for every kid, with no early exit; b.kids must be non-null.
        for (Box k : b.kids) kidsLater &= laterBelow(k);
        // The box itself must also have no collapsed borders, column or row rules, or gap record.
        later = clean && laterOk && kidsLater && b.collapsed == null
                && b.colRules == null && b.rowRules == null && b.gapTall == null;
    }

    /**
     * Null for an empty list. For example, a box at (12, 30) with staticEnd set and staticEndY
     * clear is stored as 12, 30, 1, 0.
     */
    private static float[] statics(List<Box> out) {
        if (out.isEmpty()) return null;
        float[] s = new float[out.size() * 4];
        for (int i = 0; i < out.size(); i++) {
            Box k = out.get(i);
            s[4 * i] = k.staticX; s[4 * i + 1] = k.staticY;
            s[4 * i + 2] = k.staticEnd ? 1 : 0; s[4 * i + 3] = k.staticEndY ? 1 : 0;
        }
        return s;
    }

    // Restores the recorded out-of-flow boxes to their recorded static positions.
    void handOut() {
        // With an empty `out`, outStatic is null and the loop never reads it.
        for (int i = 0; i < out.size(); i++) {
            Box k = out.get(i);
            // Clearing absPlaced and dropping the parent's extents makes each box get placed again
            // from the restored static position.
            k.absPlaced = false;
            Extents.drop(k.parent);
            k.staticX = outStatic[4 * i]; k.staticY = outStatic[4 * i + 1];
            k.staticEnd = outStatic[4 * i + 2] != 0; k.staticEndY = outStatic[4 * i + 3] != 0;
        }
    }

    /**
     * Bit comparison, so -0 against +0 counts as changed.
     */
    boolean unchanged(Box b) { return outW == bits(b.w) && outH == bits(b.h); }

    // Writes the recorded results back onto the box.
    void own(Box b) {
        b.w = Float.intBitsToFloat(outW);
        b.h = Float.intBitsToFloat(outH);
        b.through = through;
        b.contentWidth = ownCw;
        b.contentHeight = ownCh;
        b.firstBase = ownFirst;
        b.lastBase = ownLast;
        b.fsBase = ownFs;
        b.padBase = ownPad;
        // Stamped with the owner's current pass, not the pass the memo was made in.
        b.padPass = owner.pass;
        b.givenH = ownGiven;
        b.inH = ownInH;
        b.inCH = ownInCH;
    }

    // Writes the recorded inputs back onto the box.
    void inputs(Box b) {
        b.areaW = Float.intBitsToFloat(areaW); b.areaH = Float.intBitsToFloat(areaH);
        b.measureH = Float.intBitsToFloat(measureH);
        b.flexedBase = Float.intBitsToFloat(flexedBase);
        b.pctAuto = pctAuto; b.wrapperDefH = wrapperDefH;
        // Cloned again, so the box and the memo never share the array.
        b.shim = shim == null ? null : shim.clone();
        b.subCols = subCols; b.subRows = subRows;
    }

    float width() { return Float.intBitsToFloat(width); }
    float defH() { return Float.intBitsToFloat(defH); }

    /**
     * Unlike sameInputs, this ignores the owner, compares parentInset bits directly and always
     * compares the viewport.
     */
    boolean sameKey(ItemMemo o) {
        return frame == o.frame
                && style == o.style
                && width == o.width && defH == o.defH && containerH == o.containerH
                && areaW == o.areaW && areaH == o.areaH
                && measureH == o.measureH
                && flexedBase == o.flexedBase
                && parentW == o.parentW && parentInset == o.parentInset
                && pctAuto == o.pctAuto && wrapperDefH == o.wrapperDefH && collapsed == o.collapsed
                && Arrays.equals(shim, o.shim) && Arrays.equals(viewport, o.viewport)
                && Grid.Inherit.same(subCols, o.subCols) && Grid.Inherit.same(subRows, o.subRows);
    }

    /**
     * givenH, inH and inCH are not part of this comparison; `out` is compared by List.equals.
     */
    boolean sameOwn(ItemMemo o) {
        return outW == o.outW && outH == o.outH && through == o.through && same(ownCw, o.ownCw) && same(ownCh, o.ownCh)
                && same(ownFirst, o.ownFirst) && same(ownLast, o.ownLast)
                && same(ownFs, o.ownFs) && same(ownPad, o.ownPad)
                && out.equals(o.out);
    }

    /**
     * floatToIntBits folds every NaN into one value, so any two NaNs are equal here, while -0 and
     * +0 still differ.
     */
    private static boolean same(float a, float b) {
        return Float.floatToIntBits(a) == Float.floatToIntBits(b);
    }

    /**
     * Restores only the `through` flag.
     */
    void outputs(Box b) {
        b.through = through;
    }

    // Whether everything under `k` may be carried over as well: no collapsed borders, rules or gaps,
    // and any memoized descendant itself marked as carryable.
    private static boolean laterBelow(Box k) {
        // Stops at the first memoized descendant and takes its `later` flag, which that memo's own
        // finish already computed over its subtree.
        if (k.collapsed != null || k.colRules != null || k.rowRules != null || k.gapTall != null) return false;
        if (k.memo != null) return k.memo.later;
        for (Box c : k.kids) if (!laterBelow(c)) return false;
        return true;
    }
}
