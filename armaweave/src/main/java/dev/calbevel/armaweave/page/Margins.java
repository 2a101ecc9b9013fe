/*
 * Collapses adjacent margins by tracking the largest positive and the most negative margin
 * separately; the collapsed value is their sum. Instances are immutable, so add and merge return
 * new objects, or the same one when nothing changes, and NONE is the shared empty value that merge
 * short-circuits on by identity. The static predicates read a Box's style, tag and parent to
 * decide alignment and whether the box starts its own formatting context.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;

/** Collapsed margins (largest positive plus most negative) and formatting-context predicates. */
public final class Margins {
    public static final Margins NONE = new Margins(0, 0);

    private final float pos;
    private final float neg;

    private Margins(float pos, float neg) { this.pos = pos; this.neg = neg; }

    /**
     * A positive margin can only raise pos and a negative one only lower neg: from (10, 0), adding
     * -4 gives (10, -4) worth 6, then adding 15 gives (15, -4) worth 11.
     */
    public Margins add(float margin) {
        if (margin == 0) return this;
        return margin > 0 ? new Margins(Math.max(pos, margin), neg)
                          : new Margins(pos, Math.min(neg, margin));
    }

    public Margins merge(Margins other) {
        if (other == NONE) return this;
        if (this == NONE) return other;
        return new Margins(Math.max(pos, other.pos), Math.min(neg, other.neg));
    }

    /**
     * Compares both parts, not the sum: (10, -4) and (6, 0) both have value 6 but are not the
     * same.
     */
    boolean same(Margins o) { return pos == o.pos && neg == o.neg; }

    public float value() { return pos + neg; }

    /** The collapsed value if one more margin were added. */
    float valueWith(float margin) {
        // Answers without allocating: with (10, -4), a margin of 15 gives 11, a margin of 0 gives
        // 6 and a margin of -8 gives 2.
        return margin > 0 ? Math.max(pos, margin) + neg
             : margin == 0 ? pos + neg
             : pos + Math.min(neg, margin);
    }

    /** How much merging with the held margins adds beyond their own collapsed value. */
    float beyond(Margins held) { return merge(held).value() - held.value(); }

    /**
     * Whether a plain block container (or inline-block) aligns its content with a non-normal
     * align-content.
     */
    static boolean alignsBlockContent(Box b) {
        var s = b.style;
        // Flex, grid, table, cell and multicol containers are excluded, as are inline-level boxes
        // other than inline-block.
        if (s.isFlex() || s.isGrid() || s.isTable() || s.isTableCell()) return false;
        if (s.multicol()) return false;
        if (b.inlineLevel() && s.display != Display.INLINE_BLOCK) return false;
        return !alignContent(b).is(Align.Pos.NORMAL);
    }

    /** Effective align-content: a button element with `normal` reads as `center`, unless the
     *  box is generated. */
    static Align alignContent(Box b) {
        Align v = b.style.alignContent;
        return v.is(Align.Pos.NORMAL) && b.kind == Box.Kind.ELEMENT && "button".equals(b.tag)
            && !b.generated ? Align.CENTER : v;
    }

    /** Does this box establish a formatting context? Inline-level boxes count too. */
    static boolean formsContext(Box b) {
        return formsContextBesidesInline(b) || b.inlineLevel();
    }

    /** Does this box establish a formatting context for a reason other than being inline-level? */
    static boolean formsContextBesidesInline(Box b) {
        Display d = b.style.display;
        // Any one condition suffices; the parent test makes every child of a flex or grid
        // container count, and a generated fieldset box counts only through its content tag.
        return b.inst().root
            || b.kind == Box.Kind.ELEMENT && (("fieldset".equals(b.tag) && !b.generated)
                || ("::fieldset-content".equals(b.tag)))
            || b.kind == Box.Kind.ELEMENT && (b.style.lineClamp > 0 || b.style.clampAuto)
            || Floats.is(b) || b.style.absolute
            || b.style.scrollContainer()
            || b.style.containLayout || b.style.containPaint
            || b.isControl() || d == Display.INLINE_BLOCK || d == Display.FLOW_ROOT
            || b.style.flowRootItem
            || b.kind == Box.Kind.ELEMENT && alignsBlockContent(b)
            || d == Display.TABLE || d == Display.TABLE_CELL || d == Display.TABLE_CAPTION
            || d == Display.INLINE_TABLE
            || b.style.isFlex() || b.style.isGrid() || b.style.multicol()
            || b.style.stepped
            // flex and grid items
            || b.parent != null && (b.parent.style.isFlex() || b.parent.style.isGrid())
            || b.kind == Box.Kind.ELEMENT && changesFlow(b)
            || spanner(b);
    }

    /** A column-span:all element reached from a multicol ancestor through block boxes only. */
    private static boolean spanner(Box b) {
        // Walks up through ancestors with styles: the first multicol ancestor makes it a spanner,
        // and any non-block box met on the way first makes it not one.
        if (b.kind != Box.Kind.ELEMENT || !b.style.spanAll) return false;
        for (var p = b.parent; p != null && p.style != null; p = p.parent) {
            if (p.style.multicol()) return true;
            if (p.style.display != Display.BLOCK) return false;
        }
        return false;
    }

    /** Does this element's writing mode differ from its non-root parent's? */
    private static boolean changesFlow(Box b) {
        // A root parent is excluded, so an element under the root never counts as changing flow.
        return b.parent != null && !b.parent.inst().root && b.parent.style != null
            && b.style.phys().wmode != b.parent.style.phys().wmode;
    }
}
