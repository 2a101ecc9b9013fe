/*
 * Computes horizontal corrections for the static position of an out-of-flow kid placed among a
 * block's inline fragments. goesOn and wrapped compare the fragment at with the next one in
 * b.frags, using InlineAbsolutes.lineIndex over the given lines. endShift and startShift sum the
 * InlineItems edges of inline elements that open or close between the two fragments. startIndent
 * gives the line-start indent.
 */
package dev.calbevel.armaweave.page;

import java.util.List;

/**
 * Static-position offsets for out-of-flow boxes placed among inline content.
 */
final class StaticAnchor {

    private StaticAnchor() {}

    /**
     * The line's text indent for the static position, negated for right-to-left text, or 0 after an
     * anonymous block or for a marker placed outside.
     */
    static float startIndent(Box b, Box kid, boolean rtl) {
        if (LineFinisher.anonymousAfterBlock(b) || InlineAbsolutes.marksOutside(b, kid)) return 0;
        // The indent resolves against the content width, b.w minus insetX clamped at 0, and falls
        // back to 0.
        float indent = LineBreaker.indentAt(b.style,
            b.style.textIndent.resolveOr(Math.max(0, b.w - b.insetX()), 0), true, false);
        return rtl ? -indent : indent;
    }

    /**
     * Whether the fragment after {@code at} is on the same line and starts at or past the end of {@code at}.
     */
    static boolean goesOn(Box b, Box.Frag at, java.util.List<float[]> lines) {
        int i = b.frags.indexOf(at);
        if (i < 0 || i + 1 >= b.frags.size()) return false;
        var next = b.frags.get(i + 1);
        // The 0.01px tolerance absorbs float rounding, so a fragment starting at 99.995 still
        // follows one that ends at 100.
        return InlineAbsolutes.lineIndex(lines, next) == InlineAbsolutes.lineIndex(lines, at)
                && next.x() >= at.x() + at.w() - .01f;
    }

    /**
     * The end edges of open inlines around {@code at} that don't contain {@code kid}, plus the start
     * edges of open inlines around {@code kid} that don't hold {@code at}.
     */
    static float endShift(Box b, Box kid, Box.Frag at) {
        float cw = Math.max(0, b.w - b.insetX());
        float shift = 0;
        // Open inlines around at that are not ancestors of kid closed before kid, so their end
        // edges are added.
        for (Box a = at.atom() != null ? at.atom() : at.owner(); a != null && a != b; a = a.parent)
            if (openInline(a) && !inside(kid, a)) shift += InlineItems.endEdge(a, cw);
        // Open inlines around kid that do not also wrap at opened after at, so their start edges
        // are added.
        for (Box a = kid.parent; a != null && a != b; a = a.parent)
            if (openInline(a) && !holds(a, at)) shift += InlineItems.startEdge(a, cw);
        return shift;
    }

    /**
     * Moves back by the start edges of open inlines around {@code next} that hold neither {@code at}
     * nor {@code kid}.
     */
    static float startShift(Box b, Box kid, Box.Frag at, Box.Frag next) {
        float cw = Math.max(0, b.w - b.insetX());
        float shift = 0;
        for (Box a = next.atom() != null ? next.atom() : next.owner(); a != null && a != b; a = a.parent)
            if (openInline(a) && !holds(a, at) && !inside(kid, a)) shift -= InlineItems.startEdge(a, cw);
        return shift;
    }

    private static boolean inside(Box kid, Box a) {
        // The walk starts at kid.parent, so kid itself never counts as inside.
        for (Box o = kid.parent; o != null; o = o.parent) if (o == a) return true;
        return false;
    }

    /**
     * The fragment after {@code at} when it starts a later line, or null when it stays on the line,
     * either fragment is right-to-left, or a {@code <br>} follows {@code kid}.
     */
    static Box.Frag wrapped(Box b, Box.Frag at, Box kid, java.util.List<float[]> lines) {
        int i = b.frags.indexOf(at);
        if (i < 0 || i + 1 >= b.frags.size()) return null;
        var next = b.frags.get(i + 1);
        boolean later = InlineAbsolutes.lineIndex(lines, next) > InlineAbsolutes.lineIndex(lines, at);
        return later && !next.rtl() && !at.rtl() && !breakFollows(b, kid) ? next : null;
    }

    private static boolean openInline(Box a) {
        return a.kind == Box.Kind.ELEMENT && a.style != null
                && a.style.display.inlineLevel() && !a.atomicInline();
    }
    
    /** Whether {@code a} is the fragment's own box or one of its ancestors. */
    private static boolean holds(Box a, Box.Frag f) {
        for (Box o = f.atom() != null ? f.atom() : f.owner(); o != null; o = o.parent) if (o == a) return true;
        return false;
    }

    /** Whether the first in-flow sibling after {@code kid}, or after one of its ancestors below {@code b}, is a {@code <br>}. */
    private static boolean breakFollows(Box b, Box kid) {
        for (Box at = kid; at != null && at != b; at = at.parent) {
            Box parent = at.parent;
            if (parent == null) return false;
            // When indexOf finds nothing, i starts at 0 and the i > 0 guard skips the scan. If
            // every later sibling is blank text or absolute, the outer loop moves up one level.
            for (int i = parent.kids.indexOf(at) + 1; i > 0 && i < parent.kids.size(); i++) {
                Box k = parent.kids.get(i);
                // skip blank text and absolute boxes
                if (k.kind == Box.Kind.TEXT ? !k.text.isBlank() : !k.style.absolute) 
                    return k.kind != Box.Kind.TEXT && "br".equals(k.tag);
            }
        }
        return false;
    }
}
