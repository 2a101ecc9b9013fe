/*
 * Quirks-mode height rules that give an element a height where standards mode would leave it
 * indefinite. base and before share one gate, applies, and one ancestor walk, holder. base
 * substitutes for a NaN containing-block height; before gives the estimate used ahead of layout.
 * fill gives the view-filling heights of an auto-height root html and its body. Every read of the
 * view's height (lay.icbH) bumps lay.viewReads.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.html.DocumentMode;

/**
 * Quirks-mode percentage heights: a percentage (or stretch) height whose containing
 * block height is indefinite resolves against the nearest ancestor with a set
 * height, or the view when there is none; the root {@code html} and its
 * {@code body} fill the view less their margins.
 */
final class HeightQuirks {
    private HeightQuirks() {}

    /**
     * The containing-block height a quirks-mode child's percentage or stretch height
     * resolves against when {@code base} is NaN: the holder's content height, or the
     * view's height when there is no holder. Otherwise {@code base}.
     */
    static float base(Layout lay, Box kid, float base) {
        // sizing[3] is the height sizing keyword here. A stretch written with calc() does not take
        // the quirk.
        Style.Sizing hs = kid.style.sizing[3];
        boolean stretchH = hs != null && hs.fit() == Style.Fit.STRETCH && hs.calc() == null;
        // A definite base is returned unchanged, as is any non-element box.
        if (!Float.isNaN(base) || kid.kind != Box.Kind.ELEMENT) return base;
        // only a stretch height or a plain percentage height is substituted
        if (!stretchH && (kid.style.height.unit() != Length.Unit.PCT
                       || kid.heightLen().unit() != Length.Unit.PCT
                       || hs != null)) return base;
        // Positioned, vertical-mode, table-part and standards-mode boxes keep the NaN base.
        if (!applies(kid)) return base;
        // The view read is counted before the walk, even if an ancestor ends up supplying the
        // height.
        lay.viewReads++;
        Box p = holder(kid);
        if (p == kid) return base;  // stopped by a cell/positioned/flex/grid/table ancestor
        // With no holder, the view's height stands in; a NaN view height leaves base as NaN.
        if (p == null) return Float.isNaN(lay.icbH) ? base : lay.icbH;
        // The holder's content height less its vertical insets, clamped at 0. For example, inH 300
        // and insetY 20 give 280; a NaN inH keeps base.
        return Float.isNaN(p.inH) ? base : Math.max(0, p.inH - p.insetY());
    }

    /**
     * The height a quirks-mode box sees before layout: its holder's content height
     * before layout, the view's height when there is no holder, or NaN when the
     * quirk does not apply.
     */
    static float before(Layout lay, Box b) {
        // Same gate and walk as base, but it works before layout, so no percentage-unit check is
        // made.
        if (!applies(b)) return Float.NaN;
        Box q = holder(b);
        if (q == b) return Float.NaN;
        // A holder supplies its pre-layout content height, so no view read is counted.
        if (q != null) return lay.heights.contentHeightBefore(q, 0);
        lay.viewReads++;  // no holder: the view's height stands in
        return lay.icbH;
    }

    /** True for an in-flow, horizontal, non-table-part element in a quirks-mode document. */
    static boolean applies(Box kid) {
        return kid.kind == Box.Kind.ELEMENT
            && kid.documentMode() == DocumentMode.QUIRKS
            && !kid.style.absolute && !kid.style.fixed && kid.style.wmode == 0
            && kid.style.display != Display.TABLE_ROW && kid.style.display != Display.TABLE_ROW_GROUP
            && kid.style.display != Display.TABLE_HEADER_GROUP && kid.style.display != Display.TABLE_FOOTER_GROUP
            && kid.style.display != Display.TABLE_CELL && kid.style.display != Display.TABLE_CAPTION;
    }

    /**
     * The nearest element ancestor with a set height or sizing keyword; {@code kid}
     * itself when a table cell, absolutely positioned, flex, grid or table ancestor
     * comes first; null when no ancestor qualifies.
     */
    static Box holder(Box kid) {
        // Non-element boxes (such as text) are stepped over without ending the walk.
        for (Box p = kid.parent; p != null; p = p.parent) {
            if (p.kind != Box.Kind.ELEMENT) continue;
            // these ancestors stop the walk: no substitution below them
            if (p.style.isTableCell() || p.style.absolute
                    || p.style.isFlex() || p.style.isGrid() || p.style.isTable()) return kid;
            // Either a non-auto height or any height sizing keyword makes the ancestor the holder.
            if (!p.heightLen().isAuto() || p.style.sizing[3] != null) return p;
        }
        return null;
    }

    /**
     * The quirks-mode used height of an auto-height root {@code html} (the view less
     * its vertical margins) or of an in-flow block {@code body} directly under it
     * ({@code outerH}, or html's room in the view, less body's vertical margins);
     * NaN for any other box.
     */
    static float fill(Layout lay, Box b, float outerH) {
        // Only an auto-height, horizontal element with no height sizing keyword in a quirks
        // document can fill.
        if (b.kind != Box.Kind.ELEMENT || b.documentMode() != DocumentMode.QUIRKS
                || !b.heightLen().isAuto() || b.style.sizing[3] != null
                || b.style.wmode != 0) return Float.NaN;
        // The root html is a parentless box whose source node sits directly under the document
        // node.
        boolean html = b.parent == null && "html".equals(b.tag)
                && b.source != null && b.source.parent() != null
                && b.source.parent().tag().equals("#document");
        if (html) {  // the root html fills the view less its own margins
            lay.viewReads++;
            // For example, a view of 800 with 8px top and bottom margins gives 784; a NaN view
            // gives NaN.
            return Float.isNaN(lay.icbH) ? Float.NaN : Math.max(0, lay.icbH
                    - Layout.margin(b, 0, 0) - Layout.margin(b, 2, 0));
        }
        Box p = b.parent;
        // Only an in-flow, block-level, displayed body whose parent is the root html qualifies.
        if (!"body".equals(b.tag) || p == null || !"html".equals(p.tag) || p.parent != null
                || b.style.absolute || b.style.fixed || b.style.floating
                || b.style.display.inlineLevel()
                || b.style.display == Display.NONE) return Float.NaN;
        lay.viewReads++;
        // outerH when known, else the view less html's margins and insets (auto-height html only)
        float room = !Float.isNaN(outerH) ? outerH
                : !Float.isNaN(lay.icbH) && p.heightLen().isAuto()
                        ? lay.icbH - Layout.margin(p, 0, 0) - Layout.margin(p, 2, 0)
                                - p.insetY() : Float.NaN;
        // For example, a room of 784 less body margins of 8 and 8 gives 768, clamped at 0.
        return Float.isNaN(room) ? Float.NaN
                : Math.max(0, room - Layout.margin(b, 0, 0) - Layout.margin(b, 2, 0));
    }
}
