/*
 * Turns laid-out boxes into rectangles in drawn page coordinates and never changes the layout. A
 * box's drawn position adds up its own stored offset and those of its ancestors, each with its
 * relative shift, and then subtracts its scroll chain's offset. A block-like box answers with its
 * own rectangle or with its column fragments. A plain inline's rectangles are instead rebuilt line
 * by line from the fragments and decorations of the nearest enclosing block that is not a plain
 * inline. A text range is mapped to rectangles by counting characters the way collapsed whitespace
 * counts them, then measuring the width of each fragment's prefix.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/** The rectangles a box occupies in drawn page coordinates. Reads layout output and never mutates it. */
final class BoxGeometry {
    private BoxGeometry() {}

    /** Is this box a non-atomic inline whose rectangles come from its line fragments rather than its own offsets?
     *  Anything laid out as a flex or grid item keeps its own position and is never one. */
    static boolean plainInline(Box b) {
        // Text boxes are excluded here; their geometry is handled through fragments by textRects.
        return b.kind != Box.Kind.TEXT && b.inlineLevel() && !b.atomicInline() && !item(b);
    }
    private static boolean item(Box b) {
        // Ancestors with display: contents are stepped over, so a child of a contents element
        // inside a flex or grid container still counts as an item of that container.
        Box up = b.parent;
        while (up != null && up.style != null && up.style.display == Display.CONTENTS) up = up.parent;
        return up != null && up.kind == Box.Kind.ELEMENT && up.style != null && (up.style.isFlex() || up.style.isGrid());
    }

    /** A box's drawn coordinate on one axis: its stored position plus the relative shifts of itself and every ancestor
     *  that is not a {@link #plainInline}, less the scroll offset of its scroll chain. */
    private static float drawn(Box b, boolean x) {
        // Example on x: b.x=5 with no shift, a parent at x=10, a root at x=100 and a scroll chain
        // offset of 20 give 5+10+100-20=95.
        float at = (x ? b.x + RelativeShift.shiftX(b) : b.y + RelativeShift.shiftY(b));
        // Plain inline ancestors add neither their offset nor their shift here; inlineRects adds
        // the shifts of the inlines between a block and a box itself.
        for (Box p = b.parent; p != null; p = p.parent)
            if (!plainInline(p)) at += x ? p.x + RelativeShift.shiftX(p) : p.y + RelativeShift.shiftY(p);
        // Subtracting the scroll offset places content that has been scrolled away above or to the
        // left of its container.
        return at - (x ? ScrollChain.x(b) : ScrollChain.y(b));
    }

    /** The union of a box's border-box rectangles: the union of its column fragments when it has two or more, its own
     *  rectangle otherwise, or the merged rectangle of a plain inline. Null for text or a missing box. */
    static Box.Bounds borderUnion(Box e, Layout lay) {
        if (e == null || e.kind == Box.Kind.TEXT) return null;
        if (plainInline(e)) {
            // With byLine false, brokenRects returns at most one merged rectangle, so taking the
            // first element is enough.
            List<Box.Bounds> r = brokenRects(e, lay, false);
            return r.isEmpty() ? null : r.get(0);
        }
        List<Box.Bounds> pieces = pieces(e);
        // pieces never returns exactly one rectangle, so this branch means the box has no column
        // fragments.
        if (pieces.size() < 2) return new Box.Bounds(drawn(e, true), drawn(e, false), e.w, e.h);
        // The bounds start inverted so that the first piece sets all four of them.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (Box.Bounds b : pieces) {
            x0 = Math.min(x0, b.x()); y0 = Math.min(y0, b.y()); x1 = Math.max(x1, b.maxX()); y1 = Math.max(y1, b.maxY());
        }
        return new Box.Bounds(x0, y0, x1 - x0, y1 - y0);
    }

    /** A split inline's rectangles: the lines of its inline pieces plus the block pieces split out of it, sorted top to
     *  bottom; merged into one union unless {@code byLine}. */
    private static List<Box.Bounds> brokenRects(Box e, Layout lay, boolean byLine) {
        // Every piece resolves to its head, which holds the pieces and splitBlocks lists shared by
        // the whole split inline.
        Box head = e.pieceHead != null ? e.pieceHead : e;
        // When no block was split out, only this box's own lines are gathered, not those of its
        // sibling pieces.
        if (head.pieces == null || head.splitBlocks == null || head.splitBlocks.isEmpty()) return inlineRects(e, lay, byLine);
        List<Box.Bounds> out = new ArrayList<>();
        for (Box p : head.pieces) out.addAll(inlineRects(p, lay, byLine));
        for (Box s : head.splitBlocks) out.add(new Box.Bounds(drawn(s, true), drawn(s, false), s.w, s.h));
        // Sorting by top and then by left keeps line rectangles in reading order for callers that
        // walk them.
        out.sort(Comparator.comparingDouble(Box.Bounds::y).thenComparingDouble(Box.Bounds::x));
        // Example: two lines at (0,0,50,10) and (0,10,30,10) merge into (0,0,50,20).
        if (byLine || out.size() < 2) return out;
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (Box.Bounds b : out) {
            x0 = Math.min(x0, b.x()); y0 = Math.min(y0, b.y()); x1 = Math.max(x1, b.maxX()); y1 = Math.max(y1, b.maxY());
        }
        return List.of(new Box.Bounds(x0, y0, x1 - x0, y1 - y0));
    }

    /** Every border-box rectangle of a box: one per line for a plain inline, its column fragments when it has any,
     *  otherwise its own rectangle. Empty for text or a missing box. */
    static List<Box.Bounds> borderRects(Box e, Layout lay) {
        if (e == null || e.kind == Box.Kind.TEXT) return List.of();
        // A plain inline gives one rectangle per line it touches, and also the blocks split out of
        // it.
        if (plainInline(e)) return brokenRects(e, lay, true);
        List<Box.Bounds> pieces = pieces(e);
        return pieces.isEmpty() ? List.of(new Box.Bounds(drawn(e, true), drawn(e, false), e.w, e.h)) : pieces;
    }
    /** The box's column fragments ({@code x, y, w, h} quads relative to the box), when it has at least two. */
    private static List<Box.Bounds> pieces(Box e) {
        // colFrags is a flat run of x, y, w, h quads relative to the box; fewer than 8 floats
        // means fewer than two quads.
        float[] q = e.colFrags;
        if (q == null || q.length < 8) return List.of();
        float ox = drawn(e, true), oy = drawn(e, false);
        List<Box.Bounds> out = new ArrayList<>();
        // A trailing partial quad is ignored: with a length of 10, quads are read at 0 and 4, and
        // at 8 the test 11 < 10 fails.
        for (int i = 0; i + 3 < q.length; i += 4) out.add(new Box.Bounds(ox + q[i], oy + q[i + 1], q[i + 2], q[i + 3]));
        return out;
    }

    /** The line index {@code y} falls on in a horizontal block with recorded line tops; {@code 0} otherwise. */
    private static int lineOf(Box blk, boolean flat, float y) {
        List<Float> tops = blk.rowTops;
        if (!flat || tops == null || tops.size() < 2) return 0;
        float at = y - blk.contentTop();
        int line = 0;
        for (int i = 0; i < tops.size(); i++) if (tops.get(i) <= at + 0.5f) line = i;
        return line;
    }

    /** One line's horizontal extent and its vertical bands: text, atomic inlines, and decorations of descendants. */
    private static final class Line {
        /**
         * Both the extent and each band start inverted, so an untouched one keeps min > max, and
         * that test marks it empty.
         */
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE;
        final float[] text = none(), pic = none(), deep = none();
    }

    /** An inline's rectangles, one per line when {@code byLine}, otherwise a single one, gathered from its block's
     *  fragments and decorations. Horizontal text uses its content area; other fragments their own height. */
    private static List<Box.Bounds> inlineRects(Box e, Layout lay, boolean byLine) {
        // Fragments live on the nearest ancestor that is not a plain inline, so the walk climbs
        // past nested inlines to reach it.
        Box blk = e.parent;
        while (blk != null && plainInline(blk)) blk = blk.parent;
        if (blk == null) return List.of();
        boolean flat = blk.style.phys().flow == 0;
        TreeMap<Integer, Line> lines = new TreeMap<>();
        List<Box.Frag> frags = blk.frags;
        for (int k = 0; k < frags.size(); k++) {
            Box.Frag f = frags.get(k);
            boolean in = inside(f, e, blk);
            // When not splitting by line, every fragment shares key 0, and so one Line ends up
            // holding the union.
            Line ln = lines.computeIfAbsent(byLine ? lineOf(blk, flat, f.y()) : 0, key -> new Line());
            // The held-space check runs before the subtree test because a gap after this box's
            // last fragment belongs to the box even though the next fragment lies outside it.
            float[] gap = flat ? heldSpace(frags, k, e, blk, lay) : null;
            if (gap != null) {
                Box.Frag p = frags.get(k - 1);
                // A fragment of this box reaches left to cover the space held just before it.
                if (in) ln.x0 = Math.min(ln.x0, gap[0]);
                else if (inside(p, e, blk)) {
                    // The previous fragment was the box's own, so its line reaches right over the
                    // held space.
                    var pl = lines.computeIfAbsent(byLine ? lineOf(blk, flat, p.y()) : 0, key -> new Line());
                    pl.x1 = Math.max(pl.x1, gap[1]);
                }
            }
            if (!in) continue;
            ln.x0 = Math.min(ln.x0, f.x()); ln.x1 = Math.max(ln.x1, f.x() + f.w());
            // Atomic inlines keep their own full height in a separate band.
            if (f.atom() != null) grow(ln.pic, f.y(), f.y() + f.h());
            else {
                // Horizontal text uses its content area from inlineAbs, not the fragment's full
                // line height.
                float[] v = flat && f.text() != null ? lay.inlineAbs.contentArea(f, e) : new float[] {f.y(), f.y() + f.h()};
                grow(ln.text, v[0], v[1]);
            }
        }
        if (blk.decors != null) for (Box.Decor d : blk.decors) {
            // A decoration counts when it is the box's own or belongs to a descendant that lies
            // between the box and the block.
            boolean own = d.box() == e, below = false;
            for (Box o = d.box().parent; o != null && o != blk && !own && !below; o = o.parent) below = o == e;
            if (!own && !below) continue;
            float[] r = d.borderRect(blk);
            Line ln = lines.computeIfAbsent(byLine ? lineOf(blk, flat, d.y0()) : 0, key -> new Line());
            ln.x0 = Math.min(ln.x0, r[0]); ln.x1 = Math.max(ln.x1, r[2]);
            // borderRect is read as x0, y0, x1, y1; the box's own decorations count as text, and
            // descendants' decorations go in the deep band.
            grow(own ? ln.text : ln.deep, r[1], r[3]);
        }
        // The preferred band: text if any line has text, else atomic inlines, else descendant decorations
        int kind = 2;
        for (Line ln : lines.values()) {
            // The band choice is made once for all lines, so every line prefers the same kind of
            // band where it has it.
            if (ln.text[0] <= ln.text[1]) kind = Math.min(kind, 0);
            else if (ln.pic[0] <= ln.pic[1]) kind = Math.min(kind, 1);
        }
        // The block's drawn origin plus the relative shifts of the inlines between it and the box
        float ox = drawn(blk, true), oy = drawn(blk, false);
        // The walk starts at the box itself and stops before the block, whose own shift is already
        // part of drawn.
        for (Box o = e; o != null && o != blk; o = o.parent) {
            ox += RelativeShift.shiftX(o); oy += RelativeShift.shiftY(o);
        }
        List<Box.Bounds> out = new ArrayList<>();
        for (Line ln : lines.values()) {
            // Fall back to the later bands, then the earlier ones, when the preferred band is empty on this line
            float[][] order = {ln.text, ln.pic, ln.deep};
            float[] y = order[kind];
            // Example with kind 1: the atomic band is tried first, then the deep band, and only
            // after those the text band.
            for (int i = kind; y[0] > y[1] && i < 3; i++) y = order[i];
            for (int i = 0; y[0] > y[1] && i < kind; i++) y = order[i];
            // A line with no band or no horizontal extent yields no rectangle.
            if (y[0] > y[1] || ln.x0 > ln.x1) continue;
            out.add(new Box.Bounds(ox + ln.x0, oy + y[0], ln.x1 - ln.x0, y[1] - y[0]));
        }
        return out;
    }

    /** The rectangles covering characters {@code start..end} of the {@code nth} text of {@code pb}. Horizontal
     *  left-to-right runs are cut at the measured offsets; a collapsed range yields a single caret rectangle. */
    static List<Box.Bounds> textRects(Box pb, Layout lay, List<String> texts, int nth, int start, int end) {
        Box blk = pb; // step up to the block holding the line fragments
        while (blk != null && plainInline(blk)) blk = blk.parent;
        if (blk == null) return List.of();
        // When whitespace is preserved, offsets count every character; otherwise they count only
        // what kept counts.
        boolean keep = pb.style.preserves(), flat = blk.style.phys().flow == 0;
        int base = 0;
        // The box's fragments are read as one run of counted characters across all its texts, so
        // text nth begins after the counted characters of the texts before it.
        for (int i = 0; i < nth; i++) base += kept(texts.get(i), texts.get(i).length(), keep);
        String data = texts.get(nth);
        // Offsets are clamped to 0..length before counting, so an out-of-range start or end cannot
        // fail.
        int from = base + kept(data, Math.max(0, Math.min(start, data.length())), keep);
        int to = base + kept(data, Math.max(0, Math.min(end, data.length())), keep);
        float ox = drawn(blk, true), oy = drawn(blk, false);
        List<Box.Bounds> out = new ArrayList<>();
        // at is the number of counted characters in this box's fragments before the current one.
        int at = 0;
        for (Box.Frag f : blk.frags) {
            // Only this box's own text fragments take part; atoms and fragments of other owners
            // are skipped and do not advance at.
            if (f.atom() != null || f.owner() != pb || f.text() == null) continue;
            String t = f.text();
            int n = kept(t, t.length(), keep), lo = Math.max(from, at), hi = Math.min(to, at + n);
            // A collapsed range matches a fragment whose span holds the point at either end; at a
            // boundary, the earlier fragment wins because of the return below.
            boolean here = lo < hi || (from == to && from >= at && from <= at + n);
            if (here) {
                float x0 = f.x(), x1 = f.x() + f.w();
                // Cuts are measured only for left-to-right horizontal runs and only when the range
                // is partial or a caret; other runs take the fragment's full width.
                if (!f.rtl() && flat && (lo > at || hi < at + n || from == to)) {
                    // Measure the run's prefix up to each cut
                    x0 = f.x() + lay.lineBreaker.tw(t.substring(0, charsFor(t, lo - at, keep)), f.style());
                    x1 = from == to ? x0 : f.x() + lay.lineBreaker.tw(t.substring(0, charsFor(t, hi - at, keep)), f.style());
                }
                float[] v = flat ? lay.inlineAbs.contentArea(f, pb) : new float[] {f.y(), f.y() + f.h()};
                out.add(new Box.Bounds(ox + x0, oy + v[0], x1 - x0, v[1] - v[0]));
                // A caret needs only one rectangle.
                if (from == to) return out;
            }
            at += n;
        }
        return out;
    }

    /** How many of the first {@code chars} characters count: all when whitespace is preserved, otherwise only
     *  non-whitespace characters and no-break spaces. */
    static int kept(String s, int chars, boolean keep) {
        // Example: "a b" with keep false and chars 3 gives 2.
        if (keep) return chars;
        int n = 0;
        for (int i = 0; i < chars; i++) if (!Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '\u00a0') n++;
        return n;
    }
    /** The raw offset in {@code s} after {@code count} counted characters, the inverse of {@link #kept}. */
    static int charsFor(String s, int count, boolean keep) {
        if (keep) return count;
        int n = 0, i = 0;
        // The loop stops just after the count-th counted character, so whitespace that follows is
        // not consumed. Example: "a b" with count 1 gives 1, and with count 2 gives 3.
        for (; i < s.length() && n < count; i++) if (!Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '\u00a0') n++;
        return i;
    }

    /** The horizontal span of the space held by a box inside {@code e} just before fragment {@code k}, when that
     *  fragment follows the previous one on the same line without overlapping it; null otherwise. */
    static float[] heldSpace(List<Box.Frag> frags, int k, Box e, Box blk, Layout lay) {
        Box.Frag f = frags.get(k);
        Box holder = f.spBox();
        // No span when this is the first fragment, no holder is named, the run is right-to-left,
        // or the holder is outside the box.
        if (k == 0 || holder == null || holder.style == null || f.rtl() || !holds(e, holder, blk)) return null;
        Box.Frag p = frags.get(k - 1);
        float pe = p.x() + p.w();
        // The previous fragment must end at or before this one, within 0.01, and the two must be
        // on the same line, meaning their tops differ by less than the taller height.
        if (pe > f.x() + 0.01f || Math.abs(p.y() - f.y()) >= Math.max(p.h(), f.h())) return null;
        float sw = lay.lineBreaker.spaceWidth(holder.style);
        // The span is clipped to one space width from each side. Example: pe 50, f.x 53 and a
        // space width of 4 give [50, 53].
        return new float[] {Math.max(pe, f.x() - sw), Math.min(f.x(), pe + sw)};
    }

    /** Does {@code f} belong to {@code e}'s subtree (through its atom, or else its owner)? */
    static boolean inside(Box.Frag f, Box e, Box blk) {
        // An atom stands for its fragment in place of the owner; the walk stops at the block, so
        // ancestors above it never match.
        for (Box o = f.atom() != null ? f.atom() : f.owner(); o != null && o != blk; o = o.parent) if (o == e) return true;
        return false;
    }
    /** Is {@code inner} {@code e} or beneath it, below {@code blk}? */
    private static boolean holds(Box e, Box inner, Box blk) {
        // Unlike inside, this walk starts at the box itself, so inner equal to e counts.
        for (Box o = inner; o != null && o != blk; o = o.parent) if (o == e) return true;
        return false;
    }

    /** An empty {@code {min, max}} band, filled by {@link #grow}. */
    private static float[] none() { return new float[] {Float.MAX_VALUE, -Float.MAX_VALUE}; }

    /**
     * Widens a band to include from..to; applied to a band from none, the first call simply sets
     * it.
     */
    private static void grow(float[] span, float from, float to) {
        span[0] = Math.min(span[0], from);
        span[1] = Math.max(span[1], to);
    }
}
