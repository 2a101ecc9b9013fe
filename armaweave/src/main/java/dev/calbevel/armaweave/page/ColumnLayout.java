/*
 * Lays a multi-column block's children into equal-width columns. lay resolves the column count and
 * width, walks the children as column sets separated by spanners, and picks a column height for
 * each set: fixed, single fill, bisected balance, or split at outer rows. Each choice is probed
 * through cols, which clears the shared per-simulation state and runs the flow simulation that
 * opens columns via newCol. The helpers sim, lineFlow, breaks and placement all receive this
 * instance and read and write its fields (st, hc, colStart, the head and cap lists), so cols must
 * run before those lists are read. fixStarts then freezes the column starts, placeSet positions
 * the content, and the set's used height, rules and baselines are stored on the box.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.BreakValue;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Multi-column layout: lay out a {@code column-count}/{@code column-width} block's children into N
 * side-by-side columns of equal width, balance column heights via binary search over the column
 * budget so content fills evenly, and place {@code column-span:all} children across the full width.
 */
final class ColumnLayout {

    /**
     * The four helpers each hold this instance and work on its shared fields; cols clears their
     * per-run collections (moved, pulled, clips, monoEnd) before every simulation.
     */
    final ColumnSim sim = new ColumnSim(this);
    final ColumnFlows lineFlow = new ColumnFlows(this);
    final ColumnBreaks breaks = new ColumnBreaks(this);
    final ColumnPlace placement = new ColumnPlace(this);

    /**
     * Tolerance for float comparisons of positions and heights, so that differences under a
     * hundredth of a pixel count as equal.
     */
    static final float EPS = 0.01f;

    /**
     * lay and the relay helpers swap layout.space for a modified copy and restore it in a finally
     * block.
     */
    final Layout layout;

    ColumnLayout(Layout layout) {
        this.layout = layout;
    }

    /** Resolve the number of columns from column-count/width, clamped to avail. */
    static int count(float avail, float gap, int colCount, float colWidth) {
        // Without a column width, the count is just column-count, floored at 1. Otherwise the
        // width is at least 1px, the count is as many columns as (avail + gap) / (width + gap)
        // allows, and a positive column-count caps it. Example: avail 600, gap 20, width 180 gives
        // floor(620 / 200) = 3; column-count 4 then yields min(4, 3) = 3, and column-count 0
        // yields 3.
        if (Float.isNaN(colWidth))
            return Math.max(1, colCount);
        colWidth = Math.max(colWidth, 1f);
        int byWidth = Math.max(1, (int) Math.floor((avail + gap) / (colWidth + gap)));
        return colCount > 0 ? Math.min(colCount, byWidth) : byWidth;
    }

    /** Used column width given available width, gap and column count. */
    static float used(float avail, float colGap, int colCount) {
        // Each of the n columns gets an equal share after n - 1 gaps. For 600px, gap 20 and 3
        // columns that is (600 - 40) / 3 ≈ 186.67. When the gaps alone exceed avail, the negative
        // share is clamped to 0.
        return Math.max(0f, (avail - (colCount - 1) * colGap) / colCount);
    }

    /** Column start positions in flow coordinates for the current set. */
    float[] starts;

    /** Usable height of the current column. */
    float hc;
    /** Horizontal pitch from one column's left edge to the next. */
    float stride;
    /** Content-top the current set's columns start at. */
    float base;
    /** Used gap between columns. */
    float gapW;
    /** Column count for the current layout. */
    int colN;
    /** Whether columns flow RTL (direction: rtl) — column 0 lies at the right. */
    boolean colRtl;

    /**
     * Line positions cached per box during a set; set clears the cache after laying the flow and
     * before the simulations and placement read it.
     */
    final Map<Box, List<float[]>> lineCache = new IdentityHashMap<>();
    /** Column start-boundaries, ascending; computed by {@link #cols}. */
    List<Float> st;
    final Map<Float, Float> gapLate = new HashMap<>();
    /** Where the current column's content starts. */
    float colStart;
    /**
     * Count of real columns in starts, fixed by fixStarts before it appends extra columns for
     * absolute content; usedHeight and colRules scan only below it.
     */
    int lim;
    boolean oof;
    boolean ovf;
    boolean cutAbs;
    private boolean softSet;
    boolean forcedAny;
    boolean balancing;
    boolean shrink;
    boolean lastSeg;
    private boolean trimOn;
    /** Columns whose start has already been checked for text-box trimming. */
    private final Set<Integer> trimmed = new HashSet<>();
    /**
     * While trLines is non-null, every newCol reruns trimStart for trBox at block top trAy, so a
     * column that opens on one of its lines can be trimmed.
     */
    Box trBox;
    float trAy;
    List<float[]> trLines;
    boolean overflowed;
    /**
     * Height limit for the set: the definite height, the outer row height, the smaller of the two
     * when both are known, or NaN when neither is.
     */
    float cap;
    private float hcBase;
    /** Header heights at each column boundary. */
    List<Float> hd;
    /** Usable height of each column. */
    List<Float> cp;
    /** Cloned boxes whose start insets repeat at each column boundary. */
    List<List<Box>> hb;
    /** Cloned boxes whose end insets are reserved at the end of each column. */
    List<List<Box>> fb;
    /**
     * Frozen per-column copies of hd and cp made by fixStarts; columns without an entry get head 0
     * and cap hc, and extra columns get their own colLen.
     */
    float[] heads;
    float[] caps;
    private List<List<Box>> headBoxes;
    private List<List<Box>> footBoxes;
    /** Open {@code box-decoration-break: clone} boxes. */
    private final List<Box> clones = new ArrayList<>();
    /** Block-local tops matching {@link #clones}. */
    private final List<Float> cloneTops = new ArrayList<>();

    /** A table whose header/footer groups repeat on every column it crosses. */
    private record Tab(Box box, Box head, float hTop, float hBot, float headH,
                       Box foot, float fTop, float fBot, float footH, float start, float end) {
        /**
         * A header repeats at a column top that lies at or below the header's bottom, strictly
         * below its top, and above the table's end. Example: with a header from 100 to 120 in a
         * table ending at 400, it repeats at 250 but not at 110 or at 400.
         */
        boolean repeatsAt(float top) {
            return head != null && top >= hBot - EPS && top > hTop + EPS && top < end - EPS;
        }
    }
    /**
     * Tables entered during the current simulation; cols clears the list, and newCol, headAt and
     * tabFoot scan it.
     */
    final List<Tab> tabs = new ArrayList<>();
    /** A repeated table header or footer group and its offset and length in a column. */
    record Rep(Box table, Box g, boolean foot, float off, float len) {}
    /**
     * The simulation builds rp per column, where index j is column j; fixStarts copies it into
     * reps for placement.
     */
    List<List<Rep>> rp;
    List<List<Rep>> reps = List.of();

    record Cuts(int from, float[] at) {}
    /**
     * cuts, ends and logged are per-simulation records that cols clears before each run.
     */
    final Map<Box, Cuts> cuts = new IdentityHashMap<>();
    final Map<Box, float[]> ends = new IdentityHashMap<>();
    final List<Box> logged = new ArrayList<>();

    /** An outer fragmentation context: the box {@code root} whose content repeats at height {@code h}. */
    record Nest(Box root, float h, float top, Map<Box, Float> fix) {
        /** Whether {@code b}'s block position below {@code root} is a pure sum of ancestor tops. */
        boolean holds(Box b) {
            // Walks from b up to root. A text ancestor, or reaching null before root, fails. Table
            // wrappers are skipped only when b is a table cell, and absolutely positioned elements
            // are skipped. Any other ancestor must be a plain block that forms no formatting
            // context; otherwise the position is not a pure sum of tops.
            boolean cell = b.style.isTableCell();
            for (Box p = b.parent; p != root; p = p.parent) {
                if (p == null || p.kind == Box.Kind.TEXT) return false;
                if (cell && (p.style.isTable() || p.style.isTableRow() || p.style.isRowGroup())) continue;
                if (p.kind == Box.Kind.ELEMENT && p.style.absolute) continue;
                if (Margins.formsContext(p) || p.style.display != Display.BLOCK) return false;
            }
            return true;
        }
    }
    /** Height of the outer nest's rows while the current column set is laid. */
    float nestH = Float.NaN;
    /** Distance from the block's content-top to the first outer row boundary. */
    float nestR0;
    /**
     * Start and end insets of the multicol itself when it clones its decoration across outer rows;
     * both shrink each outer row's usable height in rows and Walk.rn.
     */
    private float cloneT;
    private float cloneB;
    boolean rowsOn;
    private Nest pageOuter;
    /**
     * Columns per row and the row cap used by rowOf. per becomes the column count when rows are
     * on; rowsMax stays unbounded unless a definite height limits the number of rows.
     */
    int per = 1;
    int rowsMax = Integer.MAX_VALUE;
    private float[] rowHs;
    private float[] rowGeo;
    boolean lastFree;
    boolean pushed;
    boolean badStart;
    boolean inNested;
    boolean avoidStart;
    private boolean laterSet;
    /**
     * fixes holds nested-content placements passed into each Nest. pending collects new ones
     * during a simulation, and set merges them into fixes and relays, at most twice per lay.
     */
    final Map<Box, Float> fixes = new IdentityHashMap<>();
    final Map<Box, Float> pending = new IdentityHashMap<>();
    private boolean wrapOn;
    private boolean wrapSet, wrapBefore;
    private float wrapH = Float.NaN, wrapG, wrapOff;
    private float topInset;
    private float lastH;
    private int wrapFrom, lastIdx = -1;
    private final List<GapRules.Seg> mcCols = new ArrayList<>();
    private final List<float[]> spanY = new ArrayList<>();
    private float[] freeH;
    private int fixPass;
    /**
     * Cap on relays caused by changed column floors within one segment, so that the floor
     * iteration ends.
     */
    private static final int FLOOR_PASSES = 4;

    /**
     * Property slot ids resolved once; style.get with these returns the raw string value that the
     * code below compares.
     */
    private static final int I_COLUMN_RULE_BREAK = Slots.id("column-rule-break");
    private static final int I_COLUMN_RULE_VISIBILITY_ITEMS = Slots.id("column-rule-visibility-items");
    private static final int I_COLUMN_RULE_INSET_CAP_START = Slots.id("column-rule-inset-cap-start");
    private static final int I_COLUMN_RULE_INSET_CAP_END = Slots.id("column-rule-inset-cap-end");
    private static final int I_RULE_OVERLAP = Slots.id("rule-overlap");
    private static final int I_ROW_GAP = Slots.id("row-gap");
    private static final int I_TEXT_BOX_TRIM = Slots.id("text-box-trim");
    /**
     * floors is the column-floor map handed to the block layout. Each cols run starts floorsNext
     * as a copy of it, and set relays whenever the simulation changed it.
     */
    final Map<Box, Float> floors = new java.util.IdentityHashMap<>();
    final Map<Box, Float> natTop = new java.util.IdentityHashMap<>();
    Map<Box, Float> floorsNext = new java.util.IdentityHashMap<>();
    /** Column-floor relaxation passes spent on the current segment. */
    private int floorPass;
    /** The segment the current floors belong to. */
    private List<Box> floorSeg;

    /**
     * Lay out the multicol block {@code b} into columns within content width {@code cw}.
     * {@code ch} is the definite content height if known (else NaN). Returns total height.
     */
    float lay(Box b, float cw, float ch, float at) {
        // The inner layout runs with no floor maps and no page nest. pageOuter keeps the page nest
        // only when no column nest is active. The finally restores the caller's space even if
        // layout throws.
        ConstraintSpace keep = layout.space;
        pageOuter = keep.nest == null ? keep.pageNest : null;
        layout.space = keep.withFloorMaps(null, null).withPageNest(null);
        try {
            return lay0(b, cw, ch, at);
        } finally {
            layout.space = keep;
        }
    }

    private float lay0(Box b, float cw, float ch, float at) {
        Style s = b.style;
        // Per-layout state is reset before any set: the placement's multicol, the best baselines,
        // the tall-origin map, fixes and the relay counter. Text-box trimming is on only when the
        // block has no spanner.
        placement.mc = b;
        trimOn = !spans(b);
        bestLast = Float.NaN;
        bestFirst = Float.NaN;
        placement.tallOrg.clear();
        Nest outer = layout.space.nest != null ? layout.space.nest : pageOuter;
        b.nestR0 = Float.NaN;
        fixes.clear();
        fixPass = 0;
        avoidStart = ColumnBreaks.avoidWord(s.breakBefore);

        // Must run before the column geometry, so that nestH, nestR0 and the clone insets are
        // known to every set.
        outerRows(b, at, outer);

        // A normal gap equals the font size, for example 16px for a 16px font; any other gap
        // resolves against cw.
        float gap = s.columnGapNormal ? s.fontSize : s.columnGap.resolveOr(cw, 0f);
        float wReq = s.columnWidth.isAuto() ? Float.NaN : s.columnWidth.resolveOr(cw, 0f);
        int n = count(cw, gap, s.columnCount, wReq);
        float colW = used(cw, gap, n);
        // stride is the distance between column left edges, so column j sits at j * stride,
        // mirrored for RTL in cx.
        stride = colW + gap;
        colN = n;
        colRtl = s.rtl;
        gapW = gap;

        float cTop = b.contentTop();
        // wrapSetup also replaces ch with a definite column-height when wrapping is off.
        ch = wrapSetup(s, ch, cTop);
        boolean inl = Layout.inlineContext(b);
        List<float[]> rules = new ArrayList<>();
        shrink = false;
        lastSeg = false;
        float y;
        // An inline-context multicol is one set of lines with no spanners. Otherwise sets walks
        // the children, tracking row breaks only when an outer nest leaves positive room after the
        // clone insets and wrapping is off.
        if (inl) {
            wrapBefore = false;
            y = set(b, null, true, n, gap, colW, ch, cTop, 0f, rules, false, ch);
        } else y = sets(new Walk(b, new ArrayList<>(b.kids), n, gap, colW, cw, ch, cTop, rules,
                !Float.isNaN(nestH) && !wrapOn && nestH - cloneT - cloneB > EPS));
        gapRules(b);

        // With wrapping inside an outer nest, the tops of grid rows cut at an outer boundary and
        // lying above the used height become the box's row breaks, in block coordinates.
        if (wrapOn && !Float.isNaN(nestH) && !Float.isNaN(wrapH)) {
            List<Float> cutsAt = new ArrayList<>();
            for (int i = 0; i < grid.size() && grid.get(i)[0] < y - EPS; i++)
                if (grid.get(i)[2] > 0f) cutsAt.add(cTop + grid.get(i)[0]);
            b.colRows = new float[cutsAt.size()];
            for (int i = 0; i < cutsAt.size(); i++) b.colRows[i] = cutsAt.get(i);
            b.nestR0 = nestR0;
        }
        baselines(b, inl);
        // Without a column count, "all" keeps only the rules next to columns that were rendered.
        if (b.style.columnCount <= 0
                && b.style.get(I_COLUMN_RULE_VISIBILITY_ITEMS).equals("all"))
            rules.removeIf(q -> q[4] >= ruleCols);
        ruleRuns(b, rules, ch);
        // Each rule record carries a fifth value, its gap index, which is used only for filtering;
        // just the first four values (x, y, width, height) are copied into colRules.
        if (!rules.isEmpty()) {
            b.colRules = new float[rules.size() * 4];
            for (int i = 0; i < rules.size(); i++)
                System.arraycopy(rules.get(i), 0, b.colRules, i * 4, 4);
        }
        return y;
    }

    /** Record the outer nest's row geometry and the cloned insets repeated at each row boundary. */
    private void outerRows(Box b, float at, Nest outer) {
        // q is the block's content top measured from the outer nest's top, and in is its offset
        // inside the current outer row; nestR0 is the room left in that row. Example: at 50,
        // content top 10, nest top 0 and row height 100 give q 60, in 60 and nestR0 40. A start
        // exactly on a boundary gives in 0 and nestR0 100. A fixed entry for b in the nest
        // overrides the result.
        nestH = Float.NaN;
        if (!Float.isNaN(at) && outer != null && outer.h() > EPS) {
            float q = at + b.contentTop() - outer.top();
            float in = q - (float) Math.floor((q + EPS) / outer.h()) * outer.h();
            nestH = outer.h();
            nestR0 = nestH - in < EPS ? nestH : nestH - in;
            Float f = outer.fix().get(b);
            if (f != null) nestR0 = f;
            b.nestR0 = nestR0;
        }
        // The clone insets are reset on every layout and set only when an outer nest exists and b
        // clones its decoration: cloneT is the start inset, cloneB the end inset.
        cloneB = cloneT = 0f;
        if (!Float.isNaN(nestH) && clone(b)) {
            cloneT = b.contentTop();
            cloneB = b.insetY() - b.contentTop();
        }
    }

    /** Set up column-wrap row geometry for this layout. */
    private float wrapSetup(Style s, float ch, float cTop) {
        // Clears all wrap-grid and rule state left from a previous layout. With column-wrap, the
        // row height is column-height or else ch, and the row gap is the font size for normal or a
        // null row-gap; otherwise it is row-gap resolved against ch (0 when ch is NaN), clamped at
        // 0. Without wrap, a definite column-height replaces ch.
        float colH = s.columnHeight.isAuto() ? Float.NaN : s.columnHeight.resolveOr(0, 0);
        wrapOn = s.columnWrap;
        grid.clear();
        rowCount = 0;
        mcCols.clear();
        ruleCols = 0;
        setY.clear();
        mcRows.clear();
        spanY.clear();
        if (wrapOn) {
            wrapH = Float.isNaN(colH) ? ch : colH;
            String rg = s.get(I_ROW_GAP).trim();
            wrapG = rg.equals("normal") || s.rowGap == null ? s.fontSize
                    : Math.max(0f, s.rowGap.resolveOr(Float.isNaN(ch) ? 0 : ch, 0f));
            topInset = cTop;
        } else if (!Float.isNaN(colH)) ch = colH;
        return ch;
    }

    /** Per-layout state for the walk over column sets and spanners. */
    private final class Walk {
        final Box b;
        final List<Box> all;
        final int n; final float gap, colW, cw, ch, cTop, rn;
        final List<float[]> rules;
        final boolean spans, nested;
        final List<Float> breaks = new ArrayList<>();
        float y, nb, boxR0;         // set cursor / next row end / the box's first row length
        float prevMb = Float.NaN; // previous spanner's margin-bottom
        Box prevSpan;
        boolean anyRows;
        Walk(Box b, List<Box> all, int n, float gap, float colW, float cw, float ch,
             float cTop, List<float[]> rules, boolean nestable) {
            this.b = b; this.all = all; this.n = n; this.gap = gap; this.colW = colW;
            this.cw = cw; this.ch = ch; this.cTop = cTop; this.rules = rules;
            this.spans = spans(b);
            // Row breaks are tracked only when the block has spanners and the caller allowed
            // nesting.
            this.nested = spans && nestable;
            rn = nestH - cloneT - cloneB;          // outer row height
            // nb is the first outer row end in block coordinates, less the end clone inset.
            nb = cTop + nestR0 - cloneB;
            boxR0 = nestR0;
        }
    }

    /** Lay the children as sequential column sets separated by spanners. */
    private float sets(final Walk w) {
        // Children collect in seg until a spanner closes it, or until the end, where k is null one
        // step past the list. A closed segment with non-text content becomes a column set, and the
        // spanner is laid below it. A segment of only text boxes produces no set.
        List<Box> seg = new ArrayList<>();
        for (int i = 0; i <= w.all.size(); i++) {
            Box k = i < w.all.size() ? w.all.get(i) : null;
            boolean cut = k == null || SpannerSplit.spanner(k);
            if (!cut) {
                seg.add(k);
            } else {
                // Later slices of fixed-height boxes get their remaining height before the set is
                // laid.
                for (Box p : seg) sliceRest(p, w.ch);
                if (hasFlow(seg)) w.prevSpan = null;          // spanner margins join only when adjacent
                if (hasFlow(seg) && wrapOn) {
                    // In wrap mode a set starts on a grid row top, and wrapBefore tells set
                    // whether a spanner follows it.
                    w.y = gridSnap(w.y);
                    wrapBefore = k != null;
                    w.y += set(w.b, seg, false, w.n, w.gap, w.colW, w.ch,
                            w.cTop, w.y, w.rules, w.spans, w.ch);
                } else if (hasFlow(seg)) {
                    flowSet(w, seg, i, k);
                }
                seg = new ArrayList<>();
                if (k != null) spannerAt(w, k);
            }
        }
        if (w.nested) nestedEnd(w);
        return w.y;
    }

    /** Lay one column set between spanners, sized to the room the later spanners leave. */
    private void flowSet(Walk w, List<Box> seg, int i, Box k) {
        Box b = w.b; float ch = w.ch; float y = w.y;
        // For fill:auto with a definite height and spanners, room is what remains after
        // subtracting every later spanner's laid height and the current cursor. Example: ch 500,
        // one later spanner of 80 and y 120 leave 300. A room of EPS or less drops the
        // later-spanner sizing.
        float room = ch;
        boolean later = false, before = false;
        if (w.spans && b.style.fillAuto && !Float.isNaN(ch)) {
            for (int j = i; j < w.all.size(); j++)
                if (SpannerSplit.spanner(w.all.get(j))) {
                    before = true;
                    later = true;
                    room -= layout.blockFlow.blockOf(b, List.of(w.all.get(j)),
                            w.cw, ch, layout.space);
                }
            room -= y;
            if (room <= EPS) later = false;
        }
        // rest: a first set at the top, with no later spanner, may fill the whole definite height.
        boolean rest = !before && y < EPS && w.spans && b.style.fillAuto
                && !Float.isNaN(ch) && ch - y > EPS;
        // left is the height below the cursor, at least 1px once the cursor has moved, or ch
        // itself at the top or when ch is NaN.
        float left = Float.isNaN(ch) || y < EPS ? ch : Math.max(ch - y, 1f);
        // shrink and softSet tell set that later spanners bound this set; lastSeg marks the final
        // set of a block that has spanners.
        shrink = later; softSet = later; lastSeg = k == null && w.spans;
        float s0 = w.cTop + w.y;
        laterSet = w.nested && w.y > EPS;
        // A later set in a nested walk first records the outer row ends it has passed. nestR0 then
        // becomes the room left in the current row, measured from the set's top, plus the end
        // inset.
        if (laterSet) {
            while (s0 >= w.nb - EPS) {
                w.breaks.add(w.nb);
                w.nb += w.rn;
            }
            nestR0 = w.nb - s0 + cloneB;
        }
        // colRows is cleared so that only rows produced by this set are read back below.
        if (w.nested) b.colRows = null;
        // In a nested walk the final set (k null) is laid as if the block had no spanners.
        boolean spansHere = w.spans && (!w.nested || k != null);
        w.y += later ? set(b, seg, false, w.n, w.gap, w.colW, room,
                w.cTop, w.y, w.rules, false, ch) :
              rest ? set(b, seg, false, w.n, w.gap, w.colW, ch - w.y,
                    w.cTop, w.y, w.rules, false, ch) :
                     set(b, seg, false, w.n, w.gap, w.colW, left,
                    w.cTop, w.y, w.rules, spansHere, ch);
        if (w.nested) {
            // The set's row breaks are appended, and a zero break in a later set stands for the
            // set's own top. The next row end lies one outer row after the last break; for a first
            // set whose last break is zero, it restarts from nestR0.
            if (b.colRows != null) {
                w.anyRows = true;
                for (float e : b.colRows) w.breaks.add(laterSet && e == 0 ? s0 : e);
                if (b.colRows.length > 0) {
                    float e = w.breaks.get(w.breaks.size() - 1);
                    w.nb = (laterSet || e != 0) ? e + w.rn
                            : w.cTop + nestR0 - cloneB;
                }
            }
            // The box's first row length comes from the first set only; later sets restore it
            // after their own adjustment.
            if (!laterSet) w.boxR0 = nestR0;
            nestR0 = w.boxR0;
        }
        laterSet = false;
    }

    /** Lay a spanner, collapse its margins with an adjacent spanner, and record row breaks it causes. */
    private void spannerAt(Walk w, Box k) {
        // The spanner is laid alone across the full width. Its returned height includes its
        // margins, which mt and mb recover from its laid position.
        float h = layout.blockFlow.blockOf(w.b, List.of(k), w.cw, w.ch, layout.space);
        // In wrap mode a spanner that does not fit the current grid row moves to the next row's
        // top, and its extent is recorded so rules can join across it.
        if (wrapOn) {
            w.y = spanAt(w.y, h);
            spanY.add(new float[]{w.cTop + w.y, w.cTop + w.y + h});
        }
        // Adjoining margins of consecutive spanners from the same flow collapse.
        float mt = k.y - w.cTop, mb = h - mt - k.h;
        Box prevSpan = w.prevSpan;
        // Only adjacent spanners (no flow between them) that are both span:all and split from the
        // same source box collapse; in wrap mode they never do.
        boolean joined = prevSpan != null && !wrapOn
                && prevSpan.style.spanAll && k.style.spanAll
                && (prevSpan.spanFrom == null ? w.b : prevSpan.spanFrom)
                   == (k.spanFrom == null ? w.b : k.spanFrom);
        if (joined) {
            // Worked example: a previous bottom margin of 10 and a top margin of 20 collapse to
            // 20, so the cursor moves back by 30 - 20 = 10. Margins of -5 and -8 collapse to -8,
            // so the cursor moves down by 5. Opposite signs keep the sum unchanged.
            float pm = w.prevMb, sum = pm + mt;
            float one = pm >= 0 && mt >= 0 ? Math.max(pm, mt)    : //positive
                        pm < 0 && mt < 0 ? Math.min(pm, mt)    : //negative
                                           sum;                   //opposite signs
            w.y += one - sum;
        }
        w.prevMb = mb;
        w.prevSpan = k;
        // k.y was laid from the content top, so it is shifted by the cursor before the cursor
        // advances by h.
        k.y += w.y;
        w.y += h;
        if (w.nested) {
            // Outer row ends at or above the spanner's top become breaks. A monolithic or
            // avoid-inside spanner that crosses the next row end, is not at the block top and fits
            // within one row gets a break at its own top, which starts a new row there.
            while (k.y >= w.nb - EPS) {
                w.breaks.add(w.nb);
                w.nb += w.rn;
            }
            if (k.y + k.h > w.nb + EPS && k.y > w.cTop + EPS && k.h <= w.rn + EPS
                && (ColumnBreaks.monolith(k) || ColumnBreaks.avoidWord(k.style.breakInside))) {
                w.breaks.add(k.y);
                w.nb = k.y + w.rn;
            }
        }
    }

    /** Finish a nested walk: restore the first row length and complete the row breaks. */
    private void nestedEnd(Walk w) {
        // end is the further of the flow cursor and every spanner's reach. Row ends up to it are
        // appended so that colRows covers the whole block. When no set produced rows, colRows is
        // cleared.
        Box b = w.b;
        nestR0 = b.nestR0 = w.boxR0;
        float end = w.cTop + w.y;
        for (Box k : w.all)
            if (k.kind != Box.Kind.TEXT && SpannerSplit.spanner(k))
                end = Math.max(end, k.y + placement.flowReach(k));
        while (w.anyRows && end > w.nb + EPS) {
            w.breaks.add(w.nb);
            w.nb += w.rn;
        }
        if (w.anyRows) {
            b.colRows = new float[w.breaks.size()];
            for (int i = 0; i < w.breaks.size(); i++)
                b.colRows[i] = w.breaks.get(i);
        } else b.colRows = null;
    }

    /** Collect the wrap rows' column and row gap rules onto the box. */
    private void gapRules(Box b) {
        // column-rule-break:none joins a column's segments when only spanners lie between them.
        if (!mcCols.isEmpty() && b.style.get(I_COLUMN_RULE_BREAK).equals("none")) {
            // Sorting by x and then y puts each gap's segments top to bottom, and walking
            // backwards lets a merge remove the later segment without skipping one. Example: two
            // segments at the same x covering 0–100 and 140–200, with a spanner over 100–140,
            // become one segment covering 0–200.
            mcCols.sort((p1, q1) -> p1.x() != q1.x() ? Float.compare(p1.x(), q1.x())
                                                     : Float.compare(p1.y(), q1.y()));
            for (int i = mcCols.size() - 1; i > 0; i--) {
                GapRules.Seg p = mcCols.get(i - 1), q = mcCols.get(i);
                if (Math.abs(p.x() - q.x()) > EPS) continue;
                if (!spanned(p.y() + p.h(), q.y())) continue;
                mcCols.set(i - 1, new GapRules.Seg(p.x(), p.y(), p.w(),
                        q.y() + q.h() - p.y(), true, p.color(), p.style(), p.width()));
                mcCols.remove(i);
            }
        }
        // column-over-row lists the row segments first and the column segments after; any other
        // value lists the column segments first.
        if (!mcCols.isEmpty() || !mcRows.isEmpty()) {
            boolean colOver = b.style.get(I_RULE_OVERLAP).trim().equals("column-over-row");
            List<GapRules.Seg> rowSegs = new ArrayList<>();
            for (float[] q : mcRows) {
                GapRules.Seg g = GapRules.multicolRow(b, q, rowCount);
                if (g != null) rowSegs.add(g);
            }
            b.rowRules = new ArrayList<>(colOver ? rowSegs : mcCols);
            b.rowRules.addAll(colOver ? mcCols : rowSegs);
        }
    }

    /** Compute the column flow's box-local baselines and fold in spanners'. */
    private void baselines(Box b, boolean inl) {
        // For block flows every child's baselines are first recomputed from its own children. A
        // spanner then replaces the box's first baseline when its own is higher, and the last
        // baseline when its own is lower.
        if (!inl) for (Box k : b.kids) rebase(k);
        b.firstBase = bestFirst;
        b.lastBase = bestLast;
        for (Box k : b.kids)
            if (!k.through && !Floats.is(k) && !k.style.containLayout && SpannerSplit.spanner(k)) {
                if (!Float.isNaN(k.firstBase)
                        && (Float.isNaN(b.firstBase) || k.y + k.firstBase < b.firstBase))
                    b.firstBase = k.y + k.firstBase;
                if (!Float.isNaN(k.lastBase)
                        && (Float.isNaN(b.lastBase) || k.y + k.lastBase > b.lastBase))
                    b.lastBase = k.y + k.lastBase;
            }
    }

    /** column-rule-break:none: one rule per column gap down the whole flow, joined across spanners. */
    private void ruleRuns(Box b, List<float[]> rules, float ch) {
        // Rules are merged per x into one run covering the union of their spans: runs at x 100
        // covering 0–50 and 80–120 become one run over 0–120. Runs are then stretched across
        // spanners, made to end at the content bottom when the height is definite, and shortened
        // by the cap insets. A run that the insets use up is dropped.
        if (rules.isEmpty() || !b.style.get(I_COLUMN_RULE_BREAK).equals("none")) return;
        TreeMap<Float, float[]> whole = new TreeMap<>();
        for (float[] r : rules) {
            float[] w = whole.get(r[0]);
            if (w == null) whole.put(r[0], new float[]{r[0], r[1], r[2], r[3]});
            else {
                float end = Math.max(w[1] + w[3], r[1] + r[3]);
                w[1] = Math.min(w[1], r[1]);
                w[3] = end - w[1];
            }
        }
        for (float[] w : whole.values()) throughSpanners(w);
        if (!Float.isNaN(ch))
            for (float[] w : whole.values())
                w[3] = Math.max(0f, b.contentTop() + ch - w[1]);
        rules.clear();
        for (float[] w : whole.values()) {
            float capA = capInset(b, I_COLUMN_RULE_INSET_CAP_START),
                    capZ = capInset(b, I_COLUMN_RULE_INSET_CAP_END);
            if (w[3] - capA - capZ > 0)
                rules.add(new float[]{w[0], w[1] + capA, w[2], w[3] - capA - capZ});
        }
    }

    /** Extend a rule that starts or ends at a set boundary to the neighbouring set's edge. */
    private void throughSpanners(float[] w) {
        // A run starting at set i's top starts instead at set i-1's bottom, and a run ending at
        // set i's bottom ends instead at set i+1's top, so the gap a spanner occupies is bridged.
        float end = w[1] + w[3];
        for (int i = 0; i < setY.size(); i++) {
            float[] t = setY.get(i);
            if (i > 0 && Math.abs(t[0] - w[1]) < EPS) w[1] = setY.get(i - 1)[1];
            if (i + 1 < setY.size() && Math.abs(t[1] - end) < EPS) end = setY.get(i + 1)[0];
        }
        w[3] = end - w[1];
    }

    /** Top and bottom of each laid column set. */
    private final List<float[]> setY = new ArrayList<>();

    /** Best first/last baselines across all sets. */
    private float bestFirst = Float.NaN, bestLast = Float.NaN;

    /**
     * Collects each column's first and last baseline (NaN when it has none) and folds them into
     * bestFirst (smallest) and bestLast (largest) across all sets of the block.
     */
    private void colBases(Box b, List<Box> kids, boolean inl) {
        float[] f = new float[starts.length], l = new float[starts.length];
        Arrays.fill(f, Float.NaN);
        Arrays.fill(l, Float.NaN);
        if (inl) baseOf(b, 0, 0, f, l);
        else baseKids(kids, 0, 0, f, l);
        for (int j = 0; j < f.length; j++) {
            if (!Float.isNaN(f[j]) && (Float.isNaN(bestFirst) || f[j] < bestFirst)) bestFirst = f[j];
            if (!Float.isNaN(l[j]) && (Float.isNaN(bestLast) || l[j] > bestLast)) bestLast = l[j];
        }
    }

    /**
     * Text, pass-through boxes, floats, absolutes and layout-contained boxes give no baseline.
     * colFrags holds four floats per fragment, so more than four means two or more fragments: such
     * a block-flow child is descended into, letting each fragment's lines reach their own column.
     * Any other child reports its own baselines.
     */
    private void baseKids(List<Box> kids, float px, float py, float[] f, float[] l) {
        for (Box k : kids) {
            if (k.kind == Box.Kind.TEXT || k.through || Floats.is(k) || k.style.absolute
                    || k.style.containLayout) continue;
            float x = px + k.x, y = py + k.y;
            if (k.colFrags != null && k.colFrags.length > 4 && !k.kids.isEmpty()
                    && !Layout.inlineContext(k) && ColumnPlace.blockFlow(k))
                baseKids(k.kids, x, y, f, l);
            else baseOf(k, x, y, f, l);
        }
    }

    /** Per-column first/last line baselines of inline boxes split across columns. */
    final Map<Box, float[]> lineBases = new IdentityHashMap<>();
    /**
     * Largest count of held columns over all sets; lay0 drops rules at or beyond it for visibility
     * all without column-count.
     */
    private int ruleCols;
    private float hcNeed;
    ColumnFlows.Snap spill;

    /** Record {@code k}'s first and last baselines in the columns that hold them. */
    private void baseOf(Box k, float x, float y, float[] f, float[] l) {
        // A split inline box uses lineBases, which holds a first and last baseline pair per
        // column. A column's first baseline is kept from the earliest box, and its last is
        // overwritten by later boxes. Any other box puts its first baseline in the column holding
        // its first fragment's x, and its last in the column of the last fragment's x, found at
        // offset length - 4.
        if (Float.isNaN(k.firstBase) && Float.isNaN(k.lastBase)) return;
        float[] lb = lineBases.get(k);
        if (lb != null) {
            for (int j = 0; j < f.length && 2 * j + 1 < lb.length; j++) {
                if (!Float.isNaN(lb[2 * j]) && Float.isNaN(f[j])) f[j] = y + lb[2 * j];
                if (!Float.isNaN(lb[2 * j + 1])) l[j] = y + lb[2 * j + 1];
            }
            return;
        }
        float[] q = k.colFrags != null && k.colFrags.length >= 4 ? k.colFrags
                : new float[]{0, 0, 0, 0};
        if (!Float.isNaN(k.firstBase)) {
            int j = placement.colAt(x + q[0], y + k.firstBase);
            if (Float.isNaN(f[j])) f[j] = y + k.firstBase;
        }
        if (!Float.isNaN(k.lastBase))
            l[placement.colAt(x + q[q.length - 4], y + k.lastBase)]
                    = y + k.lastBase;
    }

    /** Recompute a block-flow element's baselines from its children's, recursively. */
    private static void rebase(Box p) {
        // Only block-flow elements with children are recomputed, children first. The first
        // baseline comes from the first qualifying child and the last from the last, each offset
        // by that child's y. An element with no qualifying child ends up with NaN.
        if (p.kind == Box.Kind.ELEMENT && !p.kids.isEmpty() && !Layout.inlineContext(p)
                && ColumnPlace.blockFlow(p)) {
            p.lastBase = p.firstBase = Float.NaN;
            for (Box k : p.kids) rebase(k);
            for (Box k : p.kids)
                if (!k.through && !Floats.is(k) && !k.style.containLayout
                        && !Float.isNaN(k.firstBase)) {
                    p.firstBase = k.y + k.firstBase;
                    break;
                }
            for (int i = p.kids.size() - 1; i >= 0; i--) {
                Box k = p.kids.get(i);
                if (!k.through && !Floats.is(k) && !k.style.containLayout
                        && !Float.isNaN(k.lastBase)) {
                    p.lastBase = k.y + k.lastBase;
                    break;
                }
            }
        }
    }

    /** Whether spanners cover the whole gap from {@code a} to {@code z}. */
    private boolean spanned(float a, float z) {
        // Starting at a, each spanner that begins at or before a and ends past it advances a to
        // the spanner's bottom. The list is scanned twice, so a spanner listed before one it
        // follows can still extend the chain. The gap counts as covered once a reaches z.
        for (float[] sp : spanY)
            if (sp[0] <= a + EPS && sp[1] > a + EPS) a = Math.max(a, sp[1]);
        for (float[] sp : spanY)
            if (sp[0] <= a + EPS && sp[1] > a + EPS) a = Math.max(a, sp[1]);
        return a >= z - EPS;
    }

    /** The wrap rows' grid: top, height, cut flag, carried rest and continuation flag per row. */
    private final List<float[]> grid = new ArrayList<>();

    private int rowCount;

    /** Row gap rules of the wrap rows. */
    private final List<float[]> mcRows = new ArrayList<>();

    /** Grid row {@code i}, extending the grid on demand. */
    private float[] gridRow(int i) {
        // Rows are appended lazily. Row 0 starts at 0 with height wrapH, and a row after one that
        // carries rest continues it with that rest. Otherwise the next row starts one row gap
        // below, snaps to an outer boundary when the gap reaches it, and is moved or split to fit
        // its outer row. Example: wrapH 100, gap 10, nestR0 150, nestH 200. Row 1 would span
        // 110–210 and cross 150, so it moves to 150 and ends at 250, inside the outer row ending
        // at 350.
        while (grid.size() <= i) {
            float t, h, rest = 0f;
            boolean cut = false, cont = false;
            if (grid.isEmpty()) { t = 0; h = wrapH; }
            else {
                float[] p = grid.get(grid.size() - 1);
                float end = p[0] + p[1];
                if (p[3] > EPS) { t = end; h = p[3]; cont = true; cut = true; }
                else {
                    t = end + wrapG;
                    h = wrapH;
                    if (!Float.isNaN(nestH)) {                     // a row gap reaching an outer
                        float o = end <= nestR0 + EPS ? nestR0      // row boundary ends there
                                : nestR0 + (float) Math.ceil((end - nestR0 - EPS) / nestH) * nestH;
                        if (t >= o - EPS) { t = o; cut = true; }
                    }
                }
            }
            if (!Float.isNaN(nestH)) {
                float o = outerEnd(t);
                if (t + h > o + EPS) {
                    boolean atTop = cut || grid.isEmpty();     // a row already at the top splits
                    if (!atTop) { t = o; cut = true; o = outerEnd(t); }
                    if (t + h > o + EPS) { rest = h - (o - t); h = o - t; }
                }
            }
            grid.add(new float[]{t, h, cut ? 1 : 0, rest, cont ? 1 : 0});
        }
        return grid.get(i);
    }

    /** Where the outer row containing {@code y} ends. */
    private float outerEnd(float y) {
        // Outer row ends lie at nestR0 + k * nestH. Example with nestR0 40 and nestH 100: y 10
        // gives 40, y 139 gives 140, and y 140, exactly on a boundary, gives 240.
        if (y < nestR0 - EPS) return nestR0;
        return nestR0 + ((int) Math.floor((y - nestR0 + EPS) / nestH) + 1) * nestH;
    }

    /** Which grid row contains {@code y}, or the first row ending past it; -1 without a grid. */
    private int gridAt(float y) {
        // Without a row height there is no grid. The search stops after 100000 rows and then
        // returns -1.
        if (Float.isNaN(wrapH)) return -1;
        for (int i = 0; i < 100000; i++) {
            float[] g = gridRow(i);
            if (g[0] + g[1] > y + EPS || g[0] > y - EPS) return i;
        }
        return -1;
    }

    /** Round {@code y} up to the next grid-row start. */
    private float gridSnap(float y) {
        // A y inside a row stays where it is; a y in a gap or past a row moves to the next row's
        // top.
        int i = gridAt(y);
        return i < 0 ? y : Math.max(y, gridRow(i)[0]);
    }

    /** Position of a spanner of height {@code h} at {@code y}, moved to the next row if it does not fit. */
    private float spanAt(float y, float h) {
        // A spanner in a row gap moves to the next row's top. One that would overrun its row, or
        // that starts at the row's very end, moves to the following row's top. Without a grid the
        // position is unchanged.
        int i = gridAt(y);
        if (i < 0) return y;
        float[] g = gridRow(i);
        if (y < g[0] + EPS) return g[0];
        if (y + h > g[0] + g[1] + EPS || g[0] + g[1] - y < EPS)
            return gridRow(i + 1)[0];
        return y;
    }

    /** The column rule's cap inset for property slot {@code id}. */
    private static float capInset(Box b, int id) {
        // The slot's raw value is parsed as a length with the font size; a value that does not
        // parse gives no inset, and percentages resolve against 0.
        Length len = Length.parse(b.style.get(id), b.style.fontSize, Style.DEFAULT_FONT_SIZE, b.style.units());
        return len == null ? 0f : len.resolveOr(0f, 0f);
    }

    static boolean own(Box k) {
        // True for a multicol whose height is not auto.
        return k.style.multicol() && !k.heightLen().isAuto();
    }

    /** Give a later slice of a fixed-height box the height its earlier slices left. */
    private void sliceRest(Box p, float ch) {
        // Only non-first slices of a box split into two or more pieces are changed, and only when
        // the first piece's style has a definite height. The content height left is the total less
        // vertical padding and border, minus the content each earlier slice used. The last slice
        // gets it as height, the others as max-height. Example: height 300 with 10px top and
        // bottom padding leaves 280; earlier slices that used 120 leave 160px.
        if (p.slicePieces == null || p.slicePieces.size() < 2
                || p.slicePieces.get(0) == p) return;
        boolean last = p.slicePieces.get(p.slicePieces.size() - 1) == p;
        Style w = p.slicePieces.get(0).inst.style;
        if (w.height.isAuto()) return;
        float total = p.blockLen(w.height, w).resolveOr(ch, Float.NaN);
        if (Float.isNaN(total)) return;
        total -= w.padding[0].resolveOr(0, 0) + w.padding[2].resolveOr(0, 0)
                + w.borderWidth[0] + w.borderWidth[2];
        float used = 0;
        for (Box q : p.slicePieces) {
            if (q == p) break;
            used += q.sliceTall - q.pad(0) - q.pad(2) - q.border(0) - q.border(2);
        }
        Map<String, String> over = new HashMap<>();
        over.put("box-sizing", "content-box");
        over.put(last ? "height" : "max-height",
                Math.max(0, total - used) + "px");
        p.layoutStyle(p.style.with(over, p.parent == null ? null : p.parent.style));
    }

    /** Whether any direct child is a spanner. */
    private static boolean spans(Box b) {
        for (Box k : b.kids)
            if (SpannerSplit.spanner(k)) return true;
        return false;
    }

    /**
     * A segment with only text boxes produces no column set.
     */
    private static boolean hasFlow(List<Box> seg) {
        for (Box k : seg) if (k.kind != Box.Kind.TEXT) return true;
        return false;
    }

    /** Whether the block flow holds a nested multicol (when {@code filling}, only an auto-height fill one). */
    private static boolean nests(List<Box> kids, boolean filling) {
        // Looks recursively through block children that form no context; with filling, only
        // fill:auto multicols of auto height count.
        for (Box k : kids) {
            if (k.kind != Box.Kind.ELEMENT) continue;
            if (k.style.multicol() && (!filling || (k.style.fillAuto && k.heightLen().isAuto()))) return true;
            if (k.style.display == Display.BLOCK && !Margins.formsContext(k)
                    && nests(k.kids, filling)) return true;
        }
        return false;
    }

    /** Whether the set, relaid at column height {@code mid}, fits in {@code target} columns. */
    private boolean balanceFits(Box b, List<Box> seg, List<Box> kids, float top, int target,
                                float colW, float cTop, float pct, float mid) {
        // A height fits when the relaid content needs no more than target columns and nothing
        // overflowed in the simulation.
        relay(b, seg, colW, cTop, pct, mid);
        return cols(b, kids, false, top, mid) <= target && !overflowed;
    }

    /** Relay the set with nested content fragmented at column height {@code ch}; returns its height. */
    private float relay(Box b, List<Box> seg, float colW, float cTop, float pct, float ch) {
        // Hands the block layout the current floors and a Nest at height ch, so nested multicols
        // fragment at the probed column height. fixes and natTop are cleared first so that each
        // probe starts fresh. The returned height is at least each non-text child's bottom below
        // cTop.
        ConstraintSpace keep = layout.space;
        natTop.clear(); fixes.clear();
        layout.space = keep.withFloorMaps(floors.isEmpty() ? null : floors, natTop)
                .withNest(new Nest(b, ch, cTop, fixes));
        float h;
        try { h = layout.blockFlow.blockOf(b, seg, colW, pct, layout.space); }
        finally { layout.space = keep; }
        for (Box k : seg)
            if (k.kind != Box.Kind.TEXT) h = Math.max(h, k.y + k.h - cTop);
        return h;
    }

    /** One column set's inputs and results. */
    private static final class Run {
        final Box b;
        final List<Box> seg, kids;
        final boolean inl, spans;
        final int n;
        final float gap, colW, ch, cTop;
        final float off;
        final float pct, top;
        final List<float[]> rules;
        /**
         * h is the laid flow height and end the furthest content bottom, both below the content
         * top; reach0 is absolute content reach, in the same coordinates as top.
         */
        float h;
        float end;
        float reach0;
        boolean fixed, solo, extra;
        float[][] acc;
        int lastRow;

        Run(Box b, List<Box> seg, boolean inl, int n, float gap, float colW, float ch, float cTop,
            float off, List<float[]> rules, boolean spans, float pct) {
            // An inline set has no child list to simulate; its content is the box's own lines.
            this.b = b; this.seg = seg; kids = inl ? List.of() : seg; this.inl = inl;
            this.n = n; this.gap = gap; this.colW = colW; this.ch = ch; this.cTop = cTop;
            top = cTop; this.off = off; this.rules = rules; this.spans = spans; this.pct = pct;
        }
    }

    /** Lay one column set and return its used height. */
    private float set(Box b, List<Box> seg, boolean inl, int n, float gap, float colW, float ch,
                      float cTop, float off, List<float[]> rules, boolean spans, float pct) {
        // The order of steps matters: lay the flow, pick the mode and height, split into rows if
        // needed, and simulate once more at the final height. The whole set is then relaid if the
        // simulation produced new nested placements (up to two passes per lay) or changed floors
        // (up to FLOOR_PASSES per segment). Only after that are the starts frozen, the content
        // placed and the height measured.
        boolean soft = softSet;
        softSet = false;
        rowsOn = false;
        rowGeo = null;
        wrapSet = wrapOn;
        freeH = null;
        lastIdx = -1;
        // In wrap mode the set's first grid row is the one containing its offset.
        if (wrapSet) { wrapOff = off; wrapFrom = Math.max(0, gridAt(off)); }
        Run r = new Run(b, seg, inl, n, gap, colW, ch, cTop, off, rules, spans, pct);
        r.h = inl ? layLines(r) : layFlow(r);
        if (!inl) layout.placeSplitAbs(b);
        lineCache.clear();
        lineBases.clear();
        // forcedAny and the absolute reach are measured once per set from the laid children;
        // inline sets have neither.
        forcedAny = !inl
                && breaks.forced(r.kids);
        float locked = inl ? 0f : placement.absReach(r.kids, 0f);
        r.reach0 = locked;
        modes(r, soft);
        cap = Float.isNaN(nestH) ? ch : Float.isNaN(ch) ? nestH : Math.min(ch, nestH);

        height(r);
        freeRows(r);
        rowsOn = wrapSet && (!Float.isNaN(wrapH) || freeH != null);
        pushed = false;
        // hcNeed keeps the chosen height so that rows can restore it when the whole set is pushed
        // to the next outer row.
        hcNeed = hc;
        outerSplit(r);

        // New placements for nested content: relay with them, a bounded number of times.
        pending.clear();
        // The final simulation at hc fills st, hd, cp, hb, fb and rp, which fixStarts reads.
        cols(b, r.kids, inl, r.top, hc);
        if (!pending.isEmpty() && fixPass < 2) {
            fixPass++;
            fixes.putAll(pending);
            return set(b, seg, inl, n, gap, colW, ch, cTop, off, rules, spans, pct);
        }
        // Changed column floors: relay with them, a bounded number of times.
        if (!floorsNext.equals(floors) && floorPass < FLOOR_PASSES) {
            floorPass++;
            floors.clear();
            floors.putAll(floorsNext);
            return set(b, seg, inl, n, gap, colW, ch, cTop, off, rules, spans, pct);
        }
        fixStarts(r);

        placeSet(r);
        float used = usedHeight(r);
        // setY records the set's top and bottom, so rules can be joined across spanners.
        setY.add(new float[]{base, base + used});
        if (rowsOn && wrapSet) wrapRules(r);
        else if (b.style.ruleWidth > 0) colRules(r, used);
        return used;
    }

    /** Lay the set's block flow and record how far its content reaches. */
    private float layFlow(Run r) {
        Box b = r.b; List<Box> seg = r.seg;
        ConstraintSpace keep = layout.space;
        // Floors belong to one segment; a new segment starts without them.
        if (floorSeg != seg) {
            floorSeg = seg;
            floors.clear();
            floorPass = 0;
        }
        natTop.clear();
        // Nest choice: in wrap mode, a fill:auto first set with a row height and no spanners or
        // outer nest fragments at wrapH. Otherwise a fill:auto set with a definite height
        // fragments at ch. Inside an outer nest, a set without spanners fragments at the outer row
        // height, with its top moved back so the first row is nestR0 long: nestH 100 and nestR0 40
        // put the nest top 60 above cTop. Any other case gets no nest.
        layout.space = keep.withFloorMaps(floors.isEmpty() ? null : floors, natTop)
                .withNest(wrapSet
                        ? b.style.fillAuto && !wrapBefore && !Float.isNaN(wrapH) && !r.spans
                        && r.off < EPS && Float.isNaN(nestH)
                        ? new Nest(b, wrapH, r.cTop, fixes) : null
                        : b.style.fillAuto && !Float.isNaN(r.ch) && !r.spans && Float.isNaN(nestH)
                                ? new Nest(b, r.ch, r.cTop, fixes)
                                : !r.spans && !Float.isNaN(nestH)
                                        ? new Nest(b, nestH, r.cTop - (nestH - nestR0), fixes) : null);
        float h;
        try { h = layout.blockFlow.blockOf(b, seg, r.colW, r.pct, layout.space); }
        finally { layout.space = keep; }
        float end = 0;
        // end is the furthest bottom of any non-text child below cTop. Floats use their float end,
        // boxes that form a context their own height, and other boxes also their floats' bottoms
        // and flow reach. balancing is cleared around the measurement and then restored, and
        // sliceTall keeps each child's laid height for sliceRest.
        for (Box k : seg) {
            if (k.kind == Box.Kind.TEXT) continue;
            boolean bal = balancing;
            balancing = false;
            float ke = Floats.is(k) ? Math.max(k.y + k.h, ColumnPlace.floatEnd(k))
                    : k.y + (Margins.formsContext(k) ? k.h
                    : Math.max(Math.max(k.h, ColumnPlace.floatBottom(k)), placement.flowReach(k)));
            end = Math.max(end, ke - r.cTop);
            balancing = bal;
            k.sliceTall = k.h;
        }
        r.end = end;
        return Math.max(h, end);
    }

    /** Lay an inline-context multicol's lines in its own float context. */
    private float layLines(Run r) {
        ConstraintSpace keep = layout.space;
        natTop.clear();
        // Inline content is broken into lines in a fresh float context, and the height grows to
        // cover every float found among the lines.
        Floats mine = new Floats();
        layout.space = keep.withFloorMaps(floors.isEmpty() ? null : floors, natTop)
                .newContext(mine, 0f).withFloors(mine, 0f);
        float h;
        try { h = layout.lineBreaker.inline(r.b, r.colW, layout.space); }
        finally { layout.space = keep; }
        for (Box f : breaks.lineFloats(r.b))
            h = Math.max(h, ColumnPlace.floatEnd(f) - r.cTop);
        r.end = h;
        return h;
    }

    /** Choose the set's sizing mode: fixed height, a single auto fill, or balanced. */
    private void modes(Run r, boolean soft) {
        Box b = r.b;
        // fixed means fill:auto with a definite height and no spanners, unless later spanners
        // bound the set and it has no absolute reach. solo means fill:auto without a height. In
        // wrap mode with a row height, fixed means fill:auto with no spanner following; wrap
        // without a row height is neither. Anything neither fixed nor solo balances.
        boolean fixed = b.style.fillAuto && !Float.isNaN(r.ch) && !r.spans;
        if (soft && fixed && r.reach0 <= EPS && !wrapSet) fixed = false;
        boolean solo = b.style.fillAuto && Float.isNaN(r.ch) && !r.spans;
        if (wrapSet && !Float.isNaN(wrapH)) {
            fixed = b.style.fillAuto && !wrapBefore;
            solo = false;
        }
        else if (wrapSet) { solo = false; fixed = false; }
        r.fixed = fixed;
        r.solo = solo;
        balancing = !fixed && !solo;
    }

    /** Choose the column set's height and row geometry. */
    private void height(Run r) {
        // Wrap rows, fixed height and solo fill are handled first. A balanced set holding nested
        // multicols, outside wrap, spanners and outer nests, is balanced by full relays; every
        // other set is balanced by simulation alone.
        if (wrapSet && !Float.isNaN(wrapH)) wrapHeight(r);
        else if (r.fixed) hc = r.ch;
        else if (r.solo) {
            // A solo set's columns take the laid height, at least 0.01.
            hc = Math.max(r.h, 0.01f);
            // Forced breaks: the tallest column decides.
            if (forcedAny) hc = Math.max(tallest(r), 0.01f);
        }
        else if (!r.inl && !r.spans && !wrapSet && Float.isNaN(nestH)
                && nests(r.kids, Float.isNaN(r.ch))) nestedHeight(r);
        else balancedHeight(r);
    }

    /** Height of the tallest column at the current column height. */
    private float tallest(Run r) {
        // Column j's length is the next column's start minus its own; the last column runs to the
        // end of the laid flow.
        int m = cols(r.b, r.kids, r.inl, r.top, hc);
        float t = 0;
        for (int j = 0; j < m; j++)
            t = Math.max(t, (j + 1 < m ? st.get(j + 1) : r.top + r.h) - st.get(j));
        return t;
    }

    /** Size wrap rows; when balancing, bisect the last row's height. */
    private void wrapHeight(Run r) {
        // Rows hold n columns each. When balancing, the number of rows needed at full row height
        // is fixed first. Then 24 halvings find the smallest last-row height (lastH, which rowLen
        // uses for lastIdx) that still fits those rows without overflow.
        rowsOn = true;
        per = Math.max(1, r.n);
        rowsMax = Integer.MAX_VALUE;
        hc = rowLen(0);
        if (balancing) {
            // Ceiling division: 7 columns at 3 per row need (7 + 2) / 3 = 3 rows.
            int rowsN = Math.max(1, (cols(r.b, r.kids, r.inl, r.top, hc) + per - 1) / per);
            lastIdx = rowsN - 1;
            float lo = 0, hi = rowFull(lastIdx);
            lastH = hi;
            for (int i = 0; i < 24; i++) {
                lastH = (lo + hi) / 2;
                if (cols(r.b, r.kids, r.inl, r.top, hc) <= rowsN * per && !overflowed)
                    hi = lastH;
                else lo = lastH;
            }
            lastH = hi;
        }
        hc = rowLen(0);
    }

    /** Balance a set holding nested multicols by relaying it at each probed height. */
    private void nestedHeight(Run r) {
        // The target is at least n, and at least the column count the simulation gives at the
        // literal upper height. If the set does not fit even at the upper bound, that bound is
        // used unchanged; otherwise 24 bisection steps, each a full relay, narrow it.
        int target = Math.max(r.n, cols(r.b, r.kids, r.inl, r.top, 8.5070587E37f));
        float hi = Float.isNaN(r.ch) ? r.h + 1 : r.ch, lo = 0;
        if (balanceFits(r.b, r.seg, r.kids, r.top, target, r.colW, r.cTop, r.pct, hi)) {
            for (int i = 0; i < 24; i++) {
                float mid = (lo + hi) / 2;
                if (balanceFits(r.b, r.seg, r.kids, r.top, target, r.colW, r.cTop, r.pct, mid))
                    hi = mid;
                else lo = mid;
            }
            // Round up to 1/64 px.
            hi = (float) Math.ceil(hi * 64 - 0.001f) / 64f;
            // The rounding turns 100.3 into 6420 / 64 = 100.3125; a definite height still caps the
            // result.
            if (!Float.isNaN(r.ch)) hi = Math.min(r.ch, hi);
        }
        hc = hi;
        // The final relay at the chosen height leaves the children laid for it and gives the set's
        // height.
        r.h = relay(r.b, r.seg, r.colW, r.cTop, r.pct, hc);
    }

    /** Find the smallest column height at which the set fits its target column count. */
    private void balancedHeight(Run r) {
        // The lower bound is the even share h / target, used directly if it fits. Otherwise up to
        // 32 bisection steps run between lo and hi. If no probe fits and hi itself does not fit,
        // lo moves up to hi and hi doubles, at most six times. Example: h 300 over 3 columns
        // starts with lo 100 and hi 301.
        float ch = r.ch, top = r.top, reach0 = r.reach0;
        int n = r.n;
        int target = Math.max(n, cols(r.b, r.kids, r.inl, top, 8.5070587E37f));
        boolean absGrow = reach0 > EPS;
        // With absolute content reaching past the flow, the upper bound also covers that reach.
        float lo = r.h / target, hi = absGrow ? Math.max(r.h + 1, reach0 - top + 1) : (r.h + 1);
        if (!placement.balancedFits(r.b, r.kids, r.inl, top, lo, target,
                absGrow, n)) {
            for (int g = 0; g < 6; g++) {   // double the upper bound when nothing in range fits
                boolean seen = false;
                for (int i = 0; i < 32; i++) {
                    float mid = (lo + hi) / 2;
                    if (placement.balancedFits(r.b, r.kids, r.inl, top, mid, target,
                            absGrow, n)) {
                        hi = mid;
                        seen = true;
                    }
                    else lo = mid;
                }
                if (seen || placement.balancedFits(r.b, r.kids, r.inl, top, hi, target, absGrow, n)) break;
                lo = hi;
                hi *= 2;
            }
            hc = hi;
        } else hc = lo;
        // A definite height caps the result; a definite height under 1px becomes 1 when text-box
        // trimming is on.
        if (!Float.isNaN(ch)) hc = ch < 1 && trimOn ? 1 : Math.min(hc, ch);
        // Absolute content, with no definite height or with spanners, needs at least its reach
        // spread over n columns: a reach of 600 below the top over 3 columns needs 200.
        if (reach0 > EPS && (Float.isNaN(ch) || r.spans))
            hc = Math.max(hc, (reach0 - top) / n);
    }

    /** Without a row height, give each wrap row the height of its tallest column. */
    private void freeRows(Run r) {
        int n = r.n;
        // Applies only to wrap without a row height when the content needs more columns than one
        // row holds. Each row's height is that of its tallest column: with 2 columns per row and
        // column lengths 50, 80 and 30, the rows get 80 and 30.
        if (wrapSet && Float.isNaN(wrapH) && cols(r.b, r.kids, r.inl, r.top, hc) > Math.max(1, n)) {
            int m = st.size(), rowsN = (m + n - 1) / n;
            float[] fh = new float[rowsN];
            for (int j = 0; j < m; j++) {
                float end = j + 1 < m ? st.get(j + 1) : r.top + r.h;
                fh[j / n] = Math.max(fh[j / n], end - st.get(j));
            }
            freeH = fh;
            per = n;
            rowsMax = Integer.MAX_VALUE;
        }
    }

    /** Split the set into rows at the outer nest's boundaries when it does not fit the first one. */
    private void outerSplit(Run r) {
        // Rows are needed when the column height or the definite height exceeds the first outer
        // row's room, when a solo set's absolute or row content reaches past it, or when a
        // balanced set needs more than n columns.
        if (wrapSet || Float.isNaN(nestH) || r.spans) return;
        float ch = r.ch;
        boolean absRows = r.solo && Float.isNaN(ch) && !r.inl
                && Math.max(r.reach0, ColumnSim.rowsReach(r.kids, 0)) - r.top > nestR0 + EPS;
        boolean over = balancing && cols(r.b, r.kids, r.inl, r.top, hc) > r.n;
        if ((r.fixed ? ch : hc) > nestR0 - cloneB + EPS || ch > nestR0 - cloneB + EPS
                || absRows || over) rows(r.b, r.kids, r.inl, r.top, r.n, ch);
    }

    /** Fix the column starts, heads and caps; add columns for absolute content reaching past the flow. */
    private void fixStarts(Run r) {
        starts = new float[st.size()];
        for (int i = 0; i < starts.length; i++) starts[i] = st.get(i);
        lim = starts.length;
        headBoxes = hb;
        footBoxes = fb;
        reps = rp;
        // Absolute content is cut into columns whenever the height is bounded, by a definite
        // height, by balancing or by rows.
        cutAbs = !Float.isNaN(r.ch) || balancing || rowsOn;
        heads = new float[starts.length];
        caps = new float[starts.length];
        for (int i = 0; i < starts.length; i++) {
            heads[i] = i < hd.size() ? hd.get(i) : 0;
            caps[i] = i < cp.size() ? cp.get(i) : hc;
        }
        r.extra = false;
        if (r.inl || !cutAbs || wrapSet) return;
        float reach = Math.max(r.reach0, placement.stitchedReach(r.kids, 0));
        int more = 0, slots = rowsOn && rowsMax != Integer.MAX_VALUE
                ? Math.max(starts.length, rowsMax * per) : Integer.MAX_VALUE;
        // The empty loop counts extra columns while the absolute reach extends past the next
        // column's start, limited by the row slots when rows cap them. The extra columns follow
        // the last real one, each one column length further down.
        for (; hc > EPS && starts.length + more < slots
                         && placement.stOrg(starts.length + more) < reach - EPS; more++)
        ;
        if (more > 0) {
            r.extra = true;
            int real = starts.length;
            starts = Arrays.copyOf(starts, real + more);
            for (int i = real; i < starts.length; i++)
                starts[i] = starts[i - 1] + placement.colLen(i - 1);
            heads = Arrays.copyOf(heads, starts.length);
            caps = Arrays.copyOf(caps, starts.length);
            for (int i = real; i < starts.length; i++) caps[i] = placement.colLen(i);
        }
    }

    /** Place the set's content into its columns and collect baselines. */
    private void placeSet(Run r) {
        // base is the set's top in block coordinates. Both rows of acc start as NaN for every
        // column and are filled during placement; usedHeight reads acc[1] as each column's content
        // bottom, and colRules reads acc[0] to tell which columns hold content.
        base = r.cTop + r.off;
        placement.absHeld = new boolean[starts.length];
        float[][] acc = new float[2][starts.length];
        Arrays.fill(acc[0], Float.NaN);
        Arrays.fill(acc[1], Float.NaN);
        if (r.inl) placement.placeLines(r.b, 0, 0, 0f, 0f, 0, acc);
        else {
            placement.placeKids(r.kids, 0, 0, 0f, 0f, acc);
            placement.spins(r.kids, 0, 0);
        }
        r.acc = acc;
        colBases(r.b, r.kids, r.inl);
    }

    /** Measure this set's used height from its columns and container. */
    private float usedHeight(Run r) {
        // A column's used length is its content bottom less its start, plus its repeated head,
        // plus any shortfall where its cap fell below hc minus the head. Rows, a fixed height and
        // balancing then adjust the result.
        float[][] acc = r.acc;
        float ch = r.ch;
        float used = 0f;
        for (int j = 0; j < lim; j++)
            if (!Float.isNaN(acc[1][j]))
                used = Math.max(used, acc[1][j] - starts[j] + heads[j]
                        + (caps[j] < hc - heads[j] - EPS ? hc - heads[j] - caps[j] : 0));
        r.lastRow = 0;
        if (rowsOn && wrapSet) used = wrapUsed(r);
        else if (rowsOn || pushed) used = rowsUsed(r);
        // A fixed set not bounded by later spanners always takes the full definite height.
        if (r.fixed && !shrink && !wrapSet) used = ch;
        // A balanced single-row set also covers its last column's tail, capped at the definite
        // height.
        if (balancing && !rowsOn && !wrapSet && !pushed
            && lim > 0 && lim <= r.n && !r.extra) {
            float tail = Math.max(r.top + r.end - starts[lim - 1], Math.min(r.top + r.h - starts[lim - 1], Math.max(hc, r.h / r.n)));
            if (tail > used + EPS) used = Float.isNaN(ch) ? tail : Math.min(tail, ch);
        }
        // Absolute content below a balanced set without a height extends the set by up to one
        // column height.
        if (balancing && !r.inl && Float.isNaN(ch) && !wrapSet)
            used = Math.max(used, Math.min(hc, r.reach0 - r.top));
        return used;
    }

    /** Used height of a wrapped column set, through its last filled row. */
    private float wrapUsed(Run r) {
        // The last row is the highest row with a filled column. The set runs to that row's top
        // plus either its content, bounded by the row length, when a spanner follows, or else the
        // full row.
        float[][] acc = r.acc;
        int lastRow = 0;
        for (int j = 0; j < lim; j++) if (!Float.isNaN(acc[1][j])) lastRow = Math.max(lastRow, rowOf(j));
        float u = 0;
        for (int j = 0; j < lim; j++)
            if (rowOf(j) == lastRow && !Float.isNaN(acc[1][j])) u = Math.max(u, acc[1][j] - starts[j] + heads[j]);
        r.lastRow = lastRow;
        float full = freeH != null ? rowLen(lastRow) : rowFull(lastRow);
        return rowTop(lastRow) + (wrapBefore ? Math.min(u, rowLen(lastRow)) : full);
    }

    /** Used height of a set split into outer rows; records the row boundaries on the box. */
    private float rowsUsed(Run r) {
        // flowRow is the last row holding flow content, and with a definite height every row up to
        // rowsMax counts. lastRow may go further for extra columns or content that reaches into
        // rows. The used height runs to flowRow's content, is at least the full row for a solo set
        // with more than one filled column in it, and without a definite height extends into any
        // lower rows that content still reaches.
        float[][] acc = r.acc;
        int lastRow = 0;
        for (int j = 0; j < lim; j++) if (rowsOn && !Float.isNaN(acc[1][j])) lastRow = rowOf(j);
        if (rowsOn && !Float.isNaN(r.ch)) lastRow = rowsMax - 1;
        int flowRow = lastRow;
        if (rowsOn && (r.extra || !r.inl && ColumnSim.rowsReach(r.kids, 0) > EPS))
            lastRow = Math.max(lastRow, rowOf(starts.length - 1));
        float u = 0;
        for (int j = 0; j < lim; j++)
            if (rowOf(j) == flowRow && !Float.isNaN(acc[1][j]))
                u = Math.max(u, acc[1][j] - starts[j] + heads[j]);
        int inRow = 0;
        for (int j = 0; j < lim; j++) if (rowsOn && rowOf(j) == flowRow && !Float.isNaN(acc[1][j])) inRow++;
        if (r.solo && inRow > 1) u = Math.max(u, rowLen(flowRow));
        float used = rowTop(flowRow) + u;
        for (int q = flowRow; rowsOn && Float.isNaN(r.ch) && q <= lastRow; q++) {
            float ext = rowReach(r.top + r.h, q);
            if (ext > EPS) used = Math.max(used, rowTop(q) + ext);
        }
        if (!rowsOn) lastRow = 0;
        r.lastRow = lastRow;
        // colRows lists every row boundary after the first at base plus that row's top; rows past
        // lastRow take their tops from the sums of rowGeo. A pushed set leaves the first entry at
        // 0 for the boundary it was pushed past.
        int o = pushed ? 1 : 0;
        int spanRows = rowsOn && rowGeo != null ? Math.max(lastRow, rowGeo.length - 1) : lastRow;
        r.b.colRows = new float[spanRows + o];
        for (int q = 1; q <= spanRows; q++) {
            float t = 0;
            if (q > lastRow)
                for (int i = 0; i < q; i++) t += rowGeo[i];
            r.b.colRows[q - 1 + o] = base + (q > lastRow ? t : rowTop(q));
        }
        r.b.nestR0 = nestR0;
        return used;
    }

    /** How far content reaching to {@code reach} extends into row {@code q}. */
    private float rowReach(float reach, int q) {
        // For each column in row q, the reach minus the column's start, capped at the row length;
        // the largest value is returned, or 0 if none is positive.
        float ext = 0;
        for (int j = 0; j < starts.length; j++) if (rowOf(j) == q) ext = Math.max(ext, Math.min(rowLen(q), reach - starts[j]));
        return ext;
    }

    /** Hand the wrap rows' geometry and filled columns to the gap rule builder. */
    private void wrapRules(Run r) {
        // Each row is described as {top, length, y of its row-gap rule or NaN, 1 when the next row
        // is not a continuation}, and filled marks which of its n columns hold content. A gap rule
        // goes below a row only when the next grid row was not cut at an outer boundary. rowCount
        // carries on across sets.
        int lastRow = r.lastRow, n = r.n;
        float[][] rws = new float[lastRow + 1][];
        boolean[][] filled = new boolean[lastRow + 1][n];
        for (int q = 0; q <= lastRow; q++) {
            float full = freeH != null ? rowLen(q) : rowFull(q);
            boolean gapBelow = q < lastRow && (freeH != null || gridRow(wrapFrom + q + 1)[2] == 0);
            rws[q] = new float[]{base + rowTop(q), rowLen(q),
                    gapBelow ? base + rowTop(q) + full : Float.NaN,
                    q < lastRow && (freeH != null || gridRow(wrapFrom + q + 1)[4] == 0) ? 1 : 0};
            for (int j = 0; j < n; j++)
                filled[q][j] = q * per + j < lim && !Float.isNaN(r.acc[0][q * per + j]);
        }
        rowCount = GapRules.multicolRows(r.b, stride, r.gap, n, rws, filled, rowCount, mcCols, mcRows);
    }

    /** The exclusive upper bound of column gaps a {@code column-rule-visibility-items} value rules. */
    private static int ruleBound(String vis, Box b, int held, int n) {
        // Example with 2 held columns out of 4: all gives a bound of 4 (max(2, 4) with
        // column-count, n otherwise), around gives 3, and any other value gives 2, so only the gap
        // between columns 0 and 1 is considered.
        return vis.equals("all") ? (b.style.columnCount > 0 ? Math.max(held, n) : n)
                : vis.equals("around") ? Math.min(held + 1, n) : held;
    }

    /** Add a rule between adjacent columns, honouring {@code visibility-items} and the cap insets. */
    private void colRules(Run r, float used) {
        // With column-rule-break none, no cap insets are applied here, because ruleRuns applies
        // them to the merged runs. Gap j lies between columns j - 1 and j, and a column counts as
        // filled when it has flow content or holds absolute content. all rules every gap up to the
        // bound, around needs either side filled, and other values need both sides.
        Box b = r.b; float[][] acc = r.acc;
        float rw = b.style.ruleWidth, gap = r.gap; int n = r.n;
        String vis = b.style.get(I_COLUMN_RULE_VISIBILITY_ITEMS);
        boolean none = b.style.get(I_COLUMN_RULE_BREAK).equals("none");
        float capA = none ? 0 : capInset(b, I_COLUMN_RULE_INSET_CAP_START),
                capZ = none ? 0 : capInset(b, I_COLUMN_RULE_INSET_CAP_END);
        int held = rowsOn ? starts.length : Math.min(acc[0].length, Math.max(lim, n));
        ruleCols = Math.max(ruleCols, held);
        for (int j = 1; j < ruleBound(vis, b, held, n); j++) {
            boolean left = j - 1 < held && (!Float.isNaN(acc[0][j - 1]) || placement.absIn(j - 1));
            boolean right = j < held && (!Float.isNaN(acc[0][j]) || placement.absIn(j));
            boolean both = left && right, either = left || right;
            if (vis.equals("all") || (vis.equals("around") ? either : both)) {
                if (rowsOn) {
                    // Only gaps between columns of the same row get a rule.
                    int q = rowOf(j);
                    if (q == rowOf(j - 1)) {
                        float rh = rowGeo != null && q < rowGeo.length ? rowGeo[q]
                                : q >= r.lastRow && !wrapSet
                                        ? Math.max(used - rowTop(q),
                                        rowReach(Math.max(r.reach0, r.inl ? 0f : placement.stitchedReach(r.kids, 0)), q))
                                        : rowLen(q);
                        if (rh - capA - capZ <= 0) continue;
                        // The x centres the rule in the gap: with stride 206.67, gap 20 and width
                        // 2, the gap before column 1 gives 206.67 - 10 - 1 = 195.67 from the
                        // content left. RTL adds one stride because cx mirrors the columns.
                        r.rules.add(new float[]{b.contentLeft() + cx(j) + (colRtl ? stride : 0) - gap / 2 - rw / 2,
                                cy(j) + capA, rw, rh - capA - capZ, j});
                    }
                } else {
                    // Rule height: the last set of a block with spanners reaches down to the
                    // remaining percentage basis, and a balanced set with a definite height
                    // reaches at least that height; otherwise it is the used height.
                    float rh = lastSeg && !Float.isNaN(r.pct) ? Math.max(used, r.pct - r.off)
                            : balancing && !r.spans && !Float.isNaN(r.ch) ? Math.max(used, r.ch) : used;
                    if (rh - capA - capZ <= 0) continue;
                    r.rules.add(new float[]{b.contentLeft() + cx(j) + (colRtl ? stride : 0) - gap / 2 - rw / 2,
                            base + capA, rw, rh - capA - capZ, j});
                }
            }
        }
    }

    /** Split the set into rows at the outer nest's row boundaries, balancing the last row when balancing. */
    private void rows(Box b, List<Box> kids, boolean inl, float top, int n, float ch) {
        // Row lengths: the first is the room left in the current outer row, and the rest are full
        // outer rows less the clone insets, until a definite height is used up. Example: nestR0
        // 60, nestH 200, no clones and ch 400 give rows of 60, 200 and 140. Without a definite
        // height only two lengths are listed, and rowLen repeats the last.
        rowsOn = true;
        per = Math.max(1, n);
        lastFree = false;
        List<Float> full = new ArrayList<>();
        float sum = 0, r0 = nestR0 - cloneB, rN = nestH - cloneT - cloneB;
        full.add(Float.isNaN(ch) ? r0 : Math.min(r0, ch));
        sum += full.get(0);
        if (Float.isNaN(ch)) full.add(rN);
        else while (sum < ch - EPS && full.size() < 10000) {
            float r = Math.min(rN, ch - sum);
            full.add(r);
            sum += r;
        }
        rowHs = new float[full.size()];
        for (int i = 0; i < rowHs.length; i++) rowHs[i] = full.get(i);
        rowGeo = Float.isNaN(ch) ? null : rowHs.clone();
        rowsMax = Float.isNaN(ch) ? Integer.MAX_VALUE : rowHs.length;
        // A simulation at the last row length sets badStart when the first column started badly.
        cols(b, kids, inl, top, rowHs[rowHs.length - 1]);
        float whole = laterSet ? nestH - cloneT : nestH - b.contentTop();
        // A push happens at most once, only when the first row is not already a whole row and
        // break-before does not avoid. The set then starts a full row lower and is split again
        // only if it still does not fit.
        if (badStart && !pushed && nestR0 < whole - EPS && !avoidStart) {
            // A bad first column start: push the whole set to the next outer row.
            pushed = true;
            rowsOn = false;
            hc = hcNeed;
            nestR0 = whole;
            if ((Float.isNaN(ch) ? hcNeed : ch) > nestR0 + EPS) rows(b, kids, inl, top, n, ch);
            return;
        }
        // When balancing, the rows are trimmed to those needed and 24 halvings shrink the last
        // one; lastFree makes cols write each probed height into the last row.
        if (balancing) {
            int used = cols(b, kids, inl, top, rowHs[rowHs.length - 1]);
            int rowsN = Math.min(rowsMax, (used + per - 1) / per);
            float[] keep = new float[rowsN];
            for (int i = 0; i < rowsN; i++) keep[i] = rowLen(i);
            rowHs = keep;
            rowsMax = rowsN;
            lastFree = true;
            float lo = 0, hi = keep[rowsN - 1];
            for (int i = 0; i < 24; i++) {
                float mid = (lo + hi) / 2;
                if (cols(b, kids, inl, top, mid) <= rowsN * per && !overflowed) hi = mid;
                else lo = mid;
            }
            rowHs[rowsN - 1] = hi;
            lastFree = false;
        }
        hc = rowLen(0);
    }

    /** Move an item of height {@code h} at {@code ay} to the next row when it is taller and the item fits there. */
    boolean jumpRow(float ay, float h) {
        // Refused at the very start of the first column when break-before avoids, when no next row
        // is allowed, when the next row is no taller than the current height, or when the item is
        // taller than the next row. Otherwise a jump from the first column's start marks badStart,
        // and columns are opened at ay until the next row begins.
        int c = st.size() - 1, r = rowOf(c);
        if (c == 0 && ay <= colStart + EPS && avoidStart) return false;
        if (r + 1 >= rowsMax || rowLen(r + 1) <= hc + EPS || h > rowLen(r + 1) + EPS) return false;
        badStart |= c == 0 && ay <= colStart + EPS;
        while (rowOf(st.size() - 1) == r) newCol(ay);                // open columns up to its row's end
        return true;
    }

    /** Row of column {@code j}. */
    int rowOf(int j) {
        // Example with 3 columns per row and rowsMax 2: column 7 is in row min(2, 1) = 1, so
        // overflow columns stay in the last row.
        return rowsOn ? Math.min(j / per, rowsMax - 1) : 0;
    }

    /** Column height in row {@code r}. */
    float rowLen(int r) {
        // Free rows use their measured heights; wrap rows use their grid length, at least 1, with
        // the balanced lastH for lastIdx; outer rows use rowHs with the last length repeated.
        if (freeH != null) return freeH[Math.min(r, freeH.length - 1)];
        if (wrapSet) return Math.max(1, r == lastIdx ? lastH : rowFull(r));
        return rowHs[Math.min(r, rowHs.length - 1)];
    }

    /** Full height of wrap row {@code r} on the grid, the first row measured from the set's offset. */
    private float rowFull(int r) {
        // The first row is measured from the set's offset: grid row 0–100 with the set starting at
        // 30 gives 70.
        float[] g = gridRow(wrapFrom + r);
        return r == 0 ? g[0] + g[1] - wrapOff : g[1];
    }

    private float rowTop(int r) {
        // Row tops are relative to the set's top: free rows add a row gap after each row, wrap
        // rows read the grid, and outer rows sum the previous lengths.
        if (freeH != null) {
            float t = 0;
            for (int i = 0; i < r; i++) t += freeH[Math.min(i, freeH.length - 1)] + wrapG;
            return t;
        }
        if (wrapSet) return r == 0 ? 0 : gridRow(wrapFrom + r)[0] - wrapOff;
        float t = 0;
        for (int i = 0; i < r; i++) t += rowLen(i);
        return t;
    }

    /** Horizontal offset of column {@code j}. */
    float cx(int j) {
        // c is the column within its row; RTL mirrors it, so with 3 columns, column 0 sits at 2 *
        // stride.
        int c = rowsOn ? j - rowOf(j) * per : j;
        return (colRtl ? colN - 1 - c : c) * stride;
    }

    /** Top of column {@code j}. */
    float cy(int j) {
        return base + (rowsOn ? rowTop(rowOf(j)) : 0);
    }

    /** Simulate the flow at column height {@code height}; returns the number of columns used. */
    int cols(Box b, List<Box> kids, boolean inl, float top, float height) {
        // Every per-column list starts with column 0's entry (start top, head 0, cap hc, no clones
        // and no reps), so index j always refers to column j, and each newCol appends one entry to
        // each list. Everything a previous probe left is cleared first, so cols can be called
        // repeatedly with different heights. hc is reset after the simulation because newCol and
        // the reservations change it.
        st = new ArrayList<>();
        st.add(top);
        // With outer rows, the last row length becomes the probed height while the last row is
        // being balanced.
        if (rowsOn && !wrapSet && freeH == null)
            rowHs[rowHs.length - 1] = lastFree ? height : rowHs[rowHs.length - 1];
        hc = hcBase = rowsOn ? rowLen(0) : height;
        colStart = top;
        hd = new ArrayList<>(List.of(0f));
        cp = new ArrayList<>(List.of(hc));
        hb = new ArrayList<>();
        hb.add(List.of());
        fb = new ArrayList<>();
        fb.add(new ArrayList<>());
        clones.clear();
        cloneTops.clear();
        trimmed.clear();
        tabs.clear();
        rp = new ArrayList<>();
        rp.add(new ArrayList<>());
        cuts.clear(); ends.clear(); sim.moved.clear(); sim.pulled.clear(); logged.clear();
        floorsNext = new IdentityHashMap<>(floors);
        overflowed = false;
        lineFlow.monoEnd = -Float.MAX_VALUE;
        badStart = false;
        sim.clips.clear();

        if (inl) {
            lineFlow.simLines(b, 0, 0);
            sim.simLineFloats(b, 0);
        } else
            sim.simKids(kids, 0);
        int n = st.size();
        hc = hcBase = rowsOn ? rowLen(0) : height;
        return n;
    }

    /** Open the next column at {@code top}, holding cloned insets and repeated table headers/footers. */
    void newCol(float top) {
        // A clone repeats its start inset when the column top lies below its content top and above
        // its bottom, each adding its content top less lift; repeating table headers stack below
        // those. The usable height is the row's length less these heads. Footers and clone end
        // insets are reserved after that, and a pending text-box trim is checked last.
        st.add(top);
        colStart = top;
        List<Box> in = new ArrayList<>();
        float head = 0;
        for (int i = 0; i < clones.size(); i++) {
            Box c = clones.get(i);
            float ay = cloneTops.get(i);
            if (top <= ay + c.contentTop() + EPS || top >= ay + c.h - EPS) continue;
            in.add(c);
            head += c.contentTop() - c.lift;
        }
        List<Rep> r = new ArrayList<>();
        for (Tab t : tabs) {
            if (!t.repeatsAt(top)) continue;
            r.add(new Rep(t.box(), t.head(), false, head, t.headH()));
            head += t.headH();
        }
        hd.add(head);
        hb.add(in);
        fb.add(new ArrayList<>());
        rp.add(r);
        // With rows on, the new column's base height is the length of its own row.
        if (rowsOn) hcBase = rowLen(rowOf(st.size() - 1));
        hc = hcBase - head;
        cp.add(hc);
        for (int i = 0; i < clones.size(); i++) foot(clones.get(i), cloneTops.get(i));
        // Table footers are reserved for the most recently entered table first.
        for (int i = tabs.size() - 1; i >= 0; i--) tabFoot(tabs.get(i));
        if (trLines != null) trimStart(trBox, trAy, trLines);
    }

    // --- text box trimming -------------------------------------------------------------------

    /**
     * The text-box-trim amount at the start (or end) of line {@code i} of {@code box} when a column
     * breaks there, or 0 when no trim applies.
     */
    float potCut(Box box, List<float[]> lines, int i, boolean start) {
        // Applies only in horizontal writing mode. The trim row is the last trimCuts entry
        // starting at or above the line's midpoint; its start or end flag must be 0 and its amount
        // above 0.01.
        if (!trimOn || box.trimCuts == null || box.style.wmode != 0) return 0f;
        float mid = (lines.get(i)[0] + lines.get(i)[1]) / 2;
        float[] row = null;
        for (float[] r : box.trimCuts) {
            if (r[0] <= mid + EPS) row = r;
        }
        if (row == null || row[start ? 3 : 4] != 0f) return 0f;
        float amount = row[start ? 1 : 2];
        if (amount <= EPS) return 0f;
        // The nearest element up to the multicol whose text-box-trim covers this side owns the trim.
        String want = start ? "trim-start" : "trim-end";
        Box owner = null;
        for (Box c = box; c != null; c = c.parent) {
            if (c.kind == Box.Kind.ELEMENT) {
                String t = c.style.get(I_TEXT_BOX_TRIM);
                if (t.equals("trim-both") || t.equals(want)) {
                    owner = c;
                    break;
                }
            }
            if (c == placement.mc) break;
        }
        // The owner must be the multicol itself or an element with cloned decoration.
        if (owner == null || owner != placement.mc && !cloning(owner)) return 0f;
        // A non-zero border or padding between the line and the owner blocks the trim.
        int n = lines.size();
        for (Box c = box; c != null && c != placement.mc; c = c.parent) {
            // A box's own inset counts only at its first line (start) or last line (end), unless
            // the box clones; every ancestor up to the owner always counts.
            boolean here = c != box || cloning(c) || (start ? i == 0 : i == n - 1);
            float inset = start ? c.border(0) + c.pad(0) : c.border(2) + c.pad(2);
            if (here && inset != 0f) return 0f;
            if (c == owner) break;
        }
        return amount;
    }

    /** Trim the start of the current column when one of {@code box}'s lines begins exactly at it. */
    void trimStart(Box box, float ay, List<float[]> lines) {
        // Runs at most once per column and never for the first column. A column whose start meets
        // none of the lines is unmarked again, so a later box can still trim it. A trim lowers the
        // column's head and raises its usable height by the same amount.
        int j = st.size() - 1;
        if (!trimOn || j == 0 || box.trimCuts == null || !trimmed.add(j)) return;
        int i = 0;
        for (; i < lines.size(); i++) {
            float top = ay + lines.get(i)[0];
            if (top > colStart + EPS) break;
            if (top < colStart - EPS) continue;
            float cut = potCut(box, lines, i, true);
            if (cut > EPS) {
                hd.set(j, hd.get(j) - cut);
                hc += cut;
                cp.set(j, hc);
            }
            return;
        }
        trimmed.remove(j);
    }

    /** Height of the table headers that repeat at {@code top}. */
    float headAt(float top) {
        float head = 0;
        for (Tab t : tabs)
            if (t.repeatsAt(top)) head += t.headH();
        return head;
    }

    /** Combined start insets of the clones that begin right at the current column's start. */
    float cloneLead() {
        // Adds each clone's content top while the next clone starts where the previous insets end,
        // stopping at the first clone that starts lower. Example: a clone at colStart with inset 8
        // and another at colStart + 8 with inset 4 give 12.
        float lead = 0;
        for (int i = 0; i < clones.size(); i++) {
            float top = cloneTops.get(i);
            if (top < colStart + lead - EPS) continue;
            if (top > colStart + lead + EPS) break;
            lead += clones.get(i).contentTop();
        }
        return lead;
    }

    /** Reserve room for a table's footer when the table continues past the current column. */
    private void tabFoot(Tab t) {
        // Skipped when the table has no footer, the column starts at or below the footer, the rest
        // of the table fits this column, or the column ends before the table's rows start.
        // Otherwise the footer height is taken off hc and recorded as a footer rep at offset 0.
        if (t.foot() == null || colStart >= t.fTop() - EPS
                || t.fBot() - colStart <= hc + EPS
                || colStart + hc <= t.start() + EPS) return;
        hc -= t.footH();
        rp.get(rp.size() - 1).add(new Rep(t.box(), t.foot(), true, 0f, t.footH()));
        cp.set(cp.size() - 1, hc);
    }

    /** Start tracking a table's small, unbreakable header and footer groups for repetition. */
    boolean enterTable(Box box, float ay) {
        // Only the first header and first footer are candidates, and each is kept only if it is at
        // most a quarter of the column height and avoids breaks inside. A table with no other rows
        // or groups, or with neither kept, is not tracked.
        if (!box.style.isTable()) return false;
        Box h = null, f = null;
        boolean others = false;
        for (Box k : box.kids) {
            if (k.kind == Box.Kind.TEXT || k.style == null) continue;
            Display d = k.style.display;
            if (d == Display.TABLE_HEADER_GROUP && h == null) h = k;
            else if (d == Display.TABLE_FOOTER_GROUP && f == null) f = k;
            else if (k.style.isRowGroup() || k.style.isTableRow()) others = true;
        }
        if (h != null && !(h.h <= hcBase / 4f + EPS && ColumnBreaks.avoidWord(h.style.breakInside))) h = null;
        if (f != null && !(f.h <= hcBase / 4f + EPS && ColumnBreaks.avoidWord(f.style.breakInside))) f = null;
        if (!others || h == null && f == null) return false;
        float next = Float.NaN, prev = Float.NaN,
                start = Float.MAX_VALUE, end = 0;
        for (Box k : box.kids) {
            if (k.kind != Box.Kind.TEXT && k.style != null && (k.style.isRowGroup() || k.style.isTableRow())) {
                start = Math.min(start, k.y);
                end = Math.max(end, k.y + k.h);
            }
            if (k.kind != Box.Kind.TEXT && k.style != null && k != h && k != f
                    && (k.style.isRowGroup() || k.style.isTableRow())) {
                if (h != null && k.y >= h.y + h.h - EPS && !(k.y >= next)) next = k.y;
                if (f != null && k.y + k.h <= f.y + EPS && !(k.y + k.h <= prev)) prev = k.y + k.h;
            }
        }
        // headH runs from the header's top to the first body row below it, so the spacing between
        // them repeats too; footH runs from the last row above the footer to the footer's bottom.
        float headH = h == null ? 0 : (Float.isNaN(next) ? h.h : next - h.y);
        float footH = f == null ? 0 : (Float.isNaN(prev) ? f.h : f.y + f.h - prev);
        Tab t = new Tab(box, h, h == null ? 0 : ay + h.y, h == null ? 0 : ay + h.y + h.h, headH,
                f, f == null ? 0 : ay + f.y + f.h - footH, f == null ? 0 : ay + f.y + f.h, footH,
                ay + start, ay + end);
        tabs.add(t);
        // A table that starts inside the current column has its footer reserved straight away.
        if (ay < colStart + hc) tabFoot(t);
        return true;
    }

    /** Reserve a clone's end inset in the current column when the clone continues past it. */
    private void foot(Box c, float ay) {
        // Nothing happens for a clone with no end inset or one that ends within the column.
        // Otherwise the end inset is reserved, while keeping at least 1px past the later of the
        // column start and the clone's content top. When neither the column nor the clone leaves
        // room for that, the column ends at the clone's bottom.
        float edge = c.insetY() - c.contentTop();
        if (edge <= EPS) return;
        if (ay + c.h - colStart <= hc + EPS) return;
        if (hc - edge >= Math.max(colStart, ay + c.contentTop()) + 1f - colStart - EPS
                || ay + c.h - edge - colStart > Math.max(colStart, ay + c.contentTop()) + 1f - colStart + EPS) {
            hc = Math.max(hc - edge, Math.max(colStart, ay + c.contentTop()) + 1f - colStart);
            fb.get(fb.size() - 1).add(c);
            cp.set(cp.size() - 1, hc);
        } else {
            // No room for the inset: end the column at the clone's bottom instead.
            hc = ay + c.h - colStart;
            cp.set(cp.size() - 1, hc);
        }
    }

    /** Whether {@code box} repeats its block insets on every column it crosses ({@code box-decoration-break: clone}). */
    static boolean clone(Box box) {
        // An element with a parent, some block inset and clone decoration, and either content-box
        // sizing or auto height.
        return box.kind == Box.Kind.ELEMENT && box.parent != null && box.insetY() > EPS
                && box.style.get(Layout.I_BOX_DECORATION_BREAK).equals("clone")
                && (box.style.contentBox || box.heightLen().isAuto());
    }

    private static boolean cloning(Box box) {
        // Unlike clone, this counts any element with clone decoration, whatever its insets or
        // height.
        return box.kind == Box.Kind.ELEMENT && box.style.get(Layout.I_BOX_DECORATION_BREAK).equals("clone");
    }

    /** Start tracking a cloned box at block-local top {@code ay}. */
    boolean enterClone(Box box, float ay) {
        // clones and cloneTops are parallel lists, and tracked clones must be left in reverse
        // order of entry.
        if (!clone(box)) return false;
        clones.add(box);
        cloneTops.add(ay);
        if (ay < colStart + hc) foot(box, ay);
        return true;
    }

    /** Stop tracking the innermost cloned box. */
    void leaveClone() {
        // Pops the last entry from both parallel lists; each call must match an enterClone that
        // returned true.
        clones.remove(clones.size() - 1);
        cloneTops.remove(cloneTops.size() - 1);
    }

    /** Start insets repeated at column {@code j} by {@code box} and the clones inside it. */
    float headFrom(int j, Box box) {
        // Reads the headBoxes frozen by fixStarts; a column past them has no repeated insets.
        if (j >= headBoxes.size()) return 0f;
        float h = 0;
        for (Box c : headBoxes.get(j)) {
            if (c != box && !ColumnSim.inside(c, box)) continue;
            h += c.contentTop() - c.lift;
        }
        return h;
    }

    /** End insets reserved at column {@code j} by {@code box} and the clones inside it. */
    float footFrom(int j, Box box) {
        // Reads the footBoxes frozen by fixStarts; a column past them has no reserved end insets.
        if (j >= footBoxes.size()) return 0f;
        float h = 0;
        for (Box c : footBoxes.get(j)) {
            if (c != box && !ColumnSim.inside(c, box)) continue;
            h += c.insetY() - c.contentTop();
        }
        return h;
    }

    static boolean forces(BreakValue v) {
        return v.forcesColumn();
    }

}
