/*
 * Decides where a multicolumn layout may cut a box, where a break is forced or avoided, and when
 * to open a column early so the end of a padded box, table or paragraph stays together. Static
 * predicates classify boxes by flow direction, containment, scrolling and flex or grid edges.
 * Instance methods read the shared ColumnLayout through lay, mainly its current column start
 * colStart and column height hc. The keep methods call lay.newCol(y) only when every fit test
 * passes. Every position test allows 0.01 of slack to absorb float rounding.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.BreakValue;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Overflow;
import dev.calbevel.armaweave.css.Style;

/**
 * Predicates that decide where a column fragment may be cut, where a break is
 * forced and where it is avoided, plus the moves that open a new column to keep
 * the end of a box together.
 */
final class ColumnBreaks {

    /**
     * Shared layout state: supplies the current column's start and height, the balancing and
     * out-of-flow flags, and receives every newCol call made here.
     */
    final ColumnLayout lay;

    ColumnBreaks(ColumnLayout lay) { this.lay = lay; }

    static boolean avoidWord(BreakValue v) { return v.avoidsColumn(); }

    /** Some box asks not to break in the gap between a and b. */
    static boolean avoidBetween(Box a, Box b) {
        // The first box is checked on its end side and the second on its start side, so either
        // side of the gap can veto the break.
        return ColumnFlows.avoidSide(a, false) || ColumnFlows.avoidSide(b, true);
    }

    /* ---------- flex/grid edge ---------- */

    /** The in-flow children on the start or end edge of a flex or grid box: for
     *  a grid the items whose row span begins at the first or ends at the last
     *  row, for a row flex the items of the first or last line in placement
     *  order, and otherwise the topmost or bottommost item of each line. */
    private static java.util.List<Box> edgeItems(Box b, boolean before) {
        java.util.List<Box> out = new java.util.ArrayList<>();
        if (b.style.isGrid()) {
            java.util.List<Box> in = flow(b.kids);
            int[][] sp = new int[in.size()][];
            // Starts beyond any real row so the first item always replaces it: MAX_VALUE when
            // looking for the smallest start row, -1 for the largest end row.
            int edge = before ? Integer.MAX_VALUE : -1;
            // When lanes run down, every item counts as sitting on both edges.
            for (int i = 0; i < sp.length; i++) {
                // Giving every item the span {0, 0} makes all of them tie for both the start and
                // the end edge.
                sp[i] = ColumnSim.lanesDown(b) ? new int[] {0, 0} : ColumnSim.rowSpan(b, in.get(i));
                edge = before ? Math.min(edge, sp[i][0]) : Math.max(edge, sp[i][1]);
            }
            // Ties are kept, so every item touching the edge row is returned; spans [0,1], [0,2],
            // [1,2] give the first two for the start edge and the last two for the end edge.
            for (int i = 0; i < sp.length; i++) if (sp[i][before ? 0 : 1] == edge) out.add(in.get(i));
            return out;
        }
        // For a row flex with placed lines, the edge is the whole line placed first or last, which
        // need not be the first or last line in the list.
        if (b.style.isRow() && b.flexLineAt != null) {
            Integer[] o = rowOrder(b);   // the first-/last-row edge by placement
            out.addAll(flow(b.flexLines.get(o[before ? 0 : o.length - 1])));
        } else {
            // Otherwise each line gives one item: the one with the smallest top, or with the
            // largest bottom for the end edge. On a tie the earlier item stays, and a line with no
            // in-flow items adds nothing.
            for (java.util.List<Box> l : b.flexLines) {
                Box e = null;
                for (Box k : flow(l))
                    if (e == null || (before ? k.y < e.y : k.y + k.h > e.y + e.h)) e = k;
                if (e != null) out.add(e);
            }
        }
        return out;
    }

    /** A box whose edge breaks are read from its flex or grid items. */
    private static boolean flexEdge(Box b) {
        // Only a flex element with at least one line, or a box whose grid rows are tracked, has
        // edge items worth scanning.
        return (b.kind == Box.Kind.ELEMENT && b.style.isFlex()
                && b.flexLines != null && !b.flexLines.isEmpty()) || ColumnSim.gridRows(b);
    }

    static boolean avoidEdge(Box b, boolean before) {
        // The box's own break-before or break-after word decides first. A flex or grid box is then
        // also avoided if any of its edge items avoids on that side.
        if (avoidWord(before ? b.style.breakBefore : b.style.breakAfter)) return true;
        if (!flexEdge(b)) return false;
        for (Box k : edgeItems(b, before)) if (ColumnFlows.avoidSide(k, before)) return true;
        return false;
    }

    /** Some in-flow descendant forces a break before or after itself. */
    boolean forced(java.util.List<Box> kids) {
        // Recurses through every in-flow descendant depth first, so a forced break anywhere in the
        // subtree counts, not only on an edge. Text and absolutely positioned boxes are skipped
        // together with their subtrees.
        for (Box k : kids) {
            if (k.kind == Box.Kind.TEXT || k.style.absolute) continue;
            if (ColumnLayout.forces(k.style.breakBefore) || ColumnLayout.forces(k.style.breakAfter) || forced(k.kids)) return true;
        }
        return false;
    }

    /** In-flow, non-text child - the shared filter for edge/forced scans. */
    static boolean flowKid(Box k) { return k.kind != Box.Kind.TEXT && (k.kind != Box.Kind.ELEMENT || !k.style.absolute); }

    /** Whether a forced break reaches the start or end edge of the box, either
     *  on the box itself or through its edge descendants: flex/grid containers
     *  recurse on their edge items, rows on all cells, tables and row groups on
     *  their topmost or bottommost part, other blocks on their first or last
     *  in-flow child, skipping floats. */
    boolean edge(Box b, boolean before) {
        // A forced word on the box itself wins at once, even if the box could not break inside.
        if (ColumnLayout.forces(before ? b.style.breakBefore : b.style.breakAfter)) return true;
        // Unbreakable boxes and layout containment stop the search, so a forced break buried
        // inside them never reaches this edge.
        if (!breakable(b) || b.style.containLayout) return false;
        java.util.List<Box> in = new java.util.ArrayList<>();
        // Floats are dropped so that the first and last entries are the first and last in-flow
        // blocks.
        for (Box k : b.kids) if (flowKid(k) && !Floats.is(k)) in.add(k);
        if (in.isEmpty()) return false;
        if (flexEdge(b)) {
            for (Box k : edgeItems(b, before)) if (edge(k, before)) return true;
            return false;
        }
        if (b.style.display == Display.TABLE_ROW) {
            // Every cell of a row shares its top and bottom, so a forced break on any cell reaches
            // the row's edge.
            for (Box k : in) if (edge(k, before)) return true;
            return false;
        }
        if (b.style.isTable() || b.style.isRowGroup()) {
            Box e = in.get(0);
            // Tables and row groups choose by placed position rather than list order. Only a
            // strictly smaller top or larger bottom replaces the choice, so on a tie the earlier
            // kid wins.
            for (Box k : in) if (before ? k.y < e.y : k.y + k.h > e.y + e.h) e = k;
            return edge(e, before);
        }
        // Plain blocks recurse into the first in-flow child for the start edge and into the last
        // for the end edge.
        return edge(in.get(before ? 0 : in.size() - 1), before);
    }

    /** Climbs from the box through block parents that have no content and no
     *  gap above it, returning the highest top a break can move to without
     *  going above the current column's start. */
    float breakTop(Box box, float ay) {
        // top begins at the box's absolute top and moves up by the child's offset at each step; ay
        // 300 with x.y 20 and no caption gives 280.
        float top = ay;
        // The climb stops at the multicol container or at the root.
        for (Box x = box; x.parent != null && x.parent != lay.placement.mc; x = x.parent) {
            Box p = x.parent;
            // A row group directly inside a table is the only case allowed to climb into a table.
            boolean grid = p.style.isTable() && x.style.isRowGroup();
            // Floats, non-element parents, and parents that are not block flow, hold inline
            // content or are tables end the climb. The row-group case is exempt from the last
            // three tests.
            if (p.kind != Box.Kind.ELEMENT || Floats.is(x)
                    || (!grid && (!ColumnPlace.blockFlow(p) || Layout.inlineContext(p) || p.style.isTable()))) break;
            for (Box k : p.kids) {            // any real preceding content blocks the climb
                if (k == x) break;
                // Captions before the row group are not content here; their height is paid for
                // through lead instead.
                if (grid && k.style != null && k.style.display == Display.TABLE_CAPTION) continue;
                if (!flowKid(k)) continue;
                // Near-zero-height blank inline kids are not real content and do not stop the
                // climb.
                if (k.h <= 0.01f && Layout.blankInline(k)) continue;
                return top;
            }
            // A row group also climbs over its table's top caption.
            float lead = grid ? p.capTop : 0;
            // Space left between the parent's content top and x, after removing x's positive top
            // margin and any caption height. With x.y 30, margin 10, contentTop 20 and no caption
            // the gap is 0, so the climb continues.
            float gap = x.y - Math.max(0, Layout.margin(x, 0, p.w)) - p.contentTop() - lead;
            if (gap > 0.01f) return top;
            // The parent's top in the same coordinates as ay.
            float pt = top - x.y + lead;
            // Never climb above the current column's start.
            if (pt < lay.colStart + 0.01f) return top;
            top = pt;
            // After crossing a caption the climb ends at the table.
            if (lead > 0) return top;
        }
        return top;
    }

    /** When a padded block overflows the column, starts a new column at its
     *  last element child if that child still fits in the current column and
     *  the rest of the block from there fits in one column. */
    void keepLastChild(Box box, float ay, int st0) {
        // pad is the inset below the content; without it there is nothing to keep together.
        float pad = box.insetY() - box.contentTop();
        // Proceeds only when there is padding, lay.st is still the size recorded as st0, the box
        // flows along the columns, and the box's bottom lies past the current column's end.
        if (pad <= 0.01f || lay.st.size() != st0 || !along(box)
                || ay + box.h - lay.colStart <= lay.hc + 0.01f) return;
        if (box.style.display != Display.BLOCK) return;
        Box lk = null;
        // Each match overwrites lk, so it ends as the last in-flow, non-float element child.
        for (Box c : box.kids) if (flowKid(c) && !Floats.is(c) && c.kind == Box.Kind.ELEMENT) lk = c;
        if (lk == null) return;
        // top is the child's absolute top; each fieldset wrapper step adds the inner child's
        // offset.
        float top = ay + lk.y;
        // A generated ::fieldset-content wrapper is looked through to its last element child.
        while (lk.generated && "::fieldset-content".equals(lk.tag)) {
            Box in = null;
            for (Box c : lk.kids) if (flowKid(c) && !Floats.is(c) && c.kind == Box.Kind.ELEMENT) in = c;
            if (in == null) break;
            lk = in;
            top += lk.y;
        }
        // The child must start below the column start, fit wholly in this column, and leave
        // everything from its top to the box's bottom within one column. With colStart 0, hc 500,
        // ay 100, box.h 600 and a child at 300 of height 100: top 400, 400+100 fits, 700-400 = 300
        // fits, so a new column opens at 400.
        if (top - lay.colStart <= 0.01f || top + lk.h - lay.colStart > lay.hc + 0.01f
                || ay + box.h - top > lay.hc + 0.01f) return;
        lay.newCol(top);
    }

    /** Starts a new column at the bottom inset of a padded, non-cloned box
     *  whose content ends inside the current column but whose inset does not. */
    void breakBeforeEnd(Box box, float ay) {
        // end is where the content stops, above the bottom inset; colEnd is the current column's
        // bottom.
        float pad = box.insetY() - box.contentTop(), end = ay + box.h - pad;
        float colEnd = lay.colStart + lay.hc;
        // Only the inset moves on: it must itself fit a column, the box must be along the flow and
        // not cloned, its bottom must pass colEnd, and the content end must lie between colStart
        // and colEnd. With colStart 0, hc 400, ay 0, box.h 420 and pad 30, end is 390 and the new
        // column starts there.
        if (pad <= 0.01f || pad > lay.hc + 0.01f || !along(box) || ColumnLayout.clone(box)
                || ay + box.h <= colEnd + 0.01f || end > colEnd + 0.01f || end <= lay.colStart + 0.01f) return;
        lay.newCol(end);
    }

    /** Moves a table's last row to a new column when the table overflows and
     *  that row fits in the current column, the table's rest from that row fits
     *  in one column, and no break is avoided before the row. */
    void keepEnd(Box t, float ay) {
        // A bottom caption is excluded, so only the table grid decides whether the table
        // overflows.
        float end = ay + t.h - t.capBottom;
        if (end - lay.colStart <= lay.hc + 0.01f) return;
        Box g = null;
        // g becomes the row group or direct row placed lowest; an equal y does not replace an
        // earlier pick.
        for (Box k : t.kids) {
            boolean part = k.kind == Box.Kind.ELEMENT && (k.style.isRowGroup() || k.style.display == Display.TABLE_ROW);
            if (part && (g == null || k.y > g.y)) g = k;
        }
        if (g == null) return;
        // A direct row is its own single-row list.
        java.util.List<Box> rows = g.style.isRowGroup() ? flow(g.kids) : java.util.List.of(g);
        if (rows.isEmpty()) return;
        Box r = rows.get(rows.size() - 1);
        // Row offsets are relative to their group, so the group's y is added only when r sits
        // inside g.
        float top = ay + (r == g ? 0 : g.y) + r.y;
        // For a direct row, the list used for the avoid check is rebuilt from all of the table's
        // direct rows.
        if (r == g) { rows = new java.util.ArrayList<>(); for (Box k : t.kids) if (k.kind == Box.Kind.ELEMENT && k.style.display == Display.TABLE_ROW) rows.add(k); }
        // Besides the three fit tests, a break avoided between the previous row and r blocks the
        // move; a table with a single row has no such gap to check.
        if (top > lay.colStart + 0.01f && top + r.h - lay.colStart <= lay.hc + 0.01f
                && end - top <= lay.hc + 0.01f && (rows.size() < 2 || !avoidBetween(rows.get(rows.size()-2), r)))
            lay.newCol(top);
    }

    /* ---------- classification ---------- */

    static boolean tableCol(Box k) {
        return k.kind == Box.Kind.ELEMENT
                && (k.style.display == Display.TABLE_COLUMN || k.style.display == Display.TABLE_COLUMN_GROUP);
    }

    /** The item carries a break-before or break-after other than auto, read
     *  from its specified values. */
    static boolean breakRules(Box k) {
        // Reads the raw property strings, not the parsed breakBefore and breakAfter, so any
        // specified word other than auto counts.
        return !k.style.get("break-before", "auto").equals("auto")
                || !k.style.get("break-after", "auto").equals("auto");
    }

    /** A definite, non-percentage height element item of a column flex laid
     *  along the column flow, which is not itself split. */
    static boolean rigidItem(Box k) {
        // In a wrapping column flex an item also qualifies only when it has no break rules, and
        // its flex-basis must be auto or intrinsic.
        Box p = k.parent;
        return p != null && p.style.isFlex() && !p.style.isRow() && along(p)
                && k.kind == Box.Kind.ELEMENT
                && (!p.style.wrapFlex || !breakRules(k))
                && (k.style.get("flex-basis", "auto").equals("auto") || k.style.basisIntrinsic)
                && !avoidWord(k.style.breakInside) && !monolith(k) && !ColumnLayout.clone(k)
                && !k.heightLen().isAuto() && k.heightLen().unit() != Length.Unit.PCT
                && !k.style.absolute;
    }

    /** Whether the box flows the same way as its nearest multicol ancestor,
     *  or has the default writing mode when there is none. */
    static boolean along(Box b) {
        // The walk starts at the box itself, so a multicol box always matches its own flow. With
        // no multicol ancestor, only writing mode 0 counts as along.
        for (Box p = b; p != null; p = p.parent)
            if (p.style != null && p.style.multicol())
                return Style.flowOf(p.style.wmode) == Style.flowOf(b.style.wmode);
        return b.style.wmode == 0;
    }

    /** An untransformed table with a definite height, laid along the column flow. */
    static boolean tableTail(Box b) {
        return b.style.display == Display.TABLE && !b.heightLen().isAuto() && along(b)
                && !b.style.transformed;
    }

    /** A row flex laid along the column flow whose lines have been placed. */
    static boolean flexRows(Box b){
        return b.style.isFlex() && b.style.isRow() && along(b) && b.flexLines != null && b.flexLineAt != null;
    }
    /** A column flex laid along the column flow with more than one line. */
    static boolean flexCols(Box b) {
        return b.style.isFlex() && !b.style.isRow() && along(b)
                && b.flexLines != null && b.flexLines.size() > 1;
    }

    /** True for the topmost in-flow item of any line after the first in a
     *  flexCols parent. */
    static boolean laterLineStart(Box k) {
        Box p = k.parent;
        if (p == null || p.kind != Box.Kind.ELEMENT || !flexCols(p)) return false;
        for (int i = 1; i < p.flexLines.size(); i++) {
            Box first = null;
            for (Box q : p.flexLines.get(i))
                if (flowKid(q) && (first == null || q.y < first.y)) first = q;
            if (first == k) return true;
        }
        return false;
    }

    /** In-flow children only. */
    static java.util.List<Box> flow(java.util.List<Box> l) {
        java.util.List<Box> in = new java.util.ArrayList<>();
        for (Box k : l) if (flowKid(k)) in.add(k);
        return in;
    }

    /** Flex line indices sorted by their placed position. */
    static Integer[] rowOrder(Box b) {
        // flexLineAt holds two floats per line, and the even slot is the sort key. The object sort
        // is stable, so lines at equal positions keep their list order.
        Integer[] o = new Integer[b.flexLines.size()];
        for (int i = 0; i < o.length; i++) o[i] = i;
        java.util.Arrays.sort(o, (p, q) -> Float.compare(
                b.flexLineAt[2 * p], b.flexLineAt[2 * q]));
        return o;
    }

    /** Whether the first child, skipping floats, abspos and blank text, is a <br>. */
    static boolean brFirst(Box box) {
        // Only the first remaining child is examined, and a box with no such child returns false.
        for (Box k : box.kids) {
            if (k.kind == Box.Kind.ELEMENT && (Floats.is(k) || k.style.absolute)) continue;
            if (k.kind == Box.Kind.TEXT && k.text != null && k.text.isBlank()) continue;
            return "br".equals(k.tag);
        }
        return false;
    }

    /** When a padded box overflows the column but its last line still fits,
     *  starts a new column at the first of its widow lines, provided enough
     *  orphan lines stay in the current column and the rest fits in one column. */
    void keepLast(Box box, float ay, float boxH, java.util.List<float[]> lines, int orphans, int widows) {
        // lines holds each line's top and bottom offsets from ay, in order. It must not be empty,
        // because the last entry is read before any check.
        int n = lines.size();
        float pad = box.insetY() - box.contentTop();
        float last = ay + lines.get(n - 1)[1];
        // A box whose content reaches below its last line, or one not along the flow, is left
        // alone.
        if (pad <= 0.01f || emptyTail(box, lines.get(n - 1)[1]) || !along(box)) return;
        // Acts only when the box overflows the column while its last line still ends inside it.
        if (ay + boxH - lay.colStart <= lay.hc + 0.01f || last - lay.colStart > lay.hc + 0.01f) return;
        int m = Math.max(0, n - Math.max(1, widows));
        float top = ay + lines.get(m)[0];
        int here = 0;
        // Only lines before m whose tops lie in the current column count as orphans; lines left in
        // earlier columns do not.
        for (int i = 0; i < m; i++) if (ay + lines.get(i)[0] >= lay.colStart - 0.01f) here++;
        // With orphans 2 and three lines here, the new column starts at line m's top as long as
        // the rest of the box fits one column.
        if (top > lay.colStart + 0.01f && here >= orphans && ay + boxH - top <= lay.hc + 0.01f)
            lay.newCol(top);
    }

    /** The box, less its inset, reaches below the bottom of its last line. */
    static boolean emptyTail(Box box, float lastBottom) {
        // Height less the bottom inset is the content bottom; beyond the slack it must exceed the
        // last line's bottom.
        return box.h - (box.insetY() - box.contentTop()) > lastBottom + 0.01f;
    }
    /** Keeps opening columns while the box still overflows the current one and
     *  that column reaches down to the box's last line. */
    void cutTail(boolean none, float ay, float boxH, float lastBottom) {
        // Each step opens the next column exactly at the current column's bottom. The hc guard
        // prevents working with a near-zero column, and a box of zero height or with none set
        // never cuts.
        float end = ay + boxH;
        while (!none && boxH > 0 && end - lay.colStart > lay.hc + 0.01f
                && lay.hc > 0.01f && lay.colStart + lay.hc >= ay + lastBottom - 0.01f) {
            lay.newCol(lay.colStart + lay.hc);
        }
    }

    /* ---------- parent categories ---------- */

    /** True when an element descendant of p carries a break-before or
     *  break-after, or a break-inside where p lays out a grid or column flex. */
    private static boolean itemBreaks(Box p) {
        // The col flag is fixed from p, so break-inside counts at any depth only when p itself is
        // a grid or column flex; break-before and break-after count for every element descendant.
        boolean col = p.style.isGrid() || p.style.flexDirection.column();
        for (Box k : p.kids) {
            if (k.kind != Box.Kind.ELEMENT) continue;
            if (k.style.breakBefore != BreakValue.AUTO || k.style.breakAfter != BreakValue.AUTO
                    || (col && k.style.breakInside != BreakValue.AUTO) || itemBreaks(k)) return true;
        }
        return false;
    }

    /** Whether the children of p may be cut as ordinary flow: not a table or
     *  table part other than a cell or caption, and not a grid with item breaks
     *  unless its rows are tracked. */
    private static boolean flowParent(Box p) {
        return (!p.style.isGrid() || ColumnSim.gridRows(p) || !itemBreaks(p))
                && !p.style.isTable()
                && (!p.style.display.tableOrPart()
                        || p.style.display == Display.TABLE_CELL
                        || p.style.display == Display.TABLE_CAPTION);
    }

    /**
     * The contain value is matched by substring, so a list such as "layout paint" also keeps the
     * box whole.
     */
    static boolean monolith(Box b) {
        // A box whose writing mode differs from its parent's is never split.
        if (b.parent != null && b.parent.style != null
                && (b.style.wmode == 0) != (b.parent.style.wmode == 0)) return true;
        // Size, strict, content or paint containment and hidden content keep the box whole.
        String c = b.style.get("contain", "none");
        if (c.contains("size") || c.contains("strict") || c.contains("content") || c.contains("paint")
                || "hidden".equals(b.style.get("content-visibility", "visible"))) return true;
        return false;
    }

    /** True when the box has no in-flow children: an inline context with no
     *  fragments, forced lines or floats, or only absolutely positioned kids. */
    private boolean noFlowKids(Box b) {
        // An inline context with no fragments still has flow if it forces a line or holds floats.
        // Otherwise, only absolutely positioned element kids may remain, and a box with no kids at
        // all returns true.
        if (Layout.inlineContext(b) && b.frags.isEmpty()) return !forcedLine(b) && lineFloats(b).isEmpty();
        for (Box k : b.kids) if (!(k.kind == Box.Kind.ELEMENT && k.style.absolute)) return false;
        return true;
    }

    static boolean absKids(Box b) {
        for (Box k : b.kids) if (k.kind == Box.Kind.ELEMENT && k.style.absolute) return true;
        return false;
    }

    /** Some absolutely positioned child is itself monolithic. */
    private static boolean monolithAbsKids(Box b) {
        for (Box k : b.kids)
            if (k.kind == Box.Kind.ELEMENT && k.style.absolute && monolith(k)) return true;
        return false;
    }

    /** A <br> child, or one inside a nested inline-level child. */
    static boolean forcedLine(Box b) {
        for (Box k : b.kids) {
            if (k.kind != Box.Kind.ELEMENT) continue;
            if ("br".equals(k.tag) || (k.inlineLevel() && forcedLine(k))) return true;
        }
        return false;
    }

    /** The floats in the box's inline content, including those inside
     *  non-atomic, in-flow inline wrappers, sorted by y. */
    java.util.List<Box> lineFloats(Box b) {
        java.util.List<Box> out = new java.util.ArrayList<>();
        lineFloats(b, out);
        out.sort((p, q) -> Float.compare(p.y, q.y));
        return out;
    }

    /**
     * Descends only through inline wrappers that are neither atomic nor absolute, so floats inside
     * blocks or atomic inlines are not gathered.
     */
    private static void lineFloats(Box b, java.util.List<Box> out) {
        for (Box k : b.kids) {
            if (k.kind != Box.Kind.ELEMENT) continue;
            if (Floats.is(k)) out.add(k);
            else if (k.inlineLevel() && !k.atomicInline() && !k.style.absolute) lineFloats(k, out);
        }
    }

    /** Whether a block without in-flow children may be cut at any height: a
     *  non-empty, unfragmented element in ordinary flow, not monolithic,
     *  replaced, atomic, inline, scrolling or absolutely positioned. */
    boolean cuttable(Box b) {
        // A table cell or caption laid along the column flow.
        boolean cell = b.style != null && (b.style.isTableCell() || b.style.display == Display.TABLE_CAPTION)
                && along(b);
        // Every condition must hold. lay.oof rejects every box, lay.balancing adds a check that no
        // absolute kid is monolithic, and a floated box qualifies only when it has no kids.
        return b.kind == Box.Kind.ELEMENT && !"legend".equals(b.tag) && b.parent != null
                && (flowParent(b.parent) || cell) && !monolith(b)
                && (b.kids.isEmpty() || noFlowKids(b) && (!lay.balancing || !monolithAbsKids(b)))
                && b.frags.isEmpty()
                && b.h > 0 && !lay.oof
                && (b.style.display == Display.BLOCK
                    || b.style.display == Display.FLOW_ROOT
                    || cell
                    || ((b.style.display == Display.GRID || b.style.display == Display.FLEX
                         || b.style.display == Display.TABLE) && along(b)))
                && (!Floats.is(b) || b.kids.isEmpty())
                && !b.isControl() && !b.isImage() && !b.atomicInline()
                && !b.inlineLevel()
                && !scrollBox(b.style)
                && !b.style.absolute;
    }

    /** A clipping box with an axis whose overflow is not free. */
    static boolean scrollBox(Style s) {
        // A clipping box counts only when at least one axis has an overflow value that is not
        // free.
        return s.clips() && (!clipOnly(s.overflowX) || !clipOnly(s.overflowY));
    }

    private static boolean clipOnly(Overflow v) {
        return v.free();
    }

    /** The transform is a single translate function. */
    static boolean translates(Style s) {
        // The raw string must start with translate, its first ')' must be the last character, and
        // no second '(' may appear. So "translateX(5px)" passes and "translate(1px) rotate(2deg)"
        // fails.
        String t = s.get("transform", "none");
        return t.startsWith("translate") && t.indexOf(')') == t.length() - 1 && t.indexOf('(', t.indexOf('(') + 1) < 0;
    }

    /** Whether a box can break inside: not owned by the column layout, not
     *  monolithic, text, a control, an image, atomic, scrolling, inline or svg,
     *  and with lines, floats, a forced line or children to split. */
    boolean breakable(Box b) {
        Style s = b.style;
        // The cheap exclusions come first. After them, an inline context needs fragments, floats
        // or a br to split, and any other box only needs children.
        if (ColumnLayout.own(b) || monolith(b) || b.kind == Box.Kind.TEXT || b.isControl() || b.isImage() || b.atomicInline()
                || scrollBox(s) || b.inlineLevel() || b.tag != null && b.tag.equals("svg")) return false;
        return Layout.inlineContext(b) ? (!b.frags.isEmpty() || !lineFloats(b).isEmpty() || forcedLine(b))
                : !b.kids.isEmpty();
    }

}
