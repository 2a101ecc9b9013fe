/*
 * Resolves collapsed table borders and turns them into drawable rectangles. resolve scores the
 * candidate borders for every vertical and horizontal grid line segment, using cells, rows, row
 * groups, columns, column groups and the table itself. The winner's width, style, color and origin
 * go into parallel arrays, and apply then writes half-width insets into each box's cb. place must
 * run before fragment, because both build segments from the stored line positions, which lineAt
 * also reads. build merges equal runs along each line and trims or extends their ends by whichever
 * segment owns each corner. Side indices are 0 top, 1 right, 2 bottom, 3 left throughout.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.BorderStyles;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** The resolved collapsed-border model for one table: the winning border per grid line plus the
 *  painted segments. */
final class CollapsedBorders {

    /** A painted border rectangle; {@code width} is the border's weight. */
    record Seg(float x, float y, float w, float h, float width, int style, int color, boolean horizontal) {}

    /**
     * A single all-zero inset, assigned to every row, group and column.
     */
    private static final float[] NONE = new float[4];

    /** Style precedence on equal widths: lower ranks win. */
    private static final int[] RANK = new int[11];

    static {
        // Styles left out of the order below keep rank 99 and so lose every tie. The array size
        // lets style codes 0 to 10 be indexed.
        Arrays.fill(RANK, 99);
        int[] order = {5, 2, 3, 4, 7, 9, 6, 8};
        for (int i = 0; i < order.length; i++) {
            // A style's rank is its position in the order. For example, style 5 gets rank 0 and
            // beats style 2, which gets rank 1, at equal width.
            RANK[order[i]] = i;
        }
    }

    /**
     * Grid size: there are rows + 1 horizontal lines and cols + 1 vertical lines.
     */
    final int rows;
    final int cols;
    /** Per horizontal line {@code r} and column {@code c}: the winning border's width, style,
     *  color and origin. */
    final float[] hw;
    final int[] hs;
    final int[] hc;
    final int[] ho;
    /** Per row {@code r} and vertical line {@code c}: the winning border's width, style, color
     *  and origin. */
    final float[] vw;
    final int[] vs;
    final int[] vc;
    final int[] vo;

    /** The painted segments of the whole table. */
    List<Seg> segs = List.of();

    /** The painted segments per fragment, set by {@link #fragment}. */
    List<List<Seg>> pieces;

    /** The x of every column line and the y of every row line. */
    private float[] lx;
    private float[] ly;

    private static final float EPS = 0.01f;

    /**
     * Horizontal arrays are indexed r * cols + c, and vertical arrays r * (cols + 1) + c.
     */
    private CollapsedBorders(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        hw = new float[(rows + 1) * cols];
        hs = new int[hw.length];
        hc = new int[hw.length];
        ho = new int[hw.length];
        vw = new float[rows * (cols + 1)];
        vs = new int[vw.length];
        vc = new int[vw.length];
        vo = new int[vw.length];
    }

    /** Accumulates the winning border among the candidates offered for one line segment. */
    private static final class Pick {
        float w;
        int style;
        int color;
        int origin;
        void offer(Box b, int side) {
            // Once a hidden style is chosen (style 1), every later offer is ignored.
            if (b == null || b.style == null || style == 1) return;
            Style s = b.style;
            int st = s.borderStyle[side];
            // hidden beats every weight, so a hidden candidate pins the line to nothing
            if (st == 1) { style = 1; w = 0; return; }
            if (st == 0) return;
            float bw = s.borderWidth[side];
            // the first non-none candidate wins even at zero width; later ones by width, then style
            boolean win = style == 0 && w == 0
                || bw > w
                || (bw == w && RANK[st] < RANK[style]);
            if (win) {
                w = bw;
                style = st;
                color = s.borderColor[side];
                origin = origin(b);
            }
        }
        /**
         * A lower origin means a box nearer the cell; corner uses it as the last tie-breaker.
         */
        private static int origin(Box b) {
            return switch (b.style.display) {
                case TABLE_CELL -> 0;
                case TABLE_ROW -> 1;
                case TABLE_ROW_GROUP, TABLE_HEADER_GROUP, TABLE_FOOTER_GROUP -> 2;
                case TABLE_COLUMN -> 3;
                case TABLE_COLUMN_GROUP -> 4;
                default -> 5;
            };
        }
        void reset() { w = 0; style = 0; color = 0; origin = 5; }
    }

    /** Drops the resolved collapsed-border insets from the table and all its parts. */
    static void clear(Box t, TableLayout.Grid g) {
        // This undoes everything apply sets, across the same boxes it touches.
        t.cb = null;
        t.collapsed = null;
        for (TableLayout.Row r : g.rows) {
            r.box.cb = null;
            if (r.group != null) r.group.cb = null;
            for (TableLayout.Cell c : r.cells) c.box.cb = null;
        }
        for (Box b : g.colGroups) b.cb = null;
        for (TableLayout.Col c : g.colDesc) {
            c.box().cb = null;
            if (c.group() != null) c.group().cb = null;
        }
    }

    /**
     * Computes every line winner, then applies the insets. Offers go in order: cells, then row,
     * row group, columns and column groups, and finally the table. Because equal candidates keep
     * the first, a cell border beats an identical row or table border.
     */
    static CollapsedBorders resolve(Box t, TableLayout.Grid g) {
        int rows = g.rows.size();
        int cols = g.cols;
        CollapsedBorders cb = new CollapsedBorders(rows, cols);
        // first and last grid column of each column and column group, first and last row of each
        // row group, so their borders apply only at the edges they span
        Map<Box, int[]> colSpan = new IdentityHashMap<>();
        Map<Box, int[]> rowSpan = new IdentityHashMap<>();
        for (int c = 0; c < g.colDesc.size(); c++) {
            TableLayout.Col d = g.colDesc.get(c);
            span(colSpan, d.box(), g.gridCol(c));
            if (d.group() != null) span(colSpan, d.group(), g.gridCol(c));
        }
        for (TableLayout.Row r : g.rows) {
            if (r.group != null) span(rowSpan, r.group, r.index);
        }
        Pick p = new Pick();
        // upright text in a vertical writing mode ignores the table's rtl direction
        boolean uprightV = t.style.textOrient == 1
            && (t.style.wmode == 1 || t.style.wmode == 2);
        boolean rtl = t.style.rtl && !uprightV;
        for (int r = 0; r < rows; r++) {
            Box row = g.rows.get(r).box;
            Box group = g.rows.get(r).group;
            // The loop bound c <= cols covers all cols + 1 vertical lines of the row.
            for (int c = 0; c <= cols; c++) {
                TableLayout.Cell left = c > 0 ? g.cellAt(r, c - 1) : null;
                TableLayout.Cell right = c < cols ? g.cellAt(r, c) : null;
                p.reset();
                // When the same spanning cell lies on both sides, nothing is offered. The slot
                // stays at width 0 and style 0, so no border is drawn inside the cell.
                if (left == null || left != right) {
                    // the cell on the inline-start side is offered first
                    if (rtl) {
                        if (right != null) p.offer(right.box, 3);
                        if (left != null) p.offer(left.box, 1);
                    } else {
                        if (left != null) p.offer(left.box, 1);
                        if (right != null) p.offer(right.box, 3);
                    }
                    // Rows and row groups contribute only at the table's left and right edges.
                    if (c == 0) p.offer(row, 3);
                    if (c == cols) p.offer(row, 1);
                    if (c == 0) p.offer(group, 3);
                    if (c == cols) p.offer(group, 1);
                    colEdge(p, g, colSpan, c, 3, 1, false);
                    if (c == 0) p.offer(t, 3);
                    if (c == cols) p.offer(t, 1);
                }
                int i = r * (cols + 1) + c;
                cb.vw[i] = p.w;
                cb.vs[i] = p.style;
                cb.vc[i] = p.color;
                cb.vo[i] = p.origin;
            }
        }
        for (int r = 0; r <= rows; r++) {
            Box above = r > 0 ? g.rows.get(r - 1).box : null;
            Box below = r < rows ? g.rows.get(r).box : null;
            Box gAbove = r > 0 ? g.rows.get(r - 1).group : null;
            Box gBelow = r < rows ? g.rows.get(r).group : null;
            for (int c = 0; c < cols; c++) {
                TableLayout.Cell up = r > 0 ? g.cellAt(r - 1, c) : null;
                TableLayout.Cell down = r < rows ? g.cellAt(r, c) : null;
                p.reset();
                // Two vertically adjacent parts of one row-spanning cell share up == down, so they
                // get no line between them.
                if (up == null || up != down) {
                    if (up != null) p.offer(up.box, 2);
                    if (down != null) p.offer(down.box, 0);
                    p.offer(above, 2);
                    p.offer(below, 0);
                    // A row group's bottom border applies only below its last row, and its top
                    // border only above its first.
                    if (gAbove != null && rowSpan.get(gAbove)[1] == r - 1) p.offer(gAbove, 2);
                    if (gBelow != null && rowSpan.get(gBelow)[0] == r) p.offer(gBelow, 0);
                    // Columns offer their top or bottom side only on the table's outer lines.
                    if (r == 0 || r == rows) colEdge(p, g, colSpan, c, r == 0 ? 0 : 2, 0, true);
                    // the table's own top and bottom borders join the outer lines
                    if (r == 0) p.offer(t, 0);
                    if (r == rows) p.offer(t, 2);
                }
                int i = r * cols + c;
                cb.hw[i] = p.w;
                cb.hs[i] = p.style;
                cb.hc[i] = p.color;
                cb.ho[i] = p.origin;
            }
        }
        cb.apply(t, g);
        return cb;
    }

    /**
     * This widens the recorded range of b so it includes index i.
     */
    private static void span(Map<Box, int[]> m, Box b, int i) {
        int[] s = m.get(b);
        if (s == null) m.put(b, new int[]{i, i});
        else {
            s[0] = Math.min(s[0], i);
            s[1] = Math.max(s[1], i);
        }
    }

    /** Offers the column and column-group borders for line {@code c}: side {@code a} or {@code b}
     *  where the line is the box's first or last column edge, or side {@code a} of column
     *  {@code c} along a horizontal outer line. */
    private static void colEdge(Pick p, TableLayout.Grid g, Map<Box, int[]> spans, int c, int a, int b, boolean along) {
        // for a vertical line, k=0 looks at the column after it and k=1 at the column before it
        for (int k = 0; k < 2; k++) {
            // When along is true, only column c is considered, because the method returns after
            // the first pass.
            int col = along ? c : (k == 0 ? c : c - 1);
            int dom = col >= 0 && col < g.cols ? g.gridCol(col) : -1;
            if (dom < 0 || dom >= g.colDesc.size()) continue;
            TableLayout.Col d = g.colDesc.get(dom);
            for (int j = 0; j < 2; j++) {
                Box box = j == 0 ? d.box() : d.group();
                // Without this check, a column that is its own group would be offered twice.
                if (box == null || (j == 1 && d.group() == d.box())) continue;
                if (along) p.offer(box, a);
                else {
                    int[] s = spans.get(box);
                    // A column box's left side counts only at its first column, and its right side
                    // only at its last.
                    if (k == 0 && s[0] == col) p.offer(box, a);
                    if (k == 1 && s[1] == col) p.offer(box, b);
                }
            }
            if (along) return;
        }
    }

    private void apply(Box t, TableLayout.Grid g) {
        // the table's inset is half the widest outer line per side
        float top = 0, bottom = 0, left = 0, right = 0;
        for (int c = 0; c < cols; c++) {
            top = Math.max(top, hw[c]);
            bottom = Math.max(bottom, hw[rows * cols + c]);
        }
        for (int r = 0; r < rows; r++) {
            left = Math.max(left, vw[r * (cols + 1)]);
            right = Math.max(right, vw[r * (cols + 1) + cols]);
        }
        // The order top, right, bottom, left matches the side indices. For example, outer lines of
        // widths 4 and 2 along the top give a top inset of 2.
        t.cb = new float[]{top / 2, right / 2, bottom / 2, left / 2};
        // rows, groups and columns get no border inset of their own when collapsing
        for (TableLayout.Row r : g.rows) {
            r.box.cb = NONE;
            if (r.group != null) r.group.cb = NONE;
            for (TableLayout.Cell c : r.cells) {
                float[] w = new float[4];
                // A spanning cell takes the widest segment along each of its edges. For example, a
                // cell over columns 1 and 2 gets max(hw[1], hw[2]) / 2 as its top inset in row 0.
                for (int k = c.col; k < c.col + c.cs; k++) {
                    w[0] = Math.max(w[0], hw[c.row * cols + k]);
                    w[2] = Math.max(w[2], hw[(c.row + c.rs) * cols + k]);
                }
                for (int k = c.row; k < c.row + c.rs; k++) {
                    w[3] = Math.max(w[3], vw[k * (cols + 1) + c.col]);
                    w[1] = Math.max(w[1], vw[k * (cols + 1) + c.col + c.cs]);
                }
                for (int k = 0; k < 4; k++) w[k] /= 2;   // the content inset is half the winner
                c.box.cb = w;
            }
        }
        for (Box b : g.colGroups) b.cb = NONE;
        for (TableLayout.Col c : g.colDesc) {
            c.box().cb = NONE;
            if (c.group() != null) c.group().cb = NONE;
        }
    }

    /**
     * A segment is painted only when its width is positive, its style draws and its color is not
     * fully transparent.
     */
    private static boolean draws(float w, int style, int color) {
        return w > 0 && BorderStyles.draws(style) && Colors.alpha(color) > 0;
    }

    /**
     * Lines outside the fragment count as width 0, so rows that are cut off do not shift segment
     * ends.
     */
    private float hAt(int r, int c, int from, int to) {
        return r < from || r > to || c < 0 || c >= cols ? 0 : hw[r * cols + c];
    }

    private float vAt(int r, int c, int from, int to) {
        // The test r >= to uses a strict bound because a vertical segment lies between lines r and
        // r + 1.
        return r < from || r >= to || c < 0 || c > cols ? 0 : vw[r * (cols + 1) + c];
    }

    /** Which of the four segments meeting at line {@code r} x line {@code c} wins the corner
     *  (0 left, 1 right, 2 above, 3 below), by width, then style, then origin; -1 if none. */
    private int corner(int r, int c, int from, int to) {
        int best = -1;
        int bs = 0;
        int bo = 0;
        int tied = 0;
        float bw = 0;
        for (int k = 0; k < 4; k++) {
            boolean across = k < 2;
            int i;
            if (across) {
                int cc = k == 0 ? c - 1 : c;
                // The two horizontal neighbours of the corner are at c - 1 (k 0) and c (k 1). The
                // vertical neighbours are row r - 1 (k 2) and row r (k 3).
                if (cc < 0 || cc >= cols || r < from || r > to) continue;
                i = r * cols + cc;
            } else {
                int rr = k == 2 ? r - 1 : r;
                if (rr < from || rr >= to || c < 0 || c > cols) continue;
                i = rr * (cols + 1) + c;
            }
            float w = across ? hw[i] : vw[i];
            int st = across ? hs[i] : vs[i];
            int o = across ? ho[i] : vo[i];
            if (w <= 0) continue;
            // An exact match on width, rank and origin adds its bit to tied. A strictly better
            // segment restarts the set with only its own bit.
            if (best >= 0 && w == bw && RANK[st] == RANK[bs] && o == bo) {
                tied |= 1 << k;
            } else if (best < 0 || w > bw
                || (w == bw && (RANK[st] < RANK[bs] || (RANK[st] == RANK[bs] && o < bo)))) {
                best = k;
                bw = w;
                bs = st;
                bo = o;
                tied = 1 << k;
            }
        }
        // tied & (tied - 1) is zero only when a single bit is set. For example, 0b0100 returns
        // best directly, while 0b0101 goes to tiedWinner.
        if (tied == 0 || (tied & (tied - 1)) == 0) return best;
        return tiedWinner(r, c, from, to, tied);
    }

    /** Breaks a full tie between corner segments by the position of the neighbouring cells,
     *  falling back to the lowest tied segment. */
    private int tiedWinner(int r, int c, int from, int to, int tied) {
        boolean up = r - 1 >= from;
        boolean down = r < to;
        boolean left = c >= 1;
        boolean right = c < cols;
        int[] pick = {up && left ? 0 : -1, up && right ? 1 : -1, down && left ? 3 : -1, down && right ? 1 : -1};
        for (int k : pick) if (k >= 0 && (tied >> k & 1) != 0) return k;
        // This is the lowest tied index. For example, tied 0b1010 gives 1.
        return Integer.numberOfTrailingZeros(tied);
    }

    /** How far a segment end extends past its line: half the crossing width, outward when the
     *  segment owns the corner, inward otherwise. */
    private static float reach(boolean owns, float u1, float u2) {
        // For example, crossing widths 2 and 4 give a cross of 2. The owning segment reaches 2
        // past the line; any other stops 2 short of it.
        float cross = Math.max(u1, u2) / 2;
        return owns ? cross : -cross;
    }

    /** Stores the line positions and builds the segments of the whole table. */
    void place(float[] lx, float[] ly) {
        // lx holds cols + 1 positions and ly holds rows + 1 positions. fragment and lineAt read
        // them later.
        this.lx = lx;
        this.ly = ly;
        segs = build(0, rows);
    }

    /**
     * The segments for row lines {@code from..to}: runs of equal borders along a line are merged
     * into one segment, and each end is extended or shortened by the corner it meets.
     */
    private List<Seg> build(int from, int to) {
        List<Seg> out = new ArrayList<>();
        for (int r = from; r <= to; r++)
            for (int c = 0, e; c < cols; c = e + 1) {
                int i = r * cols + c;
                e = c;
                // A run grows while width, style and color all match; origin is not compared. Runs
                // that don't draw are still merged and then skipped.
                while (e + 1 < cols && hw[i + e + 1 - c] == hw[i] && hs[i + e + 1 - c] == hs[i]
                        && hc[i + e + 1 - c] == hc[i]) e++;
                if (draws(hw[i], hs[i], hc[i])) {
                    // The left end extends when this segment is the corner's right arm (k 1), and
                    // the right end when it is the next corner's left arm (k 0).
                    float x0 = lx[c] - reach(corner(r, c, from, to) == 1, vAt(r - 1, c, from, to), vAt(r, c, from, to));
                    float x1 = lx[e + 1] + reach(corner(r, e + 1, from, to) == 0, vAt(r - 1, e + 1, from, to), vAt(r, e + 1, from, to));
                    // The rectangle is centred on the line, reaching half the width above and
                    // below it.
                    out.add(new Seg(x0, ly[r] - hw[i] / 2, x1 - x0, hw[i], hw[i], hs[i], hc[i], true));
                }
            }
        for (int c = 0; c <= cols; c++)
            for (int r = from, e; r < to; r = e + 1) {
                int i = r * (cols + 1) + c;
                e = r;
                while (e + 1 < to && vw[i + (e + 1 - r) * (cols + 1)] == vw[i]
                        && vs[i + (e + 1 - r) * (cols + 1)] == vs[i]
                        && vc[i + (e + 1 - r) * (cols + 1)] == vc[i]) e++;
                if (draws(vw[i], vs[i], vc[i])) {
                    float y0 = ly[r] - reach(corner(r, c, from, to) == 3, hAt(r, c - 1, from, to), hAt(r, c, from, to));
                    float y1 = ly[e + 1] + reach(corner(e + 1, c, from, to) == 2, hAt(e + 1, c - 1, from, to), hAt(e + 1, c, from, to));
                    // Shortening at both corners can leave a zero or negative length, and such
                    // runs are dropped.
                    if (y1 > y0) out.add(new Seg(lx[c] - vw[i] / 2, y0, vw[i], y1 - y0, vw[i], vs[i], vc[i], false));
                }
            }
        return out;
    }

    /** Builds one segment list per fragment; {@code t} holds the start and end y of each
     *  fragment in pairs. */
    void fragment(float[] t) {
        // Each pair in t gives one list. A trailing odd value is ignored.
        List<List<Seg>> out = new ArrayList<>(t.length / 2);
        for (int i = 0; i + 1 < t.length; i += 2) {
            int from = lineAt(t[i], false);
            int to = lineAt(t[i + 1], true);
            // A fragment that covers no full row gets an empty list.
            out.add(to > from ? build(from, to) : List.of());
        }
        pieces = out;
    }

    /** The row line at {@code y}, or the nearest one before it (start) or after it (end). */
    private int lineAt(float y, boolean end) {
        int n = rows;
        for (int r = 0; r <= n; r++) {
            // A start snaps down and an end snaps up unless y lies within EPS of a line. For
            // example, with ly = {0, 10, 20}, y = 15 maps to 1 as a start and to 2 as an end.
            if (Math.abs(ly[r] - y) < EPS) return r;
            if (ly[r] > y) return end ? r : Math.max(0, r - 1);
        }
        // A y past the last line maps to the bottom line, rows.
        return n;
    }

}
