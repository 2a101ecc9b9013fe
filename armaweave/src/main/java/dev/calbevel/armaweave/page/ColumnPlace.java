/*
 * Places a multi-column set once its column starts are fixed. Content is first laid as one tall
 * flow; column j takes the part of that flow from starts[j] to the next start, shown at the
 * column's position (cx, cy) under its repeated head. placeKids moves each box into the column of
 * its top, and a block-flow box that runs into later columns is split: it keeps fragments
 * (colFrags, relative to itself) and its children and lines are placed column by column in turn.
 * acc records, per column, where content begins and ends in flow coordinates. The reach helpers
 * measure how far flow, floats and positioned boxes extend, for choosing the column height.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/// Column placement and reach measures for [ColumnLayout].
final class ColumnPlace {
    private static final float EPS = 0.01f;
    private final ColumnLayout lay;
    /// The multi-column box being laid out.
    Box mc;
    /// Boxes taller than a column, with the column start they first overflowed at.
    final Map<Box, Float> tallOrg = new IdentityHashMap<>();
    /// Columns that hold positioned content.
    boolean[] absHeld = new boolean[0];

    ColumnPlace(ColumnLayout lay) { this.lay = lay; }

    /// Whether `p` lays its children in block flow that columns may split.
    static boolean blockFlow(Box p) {
        return p.kind != Box.Kind.TEXT && p.style != null && !p.style.isFlex() && !p.style.isGrid()
            && !p.style.isTable() && !p.style.display.tableOrPart() && !p.atomicInline()
            && !p.style.multicol() && !p.isControl() && !p.isImage() && !Pagination.monolith(p);
    }

    /// The line boxes of `box`, relative to its top.
    List<float[]> lines(Box box) {
        return LineCuts.lines(box, lay.layout, lay.lineCache);
    }

    /// The bottom of `k`'s last line, relative to its top.
    float extentLines(Box k) {
        List<float[]> ls = lines(k);
        return ls.isEmpty() ? 0 : ls.get(ls.size() - 1)[1];
    }

    /// How far `k`'s in-flow content reaches below its top.
    float flowReach(Box k) {
        float r = k.h;
        if (k.kind == Box.Kind.TEXT || !blockFlow(k) || k.style.clips()) return r;
        if (Layout.inlineContext(k)) return Math.max(r, extentLines(k));
        for (Box c : k.kids)
            if (c.kind != Box.Kind.TEXT && !c.style.absolute && !Floats.is(c)) r = Math.max(r, c.y + flowReach(c));
        return r;
    }

    /// The lowest margin-box bottom of the floats inside `p`, relative to its top.
    static float floatBottom(Box p) {
        float r = 0;
        for (Box k : p.kids) {
            if (k.kind == Box.Kind.TEXT || k.style == null || k.style.absolute) continue;
            if (Floats.is(k)) r = Math.max(r, floatEnd(k));
            else if (!Margins.formsContext(k)) r = Math.max(r, k.y + floatBottom(k));
        }
        return r;
    }

    /// A float's margin-box bottom, in its parent's coordinates.
    static float floatEnd(Box f) {
        float cw = f.parent == null ? f.w : Math.max(0, f.parent.w - f.parent.insetX());
        return f.y + f.h + Math.max(0, Layout.margin(f, 2, cw));
    }

    /// The reach of the positioned boxes among `kids`, whose parent's top lies at flow `top`;
    /// 0 when none.
    float absReach(List<Box> kids, float top) {
        float r = 0;
        for (Box k : kids) {
            if (k.kind == Box.Kind.TEXT || k.style == null) continue;
            if (k.style.absolute && !k.style.fixed) r = Math.max(r, top + k.y + k.h);
            else if (!k.style.positioned && !k.style.transformed) r = Math.max(r, absReach(k.kids, top + k.y));
        }
        return r;
    }

    /// How far the set's content reaches in flow coordinates, counting flow, floats and
    /// positioned boxes.
    float stitchedReach(List<Box> kids, float top) {
        float r = absReach(kids, top);
        for (Box k : kids) {
            if (k.kind == Box.Kind.TEXT || k.style == null || k.style.absolute) continue;
            r = Math.max(r, top + (Floats.is(k) ? floatEnd(k)
                : k.y + Math.max(Math.max(k.h, floatBottom(k)), flowReach(k))));
        }
        return r;
    }

    /// The length of column `i`: its row's height, or the column height.
    float colLen(int i) {
        return lay.rowsOn ? lay.rowLen(lay.rowOf(i)) : lay.hc;
    }

    /// Where column `i` starts in flow coordinates, continuing past the simulated columns by
    /// whole column lengths.
    float stOrg(int i) {
        int m = lay.st.size();
        if (i < m) return lay.st.get(i);
        float at = lay.st.get(m - 1);
        for (int j = m - 1; j < i; j++) at += colLen(j);
        return at;
    }

    /// The column holding the point (x, y), x relative to the content box.
    int colAt(float x, float y) {
        int n = lay.starts == null ? 1 : Math.max(1, lay.starts.length);
        int best = 0;
        float bestD = Float.MAX_VALUE;
        for (int j = 0; j < n; j++) {
            float cx = lay.cx(j);
            float dx = x < cx ? cx - x : x > cx + lay.stride - lay.gapW ? x - (cx + lay.stride - lay.gapW) : 0;
            float cy = lay.cy(j), len = lay.caps != null && j < lay.caps.length ? Math.max(lay.caps[j], lay.hc) : lay.hc;
            float dy = !lay.rowsOn ? 0 : y < cy ? cy - y : y > cy + len ? y - cy - len : 0;
            if (dx + dy < bestD) { bestD = dx + dy; best = j; }
        }
        return best;
    }

    /// Whether column `j` holds positioned content.
    boolean absIn(int j) {
        return j >= 0 && j < absHeld.length && absHeld[j];
    }

    /// Whether `box`, taller than a column, already overflowed once; such a box stays where it
    /// is rather than moving on again.
    boolean firstOverflow(Box box) {
        if (box.h <= lay.hc + EPS) return false;
        Float at = tallOrg.putIfAbsent(box, lay.colStart);
        return at != null && at != lay.colStart;
    }

    /// Whether the set fits `target` columns of height `h`, with positioned content that grows
    /// the columns (`absGrow`) fitting `n` of them.
    boolean balancedFits(Box b, List<Box> kids, boolean inl, float top, float h, int target, boolean absGrow, int n) {
        if (lay.cols(b, kids, inl, top, h) > target) return false;
        return !absGrow || absReach(kids, 0) - top <= h * n + EPS;
    }

    /// The column whose flow range holds flow y `y`, from column `from` on.
    private int colOf(float y, int from) {
        int j = Math.max(0, from);
        while (j + 1 < lay.starts.length && lay.starts[j + 1] <= y + EPS) j++;
        return j;
    }

    /// The column end in flow coordinates.
    private float colEnd(int j) {
        return j + 1 < lay.starts.length ? lay.starts[j + 1] : Float.POSITIVE_INFINITY;
    }

    /// Flow y to the column's own coordinates in the multi-column box.
    private float shown(int j, float y) {
        float head = j < lay.heads.length ? lay.heads[j] : 0;
        return lay.cy(j) + head + y - lay.starts[j];
    }

    private static void note(float[][] acc, int j, float top, float bottom) {
        if (j >= acc[0].length) return;
        acc[0][j] = Float.isNaN(acc[0][j]) ? top : Math.min(acc[0][j], top);
        acc[1][j] = Float.isNaN(acc[1][j]) ? bottom : Math.max(acc[1][j], bottom);
    }

    /// Moves `kids`, whose parent's flow top is `py` and whose parent's column lies at x `px`,
    /// into their columns from column `col` on.
    void placeKids(List<Box> kids, int col, int depth, float px, float py, float[][] acc) {
        for (Box k : kids) {
            if (k.kind == Box.Kind.TEXT || k.style == null) continue;
            float top = py + k.y, bottom = top + k.h;
            int j = colOf(top, col);
            if (k.style.absolute) {
                if (j < absHeld.length) absHeld[j] = true;
                continue;
            }
            float at = shown(j, top);
            float parentAt = depth == 0 ? 0 : shownTop;
            k.y = at - parentAt;
            k.x += lay.cx(j) - px;
            int last = colOf(bottom - EPS, j);
            if (last == j || !blockFlow(k) || Floats.is(k)) {
                note(acc, j, top, Math.min(bottom, colEnd(j)));
                k.colFrags = null;
                continue;
            }
            // Split across columns j..last: one fragment per column, relative to the box.
            float[] q = new float[4 * (last - j + 1)];
            for (int c = j; c <= last; c++) {
                float from = Math.max(top, lay.starts[c]), to = Math.min(bottom, colEnd(c));
                q[4 * (c - j)] = lay.cx(c) - lay.cx(j);
                q[4 * (c - j) + 1] = shown(c, from) - at;
                q[4 * (c - j) + 2] = k.w;
                q[4 * (c - j) + 3] = Math.max(0, to - from);
                note(acc, c, from, to);
            }
            k.colFrags = q;
            k.fragAt = j;
            float keep = shownTop;
            shownTop = at;
            try {
                if (Layout.inlineContext(k)) placeLines(k, j, depth + 1, lay.cx(j), top, 0, acc);
                else placeKids(k.kids, j, depth + 1, lay.cx(j), top, acc);
            } finally {
                shownTop = keep;
            }
        }
    }

    /// Where the box whose kids are being placed is shown, in the multi-column box.
    private float shownTop;

    /// Moves the line fragments of `b`, whose flow top is `py` and which is shown from column
    /// `col` at x `px`, into the columns their lines fall in.
    void placeLines(Box b, int col, int depth, float px, float py, int from, float[][] acc) {
        if (b.frags.isEmpty()) return;
        float boxAt = depth == 0 ? 0 : shown(colOf(py, col), py);
        float ox = depth == 0 ? 0 : px;
        List<Box.Frag> out = new ArrayList<>(b.frags.size());
        List<float[]> lines = lay.layout.inlineAbs.lineBoxes(b);
        for (Box.Frag f : b.frags) {
            int li = InlineAbsolutes.lineIndex(lines, f);
            float lineTop = py + (li < 0 ? f.y() : lines.get(li)[0]);
            int j = colOf(lineTop, col);
            float dy = shown(j, lineTop) - boxAt - (lineTop - py);
            float dx = lay.cx(j) - ox;
            if (f.atom() != null) { f.atom().x += dx; f.atom().y += dy; }
            out.add(new Box.Frag(f.text(), f.style(), f.atom(), f.owner(), f.live(), f.x() + dx, f.y() + dy,
                f.w(), f.h(), f.rtl(), f.combined(), f.spBox()));
            note(acc, j, py + f.y(), Math.min(py + f.y() + f.h(), colEnd(j)));
        }
        b.frags = out;
        lay.lineCache.remove(b);
    }

    /// Clears the transformed-fragment quads of boxes that now sit whole in one column.
    void spins(List<Box> kids, int col, int depth) {
        for (Box k : kids) {
            if (k.kind == Box.Kind.TEXT || k.style == null) continue;
            if (k.colFrags == null) k.spin = null;
            else {
                // One quad pair per fragment: where it shows and where its slice lies in the box.
                float[] q = k.colFrags;
                float[] s = new float[2 * q.length];
                float y = 0;
                for (int i = 0; i + 3 < q.length; i += 4) {
                    s[2 * i] = q[i]; s[2 * i + 1] = q[i + 1]; s[2 * i + 2] = q[i + 2]; s[2 * i + 3] = q[i + 3];
                    s[2 * i + 4] = 0; s[2 * i + 5] = y; s[2 * i + 6] = q[i + 2]; s[2 * i + 7] = q[i + 3];
                    y += q[i + 3];
                }
                k.spin = k.style.transformed ? s : null;
                spins(k.kids, col, depth + 1);
            }
        }
    }
}
