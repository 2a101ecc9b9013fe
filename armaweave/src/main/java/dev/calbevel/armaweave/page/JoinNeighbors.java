/*
 * Looks for the nearest non-empty text box beside a child position in an inline tree. `of` scans
 * the siblings at the current level with `scan`, then climbs to the parent's position in its own
 * parent. `scan` steps into passable inline or contents boxes. Non-passable or positioned boxes,
 * and any box with a non-zero edge on the side being crossed, stop the search with null.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;

// Finds the nearest non-empty text neighbor of a position, climbing out through passable inline
// ancestors when the current level has none.
final class JoinNeighbors {
    private JoinNeighbors() {}

    // The nearest text box after (next) or before the child index `at` of `b`, or null when something
    // that is not passable, or an edge, stands in between.
    static Box of(Box b, int at, boolean next) {
        int i = at;
        for (Box parent = b; parent != null && parent.kids != null;
             i = indexOf(parent.parent, parent), parent = parent.parent) {
            Box found = scan(parent, i, next);
            if (found != null) return found;
            // Climbing out is only allowed through a passable box with no edge on the side being
            // left.
            if (!passable(parent) || edge(parent, next)) return null;
        }
        return null;
    }

    // Walks the siblings of index `i` in `parent` in the given direction, descending into passable boxes.
    private static Box scan(Box parent, int i, boolean next) {
        // Descent passes -1 or kids.size() as the start index, so the first step lands on the
        // first or last child.
        for (int k = next ? i + 1 : i - 1; k >= 0 && k < parent.kids.size(); k += next ? 1 : -1) {
            Box s = parent.kids.get(k);
            if (s.kind == Box.Kind.TEXT) {
                if (s.text != null && !s.text.isEmpty()) return s;
                continue;
            }
            // The edge checked is the one facing the search: the start edge when moving forward,
            // the end edge when moving back.
            if (!passable(s) || Layout.positioned(s) || edge(s, !next)) return null;
            if (!s.kids.isEmpty()) {
                Box in = scan(s, next ? -1 : s.kids.size(), next);
                if (in != null) return in;
                // If nothing was found inside, the search goes on past `s` only when it held
                // nothing but empty text and edge-free passable boxes holding the same.
                if (!reachedEnd(s, next)) return null;
            }
            // Passing over `s` also crosses its far edge.
            if (edge(s, next)) return null;
        }
        return null;
    }

    // Whether `s` holds nothing but empty text and edge-free passable boxes that hold the same.
    private static boolean reachedEnd(Box s, boolean next) {
        for (Box k : s.kids) {
            if (k.kind == Box.Kind.TEXT && (k.text == null || k.text.isEmpty())) continue;
            if (passable(k) && !Layout.positioned(k) && !edge(k, false) && !edge(k, true)
                    && reachedEnd(k, next)) continue;
            return false;
        }
        return true;
    }

    private static boolean passable(Box x) {
        // Atomic inlines, anonPair boxes, br and wbr never count as passable. Other elements count
        // when they are display: contents, or inline-level and not inside ruby.
        return x.kind == Box.Kind.ELEMENT && !x.atomicInline() && !x.anonPair
                && !"br".equals(x.tag) && !"wbr".equals(x.tag)
                && (x.style.display == Display.CONTENTS || x.inlineLevel() && !InlineItems.inRuby(x));
    }

    // Whether `x` has a non-zero start or end edge.
    private static boolean edge(Box x, boolean end) {
        return (end ? InlineItems.endEdge(x, 1) : InlineItems.startEdge(x, 1)) != 0;
    }

    private static int indexOf(Box parent, Box b) {
        // Returns -1 when there is no parent list. The loop then ends anyway, because the parent
        // it climbs to is null.
        return parent != null && parent.kids != null ? parent.kids.indexOf(b) : -1;
    }
}
