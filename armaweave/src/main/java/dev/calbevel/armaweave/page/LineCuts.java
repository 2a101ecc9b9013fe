/*
 * Where a block's line boxes may be cut between pages or columns. Lines are [top, bottom] pairs
 * relative to the block's top, read from its fragments through InlineAbsolutes.lineBoxes and kept
 * in the caller's cache. cut picks the line a new page or column starts at so that at least
 * `orphans` lines stay before it and `widows` lines go after it; a block that cannot keep them
 * moves whole, to blockTop. chainStart, avoidedTo and movesUp follow chains of avoided breaks
 * (break-after/before: avoid) between siblings.
 */
package dev.calbevel.armaweave.page;

import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/// Line-level break choices shared by pagination and column layout.
final class LineCuts {
    private static final float EPS = 0.01f;

    private LineCuts() {}

    /// The line boxes of `box`, relative to its top, cached per box.
    static List<float[]> lines(Box box, Layout layout, Map<Box, List<float[]>> cache) {
        return cache.computeIfAbsent(box, b -> b.frags.isEmpty() ? List.of() : layout.inlineAbs.lineBoxes(b));
    }

    /// The earliest index at or before `i` that is joined to `i` by avoided breaks.
    static int chainStart(List<Box> in, int i, BiPredicate<Box, Box> avoidBetween) {
        int j = i;
        while (j > 0 && avoidBetween.test(in.get(j - 1), in.get(j))) j--;
        return j;
    }

    /// Whether a page or column start may move up from `prevStart` to the chain start `chainTop`:
    /// it must leave something on the earlier page and the chain up to `end` must fit one page.
    static boolean movesUp(float chainTop, float prevStart, float end, float hc) {
        return chainTop > prevStart + EPS && end - chainTop <= hc + EPS;
    }

    /// The height of the block's first piece: the bottom of its `orphans`-th line.
    static float firstLines(List<float[]> lines, int orphans) {
        return lines.get(Math.max(1, Math.min(orphans, lines.size())) - 1)[1];
    }

    /// The widows to keep for `n` lines with `orphans` kept first. Where the column may still
    /// grow (balancing), they are capped at the lines left after the orphans.
    static int widows(int n, int orphans, int widows, boolean grows) {
        int w = Math.max(1, widows);
        return grows ? Math.max(1, Math.min(w, n - orphans)) : w;
    }

    /// Where the whole block goes when it moves: its top, or, when it began on an earlier page
    /// or column, the first of its lines that starts on this one.
    static float blockTop(Box box, List<float[]> lines, float ay, float colStart) {
        if (ay >= colStart - EPS) return ay;
        for (float[] l : lines) if (ay + l[0] >= colStart - EPS) return ay + l[0];
        return colStart;
    }

    /// Whether the lines fit but the block's end (its bottom padding and border) does not, so
    /// the break belongs after the block rather than between its lines.
    static boolean tailBreak(Box box, List<float[]> lines, float ay, float boxH, float colStart, float hc) {
        if (lines.isEmpty() || !(boxH > 0)) return false;
        float lastEnd = ay + lines.get(lines.size() - 1)[1];
        return lastEnd - colStart <= hc + EPS && ay + boxH - colStart > hc + EPS;
    }

    /// Whether a block that can't keep its orphans and widows must split anyway: it is taller
    /// than a page, or the break before it is avoided all the way up.
    static boolean yields(float tall, float hc, boolean avoided) {
        return tall > hc + EPS || avoided;
    }

    /// Whether the breaks before `box` are avoided back to the page or column start, so the box
    /// cannot move to the next one whole.
    static boolean avoidedTo(List<Box> flow, Box box, float ay, float colStart, BiPredicate<Box, Box> avoidBetween) {
        int i = flow.indexOf(box);
        if (i <= 0 || !avoidBetween.test(flow.get(i - 1), box)) return false;
        int j = chainStart(flow, i, avoidBetween);
        return ay - box.y + flow.get(j).y <= colStart + EPS;
    }

    /// The first line on the page or column after the cut, as an index, for line `i`, which
    /// does not fit; -1 when the block must move whole.
    private static int cutLine(List<float[]> lines, int i, float ay, float colStart, int orphans, int widows) {
        int n = lines.size();
        int first = 0;
        while (first < n && ay + lines.get(first)[0] < colStart - EPS) first++;
        int k = Math.min(i, n - widows);
        if (k - first >= orphans) return k;
        // Too few lines above the cut: the part on this page moves on whole, unless it already
        // continues from an earlier one, where only the failing line can go.
        return first == 0 ? -1 : Math.max(i, first + 1);
    }

    /// Where the next page or column starts when line `i` does not fit.
    static float cut(List<float[]> lines, int i, float ay, float blockTop, float colStart, float hc,
            int orphans, int widows, boolean grows) {
        int k = cutLine(lines, i, ay, colStart, orphans, widows);
        return k < 0 ? blockTop : ay + lines.get(Math.min(k, lines.size() - 1))[0];
    }

    /// Whether honouring orphans and widows moves the cut off line `i`.
    static boolean broken(List<float[]> lines, int i, float ay, float blockTop, float colStart, float hc,
            int orphans, int widows, boolean grows) {
        return cutLine(lines, i, ay, colStart, orphans, widows) != i;
    }
}
