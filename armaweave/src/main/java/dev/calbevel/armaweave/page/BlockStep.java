/*
 * Snaps block heights to a vertical grid of blockStep. applies decides whether a block qualifies,
 * and extra works out how much a margin-box height must change to reach a whole number of steps
 * under stepRound, then splits that amount top and bottom by the step alignment. Layout calls
 * margins to grow the margins when stepInsert is 0, or inside to grow the box itself and shift its
 * content. Each path tests stepInsert the opposite way, so a block gets at most one of them.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.Style;

/** Block step snapping: fits a block and its margins to a grid of a given step height. Layout consults margins and inside.
 */
final class BlockStep {

    private BlockStep() { }

    /** Tolerance for rounding to a grid position, so a height a hair short or over still lands on its step. */
    private static final float EPS = 0.01f;

    /** Whether the snap applies to a block: an in-flow, non-table block box whose parent is neither flex, grid nor table.
     * @param b the block
     */
    static boolean applies(Box b) {
        // A step of zero or less disables snapping, and a box without a styled parent never snaps.
        if (b.kind != Box.Kind.ELEMENT || b.style.blockStep <= 0 || b.parent == null || b.parent.style == null) return false;
        Style ps = b.parent.style;
        return !b.inlineLevel() && !b.style.absolute && !Floats.is(b)
            && !b.style.display.tableOrPart() && !ps.isFlex() && !ps.isGrid()
            && !ps.display.tableOrPart();
    }

    /** The top/bottom split of a block's extra space to reach a whole number of steps.
     * @param s the block's style
     * @param outer the margin-box height the grid rounds
     * @return {top, bottom} growth, or null when nothing must be added
     */
    static float[] extra(Style s, float outer) {
        float step = s.blockStep;
        float n = outer / step;
        // two neighboring multiples, each at least one step; a position within EPS of one takes it
        float up = Math.max(1, (float) Math.ceil(n - EPS / step));
        float down = Math.max(1, (float) Math.floor(n + EPS / step));
        float to = switch (s.stepRound) {
            case 1 -> down;                                            // round down
            // For outer 45, going up adds 15 and going down removes 5, so nearest picks down.
            case 2 -> up * step - outer <= outer - down * step ? up : down; // nearest: the nearer grid line, up on a tie
            default -> up;                                             // round up
        };
        // The amount is negative when rounding down, which shrinks the block; in the example add
        // is -5.
        float add = to * step - outer;
        if (Math.abs(add) < EPS) return null;
        return switch (align(s)) {
            case 2 -> new float[]{0, add};          // start: all the space below
            case 3 -> new float[]{add, 0};          // end: all the space above
            // Center splits evenly, so -5 becomes -2.5 above and -2.5 below.
            default -> new float[]{add / 2, add / 2};
        };
    }

    /** The effective step alignment: an explicit step-align, else center for insert mode, else from align-self.
     * @param s the block's style
     * @return 1 center, 2 start, 3 end
     */
    private static int align(Style s) {
        if (s.stepAlign != 0) return s.stepAlign;
        // Insert mode with no explicit step-align centers regardless of align-self.
        if (s.stepInsert != 0) return 1;
        Align.Pos p = s.alignSelf.pos;
        return p == Align.Pos.START ? 2 : p == Align.Pos.END ? 3 : 1;
    }

    /** The margin growth for a block outside insert mode, snapping its margin box.
     * @param b the block
     * @param mt the block's top margin as the caller wants it counted
     * @param mb the block's bottom margin, likewise
     * @return {top, bottom} growth for the margins, or null when none applies
     */
    static float[] margins(Box b, float mt, float mb) {
        // Runs only when stepInsert is 0, the case inside skips, with the caller's own margins
        // counted into the rounded height.
        return b.kind == Box.Kind.ELEMENT && b.style.stepInsert == 0 && applies(b)
            ? extra(b.style, mt + b.h + mb) : null;
    }

    /** Insert mode: grows the block's own box so its margin box takes a whole number of steps, shifting the already-placed content by the space added on top.
     * @param b the block
     */
    static void inside(Box b) {
        if (b.kind != Box.Kind.ELEMENT || b.style.stepInsert == 0 || !applies(b)) return;
        Box p = b.parent;
        // The parent's width less its horizontal insets, never negative, is the width the top and
        // bottom margins are resolved against.
        float cb = Math.max(0, p.w - p.insetX());
        float mt = Layout.margin(b, 0, cb), mb = Layout.margin(b, 2, cb);
        float[] ex = extra(b.style, mt + b.h + mb);
        if (ex == null) return;
        float before = ex[0], after = ex[1];
        // Example: a half of -2.5 with top padding 1 becomes -1, so the box never gives up more
        // than its padding.
        if (b.style.stepInsert == 1) {                                 // each half shrinks by no more than its padding
            before = Math.max(before, -b.pad(0));
            after = Math.max(after, -b.pad(2));
        } else {                                                       // all of it at the bottom, never below the insets
            // Example: h 30, insetY 10, total -25 gives after = max(-25, -20) = -20, so the box
            // keeps its insets.
            after = Math.max(before + after, b.insetY() - b.h);
            before = 0;
        }
        b.h += before + after;
        // The content moves down by the space added on top, or up when that space is negative.
        if (before != 0) TableLayout.shift(b, before);                 // its content moves with the new box
    }
}
