/*
 * Lays out a table box in several passes that run in a fixed order. First it builds a grid model
 * from the table's kids: captions, column descriptors, rows in head/body/foot order, and cells
 * placed into free slots with their spans. It then measures per-column minimum and maximum widths
 * and splits the inline room among the columns, using either the auto or the fixed algorithm. Each
 * cell is laid out at its column width, and row heights come from those cells, their rowspans,
 * group heights and any definite table height. Finally it positions rows, groups, cells, captions,
 * column boxes, background paint regions and collapsed borders. The grid is rebuilt on every build
 * call, and the gone field is the only state kept across methods.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Calc;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Numbers;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.Visibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static java.lang.Float.NaN;

/**
 * Table formatting: column sizing along the inline axis, rows stacked along
 * the block axis, cells aligned in their row, and the caption band outside
 * the grid.
 */
final class TableLayout {
    /**
     * Binds this table engine to the Layout that measures intrinsic sizes, lays out cells and
     * captions, and holds per-cell state such as cellY.
     */
    TableLayout(Layout layout) { this.layout = layout; }

    /**
     * Shared engine for every call; lay and fillCell set and reset state on it, such as cellY and
     * deferred absolute boxes.
     */
    private final Layout layout;
    /** Upper bound for span and colspan. */
    private static final int MAX_COLS = 1000;
    /** Slot read to tell whether a table part paints a background image. */
    private static final int I_BACKGROUND_IMAGE = Slots.id("background-image");
    /** Widest answer of a fixed table without a pixel width. */
    private static final float FIXED_FLUID_MAX = 1E06F;

    /**
     * One cell's slot. row and col give its top-left grid slot and cs and rs its spans; min and
     * max are its content widths, and px and pct its declared width (NaN when none). col is
     * rewritten when the grid is mirrored.
     */
    static final class Cell {
        Box box;
        int row, col, cs, rs;
        float min, max, px = NaN, pct = NaN;
        /** Height the cell takes at its own width; used is the part its content fills. */
        float natural, used = NaN;
    }

    /**
     * A row in grid order. index is its position in Grid.rows, and end is one past the last row
     * its cells may span into: its group's end, or the table's end for a row outside any group.
     * cells holds only the cells that start in this row.
     */
    static final class Row {
        Box box;
        Box group;
        final List<Cell> cells = new ArrayList<>();
        int index, end;
        float height;
        /** Row baseline and the baseline the row exports to the table. */
        float base, exported;
    }

    /** One column's bookkeeping: the column itself and its group. */
    record Col(Box box, Box group) {}

    /**
     * Grid model of one table: captions above and below, one column descriptor per spanned column
     * in source order, rows, all cells, and an occupancy map per row; cols is the grid width in
     * columns.
     */
    static final class Grid {
        final List<Box> top = new ArrayList<>();
        final List<Box> bottom = new ArrayList<>();
        final List<Box> colGroups = new ArrayList<>();
        final List<Col> colDesc = new ArrayList<>();
        final List<Row> rows = new ArrayList<>();
        final List<Cell> cells = new ArrayList<>();
        /**
         * For each row, a sorted map from the first column of every cell covering that row to the
         * cell; a rowspanned cell sits in each row it reaches, and rows with nothing in them may
         * hold null.
         */
        final List<TreeMap<Integer, Cell>> at = new ArrayList<>();
        int cols;
        boolean flip;

        /**
         * floorEntry finds the nearest cell starting at or before c, and that cell covers c only
         * if c is before col + cs; a cell at col 1 with cs 3 answers c = 3 but not c = 4. Rows
         * beyond the map answer null.
         */
        Cell cellAt(int r, int c) {
            if (r >= at.size() || at.get(r) == null) {
                return null;
            }
            Map.Entry<Integer, Cell> e = at.get(r).floorEntry(c);
            return e != null && c < e.getValue().col + e.getValue().cs ? e.getValue() : null;
        }

        /**
         * Pads the list with nulls so index r exists, then files the cell under its first column;
         * a second cell with the same first column in that row would replace the first.
         */
        void put(int r, Cell cell) {
            while (at.size() <= r) {
                at.add(null);
            }
            if (at.get(r) == null) {
                at.set(r, new TreeMap<>());
            }
            at.get(r).put(cell.col, cell);
        }

        /** Grid column of a column in source order, mirrored in a flipped table. */
        int gridCol(int dom) {
            // With 5 columns, source column 0 becomes grid column 4 when flipped, and column 4
            // becomes 0.
            return flip ? cols - 1 - dom : dom;
        }
    }

    /**
     * Reads an integer attribute such as span, colspan or rowspan; an absent attribute gives def,
     * otherwise Numbers.intOr on the trimmed text with def as fallback. Callers clamp the result.
     */
    private static int number(Box b, String name, int def) {
        String v = b.attrs.get(name);
        if (v == null) {
            return def;
        }
        return Numbers.intOr(v.trim(), def);
    }

    /**
     * True only when the box has a style whose display is exactly the given one; unstyled boxes
     * never match.
     */
    private static boolean table(Box b, Display display) {
        return b.style != null && b.style.display == display;
    }

    /** Builds the grid model, positions the cells into their slots, and resolves
     * the collapsed borders. */
    private Grid build(Box t) {
        Grid g = new Grid();
        List<Box> head = new ArrayList<>();
        List<Box> body = new ArrayList<>();
        List<Box> foot = new ArrayList<>();
        // The first pass sorts kids by role: captions by side, columns expanded by span into
        // colDesc, the first header group and first footer group, and every other row group or
        // bare row into body order. A second header or footer group falls through to the body.
        for (Box k : t.kids) {
            Style s = k.style;
            // Kids without a style take no part in the table.
            if (s == null) {
                continue;
            }
            if (s.display == Display.TABLE_CAPTION) {
                (s.captionBottom ? g.bottom : g.top).add(k);
            } else if (s.isColumnGroup()) {
                g.colGroups.add(k);
                boolean any = false;
                for (Box c : k.kids) {
                    if (c.style != null && c.style.isTableColumn()) {
                        any = true;
                        addCols(g, c, k);
                    }
                }
                if (!any) {
                    addCols(g, k, k); // a childless column group is itself one column
                }
            } else if (s.isTableColumn()) {
                addCols(g, k, null);
            } else if (s.display == Display.TABLE_HEADER_GROUP && head.isEmpty()) {
                head.add(k);
            } else if (s.display == Display.TABLE_FOOTER_GROUP && foot.isEmpty()) {
                foot.add(k);
            } else if (s.isRowGroup() || s.isTableRow()) {
                body.add(k);
            }
        }
        // Rows are numbered head first, then body, then foot, whatever their source order, and
        // this numbering drives placement and row indices everywhere after.
        List<Box> order = new ArrayList<>(head);
        order.addAll(body);
        order.addAll(foot);
        for (Box item : order) {
            // A bare row outside any group gets its end set further down, to the table's last row.
            if (item.style.isTableRow()) {
                addRow(g, item, null);
                continue;
            }
            // from marks where this group's rows begin, so only they receive the group's end and
            // rowspans cannot leave the group.
            int from = g.rows.size();
            for (Box r : item.kids) {
                if (table(r, Display.TABLE_ROW)) {
                    addRow(g, r, item);
                }
            }
            for (int i = from; i < g.rows.size(); i++) {
                g.rows.get(i).end = g.rows.size(); // row spans stop at the group's end
            }
        }
        for (Row r : g.rows) {
            if (r.group == null) {
                r.end = g.rows.size();
            }
        }
        // Rows are placed in grid order, so each row sees the rowspans of all rows above it in the
        // occupancy map.
        for (Row r : g.rows) {
            place(g, r);
        }
        // Trailing columns past the last cell are dropped unless they declare
        // a positive width.
        if (!g.cells.isEmpty() && !fixed(t)) {
            // Example: with 3 cell columns and 5 descriptors whose last two have auto width, both
            // are removed; trimming stops at the first trailing descriptor with a positive
            // definiteWidth, since NaN fails the > 0 test. Fixed tables and tables without cells
            // keep every descriptor.
            while (g.colDesc.size() > g.cols && !(definiteWidth(g.colDesc.get(g.colDesc.size() - 1)) > 0)) {
                g.colDesc.remove(g.colDesc.size() - 1);
            }
        }
        // Declared columns beyond the last cell still widen the grid.
        g.cols = Math.max(g.cols, g.colDesc.size());
        // Right-to-left tables mirror their columns, except with upright text
        // in a vertical writing mode.
        boolean uprightV = t.style.textOrient == 1 && (t.style.wmode == 1 || t.style.wmode == 2);
        // flip must be set before any source column is mapped through gridCol, which measure,
        // fixedWidths and collapsedCols all do later.
        g.flip = t.style.rtl && !uprightV;
        // Mirror the occupancy map and every cell's column: measurement runs
        // per grid column, so a span keeps covering its own columns.
        if (g.flip && !g.cells.isEmpty()) {
            // Example: with cols 4, a cell at col 0 spanning 2 moves to col 2, so it now covers
            // grid columns 2 and 3.
            for (Cell c : g.cells) {
                c.col = g.cols - c.col - c.cs;
            }
            // The map is keyed by first column, and every first column has just changed, so it is
            // rebuilt from the cells rather than patched.
            g.at.clear();
            for (Cell c : g.cells) {
                for (int rr = c.row; rr < c.row + c.rs; rr++) {
                    g.put(rr, c);
                }
            }
            for (Row r : g.rows) {
                // Reversing keeps each row's cells in increasing grid column, matching the
                // mirrored col values.
                Collections.reverse(r.cells);
            }
        }
        // CollapsedBorders.clear runs on every build, and resolve runs only when the style asks
        // for collapsed borders; t.collapsed is what placeCollapsedBorders later reads.
        CollapsedBorders.clear(t, g);
        if (t.style.collapsedBorders) {
            t.collapsed = CollapsedBorders.resolve(t, g);
        }
        return g;
    }

    /**
     * Adds one descriptor per spanned column, with span clamped to 1..MAX_COLS: span=3 adds three
     * entries sharing the same box and group, while span=0 or a negative value adds one.
     */
    private static void addCols(Grid g, Box b, Box group) {
        int n = Math.max(1, Math.min(MAX_COLS, number(b, "span", 1)));
        for (int i = 0; i < n; i++) {
            g.colDesc.add(new Col(b, group));
        }
    }

    /**
     * The row's index is its position in g.rows; end stays 0 until build fills it in after the
     * row's group has been read.
     */
    private static void addRow(Grid g, Box r, Box group) {
        Row row = new Row();
        row.box = r;
        row.group = group;
        row.index = g.rows.size();
        g.rows.add(row);
    }

    /** Places a row's cells into free grid slots, minding earlier spans. */
    private static void place(Grid g, Row row) {
        // c walks this row's slots from left to right and only ever grows, so cells keep their
        // source order.
        int c = 0;
        int r = row.index;
        for (Box k : row.box.kids) {
            if (!table(k, Display.TABLE_CELL)) {
                continue;
            }
            // colspan is clamped to 1..MAX_COLS, so 0 or a negative value counts as 1.
            int cs = Math.max(1, Math.min(MAX_COLS, number(k, "colspan", 1)));
            int rsAttr = number(k, "rowspan", 1);
            // left counts the rows from this one to its group's end, including this one, and is
            // the most any rowspan can take.
            int left = row.end - r;
            // rowspan=0 spans the rest of the row group; rows never leave it
            int rs = rsAttr == 0 ? left : Math.max(1, Math.min(rsAttr, left));
            Cell o;
            // Skips slots already taken by earlier cells or by rowspans from rows above, jumping
            // past each occupant: a cell above at col 0 with cs 2 moves c from 0 to 2.
            while ((o = g.cellAt(r, c)) != null) {
                c = o.col + o.cs;
            }
            rs = Math.min(rs, 0xFFFE);
            Cell cell = new Cell();
            cell.box = k;
            cell.row = r;
            cell.col = c;
            cell.cs = cs;
            cell.rs = rs;
            // Entering the cell in every row it spans is what makes later rows skip the slots it
            // covers.
            for (int rr = r; rr < r + rs; rr++) {
                g.put(rr, cell);
            }
            row.cells.add(cell);
            g.cells.add(cell);
            c += cs;
            // cols grows to the furthest column any cell reaches.
            g.cols = Math.max(g.cols, c);
        }
    }

    /**
     * Runs build only for its effects on the table, such as its collapsed-border state; the Grid
     * itself is dropped.
     */
    void prepare(Box t) {
        build(t);
    }

    /**
     * Border spacing is 0 under collapsed borders; otherwise the style's horizontal spacing
     * applies, before the first column, between columns and after the last.
     */
    private static float spacingX(Box t) {
        return t.style.collapsedBorders ? 0 : t.style.spacingX;
    }

    private static float spacingY(Box t) {
        return t.style.collapsedBorders ? 0 : t.style.spacingY;
    }

    /** The column box carrying a column's declared width. A column's own
     * pixel or percentage width wins; otherwise its column group's. */
    private static Box widthOf(Col d) {
        Length wl = d.box().style.width;
        // A column group's width applies only when the column itself declares neither pixels nor a
        // percentage.
        return wl.unit() != Length.Unit.PX && wl.unit() != Length.Unit.PCT && d.group() != null ? d.group() : d.box();
    }

    /** Column width declared in plain pixels, clamped by the column's own
     * min/max-width when those are plain pixels; without a width, a pixel
     * min-width of the column itself. NaN if none. */
    private static float definiteWidth(Col d) {
        Box wb = widthOf(d);
        Length wl = wb.style.width;
        if (wl.unit() == Length.Unit.PX) {
            // Example: width 100px with max-width 80px and min-width 90px yields 90, since the min
            // clamp comes after the max clamp.
            float w = wl.resolve(NaN);
            Length mx = wb.style.maxWidth, mn = wb.style.minWidth;
            if (mx.unit() == Length.Unit.PX) {
                w = Math.min(w, mx.resolve(NaN));
            }
            if (mn.unit() == Length.Unit.PX) {
                w = Math.max(w, mn.resolve(NaN));
            }
            return w;
        }
        // A percentage width gives no pixel width here; measure records it in pct instead.
        if (wl.unit() == Length.Unit.PCT) {
            return NaN;
        }
        // This fallback reads the min-width of the column itself, even when widthOf picked its
        // group.
        return d.box().style.minWidth.unit() == Length.Unit.PX ? d.box().style.minWidth.resolve(NaN) : NaN;
    }

    /** Fills per column: minimum width, maximum width, the declared pixel
     * width px[c] (NaN if none) and the percentage pct[c] (NaN if none). */
    private void measure(Grid g, float sx, float[] min, float[] max, float[] px, float[] pct) {
        // px and pct are reset here, but min and max must arrive zeroed, since every later step
        // only raises them.
        int n = g.cols;
        Arrays.fill(px, NaN);
        Arrays.fill(pct, NaN);
        // Declared column widths come first, each source column writing to its mirrored grid
        // column.
        for (int c = 0; c < g.colDesc.size(); c++) {
            Col d = g.colDesc.get(c);
            int gc = g.gridCol(c);
            Length wl = widthOf(d).style.width;
            if (wl.unit() == Length.Unit.PCT) {
                pct[gc] = wl.value();
            } else {
                px[gc] = definiteWidth(d);
            }
        }
        for (Cell cell : g.cells) {
            // The cell's widths are measured without the percentage padding
            // base, which is restored afterwards.
            float kept = cell.box.padBase;
            cell.box.padBase = NaN;
            try {
                // Both widths come from the shared layout's intrinsic sizer, and max is never
                // below min.
                cell.min = layout.intrinsic.contentMin(cell.box);
                cell.max = Math.max(cell.min, layout.intrinsic.contentWidth(cell.box));
            } finally {
                cell.box.padBase = kept;
            }
            // A pixel max-width caps both measurements.
            if (cell.box.style.maxWidth.unit() == Length.Unit.PX && cell.box.style.sizing[2] == null) {
                // The pixel max-width is adjusted for collapsed borders on sides 1 and 3, the left
                // and right ones, before it caps both measurements.
                float cap = collapsedFix(cell.box, cell.box.style.maxWidth.resolve(NaN), 1, 3);
                if (!Float.isNaN(cap)) {
                    cell.min = Math.min(cell.min, cap);
                    cell.max = Math.min(cell.max, cap);
                }
            }
            Length wl = cell.box.style.width;
            // A sizing keyword on the width makes the cell auto-width here.
            if (cell.box.style.sizing[0] != null) {
                wl = Length.AUTO;
            }
            if (wl.unit() == Length.Unit.PX) {
                // A pixel width, clamped by pixel min/max-width, fixes the
                // cell's maximum; its minimum stays the content's demand.
                cell.px = collapsedFix(cell.box, wl.resolve(NaN), 1, 3);
                if (cell.box.style.maxWidth.unit() == Length.Unit.PX && cell.box.style.sizing[2] == null) {
                    cell.px = Math.min(cell.px, collapsedFix(cell.box, cell.box.style.maxWidth.resolve(NaN), 1, 3));
                }
                if (cell.box.style.minWidth.unit() == Length.Unit.PX && cell.box.style.sizing[1] == null) {
                    cell.px = Math.max(cell.px, collapsedFix(cell.box, cell.box.style.minWidth.resolve(NaN), 1, 3));
                }
                // Example: content min 120 and width 80px give px 80 but max 120, so the column
                // never drops below what the content needs.
                cell.max = Math.max(cell.min, cell.px);
            } else if (wl.unit() == Length.Unit.PCT) {
                // The percentage is kept as the raw number, e.g. 25 for 25%.
                cell.pct = wl.value();
            } else if (wl.unit() == Length.Unit.CALC && wl.calc() != null) {
                // A calc() that is a pure positive percentage counts as that
                // percentage.
                float at0 = wl.calc().eval(0), at100 = wl.calc().eval(100);
                // Evaluated with bases 0 and 100, calc(30%) gives 0 and 30, so pct is 30; calc(30%
                // + 10px) gives 10 at base 0 and is ignored.
                if (at0 == 0 && at100 > 0) {
                    cell.pct = at100;
                }
            }
            // Only single-column cells feed their own column directly; spanning cells are handled
            // by the passes below.
            if (cell.cs != 1) {
                continue;
            }
            int c = cell.col;
            min[c] = Math.max(min[c], cell.min);
            max[c] = Math.max(max[c], cell.max);
            // When several cells share a column, the largest pixel width and the largest
            // percentage win.
            if (!Float.isNaN(cell.px)) {
                px[c] = Float.isNaN(px[c]) ? cell.px : Math.max(px[c], cell.px);
            }
            if (!Float.isNaN(cell.pct)) {
                pct[c] = Float.isNaN(pct[c]) ? cell.pct : Math.max(pct[c], cell.pct);
            }
        }
        for (int c = 0; c < n; c++) {
            // A declared pixel width replaces the content maximum but never drops below min: min
            // 50, max 200 and px 100 give max 100.
            if (!Float.isNaN(px[c])) {
                max[c] = Math.max(min[c], px[c]);
            }
            max[c] = Math.max(min[c], max[c]); // raising min above max must not leave them crossed
        }
        // A spanning cell with a pixel width shares what its fixed columns
        // leave of it equally among its unfixed columns, when it spans both.
        for (Cell cell : g.cells) {
            if (cell.cs != 1 && !Float.isNaN(cell.px)) {
                // taken starts with the spacing inside the span and adds the fixed columns'
                // widths. Example: a 300px cell over three columns, one fixed at 100, sx 2: taken
                // is 104, and the two open columns get 98 each.
                float taken = sx * (cell.cs - 1);
                int open = 0;
                for (int k = cell.col; k < cell.col + cell.cs; k++) {
                    if (Float.isNaN(px[k])) {
                        open++;
                    } else {
                        taken += px[k];
                    }
                }
                // Nothing is shared when every column or no column is open, or when the fixed
                // columns already use up the cell's width.
                if (open != 0 && open != cell.cs && !(cell.px - taken <= 0)) {
                    for (int k = cell.col; k < cell.col + cell.cs; k++) {
                        if (Float.isNaN(px[k])) {
                            px[k] = (cell.px - taken) / open;
                            max[k] = Math.max(min[k], px[k]);
                        }
                    }
                }
            }
        }
        // Spanning cells grow the minima and maxima of the columns they
        // cross, weighted by the columns' maxima.
        for (Cell cell : g.cells) {
            if (cell.cs == 1 || gone != null && overGone(cell)) {
                continue; // spans over collapsed columns are left out
            }
            // The spacing between spanned columns already counts toward the cell's width, so it
            // comes off before the rest is spread.
            float inner = sx * (cell.cs - 1);
            // Minima are spread with the maxima as weights, so columns that want more width absorb
            // more of a spanner's demand.
            spread(min, cell.min - inner, cell.col, cell.cs, max);
            spread(max, cell.max - inner, cell.col, cell.cs, max);
        }
        for (int c = 0; c < n; c++) {
            // A spanner may raise a column's min above its max, so each max is lifted back to at
            // least its min.
            max[c] = Math.max(min[c], max[c]);
        }
    }

    /** Collapsed columns while measuring for layout; null otherwise. */
    private boolean[] gone;

    /** Whether the cell crosses a collapsed column. */
    private boolean overGone(Cell cell) {
        for (int k = cell.col; k < cell.col + cell.cs; k++) {
            if (gone[k]) {
                return true;
            }
        }
        return false;
    }

    /** Distributes a widening across the given columns in proportion to the
     * given weights; with no weight anywhere in the span the split is even. */
    private static void spread(float[] a, float want, int c, int cs, float[] weights) {
        float have = 0, wsum = 0;
        for (int k = c; k < c + cs; k++) {
            have += a[k];
            wsum += weights[k];
        }
        // Only the shortfall is spread. Example: columns at 40 and 60 with weights 100 and 300 and
        // a want of 200 leave an extra 100, split 25 and 75, giving 65 and 135.
        float extra = want - have;
        if (extra <= 0) {
            return;
        }
        for (int k = c; k < c + cs; k++) {
            a[k] += extra * (wsum > 0 ? weights[k] / wsum : 1f / cs);
        }
    }

    /** Width a table asks for: the sum of its maxima, grown so that its
     * percentage columns can get their share. */
    private static float wantedArea(float[] max, float[] pct) {
        // most is the smallest table width at which every percentage column's max fits its share:
        // a column with max 100 at 25% asks for 400.
        float sum = 0, rest = 0, pctSum = 0, most = 0;
        for (int c = 0; c < max.length; c++) {
            sum += max[c];
            if (Float.isNaN(pct[c])) {
                rest += max[c];
            } else {
                pctSum += pct[c];
                if (pct[c] > 0) {
                    most = Math.max(most, max[c] * 100 / pct[c]);
                }
            }
        }
        // The other columns must fit in what the percentages leave: a rest of 300 with percentages
        // summing to 40 needs 500. At 100% or more this bound is skipped.
        if (pctSum > 0 && pctSum < 100) {
            most = Math.max(most, rest * 100 / (100 - pctSum));
        }
        return Math.max(sum, most);
    }

    /** Intrinsic outer width of the table: the widest it asks for, or the least. */
    float intrinsic(Box t, boolean widest) {
        return intrinsic(t, widest, true);
    }

    /** Collapsed columns of a table, true per grid column whose column or
     * column group is collapsed; null when none are. */
    private static boolean[] collapsedCols(Box t, Grid g) {
        boolean[] gone = null;
        int n = g.cols;
        // Only descriptors inside the grid are read, and each index is mapped to its grid column.
        for (int i = 0; i < g.colDesc.size() && i < n; i++) {
            Col d = g.colDesc.get(i);
            if (d.box().style.visibility == Visibility.COLLAPSE
                    || d.group() != null && d.group().style.visibility == Visibility.COLLAPSE) {
                if (gone == null) {
                    gone = new boolean[n];
                }
                gone[g.gridCol(i)] = true;
            }
        }
        return gone;
    }

    /** Number of columns still showing, given a collapse map. */
    private static int shown(boolean[] gone, int n) {
        // Example: 5 columns with 2 collapsed give 3; a null map means every column shows.
        int k = n;
        if (gone != null) {
            for (boolean b : gone) {
                if (b) {
                    k--;
                }
            }
        }
        return k;
    }

    /** The least outer width of the table, ignoring its declared width. */
    float leastIgnoringWidth(Box t) {
        return intrinsic(t, false, false);
    }

    /** Intrinsic outer width: the sum of the column minima or, when widest,
     * the width asked for by the maxima, plus insets and spacing, at least the
     * captions' minimum; a declared pixel width raises it when useWidth. */
    private float intrinsic(Box t, boolean widest, boolean useWidth) {
        // A fixed table with a pixel width is that width.
        if (useWidth && fixed(t) && t.style.width.unit() == Length.Unit.PX) {
            return t.style.width.resolve(NaN);
        }
        // Only the widest answer takes this shortcut; the least width of such a table is still
        // measured from its cells below.
        if (useWidth && widest && fixed(t)) {
            return FIXED_FLUID_MAX;
        }
        // The grid is rebuilt on every call; nothing from an earlier build or layout is reused.
        Grid g = this.build(t);
        float sx = spacingX(t);
        int n = g.cols;
        float[] min = new float[n];
        float[] max = new float[n];
        float[] px = new float[n];
        float[] pct = new float[n];
        measure(g, sx, min, max, px, pct);
        boolean[] cut = collapsedCols(t, g);
        if (cut != null) {
            // Collapsed columns take no width.
            for (int c = 0; c < n; c++) {
                if (cut[c]) {
                    max[c] = 0;
                    min[c] = 0;
                }
            }
        }
        // Only the visible columns carry spacing.
        float spaceX = n == 0 ? 0 : sx * (shown(cut, n) + 1);
        float sumMin = 0;
        for (float m : min) {
            sumMin += m;
        }
        // Captions widen the table to their own minimum.
        float inset = t.insetX() + spaceX;
        // inset is the table's horizontal insets plus the spacing over the shown columns: sx 2
        // with 4 columns, one collapsed, gives 2 × (3 + 1) = 8.
        float least = sumMin + inset;
        // The widest answer goes through wantedArea so percentage columns get room; the least
        // answer is the plain sum of minima.
        float v = widest ? wantedArea(max, pct) + inset : least;
        float capLeast = 0;
        for (Box cap : g.top) {
            capLeast = Math.max(capLeast, capMin(cap));
        }
        for (Box cap : g.bottom) {
            capLeast = Math.max(capLeast, capMin(cap));
        }
        v = Math.max(v, capLeast);
        least = Math.max(least, capLeast);
        Length wl = t.style.width;
        if (useWidth && wl.unit() == Length.Unit.PX) {
            // A pixel width raises the answer but never pulls it below least, and halfBeyond adds
            // the collapsed-border overhang of a content-box table.
            v = Math.max(least, wl.resolve(NaN) + halfBeyond(t));
        }
        return v;
    }

    /** A caption's minimum width plus its left and right margins. */
    private float capMin(Box cap) {
        return layout.intrinsic.minContent(cap) + Layout.margin(cap, 3, 0)
                + Layout.margin(cap, 1, 0);
    }

    /** The table's used width: shrink-to-fit in the room when no width is
     * declared, otherwise the declared width, never below the minimum. */
    float width(Box t, float declared, float room) {
        float least = layout.intrinsic.minContent(t);
        if (Float.isNaN(declared)) {
            // Shrink-to-fit: with min 200 and max 600, a room of 400 gives 400 and a room of 100
            // gives 200.
            return Math.max(least, Math.min(layout.intrinsic.maxContent(t), room));
        }
        // A declared width grows by any collapsed-border overhang and never falls below the
        // minimum.
        return Math.max(declared + halfBeyond(t), least);
    }

    /** How far collapsed borders of a content-box table reach beyond its own
     * left and right border widths. */
    private static float halfBeyond(Box t) {
        if (t.cb != null && t.style.contentBox) {
            // Example: a collapsed left border of 6 against an own border of 2 adds 4; a thinner
            // collapsed border adds nothing.
            return Math.max(0, t.cb[1] - t.style.borderWidth[1])
                    + Math.max(0, t.cb[3] - t.style.borderWidth[3]);
        }
        return 0;
    }

    /**
     * Distributes the area among the columns: every column starts at its
     * minimum, then percentage columns, pixel columns and auto columns grow in
     * that order towards what they want; leftover width goes to the auto
     * columns, or to all columns when there are none.
     */
    private static float[] fit(float area, float[] min, float[] max,
            float[] px, float[] pct) {
        int n = min.length;
        float[] w = min.clone();
        float have = 0;
        for (float m : min) {
            have += m;
        }
        float left = area - have;
        // When the minima already fill the area, the columns keep their minima, and lay then
        // widens the table to their sum.
        if (left <= 0) {
            return w;
        }
        float[] want = new float[n];
        // Tier 0 takes percentage columns to pct of the full area, tier 1 pixel columns to max,
        // tier 2 auto columns to max. Within a tier every column gets the same fraction of its
        // shortfall when left cannot cover all of it.
        for (int tier = 0; tier < 3 && left > 0; tier++) {
            // percent columns claim their share of the full area first
            float need = 0;
            for (int c = 0; c < n; c++) {
                boolean in = tier == 0 ? !Float.isNaN(pct[c])
                        : tier == 1 ? Float.isNaN(pct[c]) && !Float.isNaN(px[c])
                        : Float.isNaN(pct[c]) && Float.isNaN(px[c]);
                want[c] = in
                        ? Math.max(w[c], tier == 0 ? pct[c] * area / 100 : max[c])
                        : w[c];
                need += want[c] - w[c];
            }
            if (need <= 0) {
                continue;
            }
            // Example: a need of 300 with 150 left gives share 0.5, so each column in the tier
            // gains half its shortfall and later tiers get nothing.
            float share = Math.min(1, left / need);
            for (int c = 0; c < n; c++) {
                w[c] += (want[c] - w[c]) * share;
            }
            left -= need * share;
        }
        // The 0.01 threshold skips rounding leftovers.
        if (left > 0.01f) {
            // The rest goes to the auto columns in proportion to their widths,
            // or to every column when there is no auto column.
            boolean anyAuto = false;
            for (int c = 0; c < n; c++) {
                anyAuto |= Float.isNaN(pct[c]) && Float.isNaN(px[c]);
            }
            float base = 0;
            for (int c = 0; c < n; c++) {
                if (!anyAuto || Float.isNaN(pct[c]) && Float.isNaN(px[c])) {
                    base += w[c];
                }
            }
            int count = 0;
            for (int c = 0; c < n; c++) {
                if (!anyAuto || Float.isNaN(pct[c]) && Float.isNaN(px[c])) {
                    count++;
                }
            }
            for (int c = 0; c < n; c++) {
                if (!anyAuto || Float.isNaN(pct[c]) && Float.isNaN(px[c])) {
                    // Leftover goes in proportion to current widths, evenly when they are all
                    // zero: auto widths 100 and 300 with 40 left gain 10 and 30.
                    w[c] += left * (base > 0 ? w[c] / base : 1f / count);
                }
            }
        }
        return w;
    }

    /** Fixed-algorithm column widths: declared columns and first-row cells
     * (colspans sharing), the rest shares what remains; declarations short of
     * the area are scaled up to it. */
    private float[] fixedWidths(Grid g, float area, float sx) {
        int n = g.cols;
        float[] w = new float[n];
        Arrays.fill(w, NaN);
        // Column declarations come first; a percentage resolves against the area, and every
        // declared width is then clamped by layout.clampW.
        for (int c = 0; c < g.colDesc.size(); c++) {
            Box cb = g.colDesc.get(c).box();
            int gc = g.gridCol(c);
            w[gc] = declared(cb.style.width, area);
            if (!Float.isNaN(w[gc])) {
                w[gc] = layout.clampW(cb, w[gc], area);
            }
        }
        // Only the first row's cells set widths, and only for columns still unset.
        if (!g.rows.isEmpty()) {
            for (Cell cell : g.rows.get(0).cells) {
                float total = declared(cell.box.style.width, area);
                total = collapsedFix(cell.box, total, 1, 3);
                if (Float.isNaN(total)) {
                    continue;
                }
                total = layout.clampW(cell.box, total, area);
                int open = 0;
                // Example: a first-row cell 300 wide over two columns, one already 100, with sx 4:
                // taken is 104, so the open column gets 196.
                float taken = sx * (cell.cs - 1);
                for (int c = cell.col; c < cell.col + cell.cs; c++) {
                    if (Float.isNaN(w[c])) {
                        open++;
                    } else {
                        taken += w[c];
                    }
                }
                if (open == 0) {
                    continue;
                }
                for (int c = cell.col; c < cell.col + cell.cs; c++) {
                    if (Float.isNaN(w[c])) {
                        // A cell narrower than the widths already taken gives its open columns 0,
                        // not a negative width.
                        w[c] = Math.max(0, total - taken) / open;
                    }
                }
            }
        }
        float set = 0;
        int open = 0;
        for (float v : w) {
            if (Float.isNaN(v)) {
                open++;
            } else {
                set += v;
            }
        }
        // Columns still unset share what remains of the area evenly, never below 0.
        if (open > 0) {
            float each = Math.max(0, area - set) / open;
            for (int c = 0; c < n; c++) {
                if (Float.isNaN(w[c])) {
                    w[c] = each;
                }
            }
        } else if (set > 0 && set < area) {
            // When every column is set and they fall short of the area, all scale up together: 100
            // and 100 in an area of 300 become 150 each. A sum above the area is left as it is.
            for (int c = 0; c < n; c++) {
                w[c] *= area / set;
            }
        }
        return w;
    }

    /** Corrects a content-box length on the given sides for collapsed borders
     * that differ from the box's own border widths. */
    private static float collapsedFix(Box b, float v, int s1, int s2) {
        if (b.cb != null && b.style.contentBox && !Float.isNaN(v)) {
            // Example: a content-box width of 100 with own borders 1 and 1 and collapsed borders 3
            // and 5 becomes 106.
            return v + b.cb[s1] + b.cb[s2]
                    - b.style.borderWidth[s1] - b.style.borderWidth[s2];
        }
        return v;
    }

    /** A declared width resolved against the area; NaN when it is not a
     * pixel, percentage or pure positive-percentage calc() width. */
    private static float declared(Length wl, float area) {
        return switch (wl.unit()) {
            case PX -> wl.resolve(NaN);
            case PCT -> wl.resolve(area);
            case CALC -> {
                float[] lin = wl.calc() == null ? null : Calc.linear(wl.calc());
                // lin[0] must be 0 and lin[1] positive, the same pure-positive-percentage test
                // that measure makes by evaluating at 0 and 100.
                yield lin != null && lin[0] == 0 && lin[1] > 0 ? wl.resolve(area) : NaN;
            }
            default -> NaN;
        };
    }

    /** Whether the table uses the fixed layout algorithm: table-layout fixed
     * with a pixel, percentage or calc() width, or a stretch width. */
    private static boolean fixed(Box t) {
        Style s = t.style;
        // A stretch keyword counts only without a calc attached; any other sizing keyword on the
        // width rules out fixed layout.
        boolean stretch = s.sizing[0] != null && s.sizing[0].fit() == Style.Fit.STRETCH
                && s.sizing[0].calc() == null;
        return s.fixedTable && (s.sizing[0] == null || stretch)
                && (stretch || s.width.unit() == Length.Unit.PX
                || s.width.unit() == Length.Unit.PCT
                || s.width.unit() == Length.Unit.CALC);
    }

    /** Vertical spacing crossed by a rowspanned cell: one spacing between
     * each two of its rows that are not collapsed. */
    private static float spanSpacing(Grid g, Cell c, float sy) {
        int visible = 0;
        // Rows past the grid's end are not counted; three visible rows give two spacings.
        for (int r = c.row; r < c.row + c.rs && r < g.rows.size(); r++) {
            if (g.rows.get(r).box.style.visibility != Visibility.COLLAPSE) {
                visible++;
            }
        }
        return sy * Math.max(0, visible - 1);
    }

    // Layout phase

    /** Lays out the table inside the given area and returns its flow extent:
     * the caption band and the grid, without the table's own vertical insets. */
    float lay(Box t, float cw, float ch, boolean wrap, float tableY) {
        Grid g = build(t);
        float sx = spacingX(t);
        float sy = spacingY(t);
        int n = g.cols;
        int nrows = g.rows.size();
        boolean[] goneCol = collapsedCols(t, g);
        float spaceX = n == 0 ? 0 : sx * (shown(goneCol, n) + 1);
        // Collapsed columns get width 0; their natural width feeds the spans
        // crossing them.
        float[] natural = new float[n];
        // natural is filled by columnWidths for collapsed columns and read by layCells, so cells
        // spanning them lay out at their full width first.
        float[] w = columnWidths(t, g, cw, sx, spaceX, goneCol, natural);
        float sum = 0;
        for (float v : w) {
            sum += v;
        }
        // When the columns need more than cw, the table grows and its box width becomes the new
        // width plus its insets.
        float tableW = Math.max(cw, sum + spaceX);
        if (tableW > cw + 0.01f) {
            t.w = tableW + t.insetX();
        }
        float left = t.contentLeft();
        float top = t.contentTop();
        float[] colX = new float[n];
        // colX holds each column's absolute left edge; a collapsed column adds no width or
        // spacing, so it shares its x with the next column.
        float x = left + sx;
        for (int c = 0; c < n; c++) {
            colX[c] = x;
            if (goneCol == null || !goneCol[c]) {
                x += w[c] + sx;
            }
        }
        // gridW runs from the first column's left to the last column's right, without the outer
        // spacing, and every cell receives it as areaW.
        float gridW = n == 0 ? 0 : x - sx - (left + sx);
        for (Cell cell : g.cells) {
            cell.box.areaW = gridW;
        }
        // Captions are laid out against the table's full border-box width, and their heights are
        // known before any cell is laid out.
        float topH = 0, bottomH = 0, capW = tableW + t.insetX();
        for (Box cap : g.top) {
            topH += capHeight(cap, capW);
        }
        for (Box cap : g.bottom) {
            bottomH += capHeight(cap, capW);
        }
        t.capTop = topH;
        t.capBottom = bottomH;
        if (wrap && !Float.isNaN(ch)) {
            // The captions take their share of the given height first.
            ch = Math.max(0, ch - topH - bottomH);
        }
        // Cells are laid out before any row height is known, because naturalHeights is built from
        // their natural heights.
        Parts parts = layCells(g, goneCol, natural, w, sx, sy, tableY, top + topH);
        boolean[] gone = collapsedRows(g, nrows);
        float[] rh = naturalHeights(g, gone, sy);
        groupHeights(g, rh, gone, sy);
        float rowsTotal = rowsTotal(rh, gone, sy);
        // With a definite height, rows stretch to fill it; a table without rows still takes that
        // height for its grid.
        if (!Float.isNaN(ch) && nrows > 0 && ch > rowsTotal) {
            stretchRows(g.rows, rh, gone, ch - rowsTotal, true);
            rowsTotal = ch;
        } else if (!Float.isNaN(ch) && nrows == 0) {
            rowsTotal = Math.max(rowsTotal, ch);
        }
        // Top captions stack from 0, relative to the content top; placeCaption returns the y below
        // each caption's bottom margin.
        float y = 0;
        for (Box cap : g.top) {
            y = placeCaption(cap, 0, y, capW);
        }
        float gridTop = y + top;
        float[] ry = new float[nrows];
        // ry[r] is each row's top: one spacing precedes the first row and follows each visible
        // row, so a collapsed row shares the next row's top.
        float yy = gridTop + (nrows == 0 ? 0 : sy);
        for (int r = 0; r < nrows; r++) {
            ry[r] = yy;
            if (!gone[r]) {
                yy += rh[r] + sy;
            }
        }
        // Bottom captions start below the grid plus the table's vertical insets, measured from the
        // content top.
        y = gridTop + rowsTotal + t.insetY() - top;
        for (Box cap : g.bottom) {
            y = placeCaption(cap, 0, y, capW);
        }
        float gx = left + sx;
        // Positions are relative: a grouped row is placed relative to its group's first row, and a
        // cell relative to its row, at y 0.
        placeRows(t, g, parts.cells(), colX, rh, ry, gx, gridW, sy, !Float.isNaN(ch));
        placeRowGroups(t, g, ry, rh, gx, gridW, gridTop);
        // Boxes held for rows and groups are placed only now, once those parts have their final
        // positions.
        for (Map.Entry<Box, List<Box>> e : parts.rows().entrySet()) {
            layout.placePart(e.getKey(), e.getValue());
        }
        float colTop = gridTop + (nrows == 0 ? 0 : sy);
        // Column boxes start below the first spacing and stop above the last, so their height is
        // rowsTotal less two spacings.
        float colH = nrows == 0 ? 0
                : rowsTotal - 2 * sy;
        placeColumnBoxes(t, n, colX, w, gx, colTop, colH);
        paintRegions(t, g, colX, w, ry, rh, gx, colTop);
        placeCollapsedBorders(t, g, colX, w, ry, rh);
        setBaselines(t, g, ry);
        orderKids(t);
        // y included the table's vertical insets, so they are removed from the returned extent.
        return y - t.insetY();
    }

    /** Boxes held back while laying the cells: per row or row group, and per cell. */
    private record Parts(Map<Box, List<Box>> rows, Map<Box, List<Box>> cells) {}

    /**
     * Fixed tables use fixedWidths on the area left after spacing. Other tables measure with gone
     * set, so spanners over collapsed columns do not spread, then fit. Collapsed columns end at
     * width 0, and their fitted width is kept in natural.
     */
    private float[] columnWidths(Box t, Grid g, float cw,
            float sx, float spaceX, boolean[] goneCol, float[] natural) {
        int n = g.cols;
        float[] w;
        if (fixed(t)) {
            w = fixedWidths(g, Math.max(0, cw - spaceX), sx);
        } else {
            float[] min = new float[n], max = new float[n];
            float[] px = new float[n], pct = new float[n];
            // gone is set only around this measure and cleared in finally, so an exception cannot
            // leave it set for a later measurement.
            gone = goneCol;
            try {
                measure(g, sx, min, max, px, pct);
            } finally {
                gone = null;
            }
            // room adds back the maxima of collapsed columns, since fit hands them width that is
            // zeroed right after and would otherwise be taken from the visible columns.
            float room = 0;
            if (goneCol != null) {
                for (int c = 0; c < n; c++) {
                    if (goneCol[c]) {
                        room += max[c];
                    }
                }
            }
            w = fit(Math.max(0, cw - spaceX + room), min, max, px, pct);
        }
        // A collapsed column's width goes to 0: its natural one feeds the
        // spans crossing it.
        if (goneCol != null) {
            for (int c = 0; c < n; c++) {
                if (goneCol[c]) {
                    natural[c] = w[c];
                    w[c] = 0;
                }
            }
        }
        return w;
    }

    /**
     * Lays out every cell at its span's width, wrapping each in its row group and row parts when
     * the layout holds parts for them, and records its natural and used heights; returns the held
     * boxes per part and per cell for later placement.
     */
    private Parts layCells(Grid g, boolean[] goneCol, float[] natural,
            float[] w, float sx, float sy, float tableY, float topPad) {
        Map<Box, List<Box>> held = new IdentityHashMap<>();
        Map<Cell, Row> rowOf = new IdentityHashMap<>();
        Map<Box, List<Box>> heldCells = new IdentityHashMap<>();
        for (Row r : g.rows) {
            for (Cell c : r.cells) {
                rowOf.put(c, r);
            }
            // A part is registered once, even when many rows share the same group.
            for (Box part : new Box[]{r.group, r.box}) {
                if (part != null && !held.containsKey(part)
                        && layout.holdsParts(part)) {
                    held.put(part, new ArrayList<>());
                }
            }
        }
        // seen collects the tallest single-row cell of each row as cells are laid out, in grid
        // order, to estimate a multi-column cell's y.
        float[] seen = new float[g.rows.size()];
        for (Cell cell : g.cells) {
            // aw is the spanned column widths plus inner spacing, with a collapsed column adding
            // its natural width so the cell lays out as if it showed; columns of 100 and 80 with
            // sx 4 give 184.
            float aw = sx * (cell.cs - 1);
            for (int c = cell.col; c < cell.col + cell.cs; c++) {
                aw += goneCol == null || !goneCol[c] ? w[c] : natural[c];
            }
            Row home = rowOf.get(cell);
            List<Box> entered = new ArrayList<>(2);
            // Group before row, so the row is the innermost part.
            if (home != null && !held.isEmpty()) {
                for (Box part : new Box[]{home.group, home.box}) {
                    if (part != null && held.containsKey(part)) {
                        layout.enterPart(part, held.get(part));
                        entered.add(part);
                    }
                }
            }
            // A cell that holds parts defers its absolute boxes into mine, and placeRows places
            // them once the cell has its frame.
            if (layout.holdsParts(cell.box)) {
                List<Box> mine = new ArrayList<>();
                heldCells.put(cell.box, mine);
                layout.deferAbs(cell.box, mine);
            }
            // A multi-column cell learns its estimated position in the flow.
            layout.cellY = Float.NaN;
            if (!Float.isNaN(tableY) && cell.box.style.multicol()) {
                // Estimate: table y, the captions above, one spacing, then each earlier row's
                // tallest single-row cell plus a spacing; rowspanned cells are not counted.
                float at = tableY + topPad + sy;
                for (int r = 0; r < cell.row; r++) {
                    at += seen[r] + sy;
                }
                layout.cellY = at;
            }
            // A cell crossing a collapsed column or row clips its overflow.
            clipOverGone(g, cell, goneCol);
            // The finally block resets cellY and undeferAbs even if layout throws, then leaves the
            // parts innermost first.
            try {
                layout.layout(cell.box, aw, NaN);
            } finally {
                layout.cellY = NaN;
                layout.undeferAbs(cell.box);
                // Parts are left in the reverse order they were entered.
                for (int i = entered.size() - 1; i >= 0; i--) {
                    layout.leavePart(entered.get(i));
                }
            }
            // A pixel height is a floor for the cell's natural height.
            Length hl = cell.box.heightLen();
            // A pixel height is adjusted for collapsed top and bottom borders, sides 0 and 2.
            float spec = hl.unit() == Length.Unit.PX ? collapsedFix(cell.box, hl.resolve(NaN), 0, 2) : 0;
            if (goneCol != null) {
                narrowToVisible(cell, goneCol, w, natural, sx);
            }
            // natural is the laid-out height or the pixel floor, whichever is larger, and is the
            // height rows are sized from.
            cell.natural = Math.max(cell.box.h, spec);
            if (cell.rs == 1) {
                seen[cell.row] = Math.max(seen[cell.row], cell.natural);
            }
            // used is how much of natural the content fills, its content height plus insets, never
            // more than natural; alignment prefers it when known.
            if (!Float.isNaN(cell.box.contentHeight)) {
                cell.used = Math.min(cell.natural, cell.box.contentHeight + cell.box.insetY());
            }
        }
        return new Parts(held, heldCells);
    }

    /**
     * Sizes each row to the grid width and its row height, places each cell at its column with the
     * height of all rows it spans, refills and aligns it, and takes the row's exported baseline
     * from its first cell.
     */
    private void placeRows(Box t, Grid g, Map<Box, List<Box>> heldCells, float[] colX,
            float[] rh, float[] ry, float gx, float gridW, float sy, boolean definiteHeight) {
        for (Row r : g.rows) {
            Box group = r.group;
            r.box.w = gridW;
            r.box.h = rh[r.index];
            r.box.x = group == null ? gx : 0;
            r.box.y = group == null ? ry[r.index] : ry[r.index] - groupTop(g, group, ry);
            for (Cell c : r.cells) {
                // A cell's height is the heights of its spanned rows plus the spacing between the
                // visible ones: rows of 20 and 30 with sy 2 give 52.
                float ch = spanSpacing(g, c, sy);
                for (int k = c.row; k < c.row + c.rs; k++) {
                    ch += rh[k];
                }
                Box b = c.box;
                // fillCell runs before alignCell so alignment works on the relaid content and its
                // updated used height.
                fillCell(t, r, c, ch, definiteHeight);
                b.x = colX[c.col] - gx;
                b.y = 0;
                b.h = ch;
                alignCell(t, r, c, ch);
                // The exported baseline prefers the row base, then the first cell's own first
                // baseline; an inline-level table falls back to that cell's content-box bottom,
                // and any other table gets NaN.
                if (c == r.cells.get(0)) {
                    r.exported = r.base > 0 ? r.base
                            : !Float.isNaN(b.firstBase)
                            ? b.firstBase
                            : t.inlineLevel() ? ch - b.pad(2) - b.border(2) : NaN;
                }
                // empty-cells: hide leaves an empty cell unpainted.
                b.unpainted = b.style.hideEmpty && empty(b);
                // Boxes deferred while laying out the cell are placed now that the cell has its
                // final frame.
                List<Box> late = heldCells.get(b);
                if (late != null) {
                    layout.placePart(b, late);
                }
            }
            if (r.box.heightLen().unit() != Length.Unit.PX && r.cells.isEmpty()) {
                r.box.h = rh[r.index];
            }
        }
    }

    /** Positions each row group's frame around its rows; a group without
     * rows sits at the grid top with no height. */
    private static void placeRowGroups(Box t, Grid g, float[] ry, float[] rh, float gx,
            float gridW, float gridTop) {
        Map<Box, float[]> bounds = new IdentityHashMap<>();
        for (Row r : g.rows) {
            if (r.group == null) {
                continue;
            }
            // Each group's bounds run from the top of its first row to the bottom of its lowest
            // row.
            float[] b = bounds.computeIfAbsent(r.group,
                    k -> new float[]{Float.MAX_VALUE, -Float.MAX_VALUE});
            b[0] = Math.min(b[0], ry[r.index]);
            b[1] = Math.max(b[1], ry[r.index] + rh[r.index]);
        }
        // The table's kids are walked rather than the grid, so a group with no rows still gets
        // placed.
        for (Box k : t.kids) {
            if (k.style == null || !k.style.isRowGroup()) {
                continue;
            }
            float[] b = bounds.get(k);
            k.x = gx;
            k.w = gridW;
            k.y = b == null ? gridTop : b[0];
            k.h = b == null ? 0 : b[1] - b[0];
        }
    }

    /** Positions column and column-group boxes over their track extents. In
     * a right-to-left table columns and groups run right to left, like the
     * cells. */
    private void placeColumnBoxes(Box t, int n, float[] colX, float[] w,
            float gx, float colTop, float colH) {
        int next = 0;
        // The same mirroring rule that build uses for flip, so column boxes line up with the
        // mirrored cells.
        boolean flip = t.style.rtl && (t.style.textOrient != 1
                || t.style.wmode != 1 && t.style.wmode != 2);
        for (Box k : t.kids) {
            if (k.style == null) {
                continue;
            }
            if (k.style.isTableColumn()) {
                int span = Math.max(1, Math.min(MAX_COLS, number(k, "span", 1)));
                // The span is clipped to the columns left in the grid; once next reaches n it is
                // 0, which place turns into an empty box.
                span = Math.min(span, Math.max(0, n - next));
                // Example: flipped with n 5, a column at next 0 spanning 2 lands at first 3, over
                // the two rightmost tracks.
                place(k, flip ? n - next - span : next, span, colX, w, gx, colTop, colH, 0, 0);
                next += span;
            } else if (k.style.isColumnGroup()) {
                next += placeColumnGroup(k, flip, next, n, colX, w, gx, colTop, colH);
            }
        }
    }

    /** Places a column group and its columns, the columns relative to the
     * group. Returns the group's total span. */
    private int placeColumnGroup(Box k, boolean flip, int first, int n,
            float[] colX, float[] w, float gx, float colTop, float colH) {
        int total = 0;
        boolean any = false;
        for (Box c : k.kids) {
            if (c.style != null && c.style.isTableColumn()) {
                any = true;
                total += Math.max(1, Math.min(MAX_COLS, number(c, "span", 1)));
            }
        }
        if (!any) {
            // A group without column kids takes its own span attribute, as in build.
            total = Math.max(1, Math.min(MAX_COLS, number(k, "span", 1)));
        }
        total = Math.min(total, Math.max(0, n - first));
        place(k, flip ? n - first - total : first, total, colX, w, gx, colTop, colH, 0, 0);
        int at = first;
        for (Box c : k.kids) {
            if (c.style != null && c.style.isTableColumn()) {
                int span = Math.min(Math.max(1, Math.min(MAX_COLS, number(c, "span", 1))), Math.max(0, n - at));
                // Each column is placed relative to the group's position, which the call above has
                // just set.
                place(c, flip ? n - at - span : at, span, colX, w, gx, colTop, colH, k.x, k.y);
                at += span;
            }
        }
        return total;
    }

    /**
     * Hands the collapsed-border model the grid lines: n+1 vertical lines from the column lefts
     * plus the last column's right, and nrows+1 horizontal lines from the row tops plus the last
     * row's bottom.
     */
    private static void placeCollapsedBorders(Box t, Grid g, float[] colX, float[] w, float[] ry, float[] rh) {
        int n = g.cols;
        int nrows = g.rows.size();
        if (t.collapsed == null || n == 0 || nrows == 0) {
            return;
        }
        float[] lx = new float[n + 1], ly = new float[nrows + 1];
        System.arraycopy(colX, 0, lx, 0, n);
        lx[n] = colX[n - 1] + w[n - 1];
        System.arraycopy(ry, 0, ly, 0, nrows);
        ly[nrows] = ry[nrows - 1] + rh[nrows - 1];
        t.collapsed.place(lx, ly);
    }

    /** Records the table's first and last baseline: both its first row's. */
    private static void setBaselines(Box t, Grid g, float[] ry) {
        if (g.rows.isEmpty()) {
            return;
        }
        Row first = g.rows.get(0);
        float gtop = first.group == null ? 0 : groupTop(g, first.group, ry);
        // A grouped row's y is relative to its group's first row, so that top is added back.
        t.firstBase = t.lastBase = gtop + first.box.y + first.exported;
    }

    /** Paint order of the table's kids: columns and column groups first, the
     * rest after, each in source order; null when there are no columns. */
    private static void orderKids(Box t) {
        List<Box> ordered = null;
        for (Box k : t.kids) {
            if (k.style != null && (k.style.isTableColumn() || k.style.isColumnGroup())) {
                if (ordered == null) {
                    ordered = new ArrayList<>();
                }
                ordered.add(k);
            }
        }
        if (ordered != null) {
            for (Box k : t.kids) {
                // Columns and groups come first, and every other kid follows once in source order.
                if (!ordered.contains(k)) {
                    ordered.add(k);
                }
            }
        }
        t.ordered = ordered;
    }

    /**
     * A row's height starts at its pixel height, grows to fit its single-row cells with baseline
     * alignment, then grows for rowspanning cells; collapsed rows end at 0.
     */
    private static float[] naturalHeights(Grid g, boolean[] gone, float sy) {
        float[] rh = new float[gone.length];
        for (Row r : g.rows) {
            Length hl = r.box.heightLen();
            float h = hl.unit() == Length.Unit.PX ? hl.resolve(NaN) : 0;
            // Base of the row: the largest ascent among the baseline-aligned
            // single-row cells.
            float base = 0;
            for (Cell c : r.cells) {
                if (c.rs == 1 && baseline(c)) {
                    base = Math.max(base, baseOf(c));
                }
            }
            r.base = base;
            for (Cell c : r.cells) {
                if (c.rs != 1) {
                    continue;
                }
                // A baseline cell needs room above its baseline equal to the row base: with base
                // 30, a cell whose baseline is 20 and natural height 50 needs 60.
                h = Math.max(h, baseline(c)
                        ? base - baseOf(c) + c.natural : c.natural);
            }
            rh[r.index] = h;
        }
        // Cells spanning several rows whose natural height exceeds the rows'
        // sum, spacing included, grow those rows.
        for (Cell c : g.cells) {
            if (c.rs == 1) {
                continue;
            }
            float have = spanSpacing(g, c, sy);
            for (int r = c.row; r < c.row + c.rs; r++) {
                have += rh[r];
            }
            if (c.natural > have) {
                shareSpan(c, rh, c.natural - have);
            }
        }
        for (int r = 0; r < gone.length; r++) {
            if (gone[r]) {
                rh[r] = 0;
            }
        }
        return rh;
    }

    /** Grows the rows a spanning cell crosses proportionally to their current
     * heights; the last row takes it all when they have no height. */
    private static void shareSpan(Cell c, float[] rh, float extra) {
        // end stops at the array's length, so a span reaching past the last row is cut there.
        int end = Math.min(c.row + c.rs, rh.length);
        float sum = 0;
        for (int r = c.row; r < end; r++) {
            sum += rh[r];
        }
        if (sum <= 0) {
            rh[end - 1] += extra;
            return;
        }
        for (int r = c.row; r < end; r++) {
            // Example: rows of 10 and 30 growing by 20 get 5 and 15.
            rh[r] += extra * rh[r] / sum;
        }
    }

    /** Lifts each row group to its pixel height: its rows grow when their sum
     * (with shared spacing) falls short. */
    private static void groupHeights(Grid g, float[] rh, boolean[] gone, float sy) {
        // A group is a consecutive run of rows sharing the same group box; rows outside any group
        // form runs of one and are skipped.
        for (int i = 0; i < g.rows.size(); ) {
            Box group = g.rows.get(i).group;
            int j = i + 1;
            while (group != null && j < g.rows.size() && g.rows.get(j).group == group) {
                j++;
            }
            Length hl = group == null ? null : group.heightLen();
            if (hl != null && hl.unit() == Length.Unit.PX) {
                List<Row> rows = g.rows.subList(i, j);
                float have = 0;
                int shown = 0;
                for (Row r : rows) {
                    have += rh[r.index];
                    if (!gone[r.index]) {
                        shown++;
                    }
                }
                have += sy * Math.max(0, shown - 1);
                float want = hl.resolve(NaN);
                if (want > have) {
                    // ofTable is false here, so a group's own height does not stop its rows
                    // counting as auto.
                    stretchRows(rows, rh, gone, want - have, false);
                }
            }
            i = j;
        }
    }

    /**
     * True per row index whose row box is visibility: collapse.
     */
    private static boolean[] collapsedRows(Grid g, int nrows) {
        boolean[] gone = new boolean[nrows];
        for (Row r : g.rows) {
            gone[r.index] = r.box.style.visibility == Visibility.COLLAPSE;
        }
        return gone;
    }

    /**
     * All row heights, with collapsed rows already 0, plus a spacing before, between and after the
     * visible rows: heights 20 and 30 with sy 2 give 56. No rows give 0.
     */
    private static float rowsTotal(float[] rh, boolean[] gone, float sy) {
        int shown = 0;
        float total = 0;
        for (int r = 0; r < rh.length; r++) {
            total += rh[r];
            if (!gone[r]) {
                shown++;
            }
        }
        return rh.length == 0 ? 0 : sy * (shown + 1) + total;
    }

    /** Grows the given rows by extra proportionally to their heights, evenly
     * when they have none. Only auto-height rows grow when there are any;
     * collapsed rows never do. */
    private static void stretchRows(List<Row> rows, float[] rh, boolean[] gone,
            float extra, boolean ofTable) {
        int nrows = rh.length;
        boolean[] auto = new boolean[nrows];
        int autos = 0;
        boolean[] in = new boolean[nrows];
        for (Row r : rows) {
            in[r.index] = true;
            // A row counts as auto only when its group (for the table's
            // stretch) and its single-row cells have auto heights too.
            boolean a = r.box.heightLen().unit() == Length.Unit.AUTO && !gone[r.index];
            if (ofTable && r.group != null
                    && r.group.heightLen().unit() != Length.Unit.AUTO) {
                a = false;
            }
            for (Cell c : r.cells) {
                if (c.rs == 1 && c.box.heightLen().unit() != Length.Unit.AUTO) {
                    a = false;
                }
            }
            auto[r.index] = a;
            if (a) {
                autos++;
            }
        }
        float basis = 0;
        int share = 0;
        for (int r = 0; r < nrows; r++) {
            // When no row is auto, every uncollapsed row in the list shares the growth.
            if (in[r] && !gone[r] && (autos <= 0 || auto[r])) {
                basis += rh[r];
                share++;
            }
        }
        for (int r = 0; r < nrows; r++) {
            if (in[r] && !gone[r] && (autos <= 0 || auto[r])) {
                // Example: auto rows of 20 and 60 growing by 40 get 10 and 30; rows that are all 0
                // share the growth evenly.
                rh[r] += basis > 0 ? extra * rh[r] / basis
                        : extra / share;
            }
        }
    }

    /**
     * The top of the first row in grid order that belongs to the group; 0 when none does.
     */
    private static float groupTop(Grid g, Box group, float[] ry) {
        for (Row r : g.rows) {
            if (r.group == group) {
                return ry[r.index];
            }
        }
        return 0;
    }

    /** Places a column box (or group) over the [first, first+span) tracks,
     * collapsing to nothing when no tracks fall inside the grid. */
    private static void place(Box col, int first, int span, float[] colX, float[] w,
            float gx, float top, float h, float parentX, float parentY) {
        if (span <= 0 || first >= colX.length) {
            col.h = col.w = col.y = col.x = 0;
            return;
        }
        int last = Math.min(colX.length, first + span) - 1;
        col.x = colX[first] - parentX;
        // The width runs from the first track's left to the last track's right, including the
        // spacing between them.
        col.w = colX[last] + w[last] - colX[first];
        col.y = top - parentY;
        col.h = h;
    }

    /**
     * Lays out a caption at its own width or, when that is NaN, at the room between its margins,
     * clamped against the table width; returns its height plus its vertical margins.
     */
    private float capHeight(Box cap, float tableW) {
        float ml = Layout.margin(cap, 3, tableW), mr = Layout.margin(cap, 1, tableW);
        float avail = Math.max(0, tableW - ml - mr);
        float sw = layout.widthOf(cap, tableW, avail);
        layout.layout(cap, layout.clampW(cap, Float.isNaN(sw) ? avail : sw, tableW),
                Layout.specH(cap, NaN));
        return cap.h + Layout.margin(cap, 0, tableW) + Layout.margin(cap, 2, tableW);
    }

    /**
     * Puts the caption at its left margin and below its top margin, and returns the y below its
     * bottom margin for the next caption.
     */
    private float placeCaption(Box cap, float left, float y, float tableW) {
        float mt = Layout.margin(cap, 0, tableW), mb = Layout.margin(cap, 2, tableW);
        cap.x = left + Layout.margin(cap, 3, tableW);
        cap.y = y + mt;
        return y + mt + cap.h + mb;
    }

    /**
     * A cell takes part in baseline alignment unless it is empty without a baseline or aligns top,
     * middle or bottom.
     */
    private static boolean baseline(Cell c) {
        if (empty(c.box) && Float.isNaN(c.box.firstBase)) {
            return false;
        }
        return switch (c.box.style.verticalAlign) {
            case TOP, MIDDLE, BOTTOM -> false;
            default -> true;
        };
    }

    /**
     * A box's first baseline, or its content top when it has none.
     */
    private static float baseOf(Box b) {
        return Float.isNaN(b.firstBase) ? b.contentTop() : b.firstBase;
    }

    /** Baseline of a cell for row alignment: its own first baseline unless
     * it has none or contains layout, else the bottom of its content box. */
    private static float baseOf(Cell c) {
        return !Float.isNaN(c.box.firstBase) && !c.box.style.containLayout
                ? c.box.firstBase
                : c.natural - c.box.pad(2) - c.box.border(2);
    }

    /** Whether a cell has no fragments and no kids but blank text. */
    private static boolean empty(Box cell) {
        if (!cell.frags.isEmpty()) {
            return false;
        }
        for (Box k : cell.kids) {
            if (k.kind != Box.Kind.TEXT || !k.text.isBlank()) {
                return false;
            }
        }
        return true;
    }

    /** A cell crossing a collapsed column, or spanning a collapsed row, gets
     * its overflow hidden on both axes. */
    private static void clipOverGone(Grid g, Cell cell, boolean[] goneCol) {
        Box b = cell.box;
        boolean clip = goneCol != null && spansGone(cell, goneCol);
        // Rows are checked only for multi-row cells; a collapsed column found above already
        // settles the answer.
        for (int k = cell.row; !clip && cell.rs > 1 && k < cell.row + cell.rs && k < g.rows.size(); k++) {
            clip = g.rows.get(k).box.style.visibility == Visibility.COLLAPSE;
        }
        // The style is replaced only when either axis is not yet hidden, and the parent's style is
        // passed along with the override.
        if (clip
                && (!b.style.get("overflow-x").equals("hidden")
                || !b.style.get("overflow-y").equals("hidden"))) {
            b.layoutStyle(b.style.with(Map.of("overflow-x", "hidden", "overflow-y", "hidden"),
                    b.parent == null ? null : b.parent.style));
        }
    }

    /** Whether the cell's spanned columns contain a collapsed one. */
    private static boolean spansGone(Cell cell, boolean[] gone) {
        for (int c = cell.col; c < cell.col + cell.cs; c++) {
            if (gone[c]) {
                return true;
            }
        }
        return false;
    }

    /** Narrows a cell that spans collapsed columns to its visible columns:
     * its width becomes theirs plus the spacing between them, and its content
     * shifts left over the collapsed columns before the first visible one.
     * Cells not touching collapsed columns are left alone. */
    private static void narrowToVisible(Cell cell, boolean[] gone, float[] w, float[] natural, float sx) {
        int first = -1, shown = 0;
        float before = 0, vw = 0;
        for (int c = cell.col; c < cell.col + cell.cs; c++) {
            if (gone[c]) {
                if (first < 0) {
                    // before sums the collapsed columns ahead of the first visible one, plus a
                    // spacing between consecutive collapsed ones: natural widths 40 and 30 then a
                    // visible column, with sx 2, give 72.
                    before += natural[c] + (c > cell.col && gone[c - 1] ? sx : 0);
                }
            } else {
                if (first < 0) {
                    first = c;
                }
                shown++;
                vw += w[c];
            }
        }
        if (!spansGone(cell, gone)) {
            return;
        }
        Box b = cell.box;
        if (shown == 0) {
            b.w = 0; // nothing to show
            return;
        }
        // Example: two visible columns of 50 and 60 with sx 2 give a width of 112.
        b.w = vw + sx * (shown - 1);
        if (before != 0) {
            shiftX(b, -before);
        }
    }

    /** Moves a laid-out cell's content horizontally by dx, leaving the box
     * frame in place: atoms, block-level and atomic inline kids, fragments
     * and decorations. Cached extents are dropped. */
    static void shiftX(Box cell, float dx) {
        Extents.drop(cell);
        // An identity set ensures a box carried by several fragments, or also listed as a kid,
        // moves only once.
        Set<Box> moved = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Box.Frag f : cell.frags) {
            if (f.atom() != null && moved.add(f.atom())) {
                f.atom().x += dx;
            }
        }
        for (Box k : cell.kids) {
            // Non-atomic inline kids move through their fragments; a box
            // already moved as an atom is not moved twice.
            if (k.inlineLevel() && !k.atomicInline() || !moved.add(k)) {
                continue;
            }
            k.x += dx;
        }
        if (!cell.frags.isEmpty()) {
            List<Box.Frag> out = new ArrayList<>(cell.frags.size());
            for (Box.Frag f : cell.frags) {
                // Fragments and decorations are rebuilt with shifted x rather than changed in
                // place.
                out.add(new Box.Frag(f.text(), f.style(), f.atom(), f.owner(), f.live(), f.x() + dx, f.y(),
                        f.w(), f.h(), f.rtl(), f.combined(), f.spBox()));
            }
            cell.frags = out;
        }
        if (cell.decors != null) {
            List<Box.Decor> out = new ArrayList<>(cell.decors.size());
            for (Box.Decor d : cell.decors) {
                out.add(new Box.Decor(d.box(), d.x0() + dx, d.x1() + dx, d.y0(), d.y1(), d.first(),
                        d.last(), d.own()));
            }
            cell.decors = out;
        }
    }

    /** Aligns the cell's contents vertically within its height (top, middle,
     * bottom or baseline), measured against the used height where known.
     * Only cells in the table's own flow direction move, and only down. */
    private static void alignCell(Box t, Row r, Cell c, float ch) {
        Box b = c.box;
        float dy = switch (b.style.verticalAlign) {
            case TOP -> 0;
            // Example: with a cell height of 100 and a used height of 40, middle moves the content
            // down by 30 and bottom by 60.
            case MIDDLE -> (ch - (Float.isNaN(c.used) ? c.natural : c.used)) / 2;
            case BOTTOM -> ch - (Float.isNaN(c.used) ? c.natural : c.used);
            // Baseline alignment lowers a single-row cell so its baseline meets the row base;
            // rowspanned cells stay at the top.
            default -> c.rs == 1 ? r.base - baseOf(c) : 0;
        };
        if ((b.style.phys().flow == 0) == (t.style.phys().flow == 0) && dy > 0) {
            shift(b, dy);
            // The content moved, not the frame: remember by how much.
            b.alignDy += dy;
        }
    }

    /** Moves a laid-out cell's content down by dy without touching the cell box. */
    static void shift(Box cell, float dy) {
        BoxShift.content(cell, dy);
    }

    // Paint regions of table parts

    /** Whether the element's background shows at all: a color that is not
     * fully transparent, or a background image. */
    private static boolean paints(Box b) {
        return paints(b.style);
    }

    private static boolean paints(Style s) {
        return s.background >>> 24 != 0 || !s.get(I_BACKGROUND_IMAGE).equals("none");
    }

    /** Whether a row, row group, column or column group paints a background
     * under its cells. */
    static boolean paintsUnderCells(Style s) {
        return (s.isTableRow() || s.isRowGroup() || s.isTableColumn() || s.isColumnGroup()) && paints(s);
    }

    /** Records, for each painting row, row group, column and column group,
     * the [x, y, w, h] regions of the painted cells it lies under, relative
     * to its own box, and those cells. */
    private void paintRegions(Box t, Grid g, float[] colX, float[] w, float[] ry,
            float[] rh, float gx, float colTop) {
        Map<Box, List<Float>> groupSpots = new IdentityHashMap<>();
        Map<Box, List<Box>> groupCells = new IdentityHashMap<>();
        for (Row r : g.rows) {
            boolean own = paints(r.box);
            boolean group = r.group != null && paints(r.group);
            if (!own && !group) {
                continue;
            }
            List<Float> mine = new ArrayList<>();
            List<Box> cells = new ArrayList<>();
            for (Cell cell : r.cells) {
                if (cell.box.unpainted) {
                    continue;
                }
                cells.add(cell.box);
                // Each region is x relative to the grid start gx, y 0 within the row, the span's
                // width and the cell's height.
                mine.add(colX[cell.col] - gx);
                mine.add(0f);
                mine.add(spanW(cell, colX, w));
                mine.add(cell.box.h);
            }
            r.box.spots = flat(mine, 0, 0);
            r.box.spotCells = cells.toArray(new Box[0]);
            // A group's regions are its rows', moved into group coordinates.
            if (group) {
                groupCells.computeIfAbsent(r.group, k -> new ArrayList<>()).addAll(cells);
                List<Float> all = groupSpots.computeIfAbsent(r.group, k -> new ArrayList<>());
                for (int i = 0; i < mine.size(); i += 4) {
                    all.add(mine.get(i));
                    // The region's y moves into group coordinates by the row's top less the
                    // group's y.
                    all.add(ry[r.index] - r.group.y + mine.get(i + 1));
                    all.add(mine.get(i + 2));
                    all.add(mine.get(i + 3));
                }
            }
        }
        for (Map.Entry<Box, List<Float>> e : groupSpots.entrySet()) {
            e.getKey().spots = flat(e.getValue(), 0, 0);
            e.getKey().spotCells = groupCells.get(e.getKey()).toArray(new Box[0]);
        }
        // Columns cover every cell starting in them, spanners included.
        List<Cell>[] starts = null;
        for (Box k : t.kids) {
            if (k.style == null) {
                continue;
            }
            boolean paints = k.style.isTableColumn() && paints(k);
            boolean any = k.style.isColumnGroup() && paints(k);
            if (k.style.isColumnGroup()) {
                for (Box c : k.kids) {
                    any |= c.style != null && c.style.isTableColumn() && paints(c);
                }
            }
            if (!paints && !any) {
                continue;
            }
            if (starts == null) {
                // Cells are bucketed by starting grid column, built once on first need; in a
                // flipped grid that is the cell's rightmost column, its first in source order.
                List<Cell>[] by = new List[g.cols];
                for (Cell cell : g.cells) {
                    int at = g.flip ? cell.col + cell.cs - 1 : cell.col;
                    if (by[at] == null) {
                        by[at] = new ArrayList<>();
                    }
                    by[at].add(cell);
                }
                starts = by;
            }
            if (paints) {
                columnSpots(starts, colX, w, ry, k.x, colTop, k);
            }
            if (k.style.isColumnGroup()) {
                if (paints(k)) {
                    // A painting column group covers the cells of all its tracks, and each
                    // painting column inside it also gets its own regions, with x made absolute by
                    // adding the group's x.
                    columnSpots(starts, colX, w, ry, k.x, colTop, k);
                }
                for (Box c : k.kids) {
                    if (c.style != null && c.style.isTableColumn() && paints(c)) {
                        columnSpots(starts, colX, w, ry, c.x + k.x, colTop, c);
                    }
                }
            }
        }
    }

    /**
     * Collects the cells starting in any track whose left edge lies inside the column box's x
     * range, with a 0.01 tolerance, as regions relative to the box's left and the column top.
     */
    private static void columnSpots(List<Cell>[] starts, float[] colX, float[] w,
            float[] ry, float absX, float colTop, Box col) {
        List<Float> out = new ArrayList<>();
        List<Box> cells = new ArrayList<>();
        float right = absX + col.w;
        for (int c = 0; c < colX.length; c++) {
            if (colX[c] < absX - .01f || colX[c] >= right - .01f || starts[c] == null) {
                continue;
            }
            for (Cell cell : starts[c]) {
                if (cell.box.unpainted) {
                    continue;
                }
                cells.add(cell.box);
                out.add(colX[cell.col] - absX);
                out.add(ry[cell.row] - colTop);
                out.add(spanW(cell, colX, w));
                out.add(cell.box.h);
            }
        }
        col.spots = flat(out, 0, 0);
        col.spotCells = cells.toArray(new Box[0]);
    }

    /** Width from a cell's first column to its last. */
    private static float spanW(Cell cell, float[] colX, float[] w) {
        // The last column is clamped to the grid, so a span reaching past it ends at the last
        // track.
        int e = Math.min(colX.length, cell.col + cell.cs) - 1;
        return colX[e] + w[e] - colX[cell.col];
    }

    /** [x, y, w, h] quadruples shifted by (dx, dy). */
    private static float[] flat(List<Float> v, float dx, float dy) {
        float[] a = new float[v.size()];
        for (int i = 0; i < a.length; i++) {
            // dx applies to every value at an index of 0 mod 4 and dy to 1 mod 4; widths and
            // heights stay.
            a[i] = v.get(i) + (i % 4 == 0 ? dx : i % 4 == 1 ? dy : 0);
        }
        return a;
    }

    /** Clears the cached intrinsic size epochs down the subtree. */
    private static void dropSizes(Box b) {
        b.minEpoch = -1;
        b.maxEpoch = -1;
        for (Box k : b.kids) {
            dropSizes(k);
        }
    }

    /** Lays a single-row cell out again at its row's height when percentage
     * heights below it depend on that height, and a cell in a different flow
     * direction than the table whenever its row is taller than its content. */
    private void fillCell(Box t, Row r, Cell c, float ch, boolean tableSized) {
        Box b = c.box;
        boolean sameFlow = (b.style.phys().flow == 0) == (t.style.phys().flow == 0);
        // A refill needs a row taller than the cell, a single row, no held parts, the same flow
        // direction, and a percentage height somewhere below.
        boolean refill = ch > c.natural + 0.01f && c.rs == 1 && !layout.holdsParts(b) && sameFlow && percentBelow(b);
        boolean definite = tableSized;
        // With a definite table height the cell is relaid at ch; a percentage-height cell in an
        // auto-height table is relaid with measureH set but no height.
        if (refill && (definite || b.heightLen().unit() == Length.Unit.PCT)) {
            b.measureH = ch;
            // Cached intrinsic sizes are dropped before and after, so the taller layout neither
            // reuses nor leaves behind sizes computed at another height.
            dropSizes(b);
            try {
                layout.layout(b, b.w, definite ? ch : NaN);
            } finally {
                b.measureH = NaN;
                dropSizes(b);
            }
            if (!Float.isNaN(b.contentHeight)) {
                c.used = Math.min(ch, b.contentHeight + b.insetY());
            }
        }
        // A cell whose flow direction differs from the table's is always relaid at the row height
        // when the row is taller, with no percentage test.
        if (ch > c.natural + 0.01f && !sameFlow && !layout.holdsParts(b)) {
            dropSizes(b);
            layout.layout(b, b.w, ch);
            dropSizes(b);
            if (!Float.isNaN(b.contentHeight)) {
                c.used = Math.min(ch, b.contentHeight + b.insetY());
            }
        }
    }

    /** Whether any element below the box has a percentage height, min-height
     * or max-height. */
    private static boolean percentBelow(Box b) {
        for (Box k : b.kids) {
            if (k.kind == Box.Kind.TEXT) {
                continue;
            }
            if (k.kind == Box.Kind.ELEMENT && (k.heightLen().unit() == Length.Unit.PCT
                    || k.minHeightLen().unit() == Length.Unit.PCT || k.maxHeightLen().unit() == Length.Unit.PCT)) {
                return true;
            }
            // The search recurses into every non-text kid, element or not.
            if (percentBelow(k)) {
                return true;
            }
        }
        return false;
    }
}
