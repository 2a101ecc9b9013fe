/*
 * Resets the per-box values that one layout pass hands to the next. clear wipes them across a
 * whole subtree before a pass, and enter wipes them for one box as its own pass begins. NaN marks
 * an area or measure as unset.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;

/** Per-box inputs handed between layout passes, reset around each pass. */
final class PassInputs {
    private PassInputs() {}

    /** Entering one box's pass: grid children are placed by their container's pass, so its lines survive. */
    static void enter(Box b) {
        Box p = b.parent;
        // A grid child keeps its values because its grid container's pass already set them; any
        // other box drops its subgrid lines.
        if (p == null || p.style == null || !p.style.isGrid()) {
            b.subRows = null;
            b.subCols = null;
            // A table cell keeps its area inputs.
            if (b.style.display == Display.TABLE_CELL) return;
            // The area is reset only after the table-cell check, so a cell keeps the area its
            // table gave it while losing subgrid lines.
            b.areaH = Float.NaN;
            b.areaW = Float.NaN;
        }
    }

    /** Before every pass: reset the handoff values of a box and its subtree. */
    static void clear(Box b) {
        b.padBase = Float.NaN;
        b.areaW = Float.NaN;
        b.areaH = Float.NaN;
        b.measureH = Float.NaN;
        b.subRows = null;
        b.subCols = null;
        // A box placed only through writing-mode mapping starts each pass from zero geometry.
        if (WritingModes.mappedOnly(b)) { b.h = 0; b.w = 0; b.y = 0; b.x = 0; }
        // Recurses through every descendant, so one call on a root resets the whole tree.
        for (Box k : b.kids) clear(k);
    }

}
