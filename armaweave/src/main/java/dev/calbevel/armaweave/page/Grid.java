/*
 * Lays out a grid container. plan() turns the container's style and its children into a Plan:
 * gaps, explicit and implicit tracks, the cell of every item, line names and the auto-fit tracks
 * that collapse. lay() then runs one Pass through sizeColumns, measureItem, rowContent, sizeRows,
 * finishItem, alignBaselines and positionItem, in that order, and stores the resulting line
 * positions on the container as Lines. Subgrids take part through Inherit records that a parent
 * hands each subgrid child; flat() and flatten() fold a subgrid's items into the parent's own
 * track contributions. Parsed templates, the natural widths of orthogonal items and the baseline
 * shifts last given to subgrid items persist across calls on one Grid.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Numbers;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.UnitContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Grid layout: reads the track lists off the grid container, places the items into the tracks, sizes the tracks and
 * lays and aligns each item within its area.
 */
final class Grid {
    /**
     * Slot ids for the properties read through Style.get, looked up once when the class loads.
     */
    private static final int I_GRID_AUTO_COLUMNS = Slots.id("grid-auto-columns");
    private static final int I_GRID_AUTO_FLOW = Slots.id("grid-auto-flow");
    private static final int I_GRID_AUTO_ROWS = Slots.id("grid-auto-rows");
    private static final int I_GRID_TEMPLATE_AREAS = Slots.id("grid-template-areas");
    private static final int I_GRID_TEMPLATE_COLUMNS = Slots.id("grid-template-columns");
    private static final int I_GRID_TEMPLATE_ROWS = Slots.id("grid-template-rows");
    private static final int I_MARGIN_BOTTOM = Slots.id("margin-bottom");
    private static final int I_MARGIN_LEFT = Slots.id("margin-left");
    private static final int I_MARGIN_RIGHT = Slots.id("margin-right");
    private static final int I_MARGIN_TOP = Slots.id("margin-top");
    private static final int I_ROW_GAP = Slots.id("row-gap");
    private static final int I_WIDTH = Slots.id("width");

    /**
     * Track sizing mode: {@code FINAL} distributes for real, {@code MAX} and {@code MIN} are intrinsic probes, and
     * {@code CLAMPED} is a final distribution held to a definite size.
     */
    enum Mode { FINAL, MAX, MIN, CLAMPED }

    /**
     * An item's contribution to the tracks it spans.
     */
    interface Content {
        /**
         * Queried by contribution index, the position of an entry in Flat's lists, even though the
         * parameter is named track.
         */
        float min(int track);
        float max(int track);
        /**
         * Falls back to the minimum contribution unless an implementation keeps a separate
         * min-content value, as Flat.content() does.
         */
        default float minContent(int track) { return min(track); }
    }

    /**
     * Both helpers are built with this Grid as their owner, so they share its caches and its
     * Layout.
     */
    final TrackSizing trackSizing = new TrackSizing(this);

    final LanesLayout laneLayout = new LanesLayout(this);

    // Widths an orthogonal item measured at in the column pass, read back when it stretches.
    private final Map<Box, Float> natural = new IdentityHashMap<>();

    /**
     * Tracks, placement and line names resolved for one grid container.
     */
    static final class Plan {
        /**
         * cols and rows hold the explicit tracks plus the implicit ones added before and after
         * them, so they can be longer than ecols and erows.
         */
        List<GridTracks.Track> cols, rows;
        GridPlacement.Cell[] cells;
        /**
         * Same lengths as cols and rows; an entry is true for an auto-fit repeated track that no
         * item occupies.
         */
        boolean[] collapsed, collapsedRows;
        /**
         * colShift and rowShift count the implicit tracks placed before the explicit grid, so
         * explicit track k sits at index k + colShift.
         */
        int ecols, erows, colShift, rowShift;
        float colGap, rowGap;
        boolean stretchColumns;
        /**
         * Line names per line, including area lines and the implicit lines before the explicit grid.
         */
        List<List<String>> colLines, rowLines;
        /**
         * Line names as declared in the templates, shifted the same way.
         */
        List<List<String>> colDeclared, rowDeclared;
        /**
         * Row sizes known before any item is measured: taken from inherited row edges or sized up
         * front when every row is fixed; null otherwise.
         */
        float[] rowSizes;
        /**
         * What the container inherits as a subgrid, null along an axis where it isn't one.
         */
        Inherit ic, ir;
    }

    /**
     * Line positions of a laid grid, stored on the container as {@code gridLines}.
     */
    record Lines(
            float[] colStart, float[] colEnd, float[] rowStart, float[] rowEnd,
            int explicitCols, int explicitRows,
            List<List<String>> colNames, List<List<String>> rowNames, boolean subgrid,
            int colShift, int rowShift, List<GridTracks.Track> rowTracks,
            List<List<String>> colDeclared, List<List<String>> rowDeclared) {

        /**
         * True when rows {@code a..z} are all fixed-length tracks.
         */
        boolean fixedRows(int a, int z) {
            // A row index past the known tracks makes the answer false, so a span running off the
            // grid never counts as fixed.
            for (int r = a; r <= z; r++) {
                if (r >= rowTracks.size() || !absolute(rowTracks.get(r))) return false;
            }
            return true;
        }

        /**
         * The start and end offsets of an absolutely positioned item's grid lines along one axis, NaN where a line
         * can't be resolved.
         */
        float[] area(Style ks, boolean column, boolean rtl) {
            // Works on 1-based line numbers; the implicit lines before the explicit grid are
            // skipped in the name list so named lines resolve against explicit numbering, then
            // shift maps the result back to indexes into the laid edges.
            int ex = column ? explicitCols : explicitRows;
            int shift = column ? colShift : rowShift;
            var from = column ? colStart : rowStart;
            var to = column ? colEnd : rowEnd;
            var all = column ? colNames : rowNames;
            var names = all.subList(Math.min(shift, all.size()), all.size());
            int[] lines = GridPlacement.absLines(ks, column, ex, names);
            float[] out = {Float.NaN, Float.NaN};
            if (from.length == 0) { // no tracks: only line 1 exists, at offset 0
                for (int i = 0; i < 2; i++) if (lines[i] != Integer.MIN_VALUE && lines[i] + shift == 1) out[i] = 0;
                return out;
            }
            long ls = lines[0] == Integer.MIN_VALUE ? 0 : (long) lines[0] + shift;
            long le = lines[1] == Integer.MIN_VALUE ? 0 : (long) lines[1] + shift;
            // The line just after the last track has no start of its own, so it takes the last
            // track's end, except in a subgrid.
            if (ls >= 1 && ls - 1 < from.length) out[0] = from[(int) ls - 1];
            else if (ls >= 1 && ls - 1 == to.length && !subgrid) out[0] = to[to.length - 1];
            if (le >= 1 && le - 1 <= to.length) out[1] = le >= 2 ? to[(int) le - 2] : from[0];
            return out;
        }
    }

    /**
     * What a subgrid inherits from its parent along one axis: its track count, line names, gap, the half difference
     * {@code d} between its gap and the parent's, its edge insets, its track edges once laid, the parent's tracks it
     * spans, and whether it runs against the parent.
     */
    record Inherit(int count, List<List<String>> names, float gap, float d, float edgeS, float edgeE,
                   float[] start, float[] end, List<GridTracks.Track> tracks, boolean rev) {
        /**
         * d moves by half the change in gap: going from gap 10 to 20 adds 5 to d.
         */
        Inherit withGap(float g) { return new Inherit(this.count, this.names, g, this.d + (g - this.gap) / 2f, this.edgeS, this.edgeE, this.start, this.end, this.tracks, this.rev); }

        /**
         * Equal inheritance plus equal laid edges; sameTracks alone ignores start and end.
         */
        static boolean same(Inherit a, Inherit b) {
            if (a == b) return true;
            return sameTracks(a, b) && Arrays.equals(a.start, b.start) && Arrays.equals(a.end, b.end);
        }

        // Compares the floats bitwise, so NaN equals NaN.
        static boolean sameTracks(Inherit a, Inherit b) {
            if (a == b) return true;
            if (a == null || b == null || a.count != b.count || a.rev != b.rev
                    || bits(a.gap) != bits(b.gap) || bits(a.d) != bits(b.d)
                    || bits(a.edgeS) != bits(b.edgeS) || bits(a.edgeE) != bits(b.edgeE)) return false;
            // Names compare by list contents; tracks may be null on either side, which
            // Objects.equals handles.
            return a.names.equals(b.names) && Objects.equals(a.tracks, b.tracks);
        }

        /**
         * Float.floatToIntBits folds every NaN to one pattern, which is what makes NaN match NaN
         * here.
         */
        private static int bits(float f) { return Float.floatToIntBits(f); }

        /**
         * A copy with the track edges taken from the parent's laid tracks, relative to the subgrid's own start.
         */
        Inherit at(float[] lo, float[] hi, int first, float shift) {
            // Edges are measured from base, the subgrid's own start: the start of its first
            // spanned track plus shift, or, when it runs against the parent, the end of its last
            // spanned track minus shift, counting backward. Example: lo {0,110}, hi {100,200},
            // first 0, count 2, shift 5 gives starts {-5,105} and ends {95,195}; reversed, base is
            // 195 and the starts become {-5,95}, the ends {85,195}.
            float[] s = new float[this.count], e = new float[this.count];
            int last = Math.min(first + this.count - 1, lo.length - 1);
            float base = this.rev ? hi[last] - shift : lo[first] + shift;
            for (int t = 0; t < this.count; t++) {
                // The index is clamped into the laid range, so a subgrid spanning past the
                // parent's last track repeats that track's edges.
                int k = Math.max(0, Math.min(this.rev ? first + this.count - 1 - t : first + t, lo.length - 1));
                s[t] = this.rev ? base - hi[k] : lo[k] - base;
                e[t] = this.rev ? base - lo[k] : hi[k] - base;
            }
            return new Inherit(this.count, this.names, this.gap, this.d, this.edgeS, this.edgeE, s, e, this.tracks, this.rev);
        }
    }

    /**
     * The shape spread() returns: an offset before the first track and extra space added after
     * each visible track; zeros mean no spreading.
     */
    static final float[] NO_SPREAD = {0f, 0f};

    final Layout l;

    /**
     * Parsed track templates keyed by value and font size, and parsed area templates; both cleared past 256 entries.
     */
    private final Map<TemplateKey, GridTracks.Template> templates = new HashMap<>();
    /**
     * Unlike the template cache, a null result is not remembered here, so such a value is parsed
     * again on every call.
     */
    private final Map<String, GridPlacement.Areas> areas = new HashMap<>();

    /**
     * The font size is part of the key because parse takes it, so one spec read at two font sizes
     * gets two entries.
     */
    private record TemplateKey(String spec, float fontSize) {}

    Grid(Layout l) { this.l = l; }

    /**
     * The containsKey check lets a null parse result be cached too, so a template that parses to
     * null isn't parsed again on every layout.
     */
    GridTracks.Template template(String spec, float fontSize, UnitContext units) {
        TemplateKey key = new TemplateKey(spec, fontSize);
        GridTracks.Template known = this.templates.get(key);
        if (known == null && !this.templates.containsKey(key)) {
            // Past 256 entries the whole map is dropped rather than one entry evicted, which
            // bounds memory at the cost of reparsing.
            if (this.templates.size() > 256) this.templates.clear();
            known = GridTracks.parse(spec, fontSize, units);
            this.templates.put(key, known);
        }
        return known;
    }

    private GridPlacement.Areas areas(String value) {
        GridPlacement.Areas known = this.areas.get(value);
        if (known == null) {
            if (this.areas.size() > 256) this.areas.clear();
            known = GridPlacement.areas(value);
            this.areas.put(value, known);
        }
        return known;
    }

    /**
     * Builds everything placement decides before any track is sized: gaps, expanded templates,
     * explicit grid size, line names, item cells, implicit tracks, pre-sized rows and auto-fit
     * collapse. cw and ch may be NaN when the container size is indefinite.
     */
    private Plan plan(Box b, float cw, float ch) {
        Style s = b.style;
        Plan p = new Plan();
        Inherit ic = b.subCols, ir = b.subRows;
        p.ic = ic;
        p.ir = ir;
        // A subgrid uses the gap it inherited; otherwise a percentage column gap resolves against
        // the content width, or against 0 when that width is NaN.
        p.colGap = ic != null ? ic.gap() : s.columnGap.resolveOr(Float.isNaN(cw) ? 0 : cw, 0);
        // With no definite height, a percentage row gap resolves against min-height minus the
        // vertical insets, or against 0 when min-height is indefinite. Example: min-height 300,
        // insetY 20 and row-gap 10% give 28.
        p.rowGap = ir != null ? ir.gap()
                : s.rowGap.resolveOr(Float.isNaN(ch)
                        ? Float.isNaN(b.minHeightLen().resolve(Float.NaN)) ? 0 : b.minHeightLen().resolve(Float.NaN) - b.insetY()
                        : ch, 0);
        // A column template that parses to null falls back to NONE here; the row template gets the
        // same fallback when it is expanded below.
        GridTracks.Template ct = template(s.get(I_GRID_TEMPLATE_COLUMNS), s.fontSize, s.units());
        if (ct == null) ct = GridTracks.NONE;
        GridTracks.Template rt = template(s.get(I_GRID_TEMPLATE_ROWS), s.fontSize, s.units());
        // One-element arrays act as out parameters: repeatSpace sets them when the repeat space
        // came from a minimum size.
        boolean[] fromMinC = {false}, fromMinR = {false};
        // The parent's height is what percentage min and max heights resolve against inside
        // repeatSpace.
        float pb = b.parent == null ? Float.NaN : this.l.heights.parentHeight(b);
        // A subgrid axis counts repeats against the size it was given; otherwise repeatSpace
        // derives a space from sizes, ratio or min and max.
        float spaceC = ic != null ? cw : repeatSpace(b, true, cw, ch, pb, fromMinC);
        float spaceR = ir != null ? ch : repeatSpace(b, false, cw, ch, pb, fromMinR);
        // On an inherited axis the subgrid's own template contributes only line names; the track
        // count and tracks come from the parent.
        GridTracks.Expanded ce = ic != null ? subTracks(ic, s.get(I_GRID_TEMPLATE_COLUMNS))
                : ct.expand(spaceC, p.colGap, null, fromMinC[0]);
        GridTracks.Expanded re = ir != null ? subTracks(ir, s.get(I_GRID_TEMPLATE_ROWS))
                : (rt == null ? GridTracks.NONE : rt).expand(spaceR, p.rowGap, null, fromMinR[0]);
        // Columns stretch into leftover space when justify-content is unset or normal; otherwise
        // that space is spread by the justify-content position.
        p.stretchColumns = !s.justifyContentSet || s.justify.is(Align.Pos.NORMAL);
        GridPlacement.Areas areas = areas(s.get(I_GRID_TEMPLATE_AREAS));
        // The explicit grid is as large as the longer of the template and the area template, so
        // areas can add tracks that the template lacks.
        int ecols = Math.max(ce.tracks().size(), areas.cols());
        int erows = Math.max(re.tracks().size(), areas.rows());
        p.ecols = ecols;
        p.erows = erows;
        p.colLines = padLines(ce.lines(), ecols);
        p.rowLines = padLines(re.lines(), erows);
        // Copied before addAreaLines runs, so the declared lists hold only the template's names,
        // while colLines and rowLines also gain the area lines.
        p.colDeclared = padLines(p.colLines, ecols);
        p.rowDeclared = padLines(p.rowLines, erows);
        GridPlacement.addAreaLines(areas, p.colLines, p.rowLines);
        int n = b.kids.size();
        // Placement may reuse a kept result; the cells it returns are rewritten below for
        // subgrids.
        GridPlacement.Placed placed = placeItems(b, p, ic, ir, ecols, erows);
        p.cells = placed.cells();
        // A subgrid's items stay inside the tracks it inherits.
        if (ic != null && ic.count() > 0 || ir != null && ir.count() > 0) {
            for (int i = 0; i < n; i++) {
                GridPlacement.Cell c = p.cells[i];
                int col = c.col(), cs = c.colSpan(), row = c.row(), rs = c.rowSpan();
                if (ic != null && ic.count() > 0) {
                    // Example: with 3 inherited columns, an item at column 5 spanning 2 becomes
                    // column 2 spanning 1, since max(1, min(2, 3 - 2)) is 1.
                    col = Math.min(col, ic.count() - 1);
                    cs = Math.max(1, Math.min(cs, ic.count() - col));
                }
                if (ir != null && ir.count() > 0) {
                    row = Math.min(row, ir.count() - 1);
                    rs = Math.max(1, Math.min(rs, ir.count() - row));
                }
                p.cells[i] = new GridPlacement.Cell(row, col, rs, cs);
            }
        }
        // Negative placements create implicit tracks before the explicit grid; these shifts count
        // them.
        int cb = placed.colShift(), rb = placed.rowShift();
        // A subgrid keeps exactly its inherited count; otherwise the total covers both the shifted
        // explicit grid and every placed item.
        p.cols = fill(ce.tracks(), template(s.get(I_GRID_AUTO_COLUMNS), s.fontSize, s.units()), cb,
                ic != null && ic.count() > 0 ? ecols : Math.max(cb + ecols, placed.cols()));
        p.rows = fill(re.tracks(), template(s.get(I_GRID_AUTO_ROWS), s.fontSize, s.units()), rb,
                ir != null && ir.count() > 0 ? erows : Math.max(rb + erows, placed.rows()));
        p.colShift = cb;
        p.rowShift = rb;
        // Empty lines are prepended so that line index k still matches track index k after
        // implicit leading tracks are added.
        if (cb > 0) {
            p.colLines = shiftLines(p.colLines, cb);
            p.colDeclared = shiftLines(p.colDeclared, cb);
        }
        if (rb > 0) {
            p.rowLines = shiftLines(p.rowLines, rb);
            p.rowDeclared = shiftLines(p.rowDeclared, rb);
        }
        // Every track starts uncollapsed; only auto-fit marks some below.
        p.collapsed = new boolean[p.cols.size()];
        p.collapsedRows = new boolean[p.rows.size()];
        // A subgrid whose row edges are already laid takes its row sizes straight from them; rows
        // past the inherited count stay 0.
        if (ir != null && ir.start() != null) {
            p.rowSizes = new float[p.rows.size()];
            for (int r = 0; r < p.rowSizes.length && r < ir.count(); r++) p.rowSizes[r] = ir.end()[r] - ir.start()[r];
        } else if (!p.rows.isEmpty()) {
            // Rows are sized up front, with no item contributions, only when each row is fixed or
            // is flexible against a definite height; any content-sized row leaves rowSizes null.
            boolean fixed = true;
            for (GridTracks.Track t : p.rows) fixed &= absolute(t) || t.flexible() && !Float.isNaN(ch);
            if (fixed) p.rowSizes = this.trackSizing.size(p.rows, ch, p.rowGap, p.collapsedRows, new int[0], new int[0], null, Mode.FINAL);
        }
        // auto-fit: repeated tracks no item occupies collapse.
        if (re.fit()) {
            // Each cell marks the rows it covers; the k < used.length test stops spans that run
            // past the track list.
            boolean[] used = new boolean[p.rows.size()];
            for (GridPlacement.Cell c : p.cells) {
                for (int k = c.row(); k < c.row() + c.rowSpan() && k < used.length; k++) used[k] = true;
            }
            // Repeat bounds are explicit-grid indexes, so rb shifts them into the track list; an
            // unused repeated row collapses.
            for (int k = re.repeatStart() + rb; k < re.repeatEnd() + rb; k++) p.collapsedRows[k] = !used[k];
        }
        // The same auto-fit collapse for columns, shifted by cb.
        if (ce.fit()) {
            boolean[] used = new boolean[p.cols.size()];
            for (GridPlacement.Cell c : p.cells) {
                for (int k = c.col(); k < c.col() + c.colSpan() && k < used.length; k++) used[k] = true;
            }
            for (int k = ce.repeatStart() + cb; k < ce.repeatEnd() + cb; k++) p.collapsed[k] = !used[k];
        }
        return p;
    }

    /**
     * Reuses the container's kept placement while its inputs hold, else places the items again.
     */
    private GridPlacement.Placed placeItems(Box b, Plan p, Inherit ic, Inherit ir, int ecols, int erows) {
        // A kept placement is reused only when the container, explicit size, line names and
        // inheritance all still match what it was made with.
        GridPlacement.Kept k = b.placement;
        if (k != null && k.holds(b, ecols, erows, p.colLines, p.rowLines, ic, ir)) {
            // Counts reuses; when RelayoutCheck is on, the reused cells are compared with a fresh
            // placement.
            this.l.placedKept += 1L;
            if (RelayoutCheck.ON) RelayoutCheck.placement(b, k.placed(), placeAgain(b, p, ic, ir, ecols, erows));
            // plan() writes clamped cells back into the array it receives, which is why the kept
            // result is handed out through copy().
            return k.copy();
        }
        GridPlacement.Placed placed = placeAgain(b, p, ic, ir, ecols, erows);
        b.placement = GridPlacement.Kept.of(b, ecols, erows, p.colLines, p.rowLines, ic, ir, placed);
        return b.placement.copy();
    }

    /**
     * The auto-flow value is tested by substring, so any value containing the word column places
     * column-first and any containing dense backfills holes.
     */
    private GridPlacement.Placed placeAgain(Box b, Plan p, Inherit ic, Inherit ir, int ecols, int erows) {
        String flow = b.style.get(I_GRID_AUTO_FLOW);
        boolean column = flow.contains("column");
        boolean dense = flow.contains("dense");
        int n = b.kids.size();
        GridPlacement.Axis[] ca = new GridPlacement.Axis[n];
        GridPlacement.Axis[] ra = new GridPlacement.Axis[n];
        for (int i = 0; i < n; i++) {
            Style ks = b.kids.get(i).style;
            // The last argument is true only when the container doesn't inherit that axis, and
            // within() then keeps a definite start inside the inherited tracks.
            ca[i] = within(GridPlacement.axis(ks, true, ecols, p.colLines, ic == null), ic);
            ra[i] = within(GridPlacement.axis(ks, false, erows, p.rowLines, ir == null), ir);
        }
        // Items are placed in order-modified document order, then mapped back to their own slots.
        Integer[] perm = new Integer[n];
        // perm starts as the identity; when no child sets order it stays so and no remapping is
        // done.
        boolean reordered = false;
        for (int i = 0; i < n; i++) {
            perm[i] = i;
            if (b.kids.get(i).style.order != 0) reordered = true;
        }
        if (reordered) {
            // Arrays.sort on an object array is stable, so children with equal order keep their
            // document order.
            Arrays.sort(perm, Comparator.comparingInt(idx -> b.kids.get(idx).style.order));
            GridPlacement.Axis[] c2 = new GridPlacement.Axis[n];
            GridPlacement.Axis[] r2 = new GridPlacement.Axis[n];
            for (int i = 0; i < n; i++) {
                c2[i] = ca[perm[i]];
                r2[i] = ra[perm[i]];
            }
            ca = c2;
            ra = r2;
        }
        // Counts fresh placements, as placedKept counts reuses.
        this.l.placed += 1L;
        GridPlacement.Placed placed;
        if (column) {
            // Column flow places with the axes swapped, then swaps the result back.
            GridPlacement.Placed t = GridPlacement.place(ra, ca, erows, dense);
            // Placing with rows and columns exchanged lets one algorithm serve both flows; the
            // loop swaps each cell back.
            GridPlacement.Cell[] cells = new GridPlacement.Cell[n];
            for (int i = 0; i < n; i++) {
                GridPlacement.Cell c = t.cells()[i];
                cells[i] = new GridPlacement.Cell(c.col(), c.row(), c.colSpan(), c.rowSpan());
            }
            // Track counts and shifts are exchanged too, so cols and colShift really describe
            // columns again.
            placed = new GridPlacement.Placed(cells, t.rows(), t.cols(), t.rowShift(), t.colShift());
        } else {
            placed = GridPlacement.place(ca, ra, ecols, dense);
        }
        if (!reordered) return placed;
        GridPlacement.Cell[] back = new GridPlacement.Cell[n];
        // perm[i] is the child placed i-th, so its cell goes back to that child's own slot.
        for (int i = 0; i < n; i++) back[perm[i]] = placed.cells()[i];
        return new GridPlacement.Placed(back, placed.cols(), placed.rows(), placed.colShift(), placed.rowShift());
    }

    /**
     * A subgrid's tracks along an inherited axis: the parent's fixed tracks or auto, with the parent's line names plus
     * the subgrid's own.
     */
    static GridTracks.Expanded subTracks(Inherit in, String spec) {
        // Tracks beyond the ones the parent passed down default to auto.
        List<GridTracks.Track> tracks = new ArrayList<>();
        for (int i = 0; i < in.count(); i++) {
            tracks.add(in.tracks() != null && i < in.tracks().size() ? in.tracks().get(i) : GridTracks.Track.AUTO);
        }
        List<List<String>> lines = padLines(in.names(), in.count());
        // The subgrid's own line names for count + 1 lines are appended to the parent's names line
        // by line.
        List<List<String>> own = GridTracks.subgridNames(spec, in.count() + 1);
        for (int i = 0; i < own.size(); i++) lines.get(i).addAll(own.get(i));
        // An inherited axis has no repeat range and never auto-fits.
        return new GridTracks.Expanded(tracks, 0, 0, false, lines);
    }

    /**
     * A fixed pixel track with both bounds equal, used to hand pre-sized rows to subgrids as plain
     * lengths.
     */
    private static GridTracks.Track fixed(float px) {
        GridTracks.Bound b = new GridTracks.Bound(GridTracks.Kind.LENGTH, new Length(px, Length.Unit.PX, null, 0f), 0f);
        return new GridTracks.Track(b, b);
    }

    /**
     * True when both bounds of the track are lengths that resolve without a percentage base.
     */
    static boolean absolute(GridTracks.Track t) {
        // Resolving against NaN gives NaN for a percentage, so only lengths that need no base
        // count as absolute.
        return t.min().kind() == GridTracks.Kind.LENGTH && t.max().kind() == GridTracks.Kind.LENGTH
                && !Float.isNaN(t.min().length().resolve(Float.NaN))
                && !Float.isNaN(t.max().length().resolve(Float.NaN));
    }

    /**
     * A copy of the line names, padded to {@code count + 1} lines.
     */
    static List<List<String>> padLines(List<List<String>> lines, int count) {
        // The inner lists are copied, so callers can add names without touching the source; longer
        // input is never truncated.
        List<List<String>> out = new ArrayList<>();
        for (List<String> line : lines) out.add(new ArrayList<>(line));
        while (out.size() < count + 1) out.add(new ArrayList<>());
        return out;
    }

    /**
     * Only a definite start is clamped; an auto start (Integer.MIN_VALUE) is left for placement to
     * choose, and the span is at least 1.
     */
    static GridPlacement.Axis within(GridPlacement.Axis a, Inherit in) {
        if (in != null && in.count() > 0 && a.start() != Integer.MIN_VALUE) {
            int start = Math.min(a.start(), in.count() - 1);
            return new GridPlacement.Axis(start, Math.max(1, Math.min(a.span(), in.count() - start)));
        }
        return a;
    }

    /**
     * The explicit tracks with implicit ones added before and after, cycling through the auto track list.
     */
    static List<GridTracks.Track> fill(List<GridTracks.Track> explicit, GridTracks.Template auto, int before, int total) {
        // Example: with before 2 and auto tracks a, b, c, the leading tracks are b then c, so the
        // sequence ends just before the explicit grid on the last auto track; tracks after it
        // cycle from a. A total below before plus explicit adds nothing and cuts nothing.
        List<GridTracks.Track> cycle = auto != null && !auto.before().isEmpty() ? auto.before() : List.of(GridTracks.Track.AUTO);
        List<GridTracks.Track> out = new ArrayList<>();
        for (int j = before; j > 0; j--) out.add(cycle.get(Math.floorMod(cycle.size() - j, cycle.size())));
        out.addAll(explicit);
        while (out.size() < total) out.add(cycle.get((out.size() - before - explicit.size()) % cycle.size()));
        return out;
    }

    /**
     * The inner lists are shared, not copied, unlike padLines.
     */
    static List<List<String>> shiftLines(List<List<String>> lines, int before) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < before; i++) out.add(new ArrayList<>());
        out.addAll(lines);
        return out;
    }

    /**
     * The grid's max-content ({@code widest}) or min-content width, leaving out absolutely positioned children.
     */
    float intrinsic(Box b, boolean widest) {
        // Absolutely positioned and fixed children are taken out of kids for the measurement and
        // put back in their original order in the finally block, even when measurement throws.
        List<Box> out = null;
        for (Box k : b.kids) {
            if (k.kind == Box.Kind.ELEMENT && (k.style.absolute || k.style.fixed)) {
                if (out == null) out = new ArrayList<>();
                out.add(k);
            }
        }
        if (out == null) return intrinsicOf(b, widest);
        List<Box> all = new ArrayList<>(b.kids);
        b.kids.removeAll(out);
        try {
            return intrinsicOf(b, widest);
        } finally {
            b.kids.clear();
            b.kids.addAll(all);
        }
    }

    /**
     * Lanes containers measure through LanesLayout; a grid builds a plan with no container size,
     * sizes columns in MAX or MIN probe mode and adds visible gaps and horizontal insets. Example:
     * tracks 100, 50 and 30, gap 10 and insetX 4 give 20 + 180 + 4 = 204.
     */
    private float intrinsicOf(Box b, boolean widest) {
        if (b.style.lanes) return this.laneLayout.lanesIntrinsic(b, widest);
        Plan p = plan(b, Float.NaN, Float.NaN);
        // A definite parent height can make the answer depend on more than the grid itself, so the
        // measure is counted as not kept.
        if (!Float.isNaN(this.l.heights.parentHeight(b))) this.l.intrinsic.unkept++;
        inheritAll(b, p, Float.NaN);
        this.l.sizings[1] += 1L;
        Flat f = columns(b, p, Float.NaN, Float.NaN, null, null, null);
        float[] sizes = this.trackSizing.size(p.cols, Float.NaN, p.colGap, p.collapsed, f.starts(), f.spans(), f.content(),
                widest ? Mode.MAX : Mode.MIN);
        return visibleGaps(p.collapsed, p.colGap) + sum(sizes) + b.insetX();
    }

    /**
     * Counts the measure as not kept when a subgrid's sizes depend on percentage padding, on a
     * definite parent height, or when it is a subgrid along both axes inside another subgrid.
     */
    private void passReads(Box k) {
        Box g = k.parent;
        if (k.percentPadding() || !Float.isNaN(this.l.heights.parentHeight(k))
                || k.subCols != null && k.subRows != null && g != null && (g.subCols != null || g.subRows != null)) {
            this.l.intrinsic.unkept++;
        }
    }

    /**
     * The total of the gaps between the tracks that aren't collapsed.
     */
    static float visibleGaps(boolean[] collapsed, float gap) {
        // Gaps fall only between visible tracks. Example: 4 tracks with 1 collapsed and gap 8 give
        // 2 gaps, 16; with no visible track the result is 0.
        int visible = 0;
        for (boolean c : collapsed) if (!c) visible++;
        return gap * Math.max(0, visible - 1);
    }

    /**
     * Plain left-to-right float addition; an empty array gives 0.
     */
    static float sum(float[] values) {
        float total = 0f;
        for (float v : values) total += v;
        return total;
    }

    /**
     * With auto height and auto min-height, an aspect ratio floors the row spread at the content's
     * own height, as sizeOwnRows uses it.
     */
    boolean ratioFloor(Box b) {
        return b.heightLen().isAuto() && b.minHeightLen().isAuto() && !Float.isNaN(this.l.replaced.ratio(b));
    }

    /**
     * areaH, set on children while their rows are laid, is reset in finally so it can't leak into
     * a later layout of the same children.
     */
    float lay(Box b, float cw, float ch, boolean clamped) {
        try {
            return b.style.lanes ? this.laneLayout.layLanes(b, cw, ch) : layGrid(b, cw, ch, clamped);
        } finally {
            for (Box k : b.kids) k.areaH = Float.NaN;
        }
    }

    /**
     * A row subgrid's row sizes come from its parent, so only other containers get the second
     * pass, and only when some child's width can change with row sizes.
     */
    private float layGrid(Box b, float cw, float ch, boolean clamped) {
        float y = this.lay(b, cw, ch, null, clamped);
        Lines g = b.gridLines;
        if (b.subRows == null && g != null && rowDependent(b)) {
            // Second pass with the row sizes of the first pinned.
            float[] sizes = new float[g.rowStart().length];
            // The first pass's row heights become a hint that lay() uses only when the row count
            // still matches.
            for (int r = 0; r < sizes.length; r++) sizes[r] = g.rowEnd()[r] - g.rowStart()[r];
            // Resetting the epochs drops kept intrinsic measures, so the children are measured
            // again against the pinned rows.
            for (Box k : b.kids) { k.minEpoch = -1; k.maxEpoch = -1; }
            y = this.lay(b, cw, ch, sizes, clamped);
        }
        return y;
    }

    /**
     * True when a child's width can depend on the row sizes.
     */
    private boolean rowDependent(Box b) {
        // Three cases make a width follow rows: a ratio item with auto width and percentage
        // height, a row-only subgrid whose own children do, and a non-subgrid child with
        // percentage or auto height holding such a ratio item below.
        for (Box k : b.kids) {
            Style ks = k.style;
            if (!Float.isNaN(this.l.replaced.ratio(k)) && ks.width.isAuto() && ks.height.unit() == Length.Unit.PCT) return true;
            if (sub(k, false) && !sub(k, true) && rowDependent(k)) return true;
            if (!sub(k, true) && !sub(k, false) && (ks.height.unit() == Length.Unit.PCT || ks.height.isAuto()) && percentBelow(k)) return true;
        }
        return false;
    }

    // The kept answer, checked against a full subtree scan when RelayoutCheck is on.
    private boolean percentBelow(Box b) {
        boolean v = keptBelow(b);
        if (RelayoutCheck.ON) RelayoutCheck.scan(b, v, percentInside(b));
        return v;
    }

    // Bit 4 of widthsKept marks the answer as known, bit 8 holds it.
    private boolean keptBelow(Box b) {
        // Once bit 4 is set the cached answer is returned without walking the subtree again.
        if ((b.widthsKept & 4) != 0) return (b.widthsKept & 8) != 0;
        boolean v = false;
        for (Box d : b.kids) if (d.kind == Box.Kind.ELEMENT && (waitsOnHeight(d) || keptBelow(d))) { v = true; break; }
        // 12 sets both bits, known and true; 4 sets only known, meaning false.
        b.widthsKept |= v ? 12 : 4;
        return v;
    }

    /**
     * The uncached walk that RelayoutCheck compares the kept answer with.
     */
    private boolean percentInside(Box b) {
        for (Box d : b.kids) if (d.kind == Box.Kind.ELEMENT && (waitsOnHeight(d) || percentInside(d))) return true;
        return false;
    }

    // An auto width that follows a percentage height through an aspect ratio.
    private boolean waitsOnHeight(Box d) {
        // True for an element with an aspect ratio, auto width and a percentage height.
        return !Float.isNaN(this.l.replaced.ratio(d)) && d.style.width.isAuto() && d.heightLen().unit() == Length.Unit.PCT;
    }

    // Hands each subgrid child what it inherits along each axis.
    private static void inheritAll(Box b, Plan p, float cw) {
        // Runs before any track is sized, so the Inherit records carry names, gaps and insets but
        // no laid edges yet; a child that isn't a subgrid along an axis gets null, which clears
        // anything left from an earlier layout. side() adds the extra inset when this container is
        // itself a subgrid.
        Inherit ic = b.subCols, ir = b.subRows;
        for (int i = 0; i < b.kids.size(); i++) {
            GridPlacement.Cell c = p.cells[i];
            Box k = b.kids.get(i);
            put(k, true, sub(k, true) ? inherit(k, true, p, c, cw, side(ic, c.col(), c.colSpan(), true), side(ic, c.col(), c.colSpan(), false)) : null);
            put(k, false, sub(k, false) ? inherit(k, false, p, c, cw, side(ir, c.row(), c.rowSpan(), true), side(ir, c.row(), c.rowSpan(), false)) : null);
        }
    }

    /**
     * One lay pass's working data: the grid, its plan, the container size and the per-item spans and sizes the
     * stages below fill in.
     */
    private static final class Pass {
        /**
         * Built once per lay() call and discarded afterwards; the stages below communicate only
         * through it.
         */
        final Box b;
        final Style s;
        final Plan p;
        final float cw, ch;
        final int n, cols, rows;
        final Inherit ic, ir;
        /**
         * measure: a row subgrid whose row edges aren't laid yet, so rows are probed and items
         * aren't laid against them; measureCols is the same for columns.
         */
        final boolean colsGiven, rowsGiven, measure, measureCols;
        final int[] colStart, colSpan, rowStart, rowSpan;
        /**
         * lefts and rights have one entry per column; the rest have one per child. preW and preH
         * stay NaN unless columns() measured an orthogonal item over definite rows.
         */
        final float[] lefts, rights, preW, preH, cellW, cellX, aw, cellH, cellY;
        /**
         * Filled by rowContent and alignBaselines: ey is the first row baseline pass, fy and fx
         * the final block and inline entries.
         */
        GridBaselines.Entry[] ey, fy, fx;
        float[] tops, bottoms, shiftX, shiftY;
        /**
         * clamped selects the CLAMPED sizing mode; y is the content height that lay() returns.
         */
        boolean clamped;
        float y;

        /**
         * Copies each item's cell into flat arrays that the stages index by child.
         */
        Pass(Box b, Plan p, float cw, float ch) {
            this.b = b; this.s = b.style; this.p = p; this.cw = cw; this.ch = ch;
            this.n = b.kids.size(); this.cols = p.cols.size(); this.rows = p.rows.size();
            this.ic = b.subCols; this.ir = b.subRows;
            // Given means the edges are already laid, which lets sizeColumns and sizeRows copy
            // them instead of sizing.
            this.colsGiven = this.ic != null && this.ic.start() != null;
            this.rowsGiven = this.ir != null && this.ir.start() != null;
            this.measure = this.ir != null && !this.rowsGiven;
            this.measureCols = this.ic != null && !this.colsGiven;
            this.colStart = new int[this.n]; this.colSpan = new int[this.n];
            this.rowStart = new int[this.n]; this.rowSpan = new int[this.n];
            for (int i = 0; i < this.n; i++) {
                GridPlacement.Cell c = p.cells[i];
                this.colStart[i] = c.col(); this.colSpan[i] = c.colSpan();
                this.rowStart[i] = c.row(); this.rowSpan[i] = c.rowSpan();
            }
            this.lefts = new float[this.cols]; this.rights = new float[this.cols];
            this.preW = new float[this.n]; this.preH = new float[this.n];
            Arrays.fill(this.preW, Float.NaN); Arrays.fill(this.preH, Float.NaN);
            this.cellW = new float[this.n]; this.cellX = new float[this.n]; this.aw = new float[this.n];
            this.cellH = new float[this.n]; this.cellY = new float[this.n];
        }
    }

    /**
     * The steps depend on one another in order: columns are sized before items are measured at
     * their widths, items are measured before row contributions are read, rows are sized before
     * items are laid against them, and baselines are computed from the laid sizes before
     * positioning.
     */
    private float lay(Box b, float cw, float ch, float[] rowHint, boolean clamped) {
        Plan p = plan(b, cw, ch);
        orderKids(b);
        // A hint whose length no longer matches the row count is ignored, so a plan whose rows
        // changed is sized normally.
        if (rowHint != null && rowHint.length == p.rows.size()) p.rowSizes = rowHint;
        Pass ps = new Pass(b, p, cw, ch);
        ps.clamped = clamped;
        inheritAll(b, p, cw);
        sizeColumns(ps);
        for (int i = 0; i < ps.n; i++) measureItem(ps, i);
        Flat fr = rowContent(ps);
        sizeRows(ps, fr);
        // Stored after rows are sized, because its row edges are the ones sizeRows fills.
        b.gridLines = new Lines(ps.lefts, ps.rights, ps.tops, ps.bottoms, p.ecols, p.erows, p.colLines, p.rowLines,
                p.ic != null || p.ir != null, p.colShift, p.rowShift, p.rows, p.colDeclared, p.rowDeclared);
        b.goneCols = p.collapsed;
        b.goneRows = p.collapsedRows;
        for (int i = 0; i < ps.n; i++) finishItem(ps, i);
        alignBaselines(ps);
        for (int i = 0; i < ps.n; i++) positionItem(ps, i);
        // Reads the items' final positions, so it must come after positionItem.
        containerBaselines(b, ps.rowStart, ps.fy);
        return ps.y;
    }

    /**
     * Stores the children sorted by {@code order} on the container, or null when no child sets an order.
     */
    static void orderKids(Box b) {
        // Reset first so a container whose children no longer set an order doesn't keep a stale
        // list.
        b.ordered = null;
        for (Box k : b.kids) if (k.style.order != 0) {
            List<Box> sorted = new ArrayList<>(b.kids);
            sorted.sort(Comparator.comparingInt(kid -> kid.style.order)); // stable, so order ties keep DOM order
            b.ordered = sorted;
            return;
        }
    }

    /**
     * The column edges: inherited ones for a subgrid that has them, else sized tracks spread by
     * {@code justify-content}.
     */
    private void sizeColumns(Pass ps) {
        // Leaves lefts and rights holding one start and end per column, collapsed ones included.
        Plan p = ps.p;
        if (ps.colsGiven) {
            given(ps.ic, ps.lefts, ps.rights);
            return;
        }
        Style s = ps.s;
        boolean measureCols = ps.measureCols;
        Flat fc = columns(ps.b, p, ps.cw, ps.ch, ps.preW, ps.preH, measureCols ? ps.ic : null);
        // With d = (own gap - root gap) / 2, the gap minus 2d equals the root grid's gap. Example:
        // own gap 20, root gap 10, d 5, gap used 10.
        float gap = measureCols ? p.colGap - 2 * ps.ic.d() : p.colGap;
        // A subgrid whose columns aren't laid probes at max-content with no width; otherwise
        // tracks are sized for real against the content width.
        float[] widths = this.trackSizing.size(p.cols, measureCols ? Float.NaN : ps.cw, gap, p.collapsed,
                fc.starts(), fc.spans(), fc.content(), measureCols ? Mode.MAX : Mode.FINAL);
        float used = visibleGaps(p.collapsed, p.colGap);
        for (float w : widths) used += w;
        // A probing subgrid starts at minus its start edge with no spread; otherwise leftover
        // width is spread by justify-content, stretching when stretchColumns holds.
        float[] across = measureCols
                ? new float[]{-edge(ps.ic, true), 0f}
                : this.trackSizing.spread(p.stretchColumns ? Align.Pos.STRETCH : s.justify.pos,
                        s.justify.safe, s.rtl, ps.cw - used, widths, p.cols, p.collapsed);
        float pos = across[0];
        // A collapsed track doesn't advance pos, so it sits at the start of the next visible
        // track.
        for (int c = 0; c < ps.cols; c++) {
            ps.lefts[c] = pos;
            if (!p.collapsed[c]) pos = pos + widths[c] + gap + across[1];
        }
        for (int c = 0; c < ps.cols; c++) ps.rights[c] = ps.lefts[c] + widths[c];
        endCollapsed(p.collapsed, ps.lefts, ps.rights, ps.cols);
    }

    /**
     * Pins the collapsed tracks after the last visible one to its end.
     */
    private static void endCollapsed(boolean[] collapsed, float[] starts, float[] ends, int n) {
        // When every track is collapsed nothing is moved.
        int last = n - 1;
        while (last >= 0 && collapsed[last]) last--;
        if (last < 0) return;
        for (int t = last + 1; t < n; t++) starts[t] = ends[t] = ends[last];
    }

    /**
     * Measures child {@code i} at the width its column area gives it.
     */
    private void measureItem(Pass ps, int i) {
        // The area runs from the first spanned column's start to the last one's end, less the
        // subgrid insets at its sides; cellW is that minus the inline margins.
        Box b = ps.b;
        Box it = b.kids.get(i);
        Plan p = ps.p;
        int c0 = ps.colStart[i], c1 = c0 + ps.colSpan[i] - 1;
        float adjL = side(ps.ic, c0, ps.colSpan[i], true), adjR = side(ps.ic, c0, ps.colSpan[i], false);
        float w = ps.rights[c1] - ps.lefts[c0] - adjL - adjR;
        ps.aw[i] = w;
        it.areaW = w;
        float cellW = w - (Layout.margin(it, 3, ps.aw[i]) + Layout.margin(it, 1, ps.aw[i]));
        ps.cellW[i] = cellW;
        ps.cellX[i] = ps.lefts[c0] + adjL;
        // A column subgrid gets its inherited edges placed over the laid columns before it is
        // measured.
        if (of(it, true) != null) put(it, true, at(it, true, ps.lefts, ps.rights, c0, adjL, adjR, ps.cw));
        float sw = l.widthOf(it, ps.aw[i], cellW);
        // An svg with width 100%, an aspect ratio and a pixel height is capped at its max-content
        // width or the cell, whichever is smaller.
        boolean cover = "svg".equals(it.tag) && "100.0%".equals(it.style.get(I_WIDTH))
                && !Float.isNaN(ReplacedSizing.aspectOf(it)) && it.heightLen().unit() == Length.Unit.PX;
        if (cover) sw = Math.min(l.intrinsic.maxContent(it), cellW);
        // A column subgrid always fills its cell; otherwise an item with no width of its own may
        // take one from fixed rows through its ratio.
        if (of(it, true) != null) sw = cellW;
        else if (Float.isNaN(sw) && ratioFromRows(b, it)) sw = fromFixedRows(it, p, p.cells[i]);
        // Items that don't stretch inline fit their content within the cell.
        if (of(it, true) == null && Float.isNaN(sw) && (justify(b, it) != Align.Pos.STRETCH || autoX(it)))
            sw = !Float.isNaN(ps.preW[i]) ? ps.preW[i] : fitWidth(it, p.cells[i], p, cellW, ps.cw);
        // The width is clamped by min and max and never below the item's own insets, except that a
        // subgridded item takes the cell width as it is; the height is the pre-measured one or the
        // item's specified height.
        this.l.measure(it, Math.max(subgridded(it, true) ? cellW : this.l.clampW(it, Float.isNaN(sw) ? cellW : sw, ps.aw[i]), it.insetX()),
                Float.isNaN(ps.preH[i]) ? Layout.specH(it, Float.NaN) : ps.preH[i]);
    }

    /**
     * The fit-content width within {@code cellW}, measured at the height fixed rows give the item, if any.
     */
    private float fitWidth(Box it, GridPlacement.Cell c, Plan p, float cellW, float cw) {
        // When fixed rows decide the item's height, that height is set through measureH while
        // measuring and cleared afterwards, with kept sizes dropped both times so no measure leaks
        // either way.
        float tallH = crossed(it) ? Float.NaN : measuringHeight(it, p, c, cw);
        if (!Float.isNaN(tallH)) { this.l.intrinsic.unkept++; it.measureH = tallH; LanesLayout.dropSizes(it); }
        // Images and canvases with a percentage height have no minimum here, so they can shrink to
        // 0.
        float least = pictureLike(it) && it.heightLen().unit() == Length.Unit.PCT
                ? 0f : this.l.intrinsic.minContent(it);
        // Fit-content: the cell width, raised to min-content and capped at max-content. Example:
        // min 50, max 300; a cell of 200 gives 200 and a cell of 30 gives 50.
        float v = Math.min(this.l.intrinsic.maxContent(it), Math.max(least, cellW));
        if (!Float.isNaN(tallH)) { it.measureH = Float.NaN; LanesLayout.dropSizes(it); }
        return v;
    }

    /**
     * The row contributions, with the baseline shims of baseline-aligned items added.
     */
    private Flat rowContent(Pass ps) {
        // Row subgrids and items whose percentage height resolves against content-sized rows get
        // no entry, so they take no part in baseline alignment.
        Box b = ps.b;
        ps.ey = new GridBaselines.Entry[ps.n];
        for (int i = 0; i < ps.n; i++) {
            Box it = b.kids.get(i);
            if (of(it, false) == null && !cyclic(ps.p.rows, it, false, ps.rowStart[i], ps.rowSpan[i]))
                ps.ey[i] = GridBaselines.entry(b, it, false, ps.cw, Float.NaN);
        }
        // The list has one entry per child first, then the items of row subgrids, so shim[k] lines
        // up with ri.get(k).
        List<RowItem> ri = rowItems(b, ps.ey, ps.rowStart, ps.rowSpan, ps.cw);
        float[] shim = rowShifts(ri, ps.rows);
        Map<Box, Float> extra = null;
        // Only items with an entry get a shim; each is keyed by its box so flatten can add it to
        // that item's row contribution.
        for (int k = 0; k < ri.size(); k++) {
            if (ri.get(k).e() == null) continue;
            if (extra == null) extra = new HashMap<>();
            extra.put(ri.get(k).item(), shim[k]);
        }
        return flat(b, ps.p, false, ps.cw, extra, null, null);
    }

    /**
     * The row edges and the content height: inherited edges for a subgrid that has them, else sized rows.
     */
    private void sizeRows(Pass ps, Flat fr) {
        // With inherited row edges, y is the span from the first row's top to the end of the last
        // inherited row.
        ps.tops = new float[ps.rows];
        ps.bottoms = new float[ps.rows];
        if (ps.rowsGiven) {
            given(ps.ir, ps.tops, ps.bottoms);
            ps.y = ps.rows == 0 ? 0f : ps.bottoms[Math.min(ps.rows, ps.ir.count()) - 1] - ps.tops[0];
        } else {
            sizeOwnRows(ps, fr);
        }
    }

    /**
     * The visible tracks plus the gaps between them.
     */
    private static float extent(boolean[] collapsed, float gap, float[] sizes) {
        // Example: heights 40 and 60 with a gap of 10 and nothing collapsed give 110.
        float total = visibleGaps(collapsed, gap);
        for (float h : sizes) total += h;
        return total;
    }

    /**
     * Sizes the rows, spreads leftover space by align-content, writes tops and bottoms, and sets
     * the content height ps.y.
     */
    private void sizeOwnRows(Pass ps, Flat fr) {
        Box b = ps.b;
        Plan p = ps.p;
        Style s = ps.s;
        int rows = ps.rows;
        float ch = ps.ch;
        boolean known = !Float.isNaN(ch);
        float[] tops = ps.tops; float[] bottoms = ps.bottoms;
        float y = 0f;
        float gapPos = p.rowGap;
        float[] down = NO_SPREAD;
        // A definite height sizes for real, CLAMPED when the pass is clamped; without one the rows
        // are only probed at max-content.
        float[] heights = this.trackSizing.size(p.rows, ch, p.rowGap, p.collapsedRows, fr.starts(), fr.spans(), fr.content(), known ? ps.clamped ? Mode.CLAMPED : Mode.FINAL : Mode.MAX);
        // With no definite height, tracks sized against it are sized again against the probed extent.
        float target = Float.NaN;
        // target becomes the probed extent, and the rows are sized again against it in FINAL mode.
        if (!known && ps.ir == null && anySizedByHeight(p.rows)) {
            target = extent(p.collapsedRows, p.rowGap, heights);
            heights = this.trackSizing.size(p.rows, target, p.rowGap, p.collapsedRows,
                    fr.starts(), fr.spans(), fr.content(), Mode.FINAL);
        }
        // Without a definite height or min-height, a percentage row gap resolves against the
        // probed extent for positioning only; sizing kept p.rowGap. Example: rows totalling 200
        // and row-gap 10% place rows 20 apart.
        if (!known && ps.ir == null && Float.isNaN(b.minHeightLen().resolve(Float.NaN))) {
            gapPos = s.rowGap.resolveOr(extent(p.collapsedRows, p.rowGap, heights), 0f);
        }
        // A min-height counts only for horizontal flow, and only its content part.
        float minH = s.phys().flow != 0 ? Float.NaN : b.minHeightLen().resolve(Float.NaN) - b.insetY();
        // When a min-height exceeds the rows, flexible rows are resized to fill it, and any
        // remaining difference is spread by align-content, with normal treated as stretch.
        if (!known && ps.ir == null && !Float.isNaN(minH) && minH > 0) {
            float height = extent(p.collapsedRows, p.rowGap, heights);
            if (minH > height && anyFr(p.rows)) {
                heights = this.trackSizing.size(p.rows, minH, p.rowGap, p.collapsedRows,
                        fr.starts(), fr.spans(), fr.content(), Mode.FINAL);
                height = extent(p.collapsedRows, p.rowGap, heights);
            }
            if (minH > height) down = this.trackSizing.spread(s.alignContent.is(Align.Pos.NORMAL) ? Align.Pos.STRETCH : s.alignContent.pos, s.alignContent.safe, false, minH - height, heights, p.rows, p.collapsedRows);
        }
        // The rows are spread toward the definite height or the probed target; ratioFloor keeps
        // the spread from going below the rows' own extent.
        if (known || !Float.isNaN(target)) {
            float height = extent(p.collapsedRows, p.rowGap, heights);
            float spread = Math.max(known ? ch : target, ratioFloor(b) ? height : Float.NEGATIVE_INFINITY);
            down = this.trackSizing.spread(s.alignContent.is(Align.Pos.NORMAL) ? Align.Pos.STRETCH : s.alignContent.pos, s.alignContent.safe, false, spread - height, heights, p.rows, p.collapsedRows);
        }

        // Each visible row advances y by its height, the positioning gap and the per-gap spread;
        // collapsed rows add nothing.
        for (int r = 0; r < rows; r++) {
            tops[r] = y + down[0];
            if (!p.collapsedRows[r]) y += heights[r] + gapPos + down[1];
        }
        // No gap after the last visible row.
        int lastRow = rows - 1;
        while (lastRow >= 0 && p.collapsedRows[lastRow]) lastRow--;
        // Removes the gap and spread that followed the last visible row.
        if (lastRow >= 0) y -= gapPos + down[1];
        // Swaps the positioning gap back to the sizing gap in the height. Example: two rows of 50
        // with p.rowGap 0 and gapPos 10 put tops at 0 and 60, yet y ends at 100.
        for (int r = 0; r < lastRow; r++) if (!p.collapsedRows[r]) y -= gapPos - p.rowGap;
        // y is never less than the target extent the rows were sized against.
        if (!Float.isNaN(target) && !known) y = Math.max(y, target);

        // Bottoms come from sizes, not spread, so stretching shows up in tops only.
        for (int r = 0; r < rows; r++) bottoms[r] = tops[r] + heights[r];
        endCollapsed(p.collapsedRows, tops, bottoms, rows);
        ps.y = y;
    }

    /**
     * Lays child {@code i} against its row area: percentage heights, stretch and row subgrids.
     */
    private void finishItem(Pass ps, int i) {
        // Works against the row area: spanned rows from first top to last bottom, less subgrid
        // insets; nothing is laid while rows are only being measured.
        Box b = ps.b;
        Box it = b.kids.get(i);
        boolean measure = ps.measure;
        boolean subr = of(it, false) != null;
        boolean turned = crossed(it);
        // A row subgrid always stretches; an auto block margin makes the item start-aligned.
        Align.Pos a = subr ? Align.Pos.STRETCH : autoY(it) ? Align.Pos.FLEX_START : Layout.align(b, it);
        int r0 = ps.rowStart[i], r1 = r0 + ps.rowSpan[i] - 1;
        float adjT = side(ps.ir, r0, ps.rowSpan[i], true), adjB = side(ps.ir, r0, ps.rowSpan[i], false);
        float areaH = ps.bottoms[r1] - ps.tops[r0] - adjT - adjB;
        float ch1 = ps.cellH[i] = areaH - Layout.margin(it, 0, ps.aw[i]) - Layout.margin(it, 2, ps.aw[i]);
        // A percentage min or max height is laid again once the area height is known.
        if (!measure && !Float.isNaN(areaH) && (pct(it.maxHeightLen()) || pct(it.minHeightLen())))
            percentLimits(b, it, areaH, subr, turned);
        // A start-justified image with a percentage height takes its width from that height and its ratio.
        if (!measure && !subr && pct(it.heightLen()) && !turned && it.isImage() && !Float.isNaN(areaH)
                && !Float.isNaN(this.l.replaced.ratio(it)) && it.style.width.isAuto() && it.style.sizing[0] == null && justify(b, it) == Align.Pos.START) {
            // areaH lets the item's percentage height resolve against the area during this layout.
            it.areaH = areaH;
            float hh = it.heightLen().resolve(areaH);
            // Example: height 100, insetY 10, ratio 2 and insetX 6 give 90 * 2 + 6 = 186 when the
            // height includes insets; with content-box sizing the height is used as is.
            float nw = Math.max(0, it.style.contentBox ? hh : hh - it.insetY()) * this.l.replaced.ratio(it) + it.insetX();
            if (Math.abs(nw - it.w) > 0.01f) this.l.layout(it, nw, Layout.specH(it, areaH));
        }
        ps.cellY[i] = ps.tops[r0] + adjT;
        // A stretch fit from stretchFit wins; then a row subgrid is laid over its placed rows;
        // then a percentage height is re-resolved; then a stretched auto height fills the cell.
        float[] fit = !subr && !measure ? stretchFit(b, it, ps.cellW[i], ch1) : null;
        if (fit != null) this.l.layout(it, fit[0], fit[1]);
        else if (subr && !measure) {
            put(it, false, at(it, false, ps.tops, ps.bottoms, r0, adjT, adjB, ps.cw));
            this.l.layout(it, it.w, ch1);
        }
        else if (!measure && pct(it.heightLen()) && !Float.isNaN(areaH) && Math.abs(it.h - Layout.specH(it, areaH)) > 0.01f) this.l.layout(it, it.w, Layout.specH(it, areaH));
        else if (!measure && ps.ey[i] == null && a == Align.Pos.STRETCH && it.heightLen().isAuto() && it.style.sizing[3] == null) {
            // The stretched height is clamped by min and max and never below the item's own
            // vertical insets.
            float stretchH = Math.max(Layout.clampH(it, ch1), it.insetY());
            // Relaid when the height changes, or when some descendant has a percentage height that
            // needs the new height.
            if (Math.abs(it.h - stretchH) > 0.01f || tallInside(it)) this.l.layout(it, it.w, stretchH);
            else if (!Float.isNaN(ch1)) it.givenH = ch1;
        }
    }

    /**
     * Lays an item with a percentage min or max height again against its area height.
     */
    private void percentLimits(Box b, Box it, float areaH, boolean subr, boolean turned) {
        // The first layout uses the item's own height so its percentage min or max resolves
        // against areaH.
        it.areaH = areaH;
        if (!subr) this.l.layout(it, it.w, Layout.specH(it, Float.NaN));
        // For a start-justified ratio item with auto width, a percentage max-height that shortened
        // it narrows it to match the ratio.
        if (!subr && pct(it.maxHeightLen()) && !turned && !Float.isNaN(this.l.replaced.ratio(it)) && it.style.width.isAuto() && it.style.sizing[0] == null && justify(b, it) == Align.Pos.START) {
            float nw = Math.max(0, it.h - it.insetY()) * this.l.replaced.ratio(it) + it.insetX();
            if (nw < it.w - 0.01f) this.l.layout(it, nw, it.h);
        }
        // An orthogonal item's height is clamped by min and max after layout and laid again if
        // that changed it.
        if (!subr && turned) {
            // 0.01 is the tolerance below which the clamped height is treated as unchanged.
            float hc = Layout.clampH(it, it.h);
            if (Math.abs(hc - it.h) > 0.01f) this.l.layout(it, it.w, hc);
        }
    }

    /**
     * Computes the baseline shifts of the items along both axes and settles content-aligned items.
     */
    private void alignBaselines(Pass ps) {
        // Entries are taken after finishItem has laid the items, so they see final sizes.
        Box b = ps.b;
        int n = ps.n;
        ps.fy = new GridBaselines.Entry[n];
        ps.fx = new GridBaselines.Entry[n];
        for (int i = 0; i < n; i++) {
            Box it = b.kids.get(i);
            if (of(it, false) == null && !cyclic(ps.p.rows, it, false, ps.rowStart[i], ps.rowSpan[i])) ps.fy[i] = GridBaselines.entry(b, it, false, ps.cw, Float.NaN);
            if (of(it, true) == null && !cyclic(ps.p.cols, it, true, ps.colStart[i], ps.colSpan[i])) ps.fx[i] = GridBaselines.entry(b, it, true, ps.cw, Float.NaN);
        }
        // Row items include those of row subgrids, so one shift pass aligns baselines across the
        // subgrid boundary.
        List<RowItem> rf = rowItems(b, ps.fy, ps.rowStart, ps.rowSpan, ps.cw);
        float[] shiftR = rowShifts(rf, ps.rows);
        // Only the first n shifts belong to the container's own children; the rest go to subgrid
        // items.
        ps.shiftY = Arrays.copyOf(shiftR, n);
        ps.shiftX = GridBaselines.shifts(ps.fx, ps.colStart, ps.colSpan, ps.cols);
        // Items inside row subgrids move by the change from the shift they were last given.
        for (int k = n; k < rf.size(); k++) {
            // Each is moved by the difference from its last recorded shift, downward from the
            // start side and upward from the end side; the entry is removed from subUsed as it is
            // applied.
            RowItem r = rf.get(k);
            if (r.e() == null || r.e().content()) continue;
            Float was = this.subUsed.remove(r.item());
            if (was != null) r.item().y += (r.e().sideStart() ? 1 : -1) * (shiftR[k] - was);
        }
        // A container orthogonal to its grid parent records column shifts, because the parent's
        // rows run along its columns.
        boolean turned = crossed(b);
        if (turned ? ps.ic != null : ps.ir != null) {
            var used = turned ? ps.fx : ps.fy;
            float[] usedShift = turned ? ps.shiftX : ps.shiftY;
            // Recorded so that the parent's next pass can move these items by the change.
            for (int i = 0; i < n; i++) if (used[i] != null) this.subUsed.put(b.kids.get(i), usedShift[i]);
        }
        // Old shims are cleared, so only content-aligned items settled below carry one.
        for (Box it : b.kids) it.shim = null;
        for (int i = 0; i < n; i++) {
            Box it = b.kids.get(i);
            if (ps.fy[i] != null && ps.fy[i].content()) {
                // Stretching applies only to auto-height items with stretch alignment and no
                // sizing keyword.
                settleContent(b, it, ps.fy[i], ps.shiftY[i], ps.cellH[i],
                        Layout.align(b, it) == Align.Pos.STRETCH && it.heightLen().isAuto() && it.style.sizing[3] == null, false);
            }
            if (ps.fx[i] != null && ps.fx[i].content()) settleContent(b, it, ps.fx[i], ps.shiftX[i], ps.cellW[i],
                    justify(b, it) == Align.Pos.STRETCH && it.style.width.isAuto() && it.style.sizing[0] == null, true);
        }
    }

    /**
     * Places child {@code i} within its area by alignment, baseline shift and auto margins.
     */
    private void positionItem(Pass ps, int i) {
        // Computes dx and dy within the cell, then writes the item's position and the area it was
        // placed in.
        Box b = ps.b;
        Box it = b.kids.get(i);
        Style s = ps.s;
        GridBaselines.Entry[] fy = ps.fy, fx = ps.fx;
        float[] cellH = ps.cellH, cellW = ps.cellW;
        float[] shiftY = ps.shiftY, shiftX = ps.shiftX;
        float[] aw = ps.aw;
        Align.Pos a = of(it, false) != null ? Align.Pos.STRETCH : Layout.align(b, it);
        // room can be negative when the item overflows its cell; safe alignment clamps it to 0.
        float room = cellH[i] - it.h;
        float roomY = of(it, false) == null && FlexLayout.rawAlign(b, it).safe ? Math.max(0, room) : room;
        // A self-aligned baseline item is offset by its shift from the top, or by room minus the
        // shift from the bottom; otherwise center takes half the room and the end-like positions
        // take all of it.
        float dy = fy[i] != null && !fy[i].content() ? fy[i].sideStart() ? shiftY[i] : room - shiftY[i]
                : a == Align.Pos.CENTER ? roomY / 2
                : a == Align.Pos.FLEX_END || a == Align.Pos.END || a == Align.Pos.LAST_BASELINE || GridBaselines.pref(b, it, false) == 2 ? roomY : 0;
        // The inline room, clamped to 0 under safe justification.
        float room_x = safeJustify(b, it) ? Math.max(0, cellW[i] - it.w) : cellW[i] - it.w;
        Align.Pos j = of(it, true) != null ? Align.Pos.STRETCH : justify(b, it);
        float dx = fx[i] != null && !fx[i].content() ? fx[i].sideStart() ? shiftX[i] : room_x - shiftX[i]
                : j == Align.Pos.CENTER ? room_x / 2 : j == Align.Pos.END ? room_x : 0;
        // An auto margin absorbs the leftover room, and with both sides auto the room splits between them, centering the child.
        if (of(it, false) == null && autoY(it)) dy = autoShare(room, it.style.margin[0].isAuto(), it.style.margin[2].isAuto());
        // In right-to-left the right margin (index 1) is the inline start, so the auto-margin
        // sides swap.
        if (of(it, true) == null && autoX(it)) dx = autoShare(cellW[i] - it.w, it.style.margin[s.rtl ? 1 : 3].isAuto(), it.style.margin[s.rtl ? 3 : 1].isAuto());
        int ml = s.rtl ? 1 : 3; // inline-start margin follows the inline direction
        it.x = b.contentLeft() + ps.cellX[i] + Layout.margin(it, ml, aw[i]) + dx;
        it.y = b.contentTop() + ps.cellY[i] + Layout.margin(it, 0, aw[i]) + dy;
        // The area is the cell including margins: x and y remove dx, dy and the start margin
        // again, and the width and height add both margins back.
        it.area = new float[]{it.x - dx - Layout.margin(it, ml, aw[i]), it.y - dy - Layout.margin(it, 0, aw[i]), cellW[i] + Layout.margin(it, 3, aw[i]) + Layout.margin(it, 1, aw[i]), cellH[i] + Layout.margin(it, 0, aw[i]) + Layout.margin(it, 2, aw[i])};
    }

    /**
     * True when the item's percentage size along the axis resolves against tracks sized by their content.
     */
    private static boolean cyclic(List<GridTracks.Track> ts, Box it, boolean inline, int start, int span) {
        // Only percentage sizes can be cyclic; spans running past the track list are checked only
        // up to its end.
        Length len = inline ? it.style.width : it.heightLen();
        if (len.unit() != Length.Unit.PCT) return false;
        for (int k = start; k < Math.min(ts.size(), start + span); k++) {
            if (ts.get(k).intrinsicMax() || ts.get(k).intrinsicMin()) return true;
        }
        return false;
    }

    /**
     * An item taking part in row baseline alignment, possibly from inside a subgrid.
     */
    record RowItem(Box item, GridBaselines.Entry e, int start, int span, boolean sub) {}

    /**
     * The baseline shifts last applied to items of subgrids.
     */
    final Map<Box, Float> subUsed = new IdentityHashMap<>();

    /**
     * True when any child got a recorded shift, so its position depends on a baseline pass.
     */
    boolean movesItems(Box b) {
        for (Box k : b.kids) if (this.subUsed.containsKey(k)) return true;
        return false;
    }

    /**
     * The container's own items followed by the items of its row subgrids.
     */
    private List<RowItem> rowItems(Box b, GridBaselines.Entry[] own, int[] rowStart, int[] rowSpan, float cw) {
        // Own children come first in index order, so index i under n is child i; subgrid items
        // follow.
        List<RowItem> out = new ArrayList<>();
        for (int i = 0; i < own.length; i++) out.add(new RowItem(b.kids.get(i), own[i], rowStart[i], rowSpan[i], false));
        for (int i = 0; i < own.length; i++) if (of(b.kids.get(i), false) != null) subRows(b.kids.get(i), rowStart[i], cw, out);
        return out;
    }

    /**
     * Starts the walk with the subgrid's own parent as the root grid and the row axis.
     */
    void subRows(Box s, int base, float cw, List<RowItem> out) { subRows(s, s.parent, false, base, cw, out); }

    // Adds the items of subgrid s to out, recursing into nested subgrids.
    private void subRows(Box s, Box root, boolean sAxis, int base, float cw, List<RowItem> out) {
        // Reversed subgrids and roots with vertical flow contribute nothing.
        Inherit in = of(s, sAxis);
        if (in == null || in.rev() || root.style.phys().flow != 0) return;
        // own chooses which of the subgrid's axes runs along the root's rows.
        boolean own = own(s, sAxis);
        Plan sp = plan(s, cw, Float.NaN);
        for (int j = 0; j < s.kids.size(); j++) {
            Box c = s.kids.get(j);
            GridPlacement.Cell cell = sp.cells[j];
            int r = own ? cell.col() : cell.row(), span = own ? cell.colSpan() : cell.rowSpan();
            // Items placed past the inherited tracks lie outside the root's rows and are skipped.
            if (r >= in.count()) continue;
            // Only items on the outer tracks feel the subgrid's edges. Example: 3 inherited rows,
            // item at row 2 span 1: me is edgeE, ms is 0.
            float ms = r == 0 ? in.edgeS() : 0, me = r + span >= in.count() ? in.edgeE() : 0;
            // A nested subgrid along the same axis is walked with its rows offset by r.
            if (of(c, own) != null) subRows(c, root, own, base + r, cw, out);
            else {
                GridBaselines.Entry e = GridBaselines.entry(root, c, false, GridBaselines.pref(s, c, own), cw, Float.NaN);
                // The inset on the side the item aligns from is added, so its baseline is measured
                // from the root's track edge.
                out.add(new RowItem(c, e == null ? null : e.plus(e.sideStart() ? ms : me), base + r, span, true));
            }
        }
    }

    static float[] rowShifts(List<RowItem> items, int rows) {
        // Splits the items into parallel arrays for GridBaselines.shifts.
        int m = items.size();
        GridBaselines.Entry[] es = new GridBaselines.Entry[m];
        int[] st = new int[m], sp = new int[m];
        for (int k = 0; k < m; k++) { es[k] = items.get(k).e(); st[k] = items.get(k).start(); sp[k] = items.get(k).span(); }
        return GridBaselines.shifts(es, st, sp, rows);
    }

    /**
     * True when the item has an auto block-axis margin.
     */
    private static boolean autoY(Box it) {
        // Indexes 0 and 2 are the top and bottom margins.
        return it.kind == Box.Kind.ELEMENT && (it.style.margin[0].isAuto() || it.style.margin[2].isAuto());
    }

    /**
     * True when the item has an auto inline-axis margin.
     */
    private static boolean autoX(Box it) {
        // Indexes 3 and 1 are the left and right margins.
        return it.kind == Box.Kind.ELEMENT && (it.style.margin[3].isAuto() || it.style.margin[1].isAuto());
    }

    /**
     * The offset auto margins give: none without positive room, half with both sides auto, all of it with only the
     * start auto.
     */
    private static float autoShare(float room, boolean start, boolean end) {
        // Example: room 40 with both sides auto gives 20; only the start auto gives 40; only the
        // end auto gives 0.
        if (room <= 0) return 0;
        return start && end ? room / 2 : start ? room : 0;
    }

    /**
     * Applies a baseline shim inside a content-aligned item: shifts its content and grows it by the shim.
     */
    private void settleContent(Box g, Box it, GridBaselines.Entry e, float shim, float cell, boolean stretch, boolean column) {
        // ortho means the item's writing mode crosses the grid's, so the aligned size is its
        // width.
        boolean ortho = (it.style.phys().flow == 0) != (g.style.phys().flow == 0);
        float s = ortho ? it.w : it.h;
        // A stretched orthogonal item grows from the width measured in the column pass, not its
        // current one.
        float own = stretch && ortho ? this.natural.getOrDefault(it, s) : s;
        float t = stretch ? Math.max(cell, own + shim) : s + shim;
        // Example: own 50, shim 6, cell 80 and stretch give t 80; first-baseline preference shifts
        // content by 6, otherwise by 80 - 50 - 6 = 24.
        float off = e.pref() == 1 ? shim : t - own - shim;
        int gf = g.style.phys().flow;
        int f = it.style.phys().flow;
        // The shim is recorded on the item's start side for its flow, or the opposite side for a
        // last-baseline item.
        int start = f == 0 ? 0 : f == 1 ? 1 : 3;
        it.shim = new float[4];
        it.shim[e.pref() == 1 ? start : (start + 2) % 4] = shim;
        // When flows match, or the item is horizontal, the content moves vertically; otherwise it
        // moves horizontally, mirrored when its start is on the right.
        if (f == gf) TableLayout.shift(it, off);
        else if (f == 0) TableLayout.shift(it, off);
        else {
            boolean rightStart = gf == 0 ? !GridBaselines.sameStart(g, it, true) : f == 1;
            TableLayout.shiftX(it, rightStart ? t - off - s : off);
        }
        if (ortho) it.w = t;
        else it.h = t;
    }

    /**
     * The column contributions, measuring orthogonal and baseline-aligned items first.
     */
    private Flat columns(Box b, Plan p, float cw, float ch, float[] preW, float[] preH, Inherit edges) {
        // Subgrids are skipped; they contribute through flatten. Only orthogonal items and
        // baseline-aligned items are measured here.
        int n = b.kids.size();
        int g = b.style.phys().flow;
        this.l.sizings[0]++;
        Map<Box, Float> known = null;
        Map<Box, Float> shim = null;

        GridBaselines.Entry[] es = new GridBaselines.Entry[n];
        int[] start = new int[n], span = new int[n];
        float cwr = Float.isNaN(cw) ? 0 : cw;
        for (int i = 0; i < n; i++) {
            Box it = b.kids.get(i);
            GridPlacement.Cell c = p.cells[i];
            start[i] = c.col(); span[i] = c.colSpan();
            if (it.subCols != null || it.subRows != null || sub(it, true) || sub(it, false)) continue;
            boolean ortho = (it.style.phys().flow == 0) != (g == 0);
            int pref = GridBaselines.pref(b, it, true);
            // An orthogonal item with no self baseline may still align by its content's baseline.
            if (pref == 0 && ortho) pref = GridBaselines.contentPref(it);
            if (!ortho && pref == 0) continue;
            this.l.intrinsic.unkept++;
            float size = Float.NaN;
            if (ortho) {
                // An orthogonal item stretched over definite rows is measured at that height.
                float rows = definiteRows(p, c, ch);
                // Stretch needs stretch alignment, auto height and no sizing keyword; then defH is
                // the rows less block margins.
                boolean stretch = Layout.align(b, it) == Align.Pos.STRETCH && it.heightLen().isAuto() && it.style.sizing[3] == null;
                float defH = !Float.isNaN(rows) && stretch
                        ? Math.max(0, rows - Layout.margin(it, 0, cwr) - Layout.margin(it, 2, cwr)) : Float.NaN;
                // An orthogonal item with neither a definite height nor a baseline has nothing to
                // record.
                if (Float.isNaN(defH) && pref == 0) continue;
                // A percentage width is left unresolved for this measurement.
                this.l.measure(it, pct(it.style.width) ? Float.NaN : this.l.widthOf(it, cw, cw), defH);
                // Recorded for every orthogonal measure; settleContent reads it back when the item
                // stretches.
                this.natural.put(it, it.w);
                if (!Float.isNaN(defH)) {
                    if (known == null) known = new HashMap<>();
                    known.put(it, it.w);
                    // Saved so measureItem measures the item at the same width and height later.
                    if (preW != null) { preW[i] = it.w; preH[i] = defH; }
                }
            } else {
                float w = this.l.widthOf(it, cw, cw);
                // A non-orthogonal baseline item is sized by its specified width, or its
                // max-content width.
                size = Float.isNaN(w) ? this.l.intrinsic.maxContent(it) : w;
            }
            if (pref != 0 && !cyclic(p.cols, it, true, start[i], span[i]))
                es[i] = GridBaselines.entry(b, it, true, cwr, size);
        }

        float[] sh = GridBaselines.shifts(es, start, span, p.cols.size());
        // Zero shifts are dropped, so the map holds only items that actually move.
        for (int i = 0; i < n; i++) if (es[i] != null && sh[i] != 0) {
            if (shim == null) shim = new HashMap<>();
            shim.put(b.kids.get(i), sh[i]);
        }
        return flat(b, p, true, cw, shim, known, edges);
    }

    /**
     * The width of an orthogonal item stretched over definite rows, measured at that height; NaN otherwise.
     */
    private float acrossRows(Box k, Plan p, GridPlacement.Cell c, float cw) {
        // Needs an item orthogonal to its parent, stretched with auto height, and rows of definite
        // total length.
        if (k.parent == null || (k.style.phys().flow == 0) == (k.parent.style.phys().flow == 0)) return Float.NaN;
        if (Layout.align(k.parent, k) != Align.Pos.STRETCH || !k.heightLen().isAuto() || k.style.sizing[3] != null) return Float.NaN;
        float rows = definiteRows(p, c, Float.NaN);
        if (Float.isNaN(rows)) return Float.NaN;
        this.l.measure(k, this.l.widthOf(k, cw, cw), Math.max(0, rows - Layout.margin(k, 0, cw) - Layout.margin(k, 2, cw)));
        return k.w;
    }

    /**
     * The definite length along the rows a cell spans, or NaN when a track is content-sized.
     */
    private static float definiteRows(Plan p, GridPlacement.Cell c, float ch) {
        // Subgrid insets are taken off only when the rows are pre-sized.
        float room = p.ir != null && p.rowSizes != null ? -side(p.ir, c.row(), c.rowSpan(), true) - side(p.ir, c.row(), c.rowSpan(), false) : 0;
        // Example: rows of 100 and 50 with gap 10, spanned both, give 160; a content-sized row
        // gives NaN.
        for (int r = c.row(); r < c.row() + c.rowSpan(); r++) {
            if (r >= p.rows.size()) return Float.NaN;
            if (p.rowSizes != null && r < p.rowSizes.length) {
                room += p.rowSizes[r] + (r > c.row() ? p.rowGap : 0);
                continue;
            }
            GridTracks.Track t = p.rows.get(r);
            if (t.max().kind() != GridTracks.Kind.LENGTH) return Float.NaN;
            float v = t.max().length().resolve(ch);
            if (Float.isNaN(v)) return Float.NaN;
            room += Math.max(0, v) + (r > c.row() ? p.rowGap : 0);
        }
        return room;
    }

    /**
     * The space repeat() counts tracks against: the size when definite, else one derived from the aspect ratio or
     * the min and max sizes. {@code fromMin} reports a space taken from a minimum.
     */
    static float repeatSpace(Box b, boolean col, float cw, float ch, float pb, boolean[] fromMin) {
        // The first definite source wins: the size, then the other size through the ratio, then
        // max (raised to min), then a positive min, then the other axis' max or min through the
        // ratio. Example: aspect 2 and a height of 100 give a column space of 200.
        float v = col ? cw : ch, o = col ? ch : cw;
        if (!Float.isNaN(v) && !Float.isInfinite(v)) return v;
        Style s = b.style;
        float a = s.aspect;
        boolean ratio = a > 0 && !Float.isNaN(a);
        if (ratio && !Float.isNaN(o) && !Float.isInfinite(o)) return col ? o * a : o / a;
        float inset = col ? b.insetX() : b.insetY();
        float mx = col ? s.maxWidth.resolve(Float.NaN) : b.maxHeightLen().resolve(pb);
        float mn = col ? s.minWidth.resolve(Float.NaN) : b.minHeightLen().resolve(pb);
        // max-width 300 with min-width 400 gives 400, minus the insets.
        if (!Float.isNaN(mx)) return Math.max(0, (Float.isNaN(mn) ? mx : Math.max(mx, mn)) - inset);
        if (!Float.isNaN(mn) && mn > 0) {
            fromMin[0] = true;
            return Math.max(0, mn - inset);
        }
        if (ratio) {
            float omx = col ? b.maxHeightLen().resolve(pb) : s.maxWidth.resolve(Float.NaN);
            float omn = col ? b.minHeightLen().resolve(pb) : s.minWidth.resolve(Float.NaN);
            float ov = !Float.isNaN(omx) ? omx : omn;
            if (!Float.isNaN(ov) && ov > 0) {
                fromMin[0] = Float.isNaN(omx);
                return col ? ov * a : ov / a;
            }
        }
        // Nothing definite: the original NaN or infinite size comes back.
        return v;
    }

    /**
     * Sets the container's first and last baselines from the items in its first and last rows.
     */
    static void containerBaselines(Box b, int[] rowStart, GridBaselines.Entry[] ey) {
        // first is the earliest item in the topmost row, preferring one with first-baseline
        // alignment; last is the last item of the bottom row unless a last-baseline item there
        // came first, which then sticks.
        int n = b.kids.size();
        int first = -1, last = -1;
        for (int i = 0; i < n; i++) {
            if (first < 0 || rowStart[i] < rowStart[first]
                    || rowStart[i] == rowStart[first] && pref(ey[i]) == 1 && pref(ey[first]) != 1) first = i;
            if (last < 0 || rowStart[i] > rowStart[last]
                    || rowStart[i] == rowStart[last] && pref(ey[i]) == 2 && pref(ey[last]) != 2
                    || rowStart[i] == rowStart[last] && pref(ey[last]) != 2) last = i;
        }
        // A container with no children keeps its baselines.
        if (first < 0) return;
        Box f = b.kids.get(first);
        Box l = b.kids.get(last);
        boolean horiz = b.style.phys().flow == 0;
        // A child without a baseline falls back to its bottom edge, but only in horizontal flow.
        float fb = LineFinisher.clampedBase(f, f.firstBase, false);
        float lb = LineFinisher.clampedBase(l, l.lastBase, false);
        if (!Float.isNaN(fb)) b.firstBase = f.y + fb;
        else if (horiz) b.firstBase = f.y + f.h;
        if (!Float.isNaN(lb)) b.lastBase = l.y + lb;
        else if (horiz) b.lastBase = l.y + l.h;
    }

    /**
     * An item without an entry has preference 0.
     */
    private static int pref(GridBaselines.Entry e) { return e == null ? 0 : e.pref(); }

    /**
     * Copies a subgrid's inherited track edges; tracks past the inherited count sit at the last edge.
     */
    static void given(Inherit in, float[] from, float[] to) {
        // Example: count 2, start {0,60}, end {50,110} and 3 tracks give starts {0,60,110} and
        // ends {50,110,110}; count 0 leaves both arrays untouched.
        int count = in.count();
        for (int t = 0; t < from.length; t++) {
            if (count != 0) {
                from[t] = t < count ? in.start()[t] : in.end()[count - 1];
                to[t] = t < count ? in.end()[t] : in.end()[count - 1];
            }
        }
    }

    // True when some element below has a percentage height.
    private static boolean tallInside(Box b) {
        // Walks the whole subtree, with no caching.
        for (Box d : b.kids) {
            if (d.kind == Box.Kind.ELEMENT && (d.heightLen().unit() == Length.Unit.PCT || tallInside(d))) return true;
        }
        return false;
    }

    /**
     * calc lengths count as percentage here.
     */
    static boolean pct(Length v) { return v.unit() == Length.Unit.PCT || v.unit() == Length.Unit.CALC; }

    /**
     * True when the item is a grid item whose writing mode is orthogonal to its grid's.
     */
    static boolean crossed(Box k) {
        // False for children of non-grid parents, whatever their writing modes.
        return k.parent != null && k.parent.style != null && k.parent.style.isGrid()
                && (k.style.phys().flow == 0) != (k.parent.style.phys().flow == 0);
    }

    /**
     * A signed code for the physical direction the inline or block axis of a style runs in.
     */
    private static int dirOf(Style st, boolean inline) {
        // Codes are equal only for axes lying along the same line in the same direction: the
        // magnitude separates the two axes and the sign carries direction, negated for
        // right-to-left on the inline axis.
        Style p = st.phys();
        int sgn = p.rtl ? -1 : 1;
        return switch (p.wmode) {
            case 1, 3 -> inline ? 2 * sgn : -1;
            case 2 -> inline ? 2 * sgn : 1;
            case 4 -> inline ? -2 * sgn : 1;
            default -> inline ? sgn : 2;
        };
    }

    /**
     * True when the parent's axis maps to the item's own column axis.
     */
    private static boolean own(Box k, boolean column) { return crossed(k) != column; }

    /**
     * True when the subgrid runs its axis against the parent's.
     */
    private static boolean opposed(Box k, boolean column) {
        // Without crossing, only the column axis can run backward, when parent and item differ in
        // direction.
        if (!crossed(k))
            return column && k.parent != null && k.parent.style.phys().rtl != k.style.phys().rtl;
        // Crossed axes are reversed when the parent's axis and the item's matching axis have
        // different codes.
        return dirOf(k.parent.style, column) != dirOf(k.style, own(k, column));
    }

    /**
     * Maps the parent's axis onto the item's own subCols or subRows.
     */
    static Inherit of(Box k, boolean column) { return own(k, column) ? k.subCols : k.subRows; }

    /**
     * Stores through the same mapping as of, so the two always agree.
     */
    static void put(Box k, boolean column, Inherit in) {
        if (own(k, column)) k.subCols = in; else k.subRows = in;
    }

    /**
     * Uses what the item already inherits along that axis.
     */
    private static Inherit at(Box it, boolean column, float[] lo, float[] hi, int first, float adjS, float adjE, float cw) {
        return at(it, column, lo, hi, first, adjS, adjE, cw, of(it, column));
    }

    /**
     * Places an inherited axis over the parent's laid tracks, resolving a percentage gap against the spanned length
     * when the item has no definite height.
     */
    static Inherit at(Box it, boolean column, float[] lo, float[] hi, int first, float adjS, float adjE, float cw, Inherit in) {
        // The insets at each side add the item's margin, border and padding to the parent-side
        // adjustment.
        float cwr = Float.isNaN(cw) ? 0 : cw;
        float s = adjS + inset(it, column, true, cwr), e = adjE + inset(it, column, false, cwr);
        Length gap = own(it, false) ? it.style.columnGap : it.style.rowGap;
        // A percentage row gap is resolved only for rows, when the item's height is indefinite and
        // it spans laid tracks; it resolves against the spanned length less both insets.
        if (!column && in.count() > 0 && first < lo.length && Float.isNaN(Layout.specH(it, Float.NaN)) && pct(gap)) {
            int last = Math.min(first + in.count() - 1, lo.length - 1);
            in = in.withGap(gap.resolveOr(Math.max(0, hi[last] - lo[first] - s - e), in.gap()));
        }
        // A reversed axis measures from its end, so the end inset is the shift passed in.
        return in.at(lo, hi, first, in.rev() ? e : s);
    }

    /**
     * Margin, border and padding on one side of the item along the axis.
     */
    private static float inset(Box k, boolean column, boolean start, float cw) {
        // On the column axis the start is the left side unless the parent runs right-to-left.
        boolean left = start != (column && k.parent != null && k.parent.style.rtl);
        int m = column ? (left ? 3 : 1) : (start ? 0 : 2);
        int e = column ? (left ? 3 : 1) : (start ? 0 : 2);
        // Margin resolves against cw; border and padding use the same side index.
        return Layout.margin(k, m, cw) + k.border(e) + k.pad(e);
    }

    /**
     * Needs a grid that is a subgrid in some axis, inside a horizontal grid, with inheritance
     * actually set along this axis.
     */
    static boolean subgridded(Box k, boolean column) {
        Style s = k.style;
        return (s.subgridCols || s.subgridRows) && s.isGrid() && k.parent != null && k.parent.style.isGrid()
                && k.parent.style.phys().flow == 0 && sub(k, column) && of(k, column) != null;
    }

    /**
     * True when the item is a grid that is a subgrid along the parent's axis.
     */
    static boolean sub(Box k, boolean column) { return k.style.isGrid() && (own(k, column) ? k.style.subgridCols : k.style.subgridRows); }

    /**
     * The inset on one side of an item spanning tracks of a subgrid: the subgrid's edge at its outer tracks, else
     * half the gap difference.
     */
    static float side(Inherit in, int from, int span, boolean start) {
        // Items on the first or last inherited track take the subgrid's edge inset; inner sides
        // take d.
        if (in == null) return 0;
        if (start) return from == 0 ? edge(in, true) : in.d();
        return from + span >= in.count() ? edge(in, false) : in.d();
    }

    /**
     * Uses the free-placement rule of freeEdge over the whole inherited count.
     */
    static float freeSide(Inherit in, int span, boolean start) {
        return in == null ? 0 : freeEdge(edge(in, true), edge(in, false), in.d(), span, in.count(), start);
    }

    /**
     * start XOR rev: a reversed axis reads its start from edgeE.
     */
    static float edge(Inherit in, boolean start) { return start != in.rev() ? in.edgeS() : in.edgeE(); }

    /**
     * What a subgrid child inherits along one axis from the tracks its cell spans.
     */
    static Inherit inherit(Box k, boolean column, Plan p, GridPlacement.Cell c, float cw, float s0, float e0) {
        // Copies the span + 1 line names around the spanned tracks; lines past the list are empty.
        int from = column ? c.col() : c.row(), span = column ? c.colSpan() : c.rowSpan();
        List<List<String>> lines = column ? p.colLines : p.rowLines;
        List<List<String>> names = new ArrayList<>();
        for (int j = 0; j <= span; j++) names.add(from + j < lines.size() ? new ArrayList<>(lines.get(from + j)) : new ArrayList<>());
        float parent = column ? p.colGap : p.rowGap;
        boolean oc = own(k, column);
        boolean normal = oc ? k.style.columnGapNormal : k.style.get(I_ROW_GAP).trim().equals("normal");
        // A normal gap inherits the parent's; an own gap resolves against the item's size.
        float ownH = Layout.specH(k, Float.NaN);
        // An own gap resolves against the width on columns, or the item's content height on rows,
        // with 0 when either is unknown.
        float own = (oc ? k.style.columnGap : k.style.rowGap).resolveOr(column
                ? (Float.isNaN(cw) ? 0 : cw)
                : (Float.isNaN(ownH) ? 0 : ownH - k.insetY()), 0);
        float eff = normal ? parent : own;
        float cwr = Float.isNaN(cw) ? 0 : cw;
        float ownS = inset(k, column, true, cwr);
        float ownE = inset(k, column, false, cwr);
        List<GridTracks.Track> src = column ? p.cols : p.rows;
        List<GridTracks.Track> tracks = new ArrayList<>();
        for (int j = 0; j < span; j++) {
            // Only absolute tracks pass through; others become auto, and pre-sized rows pass as
            // fixed pixel tracks.
            GridTracks.Track t = from + j < src.size() ? src.get(from + j) : GridTracks.Track.AUTO;
            if (!column && p.rowSizes != null && from + j < p.rowSizes.length) t = fixed(p.rowSizes[from + j]);
            tracks.add(absolute(t) ? t : GridTracks.Track.AUTO); // only fixed tracks pass through as they are
        }
        boolean rev = opposed(k, column);
        // A reversed axis reverses names and tracks, so index 0 is always the subgrid's own start.
        if (rev) { Collections.reverse(names); Collections.reverse(tracks); }
        Inherit up = k.parent == null ? null : column ? k.parent.subCols : k.parent.subRows;
        // up.gap() - 2 * up.d() recovers the root grid's gap, so d is always measured against the
        // outermost grid.
        float root = up == null ? parent : up.gap() - 2 * up.d();
        // Example: own gap 20 and root gap 10 give d 5; the edges add the item's insets to the
        // parent's.
        return new Inherit(span, names, eff, (eff - root) / 2, ownS + s0, ownE + e0, null, null, tracks, rev);
    }

    /**
     * The item contributions to one axis' tracks, with subgrid items flattened into the grid's own tracks.
     */
    static final class Flat {
        /**
         * extra holds baseline shims per item; known holds widths already measured over definite
         * rows.
         */
        Map<Box, Float> extra;
        Map<Box, Float> known;
        final boolean vertical;

        Flat(Box g) {
            // vertical is taken from the grid the contributions were made for.
            vertical = g.style.phys().flow != 0;
        }

        Flat(Flat like) {
            // Shares the maps with the source rather than copying them.
            vertical = like.vertical;
            extra = like.extra;
            known = like.known;
        }

        /**
         * at and size are parallel: entry i is {start, span} and {min, max, min-content}.
         */
        final List<int[]> at = new ArrayList<>();
        final List<float[]> size = new ArrayList<>();

        void add(int start, int span, float min, float max) { add(start, span, min, max, Float.NaN); }

        /**
         * A NaN min-content falls back to the minimum in content().
         */
        void add(int start, int span, float min, float max, float minContent) {
            at.add(new int[]{start, span});
            size.add(new float[]{min, max, minContent});
        }

        int[] starts() { return column(0); }

        int[] spans() { return column(1); }

        private int[] column(int k) {
            int[] out = new int[at.size()];
            for (int i = 0; i < out.length; i++) out[i] = at.get(i)[k];
            return out;
        }

        Content content() {
            return new Content() {
                // Reads the current lists, so contributions added later are visible too.
                @Override
                public float min(int item) { return Flat.this.size.get(item)[0]; }

                @Override
                public float max(int item) { return Flat.this.size.get(item)[1]; }

                @Override
                public float minContent(int item) {
                    float v = Flat.this.size.get(item)[2];
                    return Float.isNaN(v) ? Flat.this.size.get(item)[0] : v;
                }
            };
        }
    }

    /**
     * The length of the rows a cell spans when all are fixed, else NaN.
     */
    private static float fixedRoom(Plan p, GridPlacement.Cell c) {
        // Unlike definiteRows, both bounds must be lengths resolving without a base, and subgrid
        // insets are always taken off.
        float room = p.ir == null ? 0 : -side(p.ir, c.row(), c.rowSpan(), true) - side(p.ir, c.row(), c.rowSpan(), false);
        for (int r = c.row(); r < c.row() + c.rowSpan(); r++) {
            if (r >= p.rows.size()) return Float.NaN;
            if (p.rowSizes != null && r < p.rowSizes.length) {
                room += p.rowSizes[r] + (r > c.row() ? p.rowGap : 0);
                continue;
            }
            GridTracks.Track t = p.rows.get(r);
            if (t.min().kind() != GridTracks.Kind.LENGTH || t.max().kind() != GridTracks.Kind.LENGTH) return Float.NaN;
            float v = t.max().length().resolve(Float.NaN);
            if (Float.isNaN(v)) return Float.NaN;
            room += v + (r > c.row() ? p.rowGap : 0);
        }
        return room;
    }

    /**
     * The height to measure an item at when fixed rows decide it, else NaN.
     */
    private float measuringHeight(Box k, Plan p, GridPlacement.Cell c, float cw) {
        // A percentage height resolves against the fixed room; a stretched auto-height item counts
        // only when something below has a percentage height.
        float room = fixedRoom(p, c);
        if (Float.isNaN(room)) return Float.NaN;
        if (k.heightLen().unit() == Length.Unit.PCT) return k.heightLen().resolve(Math.max(0, room));
        boolean stretched = k.heightLen().isAuto() && k.style.sizing[3] == null && k.parent != null
                && Layout.align(k.parent, k) == Align.Pos.STRETCH && !crossed(k);
        if (stretched && percentBelow(k)) return Math.max(0, room - Layout.margin(k, 0, cw) - Layout.margin(k, 2, cw));
        return Float.NaN;
    }

    /**
     * The width an aspect-ratio item takes from the height fixed rows give it, else NaN.
     */
    private float fromFixedRows(Box k, Plan p, GridPlacement.Cell c) {
        // Stretched here means auto height with a percentage width or ratio stretching; otherwise
        // only auto width with a percentage height qualifies.
        Style ks = k.style;
        boolean stretched = k.heightLen().isAuto() && (ks.width.unit() == Length.Unit.PCT || ratioStretched(k));
        float ratio = this.l.replaced.ratio(k);
        if (Float.isNaN(ratio) || !(stretched || ks.width.isAuto() && k.heightLen().unit() == Length.Unit.PCT)) return Float.NaN;
        float room = fixedRoom(p, c);
        if (Float.isNaN(room)) return Float.NaN;
        // A stretched item fills the room less its block margins; otherwise its percentage height
        // resolves against the room.
        float h = stretched ? room - Layout.margin(k, 0, 0f) - Layout.margin(k, 2, 0f) : k.heightLen().resolve(room);
        return ratioWidth(k, h, ratio);
    }

    /**
     * align-self auto defers to the parent's align-items; orthogonal items never stretch this way.
     */
    static boolean ratioStretched(Box k) {
        Style ks = k.style;
        Align sa = ks.alignSelf.is(Align.Pos.AUTO) && k.parent != null ? k.parent.style.alignItems : ks.alignSelf;
        return ks.width.isAuto() && sa.is(Align.Pos.STRETCH) && !crossed(k);
    }

    /**
     * Example: h 100, ratio 1.5, insetY 10 and insetX 6 give 150 for a border-box ratio, or 90 *
     * 1.5 + 6 = 141 otherwise.
     */
    static float ratioWidth(Box k, float h, float ratio) {
        if (Float.isNaN(h)) return Float.NaN;
        return !k.style.contentBox && !k.style.aspectAuto ? h * ratio : Math.max(0, h - k.insetY()) * ratio + k.insetX();
    }

    /**
     * A grid flattens over all its tracks with no edges, unless edges are passed, as for a subgrid
     * probing its own columns.
     */
    private Flat flat(Box g, Plan p, boolean column, float cw, Map<Box, Float> extra, Map<Box, Float> known, Inherit edges) {
        Flat out = new Flat(g);
        out.extra = extra;
        out.known = known;
        flatten(g, p, column, column, false, false,
            edges == null ? new Frame(0, (column ? p.cols : p.rows).size(), 0, 0, 0)
            : new Frame(0, (column ? p.cols : p.rows).size(), edge(edges, true), edge(edges, false), edges.d()), Float.isNaN(cw) ? 0 : cw, out);
        return out;
    }

    /**
     * Children and cells are walked in parallel by index.
     */
    private void flatten(Box g, Plan p, boolean column, boolean phys, boolean rev, boolean cross, Frame f, float cw, Flat out) {
        for (int i = 0; i < g.kids.size(); i++)
            flattenItem(g.kids.get(i), p.cells[i], p, column, phys, rev, cross, f, cw, out);
    }

    /**
     * The tracks a subgrid's items are flattened into: where they start in the outer grid, how many, and the edge
     * and gap insets.
     */
    record Frame(int base, int tracks, float edgeS, float edgeE, float d, boolean free) {
        /**
         * A frame not placed freely takes its edge only on the first and last track.
         */
        Frame(int base, int tracks, float edgeS, float edgeE, float d) {
            this(base, tracks, edgeS, edgeE, d, false);
        }

        /**
         * Returns the same frame when the flag is unchanged.
         */
        Frame placed(boolean free) {
            return free == this.free ? this : new Frame(base, tracks, edgeS, edgeE, d, free);
        }

        /**
         * On a reversed axis the start edge is edgeE; inner sides get d.
         */
        float outer(int pf, int span, boolean rev, boolean start) {
            float s = rev ? edgeE : edgeS;
            float e = rev ? edgeS : edgeE;
            if (free) return freeEdge(s, e, d, span, tracks, start);
            if (start) return pf == 0 ? s : d;
            return pf + span >= tracks ? e : d;
        }
    }

    /**
     * Example: s 4, e 2, d 1 and one free track to spare give the start side 4 and the end side d;
     * with two or more to spare each side takes the larger of its edge and d.
     */
    static float freeEdge(float s, float e, float d, int span, int tracks, boolean start) {
        if (span >= tracks) return start ? s : e;
        if (tracks - span == 1) return s >= e == start ? start ? s : e : d;
        return Math.max(start ? s : e, d);
    }

    /**
     * phys is true while the contributions are for the outer grid's columns; then items are
     * measured intrinsically, otherwise they contribute their laid sizes.
     */
    void flattenItem(Box k, GridPlacement.Cell c, Plan p, boolean column, boolean phys, boolean rev, boolean cross, Frame f, float cw, Flat out) {
        int base = f.base(), tracks = f.tracks();
        int pf = column ? c.col() : c.row(), span = column ? c.colSpan() : c.rowSpan();
        // A reversed frame mirrors the start. Example: 4 tracks, start 0, span 1 gives 3.
        int from = rev ? Math.max(0, tracks - (pf + span)) : pf;
        // Items starting outside the frame contribute nothing.
        if (from >= tracks) return;
        float s0 = from == 0 ? f.edgeS() : f.d(), e0 = from + span - 1 >= tracks - 1 ? f.edgeE() : f.d();
        if (phys) nameSubgridSides(k, c, p, column, rev, f, cw, pf, span);
        // at is the track index in the outermost grid; pf stays the local start.
        Slot s = new Slot(base + from, pf, span, s0, e0);
        Inherit in = of(k, column);
        if (in != null) flattenSubgrid(k, c, p, in, s, column, phys, rev, cross, cw, out);
        else if (phys) flattenMeasured(k, c, p, s, column, column == phys, cross, cw, out);
        else flattenPlaced(k, p, s, column, cross, cw, out);
    }

    /**
     * s0 and e0 are the insets the item takes on its start and end side.
     */
    private record Slot(int at, int pf, int span, float s0, float e0) {}

    private void nameSubgridSides(Box k, GridPlacement.Cell c, Plan p, boolean column, boolean rev, Frame f, float cw, int pf, int span) {
        // The column pass is also where subgrid children get their inheritance before being
        // flattened.
        float os = f.outer(pf, span, rev, true), oe = f.outer(pf, span, rev, false);
        put(k, column, sub(k, column) ? inherit(k, column, p, c, cw, os, oe) : null);
        // A column subgrid that is also a row subgrid gets its rows too when they are pre-sized,
        // with no edge insets.
        if (column && of(k, true) != null && sub(k, false) && p.rowSizes != null)
            put(k, false, inherit(k, false, p, c, cw, 0, 0));
    }

    // Drops the kept measures and re-resolves the style for the given flow.
    private static void readIn(Box k, int flow) {
        // Needed because a crossed item is measured in another flow than its own.
        k.minEpoch = -1; k.maxEpoch = -1;
        k.layoutStyle(k.style.logical(flow));
    }

    /**
     * Contributes a subgrid's edges and flattens its items into the tracks it spans.
     */
    private void flattenSubgrid(Box k, GridPlacement.Cell c, Plan p, Inherit in, Slot s, boolean column, boolean phys, boolean rev, boolean cross, float cw, Flat out) {
        // The subgrid's own insets become separate single-track contributions, so the outer tracks
        // grow to hold them. Example: span 3 with edges 4 and 6 adds 4 to the first track and 6 to
        // the last.
        int at = s.at(), span = s.span();
        passReads(k);
        float nS = rev ? in.edgeE() : in.edgeS(), nE = rev ? in.edgeS() : in.edgeE();
        if (nS != 0 || nE != 0) {
            if (span == 1) out.add(at, 1, nS + nE, nS + nE);
            else { out.add(at, 1, nS, nS); out.add(at + span - 1, 1, nE, nE); }
        }
        // The content height the subgrid's plan uses: specified, or the definite rows it stretches
        // over.
        float kh = Layout.specH(k, Float.NaN) - k.insetY();
        if (Float.isNaN(kh) && k.heightLen().isAuto() && Layout.align(k.parent == null ? k : k.parent, k) == Align.Pos.STRETCH) {
            float rows = definiteRows(p, c, Float.NaN);
            if (!Float.isNaN(rows)) kh = Math.max(0, rows - Layout.margin(k, 0, cw) - Layout.margin(k, 2, cw) - k.insetY());
        }
        // rev XOR in.rev() combines the parent's reversal with the subgrid's own.
        if (k.style.lanes && !crossed(k) && GridLanes.columns(k.style) == column) {
            this.laneLayout.flattenLanes(k, column, phys, rev != in.rev(), cross, new Frame(at, in.count(), nS, nE, in.d()), cw, out);
        } else if (!crossed(k)) {
            flatten(k, plan(k, cw, kh), column, phys, rev != in.rev(), cross, new Frame(at, in.count(), nS, nE, in.d()), cw, out);
        } else {
            // A crossed subgrid flattens along its other axis, and cross marks its items.
            flatten(k, plan(k, cw, Float.NaN), !column, phys, rev != in.rev(), true, new Frame(at, in.count(), nS, nE, in.d()), cw, out);
        }
    }

    /**
     * Contributes an item measured along the axis by its intrinsic sizes.
     */
    private void flattenMeasured(Box k, GridPlacement.Cell c, Plan p, Slot s, boolean column, boolean aligned, boolean cross, float cw, Flat out) {
        // m holds the inline margins; s0 and e0 the subgrid insets at the item's sides.
        int at = s.at(), pf = s.pf(), span = s.span();
        float s0 = s.s0(), e0 = s.e0();
        float m = Layout.margin(k, 3, cw) + Layout.margin(k, 1, cw);
        // A width known from definite rows wins; then the width from fixed rows; then the
        // orthogonal measure over definite rows.
        float fit = out.known != null && out.known.containsKey(k) ? out.known.get(k)
                : aligned ? fromFixedRows(k, p, c) : Float.NaN;
        if (aligned && Float.isNaN(fit) && (out.known == null || !out.known.containsKey(k))) fit = acrossRows(k, p, c, cw);
        // A crossed item is re-read in the layout space's flow for the measure, then returned to
        // its parent's flow.
        if (cross) readIn(k, this.l.space.frame);
        float tallH = aligned && Float.isNaN(fit) && !cross ? measuringHeight(k, p, c, cw) : Float.NaN;
        boolean tall = !Float.isNaN(tallH);
        if (!Float.isNaN(fit) || tall || cross) this.l.intrinsic.unkept++;
        if (tall) { k.measureH = tallH; LanesLayout.dropSizes(k); }
        // A fixed width is both bounds; otherwise min-content and max-content.
        float lo = Float.isNaN(fit) ? this.l.intrinsic.minContent(k) : fit;
        float hi = Float.isNaN(fit) ? this.l.intrinsic.maxContent(k) : fit;
        if (tall) { k.measureH = Float.NaN; LanesLayout.dropSizes(k); }
        if (cross) readIn(k, k.parent.style.phys().flow);
        // Ratio items have their intrinsic widths clamped by min and max.
        if (Float.isNaN(fit) && !Float.isNaN(k.style.aspect)) {
            lo = this.l.clampW(k, lo, cw);
            hi = this.l.clampW(k, hi, cw);
        }
        // A percentage min-width drops the minimum to the insets when width isn't in pixels.
        if (Float.isNaN(fit) && pct(k.style.minWidth) && k.style.width.unit() != Length.Unit.PX) lo = k.insetX();
        // The min-content value is kept before the adjustments below alter lo.
        float mcc = lo;
        // A definite, non-percentage min-width lets lo fall to the clamped zero width.
        if (Float.isNaN(fit) && column && k.style.width.isAuto() && k.style.sizing[0] == null
                && !k.style.minWidth.isAuto() && !pct(k.style.minWidth) && k.style.sizing[1] == null) {
            lo = Math.min(lo, this.l.clampW(k, 0f, cw));
        }
        // An automatic minimum may be capped by a single fixed-max track; margins are added either
        // way.
        lo = autoMinimum(k, column) ? clampMin(column ? p.cols : p.rows, pf, span, lo + m, cw, k, m + k.insetX()) : lo + m;
        // Spanning flexible tracks, an automatic minimum drops to margins and insets.
        if (span > 1 && autoMinimum(k, column) && TrackSizing.crossesFlexible(column ? p.cols : p.rows, pf, span, null)) {
            lo = Math.min(lo, m + k.insetX());
        }
        float shim = out.extra != null && out.extra.containsKey(k) ? out.extra.get(k) : 0f;
        // Every bound includes the side insets and baseline shim.
        out.add(at, span, lo + s0 + e0 + shim, hi + m + s0 + e0 + shim, mcc + m + s0 + e0 + shim);
    }

    /**
     * Contributes an item already laid out, by its laid size along the axis.
     */
    private void flattenPlaced(Box k, Plan p, Slot s, boolean column, boolean cross, float cw, Flat out) {
        // wide means a crossed item in a vertical grid, so its width stands for the laid extent.
        int at = s.at(), pf = s.pf(), span = s.span();
        float s0 = s.s0(), e0 = s.e0();
        boolean wide = cross && out.vertical;
        float h = (wide ? k.w : k.h) + Layout.margin(k, wide ? 3 : 0, cw) + Layout.margin(k, wide ? 1 : 2, cw) + s0 + e0;
        if (out.extra != null && out.extra.containsKey(k)) h += out.extra.get(k);
        float lo = h;
        // A percentage min-height, or a scroll container with auto heights, leaves only the insets
        // as minimum.
        if (!wide && !column && pct(k.minHeightLen()) && k.heightLen().unit() != Length.Unit.PX) lo = h - (k.h - k.insetY());
        if (!wide && !column && k.style.scrollContainer() && !k.isControl() && k.heightLen().isAuto() && k.minHeightLen().isAuto()) {
            lo = h - (k.h - k.insetY());
        }
        // A fixed min-height with auto height lets the minimum drop to the clamped zero height.
        if (!wide && !crossed(k) && !column && k.heightLen().isAuto() && asAuto(k.style.sizing[3])
                && !k.minHeightLen().isAuto() && !pct(k.minHeightLen()) && k.style.sizing[4] == null) {
            lo = Math.min(lo, h - k.h + Layout.clampH(k, 0f, Float.NaN));
        }
        // Spanning flexible rows, the automatic minimum drops to the insets.
        if (!wide && !column && span > 1 && autoMinimum(k, false) && TrackSizing.crossesFlexible(p.rows, pf, span, null)) {
            lo = Math.min(lo, h - k.h + k.insetY());
        }
        // The floor passed to clampMin is h less the content part of the item's size.
        out.add(at, span,
                !autoMinimum(k, column) ? lo
                : clampMin(column ? p.cols : p.rows, pf, span, lo, Float.NaN, k, h - (wide ? k.w - k.insetX() : k.h - k.insetY())), h);
    }

    /**
     * True when any track needs a height to resolve or is flexible.
     */
    static boolean anySizedByHeight(List<GridTracks.Track> tracks) {
        for (GridTracks.Track t : tracks) if (sizedByHeight(t)) return true;
        return false;
    }

    /**
     * Looks only at the max bound.
     */
    static boolean anyFr(List<GridTracks.Track> tracks) {
        for (GridTracks.Track t : tracks) if (t.max().kind() == GridTracks.Kind.FR) return true;
        return false;
    }

    // A flexible track, or one whose length needs the container size to resolve.
    private static boolean sizedByHeight(GridTracks.Track t) {
        // A flexible max, or a length bound that resolves to NaN without a base.
        return t.max().kind() == GridTracks.Kind.FR
                || t.min().kind() == GridTracks.Kind.LENGTH && Float.isNaN(t.min().length().resolve(Float.NaN))
                || t.max().kind() == GridTracks.Kind.LENGTH && Float.isNaN(t.max().length().resolve(Float.NaN));
    }

    /**
     * True when the item's minimum size along the axis is automatic.
     */
    static boolean autoMinimum(Box k, boolean column) {
        // Percentage sizes count as auto for the minimum; min must be auto and no sizing keyword
        // may be set.
        Style s = k.style;
        if (column) return (s.width.isAuto() || pct(s.width)) && asAuto(s.sizing[0]) && s.minWidth.isAuto() && s.sizing[1] == null;
        return (k.heightLen().isAuto() || pct(k.heightLen())) && asAuto(s.sizing[3]) && k.minHeightLen().isAuto() && s.sizing[4] == null;
    }

    /**
     * A null sizing keyword or stretch count as auto.
     */
    private static boolean asAuto(Style.Sizing z) { return z == null || z.fit() == Style.Fit.STRETCH; }

    /**
     * Caps an automatic minimum by a single spanned track's fixed maximum, but not below {@code floor}.
     */
    static float clampMin(List<GridTracks.Track> tracks, int from, int span, float min, float avail, Box k, float floor) {
        // Only a single-track span, inside the list, for an item without aspect ratio, is capped.
        // Example: min 300 against auto/200px with floor 40 gives 200; with floor 250 it gives
        // 250.
        if (span != 1 || from >= tracks.size() || !Float.isNaN(k.style.aspect)) return min;
        GridTracks.Track t = tracks.get(from);
        if (t.min().kind() == GridTracks.Kind.AUTO && t.max().kind() == GridTracks.Kind.LENGTH) {
            float cap = t.max().length().resolve(avail);
            return Float.isNaN(cap) ? min : Math.min(min, Math.max(floor, cap));
        }
        return min;
    }

    /**
     * Without bounds, safe overflow falls back to start.
     */
    static float absOffset(Box container, Box item, boolean column, float room, float size) {
        return absOffset(container, item, column, room, size, Float.NaN, Float.NaN);
    }

    /**
     * Non-blended: safe decides whether the bounds apply.
     */
    static float absOffset(Box container, Box item, boolean column, float room, float size, float lo, float hi) {
        return absOffset(container, item, column, room, size, lo, hi, false);
    }

    /**
     * The offset of an absolutely positioned item within its area along one axis, by its self alignment; {@code lo}
     * and {@code hi} bound where a safe overflowing item may go.
     */
    static float absOffset(Box container, Box item, boolean column, float room, float size, float lo, float hi, boolean blended) {
        // auto defers to the container's justify-items, or for the block axis to align-items in
        // grid and flex containers.
        Align v = (column ? item.style.justifySelf : item.style.alignSelfRaw).anchorless();
        if (v.is(Align.Pos.AUTO) && (column || container.style.isGrid() || container.style.isFlex())) {
            v = column ? container.style.justifyItems : container.style.alignItems;
        }
        boolean safe = v.safe;
        Align.Pos k = v.pos != Align.Pos.SELF_START && v.pos != Align.Pos.SELF_END ? v.pos
                : SelfAlign.resolve(v.pos, container, item, column);
        // In right-to-left the logical offsets flip on the column axis.
        boolean flip = column && container.style.rtl;
        // 0 start, 1 center, 2 end, 3 physical left, 4 physical right
        int pos = switch (k) {
            // Physical left and right count only on the column axis; on rows they act as start.
            case END, FLEX_END, LAST_BASELINE -> 2;
            case CENTER -> 1;
            case LEFT -> column ? 3 : 0;
            case RIGHT -> column ? 4 : 0;
            default -> 0;
        };
        // Example: room 100, size 40, centered gives 30; flipped start gives 60.
        float free = room - size;
        boolean physical = pos >= 3;
        boolean limit = free < 0 && !physical && !Float.isNaN(lo) && !Float.isNaN(hi)
                && (blended ? !v.unsafe && v.given() : safe && (pos == 2 || pos == 1));
        // A safe overflowing item without bounds starts.
        if (safe && free < 0 && !physical && !limit) pos = 0;
        float off = pos != 2 && pos != 4 ? pos == 1 ? free / 2 : 0 : free;
        off = flip && !physical ? free - off : off;
        // Overflow keeps within the bounds. Example: room 100, size 120, end, lo -10, hi 120 gives
        // -10.
        if (limit) {
            float a = Math.min(0f, lo);
            float b = Math.max(room, hi);
            off = b - a >= size ? Math.max(a, Math.min(off, b - size)) : flip ? b - size : a;
        }
        return off;
    }

    /**
     * The size a replaced or aspect-ratio item stretches to within its cell, or null when it doesn't stretch.
     */
    private static float[] stretchFit(Box container, Box it, float cellW, float cellH) {
        // Covers replaced elements and same-flow aspect-ratio elements that aren't grid or flex
        // containers.
        boolean replaced = it.isImage() || "canvas".equals(it.tag) || "svg".equals(it.tag);
        if (!replaced && (it.kind != Box.Kind.ELEMENT || Float.isNaN(ReplacedSizing.aspectOf(it))
                || it.style.phys().flow != container.style.phys().flow || it.style.isGrid() || it.style.isFlex())) return null;
        if (Float.isNaN(cellW) || Float.isNaN(cellH)) return null;
        // Auto margins stop stretching on their axis.
        boolean autoI = it.style.get(I_MARGIN_LEFT).equals("auto") || it.style.get(I_MARGIN_RIGHT).equals("auto");
        boolean autoB = it.style.get(I_MARGIN_TOP).equals("auto") || it.style.get(I_MARGIN_BOTTOM).equals("auto");
        float r = ReplacedSizing.aspectOf(it);
        // A pixel size equal to the element's own attribute counts as auto.
        boolean autoW = it.style.get(I_WIDTH).trim().equalsIgnoreCase("auto") || attrPx(it, "width", it.style.width);
        boolean autoH = it.heightLen().isAuto() || attrPx(it, "height", it.heightLen());
        if (!autoW || !autoH) return null;
        // Without a ratio, the width and height attributes give one when both are positive.
        if (Float.isNaN(r)) {
            float aw = attrNum(it, "width");
            float ah = attrNum(it, "height");
            if (aw > 0 && ah > 0) r = aw / ah;
        }
        if (Float.isNaN(r) || r <= 0) return null;
        Align sj = it.style.justifySelf;
        Align sa = it.style.alignSelf;
        if (sj.is(Align.Pos.AUTO)) sj = container.style.justifyItems;
        if (sa.is(Align.Pos.AUTO)) sa = container.style.alignItems;
        boolean j = sj.is(Align.Pos.STRETCH) && !autoI;
        // Block stretch applies only when align-self or align-items was set explicitly.
        boolean a = sa.is(Align.Pos.STRETCH) && !autoB && (it.style.alignSelfSet || container.style.alignItemsSet);
        // Example: cell 200 by 100 and ratio 1.5: block-only gives 150 by 100; inline-only gives
        // 200 by 133.3.
        if (j && a) return new float[]{cellW, cellH};
        if (a) return new float[]{cellH * r, cellH};
        if (j) return new float[]{cellW, cellW / r};
        return null;
    }

    /**
     * Returns NaN when the attribute doesn't read as a number.
     */
    private static float attrNum(Box it, String name) {
        return Numbers.floatOr(it.attrs.getOrDefault(name, "").trim(), Float.NaN);
    }

    // True when the length is a pixel value equal to the element's attribute of the same name.
    private static boolean attrPx(Box it, String name, Length value) {
        // Compares the resolved pixel value exactly with the attribute's number.
        float n = attrNum(it, name);
        return !Float.isNaN(n) && value.unit() == Length.Unit.PX && value.resolve(Float.NaN) == n;
    }

    /**
     * auto defers to justify-items.
     */
    static boolean safeJustify(Box container, Box item) {
        Align v = item.style.justifySelf;
        return (v.is(Align.Pos.AUTO) ? container.style.justifyItems : v).safe;
    }

    /**
     * The item's inline-axis alignment in its cell, reduced to start, center, end or stretch.
     */
    static Align.Pos justify(Box container, Box item) {
        // Physical and self positions resolve through SelfAlign; flow ones depend on
        // LanesLayout.flowSwap.
        Align v = item.style.justifySelf.anchorless();
        if (v.is(Align.Pos.AUTO)) v = container.style.justifyItems;
        return switch (v.pos) {
            case END, FLEX_END, LAST_BASELINE -> Align.Pos.END;
            case CENTER -> Align.Pos.CENTER;
            case LEFT, RIGHT, SELF_START, SELF_END -> SelfAlign.resolve(v.pos, container, item, true);
            case BASELINE, START, FLEX_START -> Align.Pos.START;
            case FLOW_START -> LanesLayout.flowSwap(container, true) ? Align.Pos.END : Align.Pos.START;
            case FLOW_END -> LanesLayout.flowSwap(container, true) ? Align.Pos.START : Align.Pos.END;
            // normal starts for pictures, ratio elements and natural-size svgs with auto width;
            // else it stretches.
            case NORMAL -> pictureLike(item) && item.style.width.isAuto() || ratioStart(container, item)
                    || ReplacedSizing.svgNatural(container, item) && item.style.width.isAuto()
                    && item.style.phys().flow == container.style.phys().flow ? Align.Pos.START : Align.Pos.STRETCH;
            default -> Align.Pos.STRETCH;
        };
    }

    // Whether a normal-justified aspect-ratio element starts rather than stretches.
    private static boolean ratioStart(Box container, Box it) {
        // Pictures, svgs and elements with a set width or percentage height never start this way.
        if (it.kind != Box.Kind.ELEMENT || pictureLike(it) || "svg".equals(it.tag)
                || Float.isNaN(ReplacedSizing.aspectOf(it)) || !it.style.width.isAuto() || it.style.sizing[0] != null) return false;
        if (it.heightLen().unit() == Length.Unit.PCT) return false;
        // With auto height and no keyword, the element starts only when it stretches in the block
        // axis and doesn't start by ratio.
        if (it.heightLen().isAuto() && it.style.sizing[3] == null) {
            if (it.style.phys().flow != container.style.phys().flow) return false;
            return FlexLayout.rawAlign(container, it).is(Align.Pos.STRETCH) && !ReplacedSizing.ratioAtStart(container, it);
        }
        return true;
    }

    // A normal-justified aspect-ratio element whose width follows its percentage height.
    private static boolean ratioFromRows(Box container, Box it) {
        // Needs auto width, no sizing keyword, a percentage height and normal justification.
        if (it.kind == Box.Kind.ELEMENT && !Float.isNaN(ReplacedSizing.aspectOf(it)) && it.style.width.isAuto()
                && it.style.sizing[0] == null && it.heightLen().unit() == Length.Unit.PCT) {
            Align v = it.style.justifySelf;
            return (v.is(Align.Pos.AUTO) ? container.style.justifyItems : v).is(Align.Pos.NORMAL);
        }
        return false;
    }

    /**
     * Images and canvases.
     */
    private static boolean pictureLike(Box it) { return it.isImage() || "canvas".equals(it.tag); }
}
