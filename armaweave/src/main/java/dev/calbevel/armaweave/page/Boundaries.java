/*
 * Decides whether a box can be laid out alone: it must be an element that clips all overflow, at
 * least two levels deep, not the root or a form control, block-level, neither a table part nor
 * multicolumn, inside a parent that is not flex, grid or table and that forms a context. It then
 * qualifies through layout-and-size containment or fixed pixel sizes.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Style;

/** Whether a box can be laid out as a boundary on its own: a clipping element in a
 * plain block context whose size is fixed in pixels or contained. */
final class Boundaries {
    private Boundaries() {}

    record Solo(float width, float defH, ConstraintSpace space, float absBase, Box placing) {}

    static boolean candidate(Box b) {
        if (b.kind != Box.Kind.ELEMENT || !Extents.clipsAll(b)
                || b.parent == null || b.parent.parent == null
                || b.inst().root || b.isControl()) return false;
        Style s = b.style;
        Style ps = b.parent.style;
        if (b.inlineLevel() || s.display.tableOrPart()
                || s.multicol() || ps == null) return false;
        if (ps.isFlex() || ps.isGrid() || ps.isTable() || !Margins.formsContext(b.parent)) return false;
        if (s.containLayout && s.containSize) return true;
        Style.Sizing[] k = s.sizing;
        // A null sizing array counts as empty; otherwise all six slots must be null.
        return fixed(s.width) && fixed(b.heightLen())
                && (k == null || k[0] == null && k[1] == null && k[2] == null
                && k[3] == null && k[4] == null && k[5] == null);
    }

    private static boolean fixed(Length l) {
        // Only pixel lengths count; a null length or any other unit fails.
        return l != null && l.unit() == Length.Unit.PX;
    }
}
