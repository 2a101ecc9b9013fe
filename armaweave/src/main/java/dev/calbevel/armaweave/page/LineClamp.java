/*
 * line-clamp: a clamp root shows only its first lines. The root opens a Clamp that its in-flow
 * descendants share through the constraint space; clampUnit counts the lines of each line box
 * container placed under it, and once the count runs out the box holding the last shown line is
 * the clamp's end. hideAfter then hides the content after that line (the boxes that follow in
 * tree order, and the later fragments of the end box), and unhide shows it again before the next
 * pass. A `line-clamp: auto` root measures first: it records each line's bottom, and fit tells how
 * many of them end within its height limit.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Line clamping for the boxes of one layout.
final class LineClamp {
    private final Layout lay;
    /// The settled line count of each `line-clamp: auto` root, for its next pass.
    final Map<Box, Integer> autoClamp = new IdentityHashMap<>();
    /// Positioned boxes that lie in clamped-away content.
    final Set<Box> clampedAbs = new HashSet<>();

    /// The last shown line of each clamp's end box.
    private final Map<Box, Integer> endLines = new IdentityHashMap<>();

    LineClamp(Layout lay) { this.lay = lay; }

    /// One clamp root's state during its layout.
    static final class Clamp {
        final Box root;
        /// Lines left to show; Integer.MAX_VALUE for no limit.
        int left;
        /// The height the lines of a measuring clamp must end within, below the root's top.
        float limit = Float.NaN;
        /// The root's top in flow-root coordinates.
        float originY;
        /// Whether the clamp is `auto` (counted against the height).
        boolean units;
        /// Whether this pass only measures line bottoms.
        boolean measuring;
        /// The root's descendants in tree order, for hiding what follows the end.
        List<Box> order = List.of();
        /// Boxes measured under a measuring clamp: {top, own height, min, max}.
        final Map<Box, float[]> boxes = new IdentityHashMap<>();
        /// Line bottoms below the root's top, in order, while measuring.
        final List<Float> bottoms = new ArrayList<>();
        /// The box holding the last shown line, and that line's index in it.
        Box end;
        int endLine = -1;

        Clamp(Box root, int lines) {
            this.root = root;
            this.left = lines;
        }

        /// How many of the measured lines end within the limit; at least one.
        int fit() {
            int n = 0;
            for (float bottom : bottoms) if (bottom <= limit + 0.01f) n++;
            return Math.max(1, n);
        }
    }

    /// Whether `b` clamps its lines.
    static boolean clampRoot(Box b) {
        return b.kind == Box.Kind.ELEMENT && b.style != null && (b.style.lineClamp > 0 || b.style.clampAuto);
    }

    /// The root's descendants in tree order.
    List<Box> clampOrder(Box root) {
        List<Box> out = new ArrayList<>();
        walk(root, out);
        return out;
    }

    private static void walk(Box b, List<Box> out) {
        for (Box k : b.kids) {
            out.add(k);
            walk(k, out);
        }
    }

    /// Counts the lines of `kid`, just placed in `parent` under the clamp of `cs`.
    void clampUnit(Box kid, Box parent, float y, float mb, float cw, ConstraintSpace cs) {
        Clamp c = cs.clamp;
        if (c == null || kid == c.root || kid.kind == Box.Kind.TEXT || kid.frags.isEmpty()
                || !Layout.inlineContext(kid)) return;
        List<float[]> lines = lay.inlineAbs.lineBoxes(kid);
        if (c.measuring) {
            float top = cs.bfcY - c.originY + kid.y;
            for (float[] l : lines) c.bottoms.add(top + l[1]);
            return;
        }
        if (c.left == Integer.MAX_VALUE || c.left <= 0) return;
        if (lines.size() >= c.left) {
            ended(c, kid, c.left - 1);
        } else {
            c.left -= lines.size();
        }
    }

    /// The clamp's last shown line is line `line` of `end`: no lines are left.
    void ended(Clamp c, Box end, int line) {
        c.end = end;
        c.endLine = line;
        endLines.put(end, line);
        c.left = 0;
    }

    /// Shows everything under `root` again before it is laid out.
    void unhide(Box root) {
        for (Box k : clampOrder(root)) {
            k.clampedOut = false;
            clampedAbs.remove(k);
            endLines.remove(k);
        }
    }

    /// Hides the content of `root` after the last shown line, in `end`.
    void hideAfter(Box root, Box end) {
        if (end == null) return;
        List<float[]> lines = lay.inlineAbs.lineBoxes(end);
        int last = Math.min(lines.size() - 1, endLines.getOrDefault(end, lines.size() - 1));
        if (last >= 0 && last + 1 < lines.size()) {
            float cut = lines.get(last)[1];
            List<Box.Frag> kept = new ArrayList<>();
            for (Box.Frag f : end.frags) {
                if (f.y() + f.h() / 2 <= cut) kept.add(f);
                else if (f.atom() != null) f.atom().clampedOut = true;
            }
            end.frags = kept;
        }
        boolean after = false;
        for (Box k : clampOrder(root)) {
            if (after && !within(k, end)) {
                k.clampedOut = true;
                if (k.kind == Box.Kind.ELEMENT && k.style.absolute) clampedAbs.add(k);
            }
            if (k == end) after = true;
        }
    }

    private static boolean within(Box k, Box end) {
        for (Box p = k; p != null; p = p.parent) if (p == end) return true;
        return false;
    }

    /// Content height of a clamped multi-column box: the columns past the clamp are dropped by
    /// hiding, so the height is the content's, capped at the end of the last shown line.
    float discardColumns(Box b, float cw, float ch, float content) {
        if (!clampRoot(b)) return content;
        for (var e : endLines.entrySet()) {
            Box end = e.getKey();
            if (end == b || !within(end, b)) continue;
            List<float[]> lines = lay.inlineAbs.lineBoxes(end);
            if (lines.isEmpty()) continue;
            float y = lines.get(Math.min(e.getValue(), lines.size() - 1))[1];
            for (Box p = end; p != null && p != b; p = p.parent) y += p.y;
            return Math.min(content, Math.max(0, y - b.contentTop()));
        }
        return content;
    }
}
