/*
 * Computes the painted rectangles of gap rules for a laid-out grid, flex, lanes or multicol
 * container box. Each static entry point builds a GapRules over the container. The constructor
 * gathers the sized in-flow children and the content box. For vertical flows it transposes both
 * into logical axes by mutating the children in place. An axis pass (gridAll, flex or lanes) then
 * appends Seg records through rule(), and done() must run last: it merges joined rules, restores
 * the children and maps the rules back. The joinHit flag carries an overlap-join result from an
 * end computation to the next rule() call, and later rules in out paint over earlier ones.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.BorderStyles;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Column and row gap rules of grid, flex and lanes containers, per CSS Gaps 1.
 */
final class GapRules {

    /**
     * Slot ids looked up once and read through Style.get(int); grid-lanes-direction feeds the
     * lanes fill direction and rule-overlap the emission order.
     */
    private static final int I_GRID_LANES_DIRECTION = Slots.id("grid-lanes-direction"),
            I_RULE_OVERLAP = Slots.id("rule-overlap");

    /** One drawn rule: its rectangle plus its paint. */
    record Seg(float x, float y, float w, float h, boolean vertical, int color, int style, float width) {}

    private final Box b;
    private final Style s;

    /**
     * Builds the working state for one container. For a vertical flow it overwrites each item's x,
     * y, w and h with logical values and keeps the originals in saved. The boxes stay changed
     * until done() restores them.
     */
    private GapRules(Box b) {
        this.b = b;
        s = b.style;
        // In-flow element children that are displayed and have some size.
        for (Box k : b.kids)
            if (k.kind == Box.Kind.ELEMENT && !k.style.absolute && !k.style.isNone()
                    && (k.w > 0) | (k.h > 0)) items.add(k);
        // Rules lie within the content box.
        cl = b.contentLeft(); ct = b.contentTop();
        // The content box is the border box minus the total horizontal and vertical insets
        // reported by Box.
        cw = b.w - b.insetX(); ch = b.h - b.insetY();
        // When the style carries a physical value, no transposition is done and flow stays 0.
        flow = s.physical == null ? s.flow : 0;
        if (flow != 0) {                          // vertical writing: transpose so boxes run horizontally
            pw = b.w; ph = b.h;
            saved = new float[items.size()][];
            // saved[i] matches items.get(i), which done() relies on when it writes the original
            // geometry back.
            for (int i = 0; i < saved.length; i++) { Box k = items.get(i); saved[i] = new float[] {k.x, k.y, k.w, k.h};
                float[] r = logical(k.x, k.y, k.w, k.h); k.x = r[0]; k.y = r[1]; k.w = r[2]; k.h = r[3]; }
            // The content box goes through the same mapping, so blocked() and every pass compare
            // items and edges in one frame.
            float[] r = logical(cl, ct, cw, ch); cl = r[0]; ct = r[1]; cw = r[2]; ch = r[3];
        }
    }

    /**
     * The sized, displayed, in-flow element children, in child order. Every pass tests these for
     * blocking and groups them into lines or lanes.
     */
    private final List<Box> items = new ArrayList<>();
    private float cl, ct, cw, ch;                 // content box of the container
    /**
     * Rules in emission order, where later entries are drawn on top. merge() edits this list in
     * place.
     */
    private final List<Seg> out = new ArrayList<>();

    private int flow;                             // writing-mode flow; 0 needs no transposition
    private float pw, ph;                         // the container's own size, for transposing back
    /**
     * Original {x, y, w, h} of each item, allocated only when flow is non-zero.
     */
    private float[][] saved;
    /**
     * True only for instances from the fragment constructor. flex() then snaps line extents to the
     * recorded lines that hold them, instead of taking recorded lines by count.
     */
    private boolean fragment;
    /** Per item: its flex line and its position in that line, for fragments. */
    private final Map<Box, int[]> info = new IdentityHashMap<>();
    /**
     * Item counts of each whole-container flex line, set by ofFragment. When present, flex()
     * numbers lines and gaps as in the unfragmented container.
     */
    private int[] lineSizes;

    /** Map a physical rect into the writing mode's logical axes. */
    private float[] logical(float x, float y, float w, float h) {
        // Axes swap: the new x comes from y, mirrored against ph when flow is 3, and the new y
        // comes from x, mirrored against pw when flow is 1. Width and height swap as well.
        // Example: flow 1, pw 100, x 10, w 20 gives a logical y of 100 - 10 - 20 = 70.
        return new float[] {flow == 3 ? ph - y - h : y,
                flow == 1 ? pw - x - w : x, h, w};
    }

    /** Map a logical rule back out to a physical one (its rectangle and orientation). */
    private Seg physical(Seg g) {
        // WritingModes.px/py take the logical rectangle back to page coordinates. The thickness
        // stored in width is kept unchanged.
        float x = WritingModes.px(flow, pw, ph, g.x(), g.y(), g.w(), g.h()),
                y = WritingModes.py(flow, pw, ph, g.x(), g.y(), g.w(), g.h());
        // Transposed back: width and height swap and the orientation flips.
        return new Seg(x, y, g.h(), g.w(), !g.vertical(), g.color(), g.style(), g.width());
    }

    private GapRules(Box b, List<Box> its, float cl, float ct, float cw, float ch) {
        this.b = b;
        s = b.style;
        items.addAll(its);
        this.cl = cl;
        this.ct = ct;
        this.cw = cw;
        this.ch = ch;
        fragment = true;
    }

    /** Rules that ended in an overlap join; {@link #merge()} may extend them. */
    private final Set<Seg> joined =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Set by junctionEnd() or insetAt() when an end resolves to overlap-join, and cleared by the
     * next rule() call that reaches it.
     */
    private boolean joinHit;                // an end just resolved to overlap-join; the next rule takes it

    /**
     * Join collinear rules of the same paint where a joined rule overlaps the start of another joined one.
     * Grids and lanes are left as they are.
     */
    private void merge() {
        if (s.isGrid() || s.lanes) return;
        // For each joined rule a, looks for another joined rule c with the same paint on the same
        // track (cross position and thickness within 0.01) that starts inside a and ends beyond
        // it. The two become one rule. Example: vertical a over y 10..50 and c over 40..90 become
        // one rule over 10..90.
        for (int i = 0; i < out.size(); i++) {
            Seg a = out.get(i);
            if (!joined.contains(a)) continue;
            for (int j = 0; j < out.size(); j++) {
                Seg c = out.get(j);
                if (c == a || !joined.contains(c) || c.vertical() != a.vertical()
                        || c.color() != a.color() || c.style() != a.style()
                        || c.width() != a.width()) continue;
                boolean v = a.vertical();
                float a0 = v ? a.y() : a.x(), a1 = a0 + (v ? a.h() : a.w());
                float c0 = v ? c.y() : c.x(), c1 = c0 + (v ? c.h() : c.w());
                boolean same = v ? Math.abs(a.x() - c.x()) < 0.01f && Math.abs(a.w() - c.w()) < 0.01f
                        : Math.abs(a.y() - c.y()) < 0.01f && Math.abs(a.h() - c.h()) < 0.01f;
                // c must start at or after a's start and before a's end, and end past it. A rule
                // wholly inside a, or starting exactly at a's end, is left alone.
                if (!same || c0 < a0 || c0 >= a1 || c1 <= a1) continue;
                Seg m = v ? new Seg(a.x(), a0, a.w(), c1 - a0, true, a.color(), a.style(), a.width())
                        : new Seg(a0, a.y(), c1 - a0, a.h(), false, a.color(), a.style(), a.width());
                // a's slot is replaced before c is removed, and the merged rule stays joined, so
                // it can absorb a further rule on the next scan.
                out.set(i, m);
                joined.add(m);
                joined.remove(a);
                out.remove(j);
                // Removal shifts indices, so the scan restarts from the first rule. Each merge
                // shortens out by one, so the loop ends.
                i = -1;
                break;
            }
        }
    }

    private List<Seg> done() {
        // Merging compares coordinates in the logical frame, so it must run before rules are
        // mapped back.
        merge();
        if (flow == 0) return out;
        // Restoring the children here undoes the constructor's transposition. Skipping done()
        // would leave them in logical coordinates.
        for (int i = 0; i < saved.length; i++) {          // hand the boxes back untouched
            Box k = items.get(i);
            k.x = saved[i][0]; k.y = saved[i][1]; k.w = saved[i][2]; k.h = saved[i][3];
        }
        List<Seg> phys = new ArrayList<>();               // map the rules back to page space
        for (Seg g : out) phys.add(physical(g));
        return phys;
    }

    /**
     * Rules inside fragment {@code j} of {@code n} of a fragmented flex container, or null where this pass
     * does not apply. Each item, or each of its column pieces, belongs to the fragment holding its centre;
     * the pieces in fragment {@code j} are ruled as stand-in boxes.
     *
     * @param q one rectangle per fragment, four floats each (x, y, w, h)
     */
    static List<Seg> ofFragment(Box b, float[] q, int j, int n) {
        Style s = b.style;
        // Returns null unless this is a non-lanes flex container in horizontal writing: any
        // transposing flow, or a non-zero wmode, rules this pass out.
        if (!(s.isFlex() && !s.lanes) || s.physical == null && s.flow != 0 || s.wmode != 0) return null;
        // Per item: {fragment, x, y, w, h} of each piece, relative to its fragment.
        Map<Box, List<float[]>> where = new IdentityHashMap<>();
        // Uses the same item filter as the constructor, so fragment pieces come from the same
        // children a whole-container pass would use.
        for (Box k : b.kids) {
            if (k.kind != Box.Kind.ELEMENT || k.style.absolute || k.style.isNone()
                    || !((k.w > 0) | (k.h > 0))) continue;
            // colFrags holds four floats per column piece (x and y offsets from the item, then
            // width and height). Fewer than four entries means the item is one piece.
            boolean cut = k.colFrags != null && k.colFrags.length >= 4;
            int pieces = cut ? k.colFrags.length / 4 : 1;
            List<float[]> ps = new ArrayList<>();
            for (int i = 0; i < pieces; i++) {
                float x = k.x, y = k.y, w = k.w, h = k.h;
                if (cut) {
                    x += k.colFrags[i * 4];
                    y += k.colFrags[i * 4 + 1];
                    w = k.colFrags[i * 4 + 2];
                    h = k.colFrags[i * 4 + 3];
                }
                // A piece goes to the first fragment whose rectangle holds its centre, within
                // 0.01. A centre exactly on a shared edge goes to the lower-numbered fragment, and
                // a piece whose centre lies in no fragment is dropped.
                float cx = x + w / 2, cy = y + h / 2;
                for (int f = 0; f < n; f++) {
                    float qx = q[f * 4], qy = q[f * 4 + 1];
                    if (cx >= qx - 0.01f && cx < qx + q[f * 4 + 2] + 0.01f
                            && cy >= qy - 0.01f && cy < qy + q[f * 4 + 3] + 0.01f) {
                        // Stored as {fragment index, x, y relative to that fragment, w, h}. The
                        // index is a float and is read back with an int cast.
                        ps.add(new float[] {f, x - qx, y - qy, w, h});
                        break;
                    }
                }
            }
            where.put(k, ps);
        }
        List<Box> its = new ArrayList<>();
        Map<Box, int[]> info = new IdentityHashMap<>();
        // Each item keeps its line and position within the whole container's flex lines.
        int[] sizes = new int[b.flexLines == null ? 0 : b.flexLines.size()];
        Map<Box, int[]> at = new IdentityHashMap<>();
        if (b.flexLines != null)
            for (int li = 0; li < sizes.length; li++)
                for (Box k : b.flexLines.get(li))
                    if (where.containsKey(k)) at.put(k, new int[] {li, sizes[li]++});
        for (var e : where.entrySet())
            for (float[] p : e.getValue()) {
                if ((int) p[0] != j) continue;
                Box pc = piece(e.getKey(), p[1], p[2], p[3], p[4]);
                its.add(pc);
                if (at.containsKey(e.getKey())) info.put(pc, at.get(e.getKey()));
            }
        // Row direction: an item of a line present here but with no piece here stands in over the
        // line's extent in this fragment.
        if (s.isRow() && b.flexLines != null)
            for (List<Box> line : b.flexLines) {
                // lo and hi gather the vertical extent of this line's pieces inside fragment j. If
                // none of them is here, lo stays above hi and the line is skipped.
                float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
                List<Box> gone = new ArrayList<>();
                for (Box k : line) {
                    List<float[]> ps = where.get(k);
                    if (ps == null) continue;
                    boolean here = false;
                    for (float[] p : ps)
                        if ((int) p[0] == j) {
                            here = true;
                            lo = Math.min(lo, p[2]);
                            hi = Math.max(hi, p[2] + p[4]);
                        }
                    // An item of this line with pieces only in other fragments counts as gone.
                    if (!here && !ps.isEmpty()) gone.add(k);
                }
                if (lo > hi) continue;
                for (Box k : gone) {
                    float[] p = where.get(k).get(0);
                    // A gone item stands in at the x of its first piece and over the line's
                    // vertical extent here. This keeps main-axis neighbours in place, so rules
                    // between them still show in this fragment.
                    Box pc = piece(k, p[1], lo, p[3], hi - lo);
                    its.add(pc);
                    info.put(pc, at.get(k));
                }
            }
        // Column direction: a line with no piece in this fragment stands in over the fragment's full height.
        if (!s.isRow() && b.flexLines != null) {
            // Height of fragment j, which a column line absent from this fragment stands in over.
            float qh = q[j * 4 + 3];
            for (List<Box> line : b.flexLines) {
                // lo and hi gather the horizontal extent of the line's pieces across all
                // fragments, not just this one.
                float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
                boolean here = false;
                for (Box k : line) {
                    List<float[]> ps = where.get(k);
                    if (ps == null || ps.isEmpty()) continue;
                    for (float[] p : ps) {
                        if ((int) p[0] == j) here = true;
                        lo = Math.min(lo, p[1]);
                        hi = Math.max(hi, p[1] + p[3]);
                    }
                }
                if (here || lo >= hi) continue;
                Box pc = piece(line.get(0), lo, 0f, hi - lo, qh);
                its.add(pc);
                int[] first = at.get(line.get(0));
                // A line whose first item has no recorded line gets no info entry, which turns off
                // global numbering below.
                if (first != null) info.put(pc, new int[] {first[0], -1});
            }
        }
        // Only the first fragment carries the container's top inset and only the last its bottom one.
        float top = j == 0 ? b.contentTop() : 0, bottom = q[j * 4 + 3]
                - (j == n - 1 ? b.border(2) + b.pad(2) : 0);
        GapRules g = new GapRules(b, its, b.contentLeft(), top, b.w - b.insetX(), bottom - top);
        g.flow = 0;
        if (b.flexLines != null && info.size() == its.size()) {
            g.info.putAll(info);
            g.lineSizes = sizes;
        }
        // Columns always come before rows here, so row rules paint on top regardless of
        // rule-overlap.
        g.columns();
        g.rows();
        return g.done();
    }

    /** A stand-in child at a fragment of the one it was cut from. */
    private static Box piece(Box k, float x, float y, float w, float h) {
        Box p = new Box(Box.Kind.ELEMENT, k.tag, k.key, null);
        p.setStyle(k.style);
        p.x = x;
        p.y = y;
        p.w = w;
        p.h = h;
        return p;
    }

    /** Inset of one cap end, resolved against the content box's extent along the rule. */
    static float capInset(Box b, boolean column, boolean start) {
        // For column rules the inset resolves against the content height, and for row rules
        // against the content width, each taken from this instance's content box.
        GapRules g = new GapRules(b);
        float v = g.inset(column ? "column" : "row", start ? "cap-start" : "cap-end", column ? g.ch : g.cw);
        g.done();
        return v;
    }

    /** Whether this grid or flex container draws any gap rule. */
    static boolean wanted(Box b) {
        Style s = b.style;
        // Only element boxes that are grid or flex containers qualify. Either axis having a
        // drawable rule style is enough.
        if (b.kind != Box.Kind.ELEMENT || !(s.isGrid() || s.isFlex())) return false;
        return drawn(s, "column") || drawn(s, "row");
    }

    /**
     * Rules for one multicol fragment. Column rules go to {@code cols}; row rules go to {@code rowsOut} as
     * {@code [row, x, y, w, h]}, to be drawn with {@link #multicolRow}.
     *
     * @param stride from one column origin to the next
     * @param rows   per row {top, height, bottom, ...}; a NaN bottom means no row gap follows it
     * @param ri     index of the first row rule
     * @return the index after the last row rule
     */
    static int multicolRows(Box b, float stride, float gap, int n,
                            float[][] rows, boolean[][] filled,
                            int ri, List<Seg> cols, List<float[]> rowsOut) {
        GapRules g = new GapRules(b);
        int nr = rows.length;
        // colOn and rowOn gate every visibility entry below, so an axis with no drawable style
        // yields no rules.
        boolean colOn = drawn(g.s, "column"), rowOn = drawn(g.s, "row");
        // Visibility keywords; columns default to `between`, rows to `all`.
        String gv = g.declared("column-rule-visibility-items", "rule-visibility-items");
        // An empty or normal visibility keyword becomes between for column rules and all for row
        // rules.
        gv = gv.isEmpty() || gv.equals("normal") ? "between" : gv;
        String rv = g.declared("row-rule-visibility-items", "rule-visibility-items");
        rv = rv.isEmpty() || rv.equals("normal") ? "all" : rv;
        // Column rules join over rows only with `none`; row rules join across columns unless `intersection`.
        boolean joinC = g.mode("column").equals("none");
        // breakR is true unless the row break mode is intersection. When true, a row rule extends
        // over consecutive columns that show it.
        boolean breakR = !g.mode("row").equals("intersection");
        // Whether a column rule shows at each row and boundary.
        boolean[][] colShown = new boolean[nr][n];
        for (int r = 0; r < nr; r++)
            for (int j = 1; j < n; j++) {
                boolean a = filled[r][j - 1], z = filled[r][j];
                // all shows the rule whenever colOn. around needs either neighbour filled, and any
                // other keyword needs both. Example: filled {true, false} at boundary 1 shows
                // under around but not under between.
                colShown[r][j] = colOn && (!gv.equals("all") && !gv.equals("around") ? a && z : a || z || gv.equals("all"));
            }
        // Whether a row rule shows below each row in each column.
        boolean[][] rowShown = new boolean[nr][n];
        for (int r = 0; r + 1 < nr; r++) {
            // Rows whose bottom is NaN have no gap after them, so their row-rule entries stay
            // false.
            if (Float.isNaN(rows[r][2])) continue;
            for (int j = 0; j < n; j++) {
                boolean a = filled[r][j], z = filled[r + 1][j];
                // Visibility here is per column below row r. all always shows, around needs either
                // row filled, and any other keyword needs both.
                rowShown[r][j] = rowOn && (rv.equals("all") || (rv.equals("around") ? a || z : a && z));
            }
        }
        // A column's joins follow the row rule's width; a row's joins follow the column rule's.
        float crw = g.widthOf("column", 0, Math.max(1, n - 1));
        float rrw = g.widthOf("row", 0, 1);

        for (int j = 1; j < n; j++) {
            // The column gap sits just before column j's origin. Example: cl 0, stride 110, gap
            // 10, j 1 gives a gap from x 100 to 110.
            float x = g.cl + j * stride - gap;
            for (int r = 0; r < nr; r++) {
                if (!colShown[r][j]) continue;
                int z = r;
                // Extends z through rows that have a gap after them, as long as the next row also
                // shows a rule at this boundary.
                if (joinC) while (z + 1 < nr && !Float.isNaN(rows[z][2]) && colShown[z + 1][j]) z++;
                float a = rows[r][0], e = rows[z][0] + rows[z][1];
                // A junction at the top needs a row gap above row r and a row rule below row r - 1
                // in either column beside this boundary.
                boolean jA = r > 0 && !Float.isNaN(rows[r - 1][2])
                        && (rowShown[r - 1][j - 1] || rowShown[r - 1][j]);
                boolean jZ = z + 1 < nr && !Float.isNaN(rows[z][2])
                        && (rowShown[z][j - 1] || rowShown[z][j]);
                // gA and gZ are the sizes of the row gaps at the two ends, or 0 where there is no
                // gap.
                float gA = r > 0 && !Float.isNaN(rows[r - 1][2]) ? rows[r][0] - rows[r - 1][2] : 0;
                float gZ = z + 1 < nr && !Float.isNaN(rows[z][2]) ? rows[z + 1][0] - rows[z][2] : 0;
                // overlap-join gives a negative inset, which lengthens the rule. Example: gA 20
                // and rrw 4 give -(10 + 2), so the rule starts 12 above row r's top.
                a += g.mcInset("column", jA ? "junction-start" : "cap-start", gA, jA, rrw);
                e -= g.mcInset("column", jZ ? "junction-end" : "cap-end", gZ, jZ, rrw);
                if (e > a) {
                    // The style index counts boundaries from the right in rtl, so pick() applies
                    // list values in visual order.
                    Seg sg = g.rule("column", g.s.rtl ? n - 1 - j : j - 1, n - 1, x, a, gap, e - a, true);
                    if (sg != null) cols.add(sg);
                }
                // Rows already covered by a joined run are skipped.
                r = z;
            }
        }

        // ri numbers row rules across successive calls. It rises once per row with a gap after it,
        // even when no rule shows there.
        for (int r = 0; r + 1 < nr; r++) {
            if (Float.isNaN(rows[r][2])) {
                // A row with a positive fourth value still takes a row index.
                if (rows[r].length > 3 && rows[r][3] > 0) ri++;
                continue;
            }
            // The row gap runs from row r's bottom to row r + 1's top.
            float y = rows[r][2], h = rows[r + 1][0] - y;
            for (int j = 0; j < n; j++) {
                if (!rowShown[r][j]) continue;
                int z = j;
                if (breakR) while (z + 1 < n && rowShown[r][z + 1]) z++;
                // The span covers columns j through z. It starts at the content left or column j's
                // origin, and ends at the content right edge for the last column or else at column
                // z's end before its gap.
                float a = j == 0 ? g.cl : g.cl + j * stride,
                        e = z == n - 1 ? g.cl + g.cw : g.cl + z * stride + stride - gap;
                // A junction is only where a column rule shows at this boundary.
                boolean jA = j > 0 && (colShown[r][j] || colShown[r + 1][j]),
                        jZ = z < n - 1 && (colShown[r][z + 1] || colShown[r + 1][z + 1]);
                // In rtl the left end is the row rule's end.
                String l = g.s.rtl ? "end" : "start", rt = g.s.rtl ? "start" : "end";
                // The cross gap for an inset at this end is the column gap only when a column lies
                // before it.
                a += g.mcInset("row", (jA ? "junction-" : "cap-") + l, j > 0 ? gap : 0, jA, crw);
                e -= g.mcInset("row", (jZ ? "junction-" : "cap-") + rt,
                        z < n - 1 ? gap : 0, jZ, crw);
                // Row rules are not painted here. They are recorded as {row index, x, y, w, h} so
                // the caller can paint them later through multicolRow.
                if (e > a) rowsOut.add(new float[] {ri, a, y, e - a, h});
                j = z;
            }
            ri++;
        }
        g.done();
        return ri;
    }

    /**
     * A multicol row rule, over {@code count} rows.
     *
     * @param q {@code [row, x, y, w, h]}
     */
    static Seg multicolRow(Box b, float[] q, int count) {
        // count is clamped to at least 1 so pick() always has at least one gap to cycle over. The
        // rule is centred vertically in the recorded gap height.
        GapRules g = new GapRules(b);
        Seg r = g.rule("row", (int) q[0], Math.max(1, count),
                q[1], q[2], q[3], q[4], false);
        g.done();
        return r;
    }

    /**
     * Inset of one end of a multicol rule. At a junction, {@code overlap-join} reaches back over half the
     * crossing gap and half the crossing rule.
     */
    private float mcInset(String axis, String part, float cross, boolean junction,
                          float crossRule) {
        // Longhands win over shorthands: the axis-specific part, then the axis shorthand, then the
        // generic part, then the generic shorthand.
        String v = declared(axis + "-rule-inset-" + part, axis + "-rule-inset",
                "rule-inset-" + part, "rule-inset");
        if (v.isEmpty()) return 0;
        String[] t = CssWords.splitSpaces(v);
        // With two words, the second applies to end parts and the first to start parts.
        String one = t.length > 1 && part.endsWith("end") ? t[1] : t[0];
        if (one.equalsIgnoreCase("overlap-join"))
            return junction ? -(cross / 2 + crossRule / 2) : 0;
        Length len = Length.parse(one, s.fontSize, Style.DEFAULT_FONT_SIZE, s.units());
        // Lengths resolve against the crossing gap size. An unparsable word gives 0.
        return len == null ? 0 : len.resolveOr(cross, 0);
    }

    /** Whether the container draws rules on this axis at all. */
    private static boolean drawn(Style s, String axis) {
        // A style counts as drawn when its first word is not none, or when it is a comma list that
        // CssWords.listOf does not match against none and hidden. So for "none, solid" only the
        // second test can succeed.
        String st = s.get(axis + "-rule-style");
        return (!st.isEmpty() && !first(st).equals("none"))
                || (st.contains(",") && !CssWords.listOf(st, "none", "hidden"));
    }

    private static String first(String v) {
        // The first token, split on spaces and commas and lowercased, so "None, solid" gives
        // "none".
        return CssWords.splitSpacesCommas(v.trim())[0].toLowerCase(Locale.ROOT);
    }

    static List<Seg> of(Box b) {
        GapRules g = new GapRules(b);
        // Grids that are not lanes take the two-axis grid path. Flex and lanes go through
        // columns() and rows().
        if (b.style.isGrid() && !b.style.lanes) { g.gridAll(); return g.done(); }
        // Rules emitted later are drawn on top: rows over columns unless `column-over-row`.
        boolean rowsOver = !b.style.get(I_RULE_OVERLAP).trim().equals("column-over-row");
        // The axis emitted second paints over the first.
        if (rowsOver) { g.columns(); g.rows(); } else { g.rows(); g.columns(); }
        return g.done();
    }

    /** Split a value on commas that are not inside parentheses. */
    private static List<String> list(String v) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        // Runs one character past the end with a synthetic comma, so the last part is flushed.
        // Commas inside parentheses are kept, so "repeat(2, a, b), c" yields "repeat(2, a, b)" and
        // "c".
        for (int i = 0; i <= v.length(); i++) {
            char c = i < v.length() ? v.charAt(i) : ',';
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                String t = v.substring(start, i).trim();
                // Blank parts from doubled or trailing commas are dropped.
                if (!t.isEmpty()) parts.add(t);
                start = i + 1;
            }
        }
        return parts;
    }

    /**
     * The value for gap {@code i} of {@code n}: without {@code repeat(auto, ...)} values apply cyclically;
     * with it, values before it apply from the start, values after it from the end, and the auto values
     * fill the middle. {@code repeat(k, ...)} expands to {@code k} copies.
     */
    private static String pick(String v, int i, int n, String initial) {
        // head holds values before the first auto repeat, tail those after it, and auto the
        // repeated values.
        List<String> head = new ArrayList<>(), tail = new ArrayList<>();
        List<String> auto = null;
        for (String p : list(v)) {
            String l = p.toLowerCase(Locale.ROOT);
            // Detection is case-insensitive on the prefix. The inner text goes through list()
            // again: the first entry is the count and the rest are the values.
            if (l.startsWith("repeat(") && p.endsWith(")")) {
                List<String> a = list(p.substring(7, p.length() - 1));
                if (a.isEmpty()) continue;
                String count = a.get(0).trim().toLowerCase(Locale.ROOT);
                List<String> vals = a.subList(1, a.size());
                // Only the first auto repeat is kept. Later ones are skipped entirely.
                if (count.equals("auto")) { if (auto == null) auto = new ArrayList<>(vals); continue; }
                // A numeric repeat appends its values up to count times, stopping once the target
                // list already holds more than n entries, so a large count stays bounded.
                if (CssWords.digits(count))
                    for (int r = Integer.parseInt(count);
                         r > 0 && (auto == null ? head : tail).size() < n + 1; r--)
                        (auto == null ? head : tail).addAll(vals);
            } else (auto == null ? head : tail).add(p);
        }
        // Example: "thin, thick" for gap 3 gives head.get(3 % 2), which is thick.
        if (auto == null)                                   // no auto-repeat: simple cycle
            return head.isEmpty() ? initial : head.get(i % head.size());
        if (i < head.size()) return head.get(i);
        // When head and tail together cover every gap, gaps past them take the initial value.
        if (head.size() + tail.size() >= n)                  // everything defined: ends = tail
            return i - head.size() < tail.size() ? tail.get(i - head.size()) : initial;
        // Example: "a, repeat(auto, b), c" with n 5: gap 0 is a, gap 4 is c (fromEnd 0), and gaps
        // 1 to 3 cycle through auto, giving b.
        int fromEnd = n - 1 - i;                             // auto pads the middle
        if (fromEnd < tail.size()) return tail.get(tail.size() - 1 - fromEnd);
        return auto.isEmpty() ? initial : auto.get((i - head.size()) % auto.size());
    }

    private Length ruleLength(String axis, int i, int n, float root) {
        // A missing width defaults to 3px. Keywords map through BorderStyles.widthWord.
        // Font-relative units use the unzoomed font size, and the whole length is then scaled by
        // zoom, so zoom applies once.
        Length len = Length.parse(BorderStyles.widthWord(pick(s.get(axis + "-rule-width"), i, n, "3px")),
                s.fontSize / s.zoom, root, s.units());
        return len == null || s.zoom == 1 ? len : len.scaled(s.zoom);
    }

    private float widthOf(String axis, int i, int n) {
        // A style that does not draw gives width 0, so junction math treats that rule as absent. A
        // negative style code is clamped to 0 before the draws test.
        String st = pick(s.get(axis + "-rule-style"), i, n, "none").toLowerCase(Locale.ROOT);
        if (!BorderStyles.draws(Math.max(0, BorderStyles.code(st)))) return 0;
        Length len = ruleLength(axis, i, n, 16);
        return len == null ? 0 : Math.max(0, len.resolveOr(0, 0));
    }

    /** The rule for gap {@code i} of {@code n}, centred in the given gap rectangle, or null if it paints nothing. */
    private Seg rule(String axis, int i, int n, float x, float y, float w, float h, boolean vertical) {
        // The style code is picked per gap, so a list value can switch individual gaps off.
        String st = pick(s.get(axis + "-rule-style"), i, n, "none").toLowerCase(Locale.ROOT);
        int code = BorderStyles.code(st);
        if (!BorderStyles.draws(Math.max(0, code))) return null;
        float root = Style.DEFAULT_FONT_SIZE;
        Length len = ruleLength(axis, i, n, root);
        // Percent widths resolve against 0, and a negative result is clamped to 0.
        float width = len == null ? 0 : Math.max(0, len.resolveOr(0, 0));
        int color = Colors.parse(pick(s.get(axis + "-rule-color"), i, n, "currentcolor"), s.color);
        // A zero width or fully transparent colour paints nothing, and null tells callers to skip
        // the rule.
        if (width <= 0 || Colors.alpha(color) == 0) return null;
        // Reading and clearing the flag here ties an overlap-join end to the rule it produced,
        // which merge() may later extend.
        boolean hit = joinHit;
        joinHit = false;
        if (vertical) {
            // The rule is centred across the gap. Example: gap width 10 and rule width 4 shift x
            // by 3.
            x += (w - width) / 2;
            w = width;
        } else {
            y += (h - width) / 2;
            h = width;
        }
        Seg g = new Seg(x, y, w, h, vertical, color, code, width);
        if (hit) joined.add(g);
        return g;
    }

    /** The first non-blank declared value among {@code names}, trimmed, or "". */
    private String declared(String... names) {
        for (String n : names) {
            // Reads only declared props, so a name counts when it holds non-blank text. Leading
            // and trailing spaces are trimmed.
            String v = s.props.get(n);
            if (v != null && !v.isBlank()) return v.trim();
        }
        return "";
    }

    private float inset(String axis, String part, float base) {
        String one = insetWord(axis, part);
        if (one.isEmpty()) return 0;
        // Lengths resolve against base, and an unparsable word gives 0.
        Length len = Length.parse(one, s.fontSize, Style.DEFAULT_FONT_SIZE, s.units());
        return len == null ? 0 : len.resolveOr(base, 0);
    }

    /** The inset word for one end; a two-value inset gives the end its second value. */
    private String insetWord(String axis, String part) {
        String v = declared(axis + "-rule-inset-" + part, axis + "-rule-inset",
                "rule-inset-" + part, "rule-inset");
        if (v.isEmpty()) return "";
        String[] t = CssWords.splitSpaces(v);
        // "10px 20px" gives 10px to start parts and 20px to end parts. A single word serves both.
        return t.length > 1 && part.endsWith("end") ? t[1] : t[0];
    }

    /**
     * A junction end: {@code j} holds the crossing gap's size and the crossing rule's width (NaN if none).
     * {@code overlap-join} reaches across half of both.
     */
    private float junctionEnd(String axis, boolean start, float pos, float[] j) {
        String part = start ? "junction-start" : "junction-end";
        String w = insetWord(axis, part);
        // Without overlap-join, the end moves inward by the inset, resolved against the crossing
        // gap size in j[0].
        if (!w.equals("overlap-join"))
            return start ? pos + inset(axis, part, j[0]) : pos - inset(axis, part, j[0]);
        // With no crossing rule there is nothing to join, so the end stays put.
        if (Float.isNaN(j[1])) return pos;
        joinHit = true;
        // Example: crossing gap 10 and crossing rule 2 push the end 6 outward, past the gap's
        // middle by half the rule.
        float join = (j[0] + j[1]) / 2;
        return start ? pos - join : pos + join;
    }

    private String mode(String axis) {
        String v = declared(axis + "-rule-break", "rule-break");
        // An unset break mode reads as normal, which neither joins across gaps nor breaks at
        // intersections in the passes.
        return v.isEmpty() ? "normal" : v;
    }

    private boolean blocked(float x, float y, float w, float h) {
        // Overlap is strict with a 0.01 tolerance, so an item only touching the rectangle's edge
        // does not block it.
        float e = 0.01f;
        for (Box k : items) if (k.x < x + w - e && k.x + k.w > x + e
                && k.y < y + h - e && k.y + k.h > y + e) return true;
        return false;
    }

    private void run(String axis, int i, int n, float gapAt, float gapSize,
                     float a, float z, boolean capA, boolean capZ, float[] joinA, float[] joinZ) {
        boolean v = axis.equals("column");
        // A cap end moves by the cap inset resolved against 0, so percentages add nothing. A
        // junction end goes through junctionEnd() with that side's crossing gap and rule width.
        a = capA ? a + inset(axis, "cap-start", 0) : junctionEnd(axis, true, a, joinA);
        z = capZ ? z - inset(axis, "cap-end", 0) : junctionEnd(axis, false, z, joinZ);
        if (z <= a) return;
        // Column rules sit at x gapAt with width gapSize. Row rules sit at y gapAt with height
        // gapSize.
        Seg g = v ? rule(axis, i, n, gapAt, a, gapSize, z - a, true)
                : rule(axis, i, n, a, gapAt, z - a, gapSize, false);
        if (g != null) out.add(g);
    }

    private void columns() {
        if (!drawn(s, "column")) return;
        // Lanes containers take the lane pass; every other caller here is flex.
        if (s.lanes) lanes("column");
        else flex("column");
    }

    private void rows() {
        if (!drawn(s, "row")) return;
        if (s.lanes) lanes("row");
        else flex("row");
    }

    /** An item's extent along its lane: its area if known, else its box. */
    private float[] laneRange(Box k, boolean lanesCol) {
        // areaS and areaE are offsets from the content origin along the lane. When they are
        // unknown (NaN), the box's own extent is used.
        if (!Float.isNaN(k.areaS))
            return lanesCol ? new float[] {ct + k.areaS, ct + k.areaE} : new float[] {cl + k.areaS, cl + k.areaE};
        return lanesCol ? new float[] {k.y, k.y + k.h} : new float[] {k.x, k.x + k.w};
    }

    /** The lowest and highest live rank among the tracks an item spans, or null if none is live. */
    private static int[] ranks(Box k, int[] rank, int nt) {
        int lo = Integer.MAX_VALUE, hi = -1;
        // Walks tracks from the lower to the higher of laneFirst and laneLast, ignoring any past
        // nt. Gone tracks have rank -1 and are skipped.
        for (int t = Math.min(k.laneFirst, k.laneLast); t <= Math.max(k.laneFirst, k.laneLast) && t < nt; t++)
            if (rank[t] >= 0) {
                lo = Math.min(lo, rank[t]);
                hi = Math.max(hi, rank[t]);
            }
        return hi < 0 ? null : new int[] {lo, hi};
    }

    /** The gap after rank {@code p} and the width of its rule (NaN if none), for a junction there. */
    private float[] laneJoin(boolean lc, Integer[] ord, int p, float[] ls, float[] le) {
        if (p >= 0 && p + 1 < ord.length) {
            // The style index counts from the far end when listFar holds, matching the numbering
            // laneGap uses.
            int g = listFar(lc) ? ord.length - 2 - p : p;
            float rule = widthOf(lc ? "column" : "row", g, ord.length - 1);
            // The gap runs from the end of rank p's track to the start of rank p + 1's track. A
            // non-drawing rule reads as NaN so junctionEnd keeps the end in place.
            return new float[] {ls[ord[p + 1]] - le[ord[p]], rule > 0 ? rule : Float.NaN};
        }
        return new float[] {0, Float.NaN};
    }

    private static float[] from(float w, float[] v) {
        float[] out = new float[v.length];
        // Example: w 300 and v {0, 100} give {300, 200}.
        for (int i = 0; i < v.length; i++) out[i] = w - v[i];
        return out;
    }

    private boolean listFar(boolean columns) {
        // Lists count from the far end when the layout swaps the flow or, for column lanes, when
        // the text is rtl, but not both.
        return LanesLayout.flowSwap(b, columns) ^ (columns && s.rtl);
    }

    /**
     * Lanes: rules between lanes run along them, broken by spanning items; rules across a lane run between
     * consecutive items of that lane.
     */
    private void lanes(String axis) {
        Grid.Lines gl = b.gridLines;
        if (gl == null) return;
        boolean lc = b.lanesCol;
        // Only column lanes in rtl are mirrored, and only without transposition.
        boolean mirror = lc && s.rtl && flow == 0;
        float[] starts = lc ? gl.colStart() : gl.rowStart(), ends = lc ? gl.colEnd() : gl.rowEnd();
        // Mirrored tracks start where they used to end, measured from the right. Example: cw 300
        // and a track from 0 to 100 become 200 to 300.
        float[] ls = mirror ? from(cw, ends) : starts, le = mirror ? from(cw, starts) : ends;
        int nt = ls.length;
        if (nt == 0) return;
        float oAcross = lc ? cl : ct, oAlong = lc ? ct : cl, alongExtent = lc ? ch : cw;
        Integer[] ord = new Integer[nt];
        for (int t = 0; t < nt; t++) ord[t] = t;
        List<Integer> live = new ArrayList<>();
        boolean[] gone = lc ? b.goneCols : b.goneRows;
        // Tracks marked gone drop out. Tracks beyond the gone array are kept.
        for (int t = 0; t < nt; t++) if (gone == null || t >= gone.length || !gone[t]) live.add(t);
        ord = live.toArray(new Integer[0]);
        // Live tracks are ordered by start position, so ranks follow the visual order, not the
        // track numbering.
        Arrays.sort(ord, (p1, q1) -> Float.compare(ls[p1], ls[q1]));
        int[] rank = new int[nt];
        Arrays.fill(rank, -1);
        for (int r = 0; r < ord.length; r++) rank[ord[r]] = r;
        // gridAxis is true for rules that run along the lanes, between them. The other axis gets
        // rules across each lane.
        boolean gridAxis = axis.equals("column") == lc;
        boolean reverse = s.get(I_GRID_LANES_DIRECTION).contains("fill-reverse");
        int[] logical = new int[nt];
        boolean far = gridAxis && listFar(lc);
        for (int t = 0; t < nt; t++)
            if (rank[t] >= 0) logical[t] = far ? ord.length - 1 - rank[t] : rank[t];
        float lo = oAlong, hi = oAlong + alongExtent;
        float sLo = Float.POSITIVE_INFINITY, sHi = Float.NEGATIVE_INFINITY;
        for (Box k : items) {
            float[] r = laneRange(k, lc);
            sLo = Math.min(sLo, r[0]);
            sHi = Math.max(sHi, r[1]);
        }
        // When stacking is unset, the range starts at the content edge and grows to hold the
        // items' whole span. Otherwise it becomes exactly the items' span.
        if (sLo <= sHi && LanesLayout.stackUnset(s, lc, reverse)) hi = Math.max(hi, lo + sHi - sLo);
        else if (sLo <= sHi) { lo = sLo; hi = sHi; }
        LaneGeo q = new LaneGeo(lc, ls, le, ord, rank, logical, oAcross, lo, hi, reverse);
        if (!gridAxis) { laneStack(axis, q); return; }
        float stackRule = widthOf(lc ? "row" : "column", 0, 1);
        // NaN marks no crossing rule, so overlap-join ends stay where they are.
        if (stackRule <= 0) stackRule = Float.NaN;
        String bv = mode(axis);
        String vv = declared(axis + "-rule-visibility-items", "rule-visibility-items");
        // brk is 1 for none, 2 for intersection and 0 otherwise. vis is 2 for between, 1 for
        // around and 0 otherwise. LaneSegments.pieces receives both as these codes.
        int brk = bv.equals("none") ? 1 : bv.equals("intersection") ? 2 : 0;
        int vis = vv.equals("between") ? 2 : vv.equals("around") ? 1 : 0;
        LaneSegments.Lane[] in = laneInputs(q);
        // One pass per pair of adjacent live ranks, so n live lanes get n - 1 gaps.
        for (int p = 0; p + 1 < ord.length; p++) laneGap(axis, q, p, stackRule, brk, vis, in);
    }

    /** Lane geometry shared by the lane passes. */
    private record LaneGeo(boolean lc, float[] ls, float[] le, Integer[] ord,
                           int[] rank, int[] logical, float oAcross,
                           float lo, float hi, boolean reverse) {}

    /** Per live lane, in rank order: its boxes, marks and empty stretches. */
    private LaneSegments.Lane[] laneInputs(LaneGeo q) {
        boolean lc = q.lc();
        int nl = q.ord().length;
        float gap = b.lanesGap;
        // sign is -1 when the fill runs backwards, with the rtl flip for row lanes XORed in.
        // Negating positions then turns the fill order into increasing numbers.
        float sign = q.reverse() ^ (!lc && s.rtl) ? -1 : 1;
        LaneSegments.Lane[] out = new LaneSegments.Lane[nl];
        List<List<float[]>> placed = new ArrayList<>();
        for (int r = 0; r < nl; r++) {
            out[r] = new LaneSegments.Lane();
            placed.add(new ArrayList<>());
        }
        float origin = Float.POSITIVE_INFINITY;
        for (Box k : items) {
            int[] rr = ranks(k, q.rank(), q.ls().length);
            if (rr == null) continue;
            float[] area = laneRange(k, lc);
            // b0 and b1 are the item's box along the lane and g0 and g1 across it. fs and fe are
            // its area in fill coordinates.
            float b0 = lc ? k.y : k.x, b1 = b0 + (lc ? k.h : k.w),
                    g0 = lc ? k.x : k.y, g1 = g0 + (lc ? k.w : k.h),
                    fs = sign > 0 ? area[0] : -area[1],
                    fe = sign > 0 ? area[1] : -area[0];
            // origin is the earliest fill start over all items. A lane whose first item begins
            // later gets an empty stretch before it.
            origin = Math.min(origin, fs);
            for (int r = rr[0]; r <= rr[1]; r++) {
                LaneSegments.Lane l = out[r];
                int t = q.ord()[r];
                if (k.laneFirst != k.laneLast) {          // a spanning item
                    // A spanning item adds marks one gap beyond each end of its box, tagged 1.
                    l.marks.add(new float[] {b0 - gap, 1});
                    l.marks.add(new float[] {b1 + gap, 1});
                }
                // The box counts in a lane only if it actually overlaps that track across the
                // lane, since a span can cover tracks it does not physically reach.
                if (g0 < q.oAcross() + q.le()[t] && g1 > q.oAcross() + q.ls()[t]) {
                    l.boxes.add(new float[] {b0, b1});
                    if (k.laneSpace > 0) {
                        l.marks.add(new float[] {b0, 2});
                        l.marks.add(new float[] {b1, 3});
                    }
                }
                // Every track in the span records the item's fill range and laneSpace for
                // laneOpenings, whether or not the box overlapped it.
                placed.get(r).add(new float[] {fs, fe, k.laneSpace});
            }
        }
        for (int r = 0; r < nl; r++)
            laneOpenings(out[r], placed.get(r), origin, gap, sign);
        // LaneSegments.keep receives the lanes with the along-lane range and the gap.
        LaneSegments.keep(out, q.lo(), q.hi(), gap);
        return out;
    }

    /** A lane's empty stretches and the marks midway between consecutive items, along the fill direction. */
    private static void laneOpenings(LaneSegments.Lane l, List<float[]> placed, float origin, float gap, float sign) {
        final float inf = Float.POSITIVE_INFINITY;
        // A lane with no items is empty along its whole length.
        if (placed.isEmpty()) { l.empty.add(new float[] {-inf, inf}); return; }
        // Sorting by fill start puts consecutive items next to each other.
        placed.sort((u, v) -> Float.compare(u[0], v[0]));
        float reach = placed.get(0)[0];
        if (reach > origin + 0.01f) emptyForward(l, -inf, reach - gap, sign);
        for (int i = 0; i < placed.size(); i++) {
            float[] x = placed.get(i);
            float[] y = i + 1 < placed.size() ? placed.get(i + 1) : null;
            if (y != null)
                l.marks.add(new float[] {sign * (y[0] - gap / 2), 0});
            if (x[2] > 0) continue;                  // an item with lane space opens no stretch
            // After the last item the lane is empty to infinity. Between items it is empty only
            // where the distance is more than one gap, with a 0.01 tolerance.
            if (y == null) emptyForward(l, x[1], inf, sign);
            else if (y[0] - gap > x[1] + 0.01f) emptyForward(l, x[1], y[0] - gap, sign);
        }
    }

    /** An empty stretch, forward from {@code from} to {@code to}, in the list's own direction. */
    private static void emptyForward(LaneSegments.Lane l, float from, float to, float sign) {
        // In reversed lists the stretch is negated and its ends swap, so from 5 and to 20 become
        // {-20, -5}.
        l.empty.add(sign > 0 ? new float[] {from, to} : new float[] {-to, -from});
    }

    /** The rule pieces in the gap after rank {@code p}, broken where items span it. */
    private void laneGap(String axis, LaneGeo q, int p,
                         float stack, int brk, int vis, LaneSegments.Lane[] boxes) {
        float[] ls = q.ls(), le = q.le();
        Integer[] ord = q.ord();
        int nt = ls.length;
        int ta = ord[p], tb = ord[p + 1];
        // The gap ends at the nearest track starting after this one ends.
        float nextAt = ls[tb];
        for (int t = 0; t < nt; t++)
            if (t != ta && ls[t] >= le[ta] - 0.001f) nextAt = Math.min(nextAt, ls[t]);
        float size = nextAt - le[ta];
        float gap = b.lanesGap;
        List<float[]> blocks = new ArrayList<>();
        for (Box k : items) {
            int[] rr = ranks(k, q.rank(), nt);
            // Items spanning both ranks p and p + 1 block the gap between them, widened by one gap
            // on each side.
            if (rr == null || rr[0] > p || rr[1] < p + 1) continue;
            float b0 = q.lc() ? k.y : k.x, b1 = b0 + (q.lc() ? k.h : k.w);
            blocks.add(new float[] {b0 - gap, b1 + gap});
        }
        // The smaller of the two tracks' style indices numbers this gap, whichever way the list
        // runs.
        int idx = Math.min(q.logical()[ta], q.logical()[tb]);
        // Each piece is {from, to, cap at start, cap at end, crossing gap at start, crossing gap
        // at end}. The crossing rule width is stackRule at both ends.
        for (float[] c : LaneSegments.pieces(boxes[p], boxes[p + 1], blocks, q.lo(), q.hi(), gap, brk, vis))
            run(axis, idx, ord.length - 1, q.oAcross() + le[ta], size, c[0], c[1],
                    c[2] > 0, c[3] > 0, new float[] {c[4], stack}, new float[] {c[5], stack});
    }

    /** Rules across each lane between consecutive items; the first pass counts them, the second draws. */
    private void laneStack(String axis, LaneGeo q) {
        boolean lc = q.lc(), reverse = q.reverse();
        float[] ls = q.ls(), le = q.le();
        Integer[] ord = q.ord();
        int[] rank = q.rank();
        int nt = ls.length;
        float oAcross = q.oAcross();
        boolean flowFar = reverse ^ (!lc && s.rtl);
        float gap = b.lanesGap;
        // Without a lane gap there is no room between items, so nothing is drawn across lanes.
        if (gap <= 0) return;
        int[] seen = new int[nt];
        List<Box> sorted = new ArrayList<>(items);
        // Items are sorted in fill order: by start ascending, or by end descending when the fill
        // runs backwards.
        sorted.sort((u, v) -> flowFar
                ? Float.compare(laneRange(v, lc)[1], laneRange(u, lc)[1])
                : Float.compare(laneRange(u, lc)[0], laneRange(v, lc)[0]));
        int[] total = new int[nt];
        // The first pass counts the rules per track so that pick() knows n. The second pass emits
        // them, numbered by seen[t].
        for (int pass = 0; pass < 2; pass++) {
            float[] prev = new float[nt];
            Arrays.fill(prev, flowFar ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY);
            Arrays.fill(seen, 0);
            for (Box k : sorted) {
                float[] r = laneRange(k, lc);
                int lo = Math.min(k.laneFirst, k.laneLast), hi = Math.max(k.laneFirst, k.laneLast);
                for (int t = lo; t <= hi && t < nt; t++) {
                    // A rule goes before this item in track t only when an earlier item exists
                    // there and this item starts at least one gap after that item's end, within
                    // 0.01.
                    boolean has = flowFar
                            ? prev[t] < Float.POSITIVE_INFINITY && r[1] + gap <= prev[t] + 0.01f
                            : prev[t] > Float.NEGATIVE_INFINITY && r[0] - gap >= prev[t] - 0.01f;
                    if (has) {
                        if (pass == 0) total[t]++;
                        else run(axis, seen[t]++, total[t],
                                flowFar ? r[1] : r[0] - gap, gap, oAcross + ls[t], oAcross + le[t],
                                rank[t] <= 0, rank[t] >= ord.length - 1,
                                laneJoin(lc, ord, rank[t] - 1, ls, le),
                                laneJoin(lc, ord, rank[t], ls, le));
                    }
                    // prev keeps the furthest reach so far in each spanned track, whether or not a
                    // rule was drawn.
                    prev[t] = flowFar ? Math.min(prev[t], r[0]) : Math.max(prev[t], r[1]);
                }
            }
        }
    }

    /** One axis of a grid's rules: tracks along the rule (a) and across it (x). */
    private static final class Geo {
        /**
         * aS and aE are track edges along the rule, xS and xE those across it. o1 and o2 are the
         * content origins across and along. n is the number of gaps, one fewer than the across
         * tracks.
         */
        float[] aS, aE, xS, xE;
        float o1, o2;
        int n;
        String axis;
        boolean col;
        boolean broken, none;
        /** For each gap and track, whether a rule shows there. */
        boolean[][] pres;
        /** For each gap and track, whether no item covers the gap there. */
        boolean[][] free;
        /** Maximal runs: gap, track from, track to (inclusive). */
        List<int[]> runs = new ArrayList<>();
    }

    /**
     * Column rules run along rows, so their along tracks are rows and their across tracks are
     * columns. Row rules are the reverse. Gone tracks are removed first.
     */
    private Geo geo(String axis) {
        Grid.Lines gl = b.gridLines;
        if (gl == null || !drawn(s, axis)) return null;
        Geo g = new Geo();
        g.axis = axis;
        boolean col = g.col = axis.equals("column");
        g.aS = live(col ? gl.rowStart() : gl.colStart(), col ? b.goneRows : b.goneCols);
        g.aE = live(col ? gl.rowEnd() : gl.colEnd(), col ? b.goneRows : b.goneCols);
        g.xS = live(col ? gl.colStart() : gl.rowStart(), col ? b.goneCols : b.goneRows);
        g.xE = live(col ? gl.colEnd() : gl.rowEnd(), col ? b.goneCols : b.goneRows);
        g.o1 = col ? cl : ct;
        g.o2 = col ? ct : cl;
        // Grid.of supplies an inward shift per axis, applied to interior edges by shrink().
        Grid.Inherit ix = Grid.of(b, col), ia = Grid.of(b, !col);
        g.xS = shrink(g.xS, ix, true);
        g.xE = shrink(g.xE, ix, false);
        g.aS = shrink(g.aS, ia, true);
        g.aE = shrink(g.aE, ia, false);
        g.n = g.xS.length - 1;
        g.broken = mode(axis).equals("intersection");
        g.none = mode(axis).equals("none");
        // Returns null when there is no gap between across tracks or no track to run along.
        return g.n >= 1 && g.aS.length != 0 ? g : null;
    }

    /** The gaps between a grid's live rows, as {@code {prevEnd, nextStart}} pairs. */
    static float[] rowGaps(Box b) {
        Grid.Lines gl = b.gridLines;
        if (gl == null || !b.style.isGrid()) return new float[0];
        float[] s = ownRows(b, live(gl.rowStart(), b.goneRows), true),
                e = ownRows(b, live(gl.rowEnd(), b.goneRows), false);
        // n is the number of row gaps. Example: rows 0..50 and 60..100 give {50, 60}.
        int n = Math.max(0, Math.min(s.length - 1, e.length));
        float[] o = new float[2 * n];
        for (int i = 0; i < n; i++) { o[2 * i] = e[i]; o[2 * i + 1] = s[i + 1]; }
        return o;
    }

    /** Row edges shifted as {@link #shrink} does for the grid's rows. */
    static float[] ownRows(Box b, float[] v, boolean start) {
        return shrink(v, Grid.of(b, false), start);
    }

    /** Move every interior edge inward by {@code in.d()}: the first start and the last end are unmoved. */
    private static float[] shrink(float[] v, Grid.Inherit in, boolean start) {
        // Example: d 2 turns starts {0, 60} into {0, 62} and ends {50, 100} into {48, 100}.
        if (in == null || in.d() == 0) return v;
        float[] o = v.clone();
        for (int i = 0; i < o.length; i++)
            if (start ? i > 0 : i < o.length - 1) o[i] += start ? in.d() : -in.d();
        return o;
    }

    /** Fill {@code q.pres} and {@code q.free}: whether a rule shows, and whether the cells clear it. */
    private void gridPresent(Geo q) {
        boolean col = q.col;
        String axis = q.axis;
        float[] aS = q.aS, aE = q.aE, xS = q.xS, xE = q.xE;
        float o1 = q.o1, o2 = q.o2;
        String vis = declared(axis + "-rule-visibility-items", "rule-visibility-items");
        vis = vis.isEmpty() ? "all" : vis;
        boolean none = mode(axis).equals("none");
        q.pres = new boolean[q.n][];
        q.free = new boolean[q.n][];
        for (int g = 0; g < q.n; g++) {
            float gs = xE[g], size = xS[g + 1] - xE[g];
            boolean[] present = q.pres[g] = new boolean[aS.length];
            boolean[] free = q.free[g] = new boolean[aS.length];
            // Between two zero-size across tracks, the gap shows no rule anywhere.
            if (xE[g] == xS[g] && xS[g + 1] == xE[g + 1]) continue;
            for (int t = 0; t < aS.length; t++) {
                // free tests the cell where gap g crosses along track t.
                free[t] = !blocked(col ? o1 + gs : o2 + aS[t], col ? o2 + aS[t] : o1 + gs,
                        col ? size : aE[t] - aS[t], col ? aE[t] - aS[t] : size);
                // With break mode none, the rule shows even across items. Otherwise an item in the
                // cell hides it.
                present[t] = none || free[t];
                if (!present[t] || vis.equals("all")) continue;
                // before and after test the cells of the across tracks on each side of the gap.
                // between needs both occupied, and other keywords than all need either.
                boolean before = blocked(col ? o1 + xS[g] : o2 + aS[t], col ? o2 + aS[t] : o1 + xS[g],
                        col ? xE[g] - xS[g] : aE[t] - aS[t], col ? aE[t] - aS[t] : xE[g] - xS[g]);
                boolean after = blocked(col ? o1 + xS[g + 1] : o2 + aS[t], col ? o2 + aS[t] : o1 + xS[g + 1],
                        col ? xE[g + 1] - xS[g + 1] : aE[t] - aS[t], col ? aE[t] - aS[t] : xE[g + 1] - xS[g + 1]);
                present[t] = vis.equals("between") ? before && after : before || after;
            }
        }
    }

    /**
     * Collect {@code q.runs}: maximal stretches of present tracks per gap. With {@code intersection} a run
     * also breaks where the other axis's gap is free on either side.
     */
    private void gridRuns(Geo q, Geo other) {
        boolean col = q.col;
        float[] aS = q.aS, aE = q.aE, xS = q.xS, xE = q.xE;
        float o1 = q.o1, o2 = q.o2;
        boolean broken = q.broken;
        for (int g = 0; g < q.n; g++) {
            float gs = xE[g], size = xS[g + 1] - xE[g];
            boolean[] present = q.pres[g];
            int t = 0;
            while (t < aS.length) {
                if (!present[t]) { t++; continue; }
                int u = t;
                // A run extends to the next track unless an item blocks the gap between the two
                // tracks here (ignored under none).
                while (u + 1 < aS.length && present[u + 1]
                        && (q.none || !crossingBlocked(col, o1 + gs, o2, aE[u], aS[u + 1], size))
                        && (!broken || other != null
                        && !other.free[u][g] && !other.free[u][g + 1])) u++;
                q.runs.add(new int[] {g, t, u});
                t = u + 1;
            }
        }
    }

    /** The width of the crossing rule here, or -1 if none: a visible run of another rule meets this one. */
    private float crossing(Geo other, int gap, int g) {
        if (other == null) return -1;
        for (int[] r : other.runs)
            if (r[0] == gap && r[1] <= g + 1 && r[2] >= g) return Math.max(0, widthOf(other.axis, gap, other.n));
        return -1;
    }

    /** Both axes of a grid; rows are drawn over columns unless {@code rule-overlap} is {@code column-over-row}. */
    private void gridAll() {
        Geo c = geo("column"), r = geo("row");
        // Both presence tables are filled before any runs, because gridRuns reads the other axis's
        // free table.
        if (c != null) gridPresent(c);
        if (r != null) gridPresent(r);
        // Runs are collected on both axes before emission, because crossing() reads the other
        // axis's runs.
        if (c != null) gridRuns(c, r);
        if (r != null) gridRuns(r, c);
        boolean rowsOver = !b.style.get(I_RULE_OVERLAP).trim().equals("column-over-row");
        if (rowsOver) { if (c != null) gridEmit(c, r); if (r != null) gridEmit(r, c); }
        else { if (r != null) gridEmit(r, c); if (c != null) gridEmit(c, r); }
    }

    /** Emit the runs, insetting each end as a cap at the grid edge or a junction where a crossing rule meets it. */
    private void gridEmit(Geo q, Geo other) {
        String axis = q.axis;
        boolean col = q.col;
        int na = q.aS.length;
        for (int[] run : q.runs) {
            int g = run[0], t = run[1], u = run[2];
            float gs = q.xE[g], size = q.xS[g + 1] - q.xE[g];
            float a = q.o2 + q.aS[t], z = q.o2 + q.aE[u];
            for (int side = 0; side < 2; side++) {
                boolean start = side == 0;
                // The start end meets the along gap before track t and the end meets the one after
                // track u.
                int gap = start ? t - 1 : u;
                boolean edge = start ? t == 0 : u == na - 1;
                // Grid edges are caps and get cw -1. Elsewhere cw is the crossing rule's width, or
                // -1 when no rule crosses.
                float cw = edge ? -1 : crossing(other, gap, g);
                boolean junction = cw >= 0;
                // The along gap's edges. Its size is the base for length insets and its midpoint
                // the centre for overlap-join.
                float from = edge ? 0 : q.o2 + q.aE[Math.min(gap, na - 1)],
                        to = edge ? 0 : q.o2 + q.aS[Math.min(gap + 1, na - 1)];
                float at = insetAt(axis, start, junction, start ? a : z, to - from, (from + to) / 2, cw);
                // `overlap-join` with no other axis drawn: the end reaches the middle of the gap, short of
                // it by a quarter of this rule's width.
                if (!edge && !junction && other == null && to > from
                        && insetValue(axis, "junction-" + (start != (axis.equals("row") && s.rtl)
                        ? "start" : "end")).equals("overlap-join")) {
                    // Example: a gap from 100 to 110 and an own width of 4 place a start end at
                    // 105 - 1 = 104.
                    float own = widthOf(axis, col && s.rtl ? q.n - 1 - g : g, q.n);
                    at = (from + to) / 2 + (start ? -own / 4 : own / 4);
                }
                if (start) a = at; else z = at;
            }
            if (z <= a) continue;
            // Column rules in rtl are numbered from the right for pick().
            int idx = col && s.rtl ? q.n - 1 - g : g;
            Seg s = col
                    ? rule(axis, idx, q.n, q.o1 + gs, a, size, z - a, true)
                    : rule(axis, idx, q.n, a, q.o1 + gs, z - a, size, false);
            if (s != null) out.add(s);
        }
    }

    /**
     * One end of a rule after its cap or junction inset. For rows in rtl, start and end swap.
     * {@code overlap-join} at a junction reaches across half the crossing rule from the gap's centre.
     */
    private float insetAt(String axis, boolean start, boolean junction, float pos,
                          float base, float centre, float cross) {
        // For row rules in rtl, start and end keywords swap, so the property names follow the
        // inline direction.
        String v = insetValue(axis, (junction ? "junction-" : "cap-")
                + (start != (axis.equals("row") && s.rtl) ? "start" : "end"));
        if (v.equals("overlap-join")) {
            // The flag is raised only when a real crossing rule has some width, so merge()
            // considers only those ends.
            if (junction && cross > 0) joinHit = true;
            // At a junction the end reaches the gap's centre plus half the crossing rule. Example:
            // centre 105 and cross 4 put a start end at 103. At a cap, overlap-join leaves it in
            // place.
            return junction ? centre + (start ? -cross / 2 : cross / 2) : pos;
        }
        Length len = Length.parse(v, s.fontSize, Style.DEFAULT_FONT_SIZE, s.units());
        float d = len == null ? 0 : len.resolveOr(base, 0);
        // Lengths resolve against base and move the end inward from pos.
        return start ? pos + d : pos - d;
    }

    private String insetValue(String axis, String part) {
        // Only the axis-specific longhand is read here, and an unset value counts as 0.
        String v = s.props.get(axis + "-rule-inset-" + part);
        return v == null || v.isBlank() ? "0" : v.trim();
    }

    /** The entries whose track is not marked gone. */
    private static float[] live(float[] v, boolean[] gone) {
        if (gone == null) return v;
        int n = 0;
        // A first pass counts the live entries so the output array is sized exactly. Entries past
        // the gone array are kept.
        for (int i = 0; i < v.length; i++) if (i >= gone.length || !gone[i]) n++;
        float[] o = new float[n];
        int j = 0;
        for (int i = 0; i < v.length; i++) if (i >= gone.length || !gone[i]) o[j++] = v[i];
        return o;
    }

    private boolean crossingBlocked(boolean col, float gapAt, float o2, float from, float to, float size) {
        // Tests the cell where the gap at gapAt crosses the along gap from `from` to `to`.
        return col ? blocked(gapAt, o2 + from, size, to - from) : blocked(o2 + from, gapAt, to - from, size);
    }

    /**
     * Flex rules: between items of a line on the main axis, and between lines on the cross axis. Lines are
     * found by cross-axis overlap of the items.
     */
    private void flex(String axis) {
        boolean rowDir = s.isRow();
        // between is true for main-axis rules between items of a line: column rules in a row flex,
        // row rules in a column flex.
        boolean between = axis.equals("column") == rowDir;
        // In a row flex, rtl flips the main axis once more on top of a reversed direction.
        boolean mainReversed = s.flexDirection.reverse() ^ (rowDir && s.rtl);
        List<List<Box>> lines = new ArrayList<>();
        float[][] span = new float[items.size()][2];
        // Each item joins the first line whose cross span it overlaps by more than 0.01, and that
        // line's span then grows. Example: items at y 0..20, 5..25 and 40..60 form two lines.
        for (Box k : items) {
            float lo = rowDir ? k.y : k.x, hi = rowDir ? k.y + k.h : k.x + k.w;
            int at = -1;
            for (int j = 0; j < lines.size() && at < 0; j++)
                if (lo < span[j][1] - 0.01f && hi > span[j][0] + 0.01f) at = j;
            if (at < 0) {
                at = lines.size();
                lines.add(new ArrayList<>());
                span[at][0] = lo;
                span[at][1] = hi;
            }
            lines.get(at).add(k);
            span[at][0] = Math.min(span[at][0], lo);
            span[at][1] = Math.max(span[at][1], hi);
        }
        // Lines are ordered by their first item's cross position.
        lines.sort((p1, q1) -> rowDir ? Float.compare(p1.get(0).y, q1.get(0).y)
                : Float.compare(p1.get(0).x, q1.get(0).x));
        String other = axis.equals("column") ? "row" : "column";
        boolean crossDrawn = drawn(s, other);
        int nl = lines.size();
        // With line info from a fragment, lines are numbered as in the whole container.
        boolean glob = lineSizes != null && lineSizes.length > 0;
        int NL = glob ? lineSizes.length : nl;
        int[] gl = new int[nl];
        for (int j = 0; j < nl; j++) {
            gl[j] = j;
            if (glob) {
                int[] in = info.get(lines.get(j).get(0));
                // With global info, a line takes its number in the whole container, flipped for
                // wrap-reverse.
                gl[j] = in == null ? j : s.wrapReverse ? NL - 1 - in[0] : in[0];
            }
        }
        float[] lo = new float[nl], hi = new float[nl];
        for (int j = 0; j < nl; j++) {
            List<Box> l = lines.get(j);
            lo[j] = Float.POSITIVE_INFINITY;
            hi[j] = Float.NEGATIVE_INFINITY;
            for (Box k : l) {
                lo[j] = Math.min(lo[j], rowDir ? k.y : k.x);
                hi[j] = Math.max(hi[j], rowDir ? k.y + k.h : k.x + k.w);
            }
            // Items within a line are ordered along the main axis so adjacent pairs bound each
            // gap.
            l.sort((p1, q1) -> rowDir ? Float.compare(p1.x, q1.x) : Float.compare(p1.y, q1.y));
        }
        // Where the layout recorded the lines' positions and sizes, use those as the lines' extents.
        if (fragment && !rowDir && b.lineAt != null && b.lineSize != null) {
            for (int j = 0; j < nl; j++) {
                // In a column-direction fragment, each line snaps to the recorded line whose range
                // holds its midpoint.
                float mid = (lo[j] + hi[j]) / 2 - cl;
                for (int t = 0; t < b.lineAt.length; t++)
                    if (mid >= b.lineAt[t] - 0.01f && mid <= b.lineAt[t] + b.lineSize[t] + 0.01f) {
                        lo[j] = cl + b.lineAt[t];
                        hi[j] = lo[j] + b.lineSize[t];
                        break;
                    }
            }
        } else if (!fragment && b.lineAt != null && b.lineSize != null && b.lineAt.length == nl) {
            float origin = rowDir ? ct : cl;
            Integer[] at = new Integer[nl];
            for (int j = 0; j < nl; j++) at[j] = j;
            // Outside fragments, recorded lines are used only if their count matches. They are
            // sorted by position and assigned in order, matching the sorted lines.
            Arrays.sort(at, (p1, q1) -> Float.compare(b.lineAt[p1], b.lineAt[q1]));
            for (int j = 0; j < nl; j++) {
                lo[j] = origin + b.lineAt[at[j]];
                hi[j] = lo[j] + b.lineSize[at[j]];
            }
        }
        // m0 and m1 bound the content box along the main axis, which cross-axis rules span.
        float m0 = rowDir ? cl : ct, m1 = m0 + (rowDir ? cw : ch);
        if (between) {
            // Rules between items of a line, numbered across all lines.
            int n = 0;
            // before[j] counts the main-axis gaps of all lines earlier in numbering order.
            // Example: line sizes {3, 2} give before {0, 2} and n 3.
            int[] before = new int[NL];
            for (int q = 0; q < NL; q++) {
                int j = s.wrapReverse ? NL - 1 - q : q;
                before[j] = n;
                n += Math.max(0, (glob ? lineSizes[q] : lines.get(j).size()) - 1);
            }
            for (int j = 0; j < nl; j++) {
                List<Box> l = lines.get(j);
                float a = lo[j], z = hi[j];
                // Junctions with cross rules apply only where the neighbouring line here is also
                // its neighbour in global numbering.
                boolean up = j > 0 && gl[j - 1] == gl[j] - 1;
                boolean down = j < nl - 1 && gl[j + 1] == gl[j] + 1;
                float crossW = up && crossDrawn ? widthOf(other, gl[j] - 1, NL - 1) : 0;
                // At a junction the base is the gap between lines and the centre its midpoint.
                // Otherwise the end is a cap inset against base 0.
                if (up && crossDrawn) a = insetAt(axis, true, true, a, a - hi[j - 1], (a + hi[j - 1]) / 2, crossW);
                else a = insetAt(axis, true, false, a, 0, a, 0);
                if (down && crossDrawn)
                    z = insetAt(axis, false, true, z, lo[j + 1] - z, (z + lo[j + 1]) / 2,
                            widthOf(other, gl[j], NL - 1));
                else z = insetAt(axis, false, false, z, 0, z, 0);
                if (z <= a) continue;
                for (int i = 0; i + 1 < l.size(); i++) {
                    Box p = l.get(i), q = l.get(i + 1);
                    float from = rowDir ? p.x + p.w : p.y + p.h;
                    float to = rowDir ? q.x : q.y;
                    // Items that overlap along the main axis leave no gap and get no rule.
                    if (to < from) continue;
                    int idx = before[gl[j]] + (mainReversed ? l.size() - 2 - i : i);
                    if (glob) {
                        // Only neighbours in the whole line get a rule, numbered by their place there.
                        int[] ip = info.get(p), iq = info.get(q);
                        if (ip == null || iq == null || ip[1] < 0 || iq[1] < 0 || ip[0] != iq[0]) continue;
                        int sz = lineSizes[ip[0]];
                        int pp = mainReversed ? sz - 1 - ip[1] : ip[1];
                        int pq = mainReversed ? sz - 1 - iq[1] : iq[1];
                        // Items that are not next to each other in the whole line, such as those
                        // with a piece in another fragment between them, get no rule.
                        if (Math.abs(pp - pq) != 1) continue;
                        idx = before[gl[j]] + (mainReversed ? sz - 2 - Math.min(pp, pq) : Math.min(pp, pq));
                    }
                    Seg g = rowDir ? rule(axis, idx, n, from, a, to - from, z - a, true)
                            : rule(axis, idx, n, a, from, z - a, to - from, false);
                    if (g != null) out.add(g);
                }
            }
        } else {
            // Rules between consecutive lines, across the whole main extent.
            int n = NL - 1;
            boolean broken = mode(axis).equals("intersection");
            for (int i = 0; i < nl - 1; i++) {
                // Lines that overlap, or are not consecutive in global numbering, get no rule
                // between them.
                if (lo[i + 1] < hi[i] || gl[i + 1] != gl[i] + 1) continue;
                List<float[]> cuts = new ArrayList<>();
                if (broken) {
                    // With `intersection`, break at the item gaps of both lines, merged.
                    for (int side = 0; side < 2; side++) {
                        List<Box> l = lines.get(i + side);
                        for (int k = 0; k + 1 < l.size(); k++) {
                            Box p = l.get(k), q = l.get(k + 1);
                            float f = rowDir ? p.x + p.w : p.y + p.h;
                            float t = rowDir ? q.x : q.y;
                            // Gaps between items of either line, wider than 0.01, become cut
                            // candidates.
                            if (t > f + 0.01f) cuts.add(new float[] {f, t});
                        }
                    }
                    cuts.sort((u, v) -> Float.compare(u[0], v[0]));
                    List<float[]> merged = new ArrayList<>();
                    for (float[] c : cuts) {
                        float[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
                        // Overlapping or touching cuts merge, so one crossing gap yields one
                        // break.
                        if (last != null && c[0] <= last[1] + 0.01f) {
                            last[1] = Math.max(last[1], c[1]);
                            continue;
                        }
                        merged.add(new float[] {c[0], c[1]});
                    }
                    cuts = merged;
                }
                // Rule numbering follows global line order, reversed for wrap-reverse.
                int idx = s.wrapReverse ? n - 1 - gl[i] : gl[i];
                float at = hi[i], size = lo[i + 1] - hi[i];
                // Junction ends all use the first cross rule's width, whichever cut they meet.
                float cw0 = crossDrawn ? widthOf(other, 0, 1) : 0;
                float from = m0;
                for (int c = 0; c <= cuts.size(); c++) {
                    float to = c < cuts.size() ? cuts.get(c)[0] : m1;
                    // Segments run from one cut's end to the next cut's start. Tiny ones are
                    // dropped, except that with no cuts the full main extent is one segment.
                    if (to > from + 0.01f || cuts.isEmpty()) {
                        float a = from, z = to;
                        float[] before = c > 0 ? cuts.get(c - 1) : null;
                        float[] after = c < cuts.size() ? cuts.get(c) : null;
                        a = before != null && crossDrawn
                                ? insetAt(axis, true, true, a, before[1] - before[0], (before[0] + before[1]) / 2, cw0)
                                : insetAt(axis, true, false, a, 0, a, 0);
                        z = after != null && crossDrawn
                                ? insetAt(axis, false, true, z, after[1] - after[0], (after[0] + after[1]) / 2, cw0)
                                : insetAt(axis, false, false, z, 0, z, 0);
                        if (z > a) {
                            Seg g = rowDir ? rule(axis, idx, n, a, at, z - a, size, false)
                                    : rule(axis, idx, n, at, a, size, z - a, true);
                            if (g != null) out.add(g);
                        }
                    }
                    // The next segment begins after this cut.
                    if (c < cuts.size()) from = cuts.get(c)[1];
                }
            }
        }
    }

    private static boolean overlaps(Box p, Box q, boolean rowDir) {
        return rowDir ? p.y < q.y + q.h - 0.01f && q.y < p.y + p.h - 0.01f
                : p.x < q.x + q.w - 0.01f && q.x < p.x + p.w - 0.01f;
    }

    private void run(String axis, int i, int n, float gapAt, float gapSize,
                     float a, float z, boolean capA, boolean capZ, boolean vertical) {
        float base = axis.equals("column") ? ch : cw;
        a += inset(axis, "cap-start", base);
        z -= inset(axis, "cap-end", base);
        if (z <= a) return;
        Seg g = vertical ? rule(axis, i, n, gapAt, a, gapSize, z - a, true)
                : rule(axis, i, n, a, gapAt, z - a, gapSize, false);
        if (g != null) out.add(g);
    }

}
