/*
 * Read-only probes for inline boxes split into pieces across lines. They check whether the split
 * origin's inline ancestors set up transform, contain, filter or will-change effects. They also
 * find the piece head that acts for a positioned descendant and a host box enclosing every piece's
 * block. span and join work on fragment rectangles as [x0, y0, x1, y1] arrays, and carried counts
 * earlier sibling lines that reach a start offset.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/// Probes for split inline boxes and their pieces: pure reads of the box
/// graph handed in.
final class LineSplits {

    private LineSplits() {
    }

    /// Whether an inline ancestor from the box's split origin upward is
    /// transformed, contained, filtered or has a catching `will-change`.
    static boolean splitCatches(Box b) {
        // The walk starts at the split origin, not at b itself, and climbs only while ancestors
        // are inline-level elements.
        for (var p = b.splitIn; p != null && p.kind == Box.Kind.ELEMENT &&
                p.inlineLevel(); p = p.parent)
            if (p.style.transformed || p.style.containLayout || p.style.containPaint ||
                    filtered(p.style) || willCatches(p.style)) return true;
        return false;
    }

    /// The piece head of the nearest positioned or transformed ancestor when
    /// that ancestor is a non-atomic inline, or null; fixed boxes get null.
    static Box splitHead(Box kid) {
        if (kid.style.fixed) return null;
        for (var p = kid.parent; p != null;
             p = p.shiftOnly && p.splitIn != null ? p.splitIn : p.parent) {
            if (p.kind != Box.Kind.ELEMENT || p.style == null) continue;
            boolean c = p.style.positioned || p.style.transformed;
            if (!c || p.shiftOnly && !p.style.transformed) continue;
            // The first qualifying ancestor decides the result: if it is a block or an atomic
            // inline, the result is null and the search does not go higher.
            return p.inlineLevel() && !p.atomicInline() ? p.pieceHead : null;
        }
        return null;
    }

    /// Each piece's nearest enclosing box that is not a non-atomic inline
    /// element, or null when a piece has none.
    static List<Box> pieceBlocks(Box head) {
        var blocks = new ArrayList<Box>();
        for (var q : head.pieces) {
            var blk = q.parent;
            while (blk != null && blk.kind == Box.Kind.ELEMENT &&
                    blk.inlineLevel() && !blk.atomicInline()) blk = blk.parent;
            // One piece without a non-inline ancestor makes the whole result null.
            if (blk == null) return null;
            blocks.add(blk);
        }
        return blocks;
    }

    /// The nearest ancestor above the first piece's block that contains all
    /// pieces' blocks, falling back to the first piece's block; null when the
    /// pieces have no blocks.
    static Box splitHost(Box head) {
        var blocks = pieceBlocks(head);
        if (blocks == null || blocks.isEmpty()) return null;
        // Candidates start at the first block's parent. Each block is tested by walking up from
        // itself, so a block equal to the candidate counts as contained.
        for (var a = blocks.get(0).parent; a != null; a = a.parent) {
            boolean all = true;
            for (var blk : blocks) {
                boolean in = false;
                for (var o = blk; o != null && !in;) {
                    in = o == a;
                    o = o.parent;
                }
                all &= in;
            }
            if (all) return a;
        }
        return blocks.get(0);
    }

    /// How many lines of the preceding piece-holding flow siblings start at
    /// or below `start` when placed relative to `ay`.
    static int carried(Box box, float ay, float start,
                       Function<Box, List<float[]>> lines) {
        // Only a box holding a piece that is not its own head carries lines. The scan walks back
        // through earlier siblings from the box.
        if (box.parent == null || !holdsLaterPiece(box)) return 0;
        var sibs = box.parent.kids;
        int n = 0;
        for (int i = sibs.indexOf(box) - 1; i >= 0; i--) {
            var p = sibs.get(i);
            // Non-element siblings, and absolute, floated or split-out ones, are skipped without
            // ending the count.
            if ((p.kind != Box.Kind.ELEMENT && p.kind != Box.Kind.ANONYMOUS) ||
                    p.style == null || p.style.absolute || Floats.is(p) ||
                    p.splitOut) continue;
            if (!holdsPiece(p)) return n; // the count stops at the first sibling without pieces
            for (var l : lines.apply(p)) {
                // The line top is relative to p, and adding p.y minus box.y, offset by ay, moves
                // it into place. For ay=100, box.y=50, p.y=20, l[0]=10 the result is 80, which
                // counts when start is at most 80.01.
                if (ay - box.y + p.y + l[0] >= start - 0.01f) n++;
            }
        }
        return n;
    }

    private static boolean holdsPiece(Box b) {
        for (var k : b.kids) if (k.pieceHead != null) return true;
        return false;
    }

    /// Whether a child of `b` is a piece that is not its own head.
    private static boolean holdsLaterPiece(Box b) {
        for (var k : b.kids) if (k.pieceHead != null && k.pieceHead != k) return true;
        return false;
    }

    /// The reading-order span of a run of piece fragments.
    static float[] span(List<float[]> parts, boolean rtl) {
        // The list must be non-empty. first is the fragment with the smallest top, where the
        // earliest wins ties; last has the largest bottom, where the latest wins ties.
        var first = parts.get(0);
        var last = parts.get(0);
        for (var p : parts) {
            if (p[1] < first[1]) first = p;
            if (p[3] >= last[3]) last = p;
        }
        // Clamp so the closing edge never lands before the opening one.
        float x0 = rtl ? last[0] : first[0];
        float x1 = rtl ? first[2] : last[2];
        if (x1 < x0) if (rtl) x0 = x1;
        else x1 = x0;
        return new float[]{x0, first[1], x1, last[3]};
    }

    /// The bounding union of two spans; a null first span yields the second.
    static float[] join(float[] a, float[] b) {
        if (a == null) return b;
        return new float[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]),
                Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    /// Whether the style has a filter or backdrop filter.
    static boolean filtered(Style s) {
        // Both indexed values are compared with "none", so anything else counts as filtered.
        return !s.get(Layout.I_FILTER).equals("none") ||
                !s.get(Layout.I_BACKDROP_FILTER).equals("none");
    }

    /// Whether the style is filtered or its `will-change` names a filter
    /// property.
    static boolean inlineFilters(Style s) {
        if (filtered(s)) return true;
        var w = s.props.get("will-change");
        return w != null && CssWords.hasWord(w, "filter", "backdrop-filter");
    }

    /// Whether `will-change` names a transform, filter, offset-path,
    /// transform-style or contain property.
    static boolean willCatches(Style s) {
        var w = s.props.get("will-change");
        // The value "auto" is excluded before the word search, so only named properties count.
        return w != null && !w.equals("auto") && CssWords.hasWord(w,
                "transform", "translate", "rotate", "scale", "perspective",
                "filter", "backdrop-filter", "offset-path", "transform-style",
                "contain");
    }

    /// Whether `will-change` names `position`.
    static boolean willPositions(Style s) {
        var w = s.props.get("will-change");
        return w != null && CssWords.hasWord(w, "position");
    }

}
