/*
 * Lays out a masonry-style lanes container: items are sized along one axis of tracks (the lanes)
 * and stacked one after another along the other. A Setup resolves the lane tracks, line names,
 * gaps and each child's span and definite start. placeLanes sizes the lanes first, with column
 * lanes sized from intrinsic widths and row lanes from heights measured after a first layout, then
 * puts children into lanes in `order` order through GridLanes, committing each child's outer
 * stacking size. finish then reads the Pass that placement filled to set baselines, stacking
 * limits, stacking-axis alignment and grid lines, so a Pass must come from placeLanes before
 * finish reads it. lanesIntrinsic runs the same sizing with indefinite sizes to report a min- or
 * max-content width.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

// Masonry (`grid-lanes`) layout: the lane tracks are sized first, items are then placed into
// lanes, and finally stacked and aligned.
final class LanesLayout {
    // Slot ids of the properties lanes layout reads.
    private static final int I_GRID_AUTO_COLUMNS = Slots.id("grid-auto-columns");
    private static final int I_GRID_AUTO_ROWS = Slots.id("grid-auto-rows");
    private static final int I_GRID_LANES_DIRECTION = Slots.id("grid-lanes-direction");
    private static final int I_GRID_LANES_PACK = Slots.id("grid-lanes-pack");
    private static final int I_GRID_TEMPLATE_AREAS = Slots.id("grid-template-areas");
    private static final int I_GRID_TEMPLATE_COLUMNS = Slots.id("grid-template-columns");
    private static final int I_GRID_TEMPLATE_ROWS = Slots.id("grid-template-rows");

    /**
     * The owning grid layout; its `l` engine, template parser and track sizer do the measuring and
     * layout work for every method here.
     */
    final Grid lay;

    LanesLayout(Grid lay) {
        this.lay = lay;
    }

    // A lanes container's lane tracks, line names, gaps and item placements on the lane axis,
    // built for one pass at the given content sizes.
    private final class Setup {
        /**
         * True when the lanes are columns, so items stack vertically; false for row lanes, where
         * items stack horizontally.
         */
        final boolean col;
        /**
         * Gap between lanes on the lane axis; gapS is the gap between consecutive items stacked in
         * a lane.
         */
        float gapG;
        final float gapS;
        List<GridTracks.Track> tracks;
        List<List<String>> lines;
        /**
         * `explicit` counts the expanded template tracks; `before` counts implicit tracks added
         * ahead of them so that negative definite starts become non-negative indices.
         */
        int explicit, before;
        /**
         * Per-child placement on the lane axis, in child order, with starts already shifted by
         * `before`; a start of Integer.MIN_VALUE marks an auto-placed child.
         */
        GridPlacement.Axis[] axis;
        /**
         * Child indices in flow order, boxed because Arrays.sort with a Comparator needs objects.
         */
        Integer[] order;
        int fitStart, fitEnd; // Tracks produced by an auto-fit repeat, which may collapse when empty.
        /**
         * True when the height is indefinite but a min-height resolves, so row gaps resolve
         * against that min-height instead.
         */
        boolean minBased;
        /**
         * The inherited subgrid data when the lane axis is subgridded, else null; when set, the
         * container's own template and implicit tracks are not used.
         */
        final Grid.Inherit sub;

        /**
         * cw and ch are the content width and height, NaN when indefinite; the constructor only
         * reads style and children and writes no box state.
         */
        Setup(Box b, float cw, float ch) {
            Style s = b.style;
            col = GridLanes.columns(s);
            sub = Grid.sub(b, col) ? Grid.of(b, col) : null;
            // Resolved with a NaN basis, so minH is NaN unless the min-height resolves without a
            // percentage basis.
            float minH = b.minHeightLen().resolve(Float.NaN);
            minBased = Float.isNaN(ch) && !Float.isNaN(minH);
            float colGap = s.columnGap.resolveOr(cw, 0);
            // When only a min-height is known, the row gap resolves against the min-height less
            // the vertical insets; resolveOr falls back to 0 when there is no usable basis.
            float rowGap = s.rowGap.resolveOr(minBased ? minH - b.insetY() : ch, 0);
            // A subgridded lane axis takes the parent's gap; otherwise the lane gap is the gap
            // along the lane axis: column-gap for column lanes, row-gap for row lanes.
            gapG = sub != null ? sub.gap() : col ? colGap : rowGap;
            gapS = col ? rowGap : colGap;
            int key = col ? I_GRID_TEMPLATE_COLUMNS : I_GRID_TEMPLATE_ROWS;
            // A subgridded axis takes the parent's tracks and ignores its own template.
            GridTracks.Template t = sub != null ? null : lay.template(s.get(key), s.fontSize, s.units());
            // An intrinsic repeat needs the children's measured sizes before it can expand.
            var fromMin = new boolean[]{false};
            // The parent's height, NaN for a root box, is passed on to repeatSpace.
            float pb = b.parent == null ? Float.NaN : lay.l.heights.parentHeight(b);
            // fromMin is a one-element out parameter: repeatSpace may set it, and the flag is
            // handed to expand.
            float space = Grid.repeatSpace(b, col, cw, ch, pb, fromMin);
            // Measuring only happens when the repeat space is a finite, definite number; otherwise
            // `unit` stays null and expand works without measured sizes.
            float[] unit = t != null && t.intrinsicRepeat() && !Float.isNaN(space) && !Float.isInfinite(space)
                    ? measureRepeat(b, t, col, cw) : null;
            GridTracks.Expanded e = sub != null ? Grid.subTracks(sub, s.get(key))
                    : (t == null ? GridTracks.NONE : t).expand(space, gapG, unit, fromMin[0]);
            explicit = e.tracks().size();
            // Without an auto-fit repeat the range is 0 to 0, which makes collapsed() and the
            // auto-fit rerun in placeLanes do nothing.
            fitStart = e.fit() ? e.repeatStart() : 0;
            fitEnd = e.fit() ? e.repeatEnd() : 0;
            // Template areas add their named lines on both axes.
            var ar = GridPlacement.areas(s.get(I_GRID_TEMPLATE_AREAS));
            // Lines are padded to cover both the explicit tracks and the area grid's extent on
            // this axis, so area line names have slots even beyond the template.
            lines = Grid.padLines(e.lines(), Math.max(explicit, col ? ar.cols() : ar.rows()));
            var across = Grid.padLines(List.of(), col ? ar.rows() : ar.cols());
            // addAreaLines takes the column lines then the row lines, so the lane list goes in the
            // slot for its axis and `across` fills the other; `across` is not used afterwards.
            GridPlacement.addAreaLines(ar, col ? lines : across, col ? across : lines);
            // Definite placements may start before the explicit tracks: shift them so the most
            // negative start lands on track zero.
            int n = b.kids.size();
            axis = new GridPlacement.Axis[n];
            // Starts at zero so that only negative starts cause a shift.
            int back = 0;
            for (int i = 0; i < n; i++) {
                var a = Grid.within(GridPlacement.axis(b.kids.get(i).style, col, explicit, lines, sub == null), sub);
                axis[i] = a;
                if (a.start() != Integer.MIN_VALUE) back = Math.min(back, a.start());
            }
            // Example: definite starts of -3 and 1 give back = -3 and before = 3; after the shift
            // the first item starts at 0 and the explicit tracks begin at index 3. The 10000 cap
            // bounds the number of added tracks.
            before = Math.min(-back, GridPlacement.MAX_LINES);
            // At least one track exists even with no template and no items.
            int total = Math.max(1, before + explicit);
            for (int i = 0; i < n; i++) {
                var a = axis[i];
                if (a.start() != Integer.MIN_VALUE) axis[i] = a = new GridPlacement.Axis(a.start() + before, a.span());
                // An auto-placed child only needs enough tracks for its span. Example: before = 2,
                // explicit = 3 and an item shifted to start 4 with span 3 give total = 7.
                total = Math.max(total, a.start() >= 0 ? a.start() + a.span() : a.span());
            }
            // A subgrid keeps exactly its inherited tracks.
            total = sub != null ? Math.max(1, explicit) : Math.min(total, GridPlacement.MAX_LINES);
            // fill puts `before` implicit tracks ahead of the explicit ones and pads the end with
            // grid-auto-columns or grid-auto-rows tracks until `total` is reached.
            tracks = Grid.fill(e.tracks(), lay.template(s.get(col ? I_GRID_AUTO_COLUMNS : I_GRID_AUTO_ROWS),
                    s.fontSize, s.units()), before, total);
            // Line names and the auto-fit range are moved by `before` so their indices line up
            // with the shifted tracks.
            if (before > 0) {
                lines = Grid.shiftLines(lines, before);
                fitStart += before;
                fitEnd += before;
            }
            // With an indefinite size on the lane axis and only fixed tracks, the lane gap resolves
            // against the tracks' total size.
            if (sub == null && Float.isNaN(col ? cw : ch) && !tracks.isEmpty()) {
                // The loop stops adding once a non-fixed track is seen, and gapG is only replaced
                // if every track turned out fixed. Example: tracks of 100px and 200px with a 10%
                // gap give sum = 300 and a 30px gap.
                float sum = 0;
                boolean fixed = true;
                for (GridTracks.Track tk : tracks) {
                    fixed &= Grid.absolute(tk);
                    if (fixed) sum += tk.max().length().resolve(Float.NaN);
                }
                // For row lanes that resolved the row gap against a min-height, that gap is kept.
                if (fixed && (col || !minBased))
                    gapG = (col ? s.columnGap : s.rowGap).resolveOr(sum, 0);
            }
            // Flow order: a stable sort keeps document order among equal `order`.
            order = new Integer[n];
            for (int i = 0; i < n; i++) order[i] = i;
            Arrays.sort(order, Comparator.comparingInt(i -> b.kids.get(i).style.order));
        }

        // Per-track sizes of an intrinsic repeat, measured by tiling the repeat often enough to
        // hold the widest item and sizing the tiled tracks.
        private float[] measureRepeat(Box b, GridTracks.Template t, boolean col, float cw) {
            // `one` holds the repeat body and k its length; `out` holds one size per body
            // position.
            var one = t.repeat().body();
            int k = one.size();
            int widest = 1;
            for (Box it : b.kids) widest = Math.max(widest, autoSpan(it, col));
            // Enough repetitions for the widest span to fit inside the repeat. Example: widest = 5
            // and k = 2 give 2 + floorDiv(3, 2) = 3 repetitions, so 6 tracks; widest = 1 and k = 3
            // give 2 + floorDiv(-1, 3) = 1.
            int reps = Math.max(1, 2 + Math.floorDiv(widest - 2, k));
            // Tracks before the repeat go first; `first` is the index of the first repeated track,
            // used when the sizes are read back.
            var body = new ArrayList<GridTracks.Track>(t.before());
            int first = body.size();
            for (int r = 0; r < reps; r++) body.addAll(one);
            body.addAll(t.after());
            int total = body.size();
            var f = new Grid.Flat(b);
            for (Box it : b.kids) {
                // Spans longer than the tiled tracks are clipped so the item still fits somewhere.
                int sp = Math.min(autoSpan(it, col), total);
                float lo, hi;
                if (col) {
                    // For column lanes the contribution is min- or max-content width plus margins
                    // 3 and 1, the margins that appear throughout this file with widths.
                    float m = Layout.margin(it, 3, cw) + Layout.margin(it, 1, cw);
                    lo = lay.l.intrinsic.minContent(it) + m;
                    hi = lay.l.intrinsic.maxContent(it) + m;
                } else {
                    // For row lanes the item is laid out at its final stacking width, and its
                    // outer height (plus margins 0 and 2) is both the low and high contribution.
                    lay.l.layout(it, stackWidth(it, cw, Grid.Mode.FINAL), Layout.specH(it, Float.NaN));
                    lo = hi = it.h + Layout.margin(it, 0, cw) + Layout.margin(it, 2, cw);
                }
                // Each item contributes at every position it could take.
                for (int c = 0; c + sp <= total; c++) f.add(c, sp, lo, hi);
            }
            // No track is collapsed during this measurement.
            var none = new boolean[total];
            // The tiled tracks are sized twice, once at min and once at max, with an indefinite
            // available size.
            float[] small = lay.trackSizing.size(body, Float.NaN, gapG, none, f.starts(), f.spans(), f.content(), Grid.Mode.MIN);
            float[] big = lay.trackSizing.size(body, Float.NaN, gapG, none, f.starts(), f.spans(), f.content(), Grid.Mode.MAX);
            var out = new float[k];
            for (int i = 0; i < k; i++) {
                // A repeat track whose max sizing is min-content reads the min pass, others the
                // max pass; each body position keeps the largest size over all its repetitions.
                float[] from = one.get(i).max().kind() == GridTracks.Kind.MIN_CONTENT ? small : big;
                for (int r = 0; r < reps; r++)
                    out[i] = Math.max(out[i], from[first + r * k + i]);
            }
            return out;
        }

        // An item's own span on `col`'s axis, as if auto-placed.
        private static int autoSpan(Box it, boolean col) {
            // Resolved with zero explicit tracks and one empty line-name list, so only the span
            // part of the placement counts; the result is capped at 10000.
            return Math.min(GridPlacement.axis(it.style, col, 0, List.of(List.of())).span(), GridPlacement.MAX_LINES);
        }

        // Auto-fit tracks that no item can occupy, marked collapsed.
        boolean[] collapsed() {
            // Every auto-fit track starts collapsed. Tracks covered by a definite item are then
            // reopened, then one more fit track is reopened, in order, per track of auto-placed
            // span. Example: fit range 0 to 4, no definite items and one auto item of span 1
            // reopen track 0 and leave 1 to 3 collapsed.
            var out = new boolean[tracks.size()];
            // An empty fit range returns an all-false mask.
            if (fitEnd <= fitStart) return out;
            for (int k = fitStart; k < fitEnd && k < out.length; k++) out[k] = true;
            int auto = 0;
            for (int i = 0; i < axis.length; i++) {
                if (definite(i) < 0) auto += span(i);
                else for (int k = definite(i); k < definite(i) + span(i) && k < out.length; k++) out[k] = false;
            }
            for (int k = fitStart; k < fitEnd && k < out.length && auto > 0; k++)
                if (out[k]) { out[k] = false; auto--; }
            return out;
        }

        int span(int i) {
            // Clamped to between 1 and the track count, so an item never spans more lanes than
            // exist, and a zero or empty span still counts as 1.
            return Math.max(1, Math.min(axis[i].span(), tracks.size()));
        }

        // The fixed extent of a cell: its tracks plus inner gaps, minus inherited edges; NaN if any track isn't fixed.
        float fixedRoom(int c, int span) {
            // Inner gaps come first, then each fixed track's length is added. Example: with zero
            // edges, two 100px tracks and a 10px gap give 210; a single non-fixed track makes the
            // result NaN.
            float room = gapG * (span - 1) - Grid.side(sub, c, span, true) - Grid.side(sub, c, span, false);
            for (int t = c; t < c + span; t++) {
                if (!Grid.absolute(tracks.get(t))) return Float.NaN;
                room += tracks.get(t).max().length().resolve(Float.NaN);
            }
            return room;
        }

        // The item's definite start track, or -1 when it is auto-placed.
        int definite(int i) {
            int a = axis[i].start();
            // A start is pulled back so the whole span fits. Example: start 8 with span 3 over 10
            // tracks becomes 7.
            return a < 0 ? -1 : Math.min(a, tracks.size() - span(i));
        }
    }

    /**
     * Convenience overload passing NaN as `min`.
     */
    private static void contribute(Grid.Flat out, Setup su, int i, Box k, float avail, float lo, float hi, float floor) {
        contribute(out, su, i, k, avail, lo, hi, floor, Float.NaN);
    }

    // Adds an item's size contribution at its definite position, or at every position it could take.
    private static void contribute(Grid.Flat out, Setup su, int i, Box k, float avail, float lo, float hi, float floor,
                                   float min) {
        // A definite item contributes once; an auto-placed one contributes at every start position
        // that keeps it inside the tracks. Example: 4 tracks and span 2 give starts 0, 1 and 2.
        int span = su.span(i);
        int def = su.definite(i);
        if (def >= 0) {
            out.add(def, span, least(su, def, span, k, avail, lo, floor), hi, min);
            return;
        }
        for (int c = 0; c + span <= su.tracks.size(); c++)
            out.add(c, span, least(su, c, span, k, avail, lo, floor), hi, min);
    }

    // The minimum contribution of an item over the given tracks.
    private static float least(Setup su, int c, int span, Box k, float avail, float lo, float floor) {
        // Without an automatic minimum, the given low contribution is used as is.
        if (!Grid.autoMinimum(k, su.col)) return lo;
        // An item spanning several tracks, one of them flexible, contributes no more than its
        // floor.
        if (span > 1 && TrackSizing.crossesFlexible(su.tracks, c, span, null))
            return Math.min(lo, floor);
        // Otherwise clampMin decides the minimum from the tracks at this position, the available
        // size and the floor.
        return Grid.clampMin(su.tracks, c, span, lo, avail, k, floor);
    }

    // The lanes as a grid plan: the lane tracks on one axis, a single auto track on the other.
    private static Grid.Plan lanesPlan(Setup su) {
        // rowSizes is left unset here; rowLanes fills it once the row tracks are sized.
        var p = new Grid.Plan();
        // Line names are padded to one list per lane, and the stacking axis gets a single name
        // slot for its one auto track.
        var lanes = Grid.padLines(su.lines, su.tracks.size());
        var one = Grid.padLines(List.of(), 1);
        var stack = List.of(GridTracks.Track.AUTO);
        p.colLines = su.col ? lanes : one;
        p.rowLines = su.col ? one : lanes;
        p.colGap = su.col ? su.gapG : su.gapS;
        p.rowGap = su.col ? su.gapS : su.gapG;
        p.cols = su.col ? su.tracks : stack;
        p.rows = su.col ? stack : su.tracks;
        return p;
    }

    // Flattens every item at each lane position it could take.
    void flattenLanes(Box k, boolean column, boolean phys, boolean rev, boolean cross, Grid.Frame f, float cw, Grid.Flat out) {
        // Both content sizes are NaN here, so the Setup resolves tracks and gaps as for an
        // indefinite container.
        var su = new Setup(k, Float.NaN, Float.NaN);
        var lp = lanesPlan(su);
        int nt = su.tracks.size();
        for (int i = 0; i < k.kids.size(); i++) {
            int span = su.span(i);
            int def = su.definite(i);
            // A definite item is flattened once at its start; an auto one at every start from 0 to
            // nt - span. f.placed is told whether the item was auto-placed.
            for (int pos = def >= 0 ? def : 0; pos <= (def >= 0 ? def : nt - span); pos++)
                lay.flattenItem(k.kids.get(i), laneCell(su, pos, span), planOf(su, lp, i),
                        column, phys, rev, cross, f.placed(def < 0), cw, out);
        }
    }

    // The lane span as a grid cell; the stacking axis is track 0.
    private static GridPlacement.Cell laneCell(Setup su, int pos, int span) {
        // The lane index and span fill the column slots for column lanes and the row slots for row
        // lanes; the other axis is always index 0 with span 1.
        return su.col ? new GridPlacement.Cell(0, pos, 1, span) : new GridPlacement.Cell(pos, 0, span, 1);
    }

    // The grid an item lays out against: the lane plan for a definite item, the same tracks
    // without line names for an auto-placed one.
    private static Grid.Plan planOf(Setup su, Grid.Plan lp, int i) {
        // A definite item uses the shared plan with its line names; an auto-placed one gets a copy
        // with blank names, so its own named-line references match no lane.
        if (su.definite(i) >= 0) return lp;
        var p = new Grid.Plan();
        p.colLines = Grid.padLines(List.of(), lp.cols.size());
        p.rowLines = Grid.padLines(List.of(), lp.rows.size());
        p.colGap = lp.colGap;
        p.rowGap = lp.rowGap;
        p.cols = lp.cols;
        p.rows = lp.rows;
        // rowSizes is copied as it is now, so a plan made before rowLanes sizes the rows carries
        // null.
        p.rowSizes = lp.rowSizes;
        return p;
    }

    // What a subgrid item inherits on the lane axis at lane `c`, or position-free when `free`.
    private static Grid.Inherit inherit(Setup su, Grid.Plan lp, int i, Box k, int c, boolean free, float cw) {
        int span = su.span(i);
        // When `free` is set, the edges come from freeSide, which takes only the span and no lane
        // index; otherwise from the edges at lane c.
        float s0 = free ? Grid.freeSide(su.sub, span, true) : Grid.side(su.sub, c, span, true);
        float e0 = free ? Grid.freeSide(su.sub, span, false) : Grid.side(su.sub, c, span, false);
        return Grid.inherit(k, su.col, planOf(su, lp, i), laneCell(su, c, span), cw, s0, e0);
    }
    private static Grid.Inherit inherit(Setup su, Grid.Plan lp, int i, Box k, int c, float cw) {
        return inherit(su, lp, i, k, c, false, cw);
    }

    // One subgrid item's contributions at each lane position it could take, plus, for an
    // auto-placed spanner, its single-lane contents on every lane.
    private void contributeSub(Grid.Flat out, Setup su, Grid.Plan named, int i, Box k, float cw) {
        // `named` is the lane plan, and `lp` is what this item actually lays out against.
        var lp = planOf(su, named, i);
        int span = su.span(i);
        int def = su.definite(i);
        int nt = su.tracks.size();
        // Flattens the subgrid at each start it could take, the same way flattenLanes does, with a
        // frame covering all nt lanes.
        for (int pos = def >= 0 ? def : 0; pos <= (def >= 0 ? def : nt - span); pos++)
            lay.flattenItem(k, laneCell(su, pos, span), lp, su.col, su.col, false, false,
                    new Grid.Frame(0, nt, 0, 0, 0), cw, out);
        var in = Grid.of(k, su.col);
        // An auto-placed spanning subgrid is flattened once more, at lane 0 into a separate Flat,
        // so its single-track parts can be read back on their own.
        if (def < 0 && span > 1 && in != null) {
            var one = new Grid.Flat(out);
            lay.flattenItem(k, laneCell(su, 0, span), lp, su.col, su.col, false, false,
                    new Grid.Frame(0, nt, 0, 0, 0), cw, one);
            // The floor is the larger inherited edge, raised to the largest edge-plus-gap extent
            // found anywhere in its subtree.
            float lo = Math.max(in.edgeS(), in.edgeE());
            float hi = lo;
            lo = hi = Math.max(lo, gapEdge(k, su.col));
            for (int e = 0; e < one.at.size(); e++)
                if (one.at.get(e)[1] == 1) {
                    lo = Math.max(lo, one.size.get(e)[0]);
                    hi = Math.max(hi, one.size.get(e)[1]);
                }
            // The result is added as a one-lane contribution on every lane, so each lane can hold
            // those parts wherever the spanner lands.
            if (hi > 0)
                for (int t = 0; t < nt; t++) out.add(t, 1, lo, hi);
        }
    }

    // The largest inherited edge-plus-gap extent along an axis anywhere in the subtree.
    private static float gapEdge(Box k, boolean col) {
        // Without inherited data on this axis, neither this box nor its subtree adds anything
        // here.
        var in = Grid.of(k, col);
        if (in == null) return 0;
        // Negative d is treated as 0.
        float d = Math.max(0, in.d());
        float most = 0;
        if (in.count() > 1)
            most = Math.max(Math.max(in.edgeS(), in.edgeE()) + d, in.count() > 2 ? 2 * d : 0);
        for (Box kid : k.kids) most = Math.max(most, gapEdge(kid, col));
        return most;
    }

    // Invalidates the cached intrinsic sizes of the whole subtree.
    static void dropSizes(Box b) {
        // An epoch of -1 sets the cached min and max sizes apart from the current computation, so
        // the next intrinsic query measures again.
        b.minEpoch = -1;
        b.maxEpoch = -1;
        for (Box k : b.kids) dropSizes(k);
    }

    // An item's width across the stacking axis for the given sizing mode.
    private float stackWidth(Box it, float cw, Grid.Mode mode) {
        // widthOf gives the specified width; NaN means the width is automatic and must come from
        // content.
        float w = lay.l.widthOf(it, cw, cw);
        if (Float.isNaN(w)) {
            float max = lay.l.intrinsic.maxContent(it);
            // MIN gives room 0, so the clamp yields min-content; MAX gives NaN and uses
            // max-content; FINAL fits the content between min and max inside cw less the
            // horizontal margins. Example: min 50, max 200, cw 120 and margins 20 give 100.
            float room = mode == Grid.Mode.MIN ? 0 : mode == Grid.Mode.MAX ? Float.NaN : cw;
            w = Float.isNaN(room) ? max : Math.min(max,
                    Math.max(lay.l.intrinsic.minContent(it), room - Layout.margin(it, 3, cw) - Layout.margin(it, 1, cw)));
        }
        // The result is always passed through the item's min and max width constraints.
        return lay.l.clampW(it, w, cw);
    }

    // The width an aspect ratio gives an item stretched over a fixed lane room; Float.NaN otherwise.
    private float ratioWidth(Box it, float room, float cw) {
        Style s = it.style;
        // Any explicit width, non-auto height, either sizing override, or an item that isn't
        // ratio-stretched means the ratio gives no width.
        if (Float.isNaN(room) || s.sizing[0] != null || !it.heightLen().isAuto() || s.sizing[3] != null
                || !Grid.ratioStretched(it)) return Float.NaN;
        float ratio = lay.l.replaced.ratio(it);
        if (Float.isNaN(ratio)) return Float.NaN; // No ratio: no width from it.
        // The lane's room minus the vertical margins is the height the ratio turns into a width.
        float h = room - Layout.margin(it, 0, cw) - Layout.margin(it, 2, cw);
        float w = Grid.ratioWidth(it, h, ratio);
        return Float.isNaN(w) ? w : lay.l.clampW(it, w, cw);
    }

    // The stacking-axis alignment of an item: its own, else the container's, normalized to
    // start, end, center, stretch or normal.
    private static Align.Pos stackAlign(Box b, Box it, boolean col, boolean reverse) {
        // Column lanes stack vertically, so they read align-self; row lanes read justify-self.
        Align v = (col ? it.style.alignSelfRaw : it.style.justifySelf).anchorless();
        // An auto value falls back to the container: for column lanes with no align-items declared
        // it becomes normal, otherwise align-items or justify-items.
        if (v.is(Align.Pos.AUTO)) v = col && !b.style.props.containsKey("align-items")
                ? Align.NORMAL : col ? b.style.alignItems : b.style.justifyItems;
        if (v.is(Align.Pos.FLOW_START) || v.is(Align.Pos.FLOW_END)) return flowKeyword(v, reverse);
        // The rest resolve through SelfAlign and are narrowed to stretch, center, start or end;
        // every other result becomes normal.
        return switch (SelfAlign.resolve(v.pos, b, it, !col)) {
            case STRETCH, CENTER -> v.pos;
            case END, FLEX_END -> Align.Pos.END;
            case START, FLEX_START -> Align.Pos.START;
            default -> Align.Pos.NORMAL;
        };
    }

    // Whether a lanes container reverses the given axis through its `grid-lanes-direction`.
    static boolean flowSwap(Box container, boolean inlineAxis) {
        var s = container.style;
        // Non-lanes containers never reverse an axis.
        if (!s.lanes) return false;
        String dir = s.get(I_GRID_LANES_DIRECTION);
        // If inlineAxis matches the column-lanes flag, the asked axis is the one the lanes line up
        // along, reversed by track-reverse; otherwise it is the stacking axis, reversed by
        // fill-reverse.
        return inlineAxis == GridLanes.columns(s)
                ? dir.contains("track-reverse") : dir.contains("fill-reverse");
    }

    // Resolves flow-relative and flex keywords to start/end, swapped when the flow is reversed.
    private static Align.Pos flowKeyword(Align v, boolean swap) {
        // Example: with swap true, flow-end resolves to start and flex-start to end; other
        // keywords pass through unchanged.
        return switch (v.pos) {
            case FLEX_END, FLOW_END -> swap ? Align.Pos.START : Align.Pos.END;
            case FLEX_START, FLOW_START -> swap ? Align.Pos.END : Align.Pos.START;
            default -> v.pos;
        };
    }

    // A lanes container's intrinsic width: the sized column tracks, or for row lanes the stacked
    // extent of a placement pass.
    float lanesIntrinsic(Box b, boolean widest) {
        // Only the height can be definite for this probe: the specified height less the vertical
        // insets, clamped at 0.
        float sh = Layout.specH(b, Float.NaN);
        float ch = Float.isNaN(sh) ? Float.NaN : Math.max(0, sh - b.insetY());
        var su = new Setup(b, Float.NaN, ch);
        // Column lanes: the widths are the sized tracks themselves, at max for `widest` and at min
        // otherwise, plus visible gaps and horizontal insets.
        if (su.col) {
            var f = columnContributions(b, su, lanesPlan(su), Float.NaN);
            var none = su.collapsed();
            float[] sizes = lay.trackSizing.size(su.tracks, Float.NaN, su.gapG, none, f.starts(), f.spans(),
                    f.content(), widest ? Grid.Mode.MAX : Grid.Mode.MIN);
            return Grid.visibleGaps(none, su.gapG) + Grid.sum(sizes) + b.insetX();
        }
        try {
            // Row lanes: the stacked items' total extent across the lanes is the width, which
            // takes a full placement pass.
            return placeLanes(b, su, Float.NaN, ch, widest ? Grid.Mode.MAX : Grid.Mode.MIN, null).lanes.extent()
                    + b.insetX();
        } finally {
            // The probe leaves area heights on the items; clear them.
            for (Box k : b.kids) k.areaH = Float.NaN;
        }
    }

    // Lays out a lanes container and returns its content size on the lane axis for rows, or the
    // stacked extent for columns.
    float layLanes(Box b, float cw, float ch) {
        // A new Setup per call, so track and placement data never carry over between layouts.
        var ps = placeLanes(b, new Setup(b, cw, ch), cw, ch, Grid.Mode.FINAL, null);
        return finish(b, ps, cw, ch);
    }

    // The state of one placement run, carried from placement into alignment.
    private static final class Pass {
        /**
         * Placement fills the arrays below; finish and its helpers read them, so the same Pass
         * must be handed from placeLanes to finish.
         */
        final Setup su;
        final int n;
        final int nt;
        final boolean col, dense, reverse, flip;
        final boolean[] none;
        final boolean[] subItem;
        final GridLanes lanes;
        final Grid.Plan lp;
        final Grid.Mode mode;

        Pass(Box b, Setup su, boolean[] none, GridLanes lanes, Grid.Plan lp, Grid.Mode mode) {
            var s = b.style;
            this.su = su; this.mode = mode; this.n = b.kids.size();
            this.nt = su.tracks.size(); this.col = su.col;
            // dense enables backfilling earlier holes, reverse is fill-reverse along the stacking
            // axis, and flip is track-reverse across the lanes.
            this.dense = s.get(I_GRID_LANES_PACK).contains("dense");
            this.reverse = s.get(I_GRID_LANES_DIRECTION).contains("fill-reverse");
            this.flip = s.get(I_GRID_LANES_DIRECTION).contains("track-reverse");
            this.none = none; this.lanes = lanes; this.lp = lp;
            this.subItem = new boolean[n];
            for (int i = 0; i < n; i++) subItem[i] = Grid.sub(b.kids.get(i), col);
            startS = new float[n]; outerS = new float[n];
            itemW = new float[n]; cellW = new float[n]; dx0 = new float[n];
            // Stacking limits start unbounded; stackLimits lowers them to the next item's start in
            // each lane.
            limit = new float[n]; Arrays.fill(limit, Float.POSITIVE_INFINITY);
            heights0 = new float[n]; lane = new int[n];
            g0 = new float[nt]; g1 = new float[nt]; shiftG = new float[n];
            bl = new GridBaselines.Entry[n];
        }

        /**
         * startS and outerS are each item's stacking start and outer stacking size; itemW is its
         * width for row lanes; cellW and dx0 are the cell width and justify offset for column
         * lanes; heights0 is the first measured height.
         */
        final float[] startS, outerS, itemW, cellW, dx0, limit, heights0;
        final int[] lane;
        /**
         * Start and end coordinates of each lane track, relative to the content box.
         */
        final float[] g0, g1;
        /**
         * The total row size that intrinsic row sizing settled on, or NaN when rowLanes never
         * resized against it.
         */
        float kept = Float.NaN;
        float[] shiftG;
        GridBaselines.Entry[] bl;
    }

    // Sizes the lanes and places every item; if auto-fit tracks end up empty, reruns with them collapsed.
    private Pass placeLanes(Box b, Setup su, float cw, float ch,
                            Grid.Mode mode, boolean[] forced) {
        boolean col = su.col;
        // Records the orientation on the box and clears children's inherited row and column data
        // before anything is sized.
        b.lanesCol = col;
        for (Box k : b.kids) { k.subRows = null; k.subCols = null; }
        // A forced mask comes from the previous run; otherwise the auto-fit tracks no item can
        // occupy collapse.
        boolean[] none = forced != null ? forced : su.collapsed();
        int nt = su.tracks.size();
        // The lanes tolerance comes from the lane-axis content size, which may be NaN; rowLanes
        // recomputes it once row sizes are known.
        var lanes = new GridLanes(nt, su.gapS, GridLanes.tolerance(b.style, col ? cw : ch));
        lanes.skip = none;
        var ps = new Pass(b, su, none, lanes, lanesPlan(su), mode);
        lanes.reverse = ps.flip; // track-reverse fills the lanes last to first.
        // With track-reverse the cursor starts past the last lane, so auto placement moves
        // backwards.
        if (ps.flip) lanes.setCursor(nt);
        // Lane coordinates must exist before place() reads g0 and g1 for each item.
        if (col) columnLanes(b, ps, cw);
        else rowLanes(b, ps, cw, ch);
        for (Integer ix : su.order) place(b, ps, ix, cw, ch);
        // Auto-fit tracks left empty collapse and everything reruns; the rerun is given the mask,
        // so it never reruns again.
        if (forced == null && su.fitEnd > su.fitStart) {
            var empty = new boolean[nt];
            boolean any = false;
            // A fit track counts as empty when it was open in this run; any records that at least
            // one was.
            for (int t = su.fitStart; t < su.fitEnd && t < nt; t++) any |= empty[t] = !none[t];
            for (int i = 0; i < ps.n; i++)
                for (int t = ps.lane[i]; t < ps.lane[i] + su.span(i) && t < nt; t++) empty[t] = false;
            boolean drop = false;
            for (int t = 0; t < nt; t++) drop |= empty[t];
            // The rerun gets exactly the fit tracks that were open and stayed unused; because
            // `forced` is then non-null, it never reruns again.
            if (any && drop) return placeLanes(b, su, cw, ch, mode, empty);
        }
        return ps;
    }

    // Aligns the placed items, records baselines and grid lines, and returns the container's
    // content size.
    private float finish(Box b, Pass ps, float cw, float ch) {
        Setup su = ps.su;
        boolean col = ps.col;
        int nt = ps.nt;
        b.lanesGap = su.gapS;
        Grid.orderKids(b);
        for (int i = 0; i < ps.n; i++) {
            var it = b.kids.get(i);
            // Lane indices stored on the child are inclusive at both ends.
            it.laneFirst = ps.lane[i];
            it.laneLast = ps.lane[i] + su.span(i) - 1;
        }
        // The end coordinate of the last lane; for row lanes this is the content height returned
        // below.
        float gEnd = nt == 0 ? 0 : ps.g1[nt - 1];
        // Covers the size that intrinsic row sizing settled on.
        if (!Float.isNaN(ps.kept)) gEnd = Math.max(gEnd, ps.kept);
        float extent = ps.lanes.extent();
        // Baseline shifts and stacking limits must be ready before alignStack reads shiftG and
        // limit.
        laneBaselines(b, ps, cw);
        stackLimits(ps);

        // The stacking-axis size is the container's definite size on that axis, or the stacked
        // extent when that size is NaN.
        float totalS = col ? (Float.isNaN(ch) ? extent : ch) : (Float.isNaN(cw) ? extent : cw);
        alignStack(b, ps, cw, extent, totalS);
        if (col) stackBaselines(b, ps);
        else if (ps.n > 0) Grid.containerBaselines(b, ps.lane, ps.bl);
        // Lane positions and names as grid lines; the stacking axis is one track spanning the stack.
        float[] s0 = {0}, s1 = {totalS};
        var names = Grid.padLines(su.lines, nt);
        var one = Grid.padLines(List.of(), 1);
        // Collapsed tracks are recorded on the lane axis only.
        b.goneRows = b.goneCols = null;
        // Clones, so a later pass on this box can't change the recorded masks.
        if (col) b.goneCols = ps.none.clone();
        else b.goneRows = ps.none.clone();
        // The Lines arguments are ordered columns then rows, so the lane and stack data swap
        // places between the two orientations.
        b.gridLines = col
                ? new Grid.Lines(ps.g0, ps.g1, s0, s1, su.explicit, 1, names, one, false, su.before, 0,
                List.of(), names, one)
                : new Grid.Lines(s0, s1, ps.g0, ps.g1, 1, su.explicit, one, names, false, 0, su.before,
                su.tracks, one, names);
        // Column lanes return the stacked height; row lanes return the end of the last lane, 0
        // with no lanes and never below 0 when track-reversed.
        return col ? extent : nt == 0 ? 0 : Math.max(gEnd, ps.flip ? 0 : gEnd);
    }

    // Column contributions: generic items by their content, subgrid items through their inherited tracks.
    private Grid.Flat columnContributions(Box b, Setup su, Grid.Plan lp, float cw) {
        var f = new Grid.Flat(b);
        for (int i = 0; i < b.kids.size(); i++) {
            var k = b.kids.get(i);
            // Subgrid children contribute through their inherited tracks rather than their own
            // content sizes.
            if (Grid.sub(k, true))
                contributeSub(f, su, lp, i, k, cw);
            else {
                float m = Layout.margin(k, 3, cw) + Layout.margin(k, 1, cw);
                // A percentage min-width, with a width not in pixels, lowers the minimum to the
                // insets alone; otherwise min-content is the minimum.
                float least = Grid.pct(k.style.minWidth) && k.style.width.unit() != Length.Unit.PX ? k.insetX()
                        : lay.l.intrinsic.minContent(k);
                // The minimum before the auto-width adjustment, passed separately as the `min`
                // argument.
                float mcc = least;
                if (k.style.width.isAuto() && k.style.sizing[0] == null) {
                    // An auto width with a non-percentage min-width floors at that minimum.
                    if (!k.style.minWidth.isAuto() && !Grid.pct(k.style.minWidth)
                            && k.style.sizing[1] == null) least = Math.min(least, lay.l.clampW(k, 0, cw));
                }
                // The floor is insets plus margins and the high value is max-content plus margins.
                contribute(f, su, i, k, cw, least + m, lay.l.intrinsic.maxContent(k) + m, k.insetX() + m, mcc + m);
            }
        }
        return f;
    }

    // Columns: widths don't depend on heights, so they size and place first.
    private void columnLanes(Box b, Pass ps, float cw) {
        Style s = b.style;
        Setup su = ps.su;
        // With parent lines available, the lanes copy them and no sizing happens.
        if (su.sub != null && su.sub.start() != null) {
            Grid.given(su.sub, ps.g0, ps.g1); // Subgridding this axis gives the parent's lines outright.
            return;
        }
        var f = columnContributions(b, su, ps.lp, cw);
        // A subgrid lanes container without parent lines sizes its lanes itself.
        if (su.sub != null) { measuredLanes(su, f, ps); return; }
        float[] widths = lay.trackSizing.size(su.tracks, cw, su.gapG, ps.none, f.starts(), f.spans(),
                f.content(), Grid.Mode.FINAL);
        // justify-content: normal (or unset) stretches the tracks.
        float used = Grid.visibleGaps(ps.none, su.gapG) + Grid.sum(widths);
        boolean stretch = !s.props.containsKey("justify-content") || s.justify.is(Align.Pos.NORMAL);
        // spread returns the offset of the first lane and extra space added after each lane; cw -
        // used may be negative, and the sign is passed on to spread unchanged.
        float[] across = lay.trackSizing.spread(
                stretch ? Align.Pos.STRETCH : flowKeyword(s.justify, ps.flip), s.justify.safe,
                s.rtl, cw - used, widths, su.tracks, ps.none);
        float pos = across[0];
        for (int t = 0; t < ps.nt; t++) {
            ps.g0[t] = pos; ps.g1[t] = pos + widths[t];
            // A collapsed lane doesn't move the position, so no gap or spread space follows it.
            if (!ps.none[t]) pos += widths[t] + su.gapG + across[1];
        }
    }

    // The lane tracks of a subgrid lanes container, sized from its contributions at max-content,
    // starting before its inherited start edge.
    private void measuredLanes(Setup su, Grid.Flat f, Pass ps) {
        // The inherited edges on both sides are removed from the lane gap. Example: gapG 20 and d
        // 4 give 12.
        float gap = su.gapG - 2 * su.sub.d();
        float[] sizes = lay.trackSizing.size(su.tracks, Float.NaN, gap, ps.none,
                f.starts(), f.spans(), f.content(), Grid.Mode.MAX);
        // Lanes begin before zero by the inherited start edge, so the first lane's content lines
        // up with the parent's track; collapsed lanes still advance here.
        float pos = -Grid.edge(su.sub, true);
        for (int t = 0; t < ps.nt; t++) {
            ps.g0[t] = pos;
            ps.g1[t] = pos + sizes[t];
            pos += sizes[t] + gap;
        }
    }

    // Rows: each item is laid out at its stacking width first, then the row tracks size from the
    // resulting heights and are aligned in the container.
    private void rowLanes(Box b, Pass ps, float cw, float ch) {
        Style s = b.style;
        Setup su = ps.su;
        int n = ps.n;
        int nt = ps.nt;
        for (int i = 0; i < n; i++) {
            Box it = b.kids.get(i);
            if (ps.subItem[i]) {
                // Cached sizes are dropped only when the inherited tracks changed.
                var was = Grid.of(it, false);
                // The subgrid inherits at its definite lane, or position-free when auto-placed,
                // since its lane isn't known yet.
                var now = inherit(su, ps.lp, i, it, Math.max(0, su.definite(i)), su.definite(i) < 0, cw);
                Grid.put(it, false, now);
                if (!Grid.Inherit.sameTracks(was, now)) dropSizes(it);
            }
            ps.itemW[i] = stackWidth(it, cw, ps.mode);
            // Any area height left from an earlier pass is cleared before the first measuring
            // layout.
            it.areaH = Float.NaN;
            lay.l.layout(it, ps.itemW[i], Layout.specH(it, Float.NaN));
            // The first measured height; place() and later layouts may change it.tHat number keeps
            // the sizing input.
            ps.heights0[i] = it.h;
        }
        // Lane coordinates come straight from the parent's rows when they are available.
        if (su.sub != null && su.sub.start() != null) {
            givenRows(b, ps, ch); // Subgridding the lane axis: the parent's rows.
            return;
        }
        float[] shim = rowShims(b, ps, cw);
        var f = new Grid.Flat(b);
        for (int i = 0; i < n; i++) {
            Box k = b.kids.get(i);
            if (ps.subItem[i])
                contributeSub(f, su, ps.lp, i, k, cw);
            else {
                // The outer height, margins included.
                float h = ps.heights0[i] + Layout.margin(k, 0, cw) + Layout.margin(k, 2, cw);
                // A percentage min-height without a pixel height lets the minimum fall back to the insets.
                float least = Grid.pct(k.minHeightLen()) && k.heightLen().unit() != Length.Unit.PX
                        ? h - (ps.heights0[i] - k.insetY()) : h;
                // Baseline shims raise all three values so baseline-aligned items still fit after
                // shifting.
                contribute(f, su, i, k, ch, least + shim[i], h + shim[i], h - (ps.heights0[i] - k.insetY()) + shim[i]);
            }
        }
        if (su.sub != null) { measuredLanes(su, f, ps); return; }
        boolean known = !Float.isNaN(ch);
        // Indefinite rows size at max-content.
        float[] heights = lay.trackSizing.size(su.tracks, ch, su.gapG, ps.none, f.starts(), f.spans(), f.content(),
                known ? Grid.Mode.FINAL : Grid.Mode.MAX);
        // Tracks sized by the container's height resize against the total just found.
        if (!known && Grid.anySizedByHeight(su.tracks)) {
            // The total is kept in the Pass so finish can report at least this size.
            float whole = ps.kept = Grid.visibleGaps(ps.none, su.gapG) + Grid.sum(heights);
            heights = lay.trackSizing.size(su.tracks, whole, su.gapG, ps.none, f.starts(), f.spans(),
                    f.content(), Grid.Mode.FINAL);
        }
        // With an indefinite height, the tolerance is recomputed against the sized rows' total.
        if (!known) ps.lanes.tolerance = GridLanes.tolerance(s,
                Grid.visibleGaps(ps.none, su.gapG) + Grid.sum(heights));
        // With a definite height the free space is distributed by align-content; otherwise only
        // against a definite min-height.
        float[] down = Grid.NO_SPREAD;
        if (known) {
            // Free space may be negative and is passed on as is, unless ratioFloor holds, which
            // floors it at 0.
            down = lay.trackSizing.spread(s.alignContent.is(Align.Pos.NORMAL) ? Align.Pos.STRETCH
                            : flowKeyword(s.alignContent, ps.flip), s.alignContent.safe, false,
                    Math.max(ch - Grid.visibleGaps(ps.none, su.gapG) - Grid.sum(heights),
                            lay.ratioFloor(b) ? 0 : Float.NEGATIVE_INFINITY), heights, su.tracks, ps.none);
        } else {
            // The min-height is only used when phys().flow is 0; otherwise minH stays NaN and no
            // spread happens.
            float minH = s.phys().flow != 0 ? Float.NaN
                    : b.minHeightLen().resolve(Float.NaN) - b.insetY();
            float free = minH - Grid.visibleGaps(ps.none, su.gapG) - Grid.sum(heights);
            // Flexible tracks re-size against the min-height first.
            if (!Float.isNaN(minH) && free > 0 && Grid.anyFr(su.tracks)) {
                heights = lay.trackSizing.size(su.tracks, minH, su.gapG, ps.none, f.starts(), f.spans(),
                        f.content(), Grid.Mode.FINAL);
                free = minH - Grid.visibleGaps(ps.none, su.gapG) - Grid.sum(heights);
            }
            if (!Float.isNaN(minH) && free > 0)
                down = lay.trackSizing.spread(s.alignContent.is(Align.Pos.NORMAL) ? Align.Pos.STRETCH
                        : flowKeyword(s.alignContent, ps.flip), s.alignContent.safe, false, free, heights,
                        su.tracks, ps.none);
        }
        // Publishes row sizes into the lane plan; place() re-inherits subgrid items once it is
        // set, and planOf copies it.
        ps.lp.rowSizes = heights;
        float pos = down[0];
        // Same walk as for columns: a collapsed lane adds neither size nor gap to the position.
        for (int t = 0; t < nt; t++) {
            ps.g0[t] = pos; ps.g1[t] = pos + heights[t];
            if (!ps.none[t]) pos += heights[t] + su.gapG + down[1];
        }
    }

    // Row lanes taken from the parent grid of a subgrid lanes container.
    private static void givenRows(Box b, Pass ps, float ch) {
        Grid.given(ps.su.sub, ps.g0, ps.g1);
        var sizes = new float[ps.nt];
        // The parent's lines are turned back into row sizes for the lane plan.
        for (int t = 0; t < ps.nt; t++) sizes[t] = ps.g1[t] - ps.g0[t];
        ps.lp.rowSizes = sizes;
        if (Float.isNaN(ch) && ps.nt > 0)
            ps.lanes.tolerance = GridLanes.tolerance(b.style, ps.g1[ps.nt - 1] - ps.g0[0]);
    }

    // Baseline shims added to row contributions, for items whose lane is already known: definite
    // ones, and those spanning every lane.
    private static float[] rowShims(Box b, Pass ps, float cw) {
        var su = ps.su;
        int n = ps.n, nt = ps.nt;
        var be = new GridBaselines.Entry[n];
        int[] bs = new int[n], bp = new int[n];
        boolean anyB = false;
        for (int i = 0; i < n; i++) {
            // The lane is known for a definite item, or for one spanning every lane, which can
            // only start at lane 0; otherwise it is -1.
            int only = su.definite(i) >= 0 ? su.definite(i) : nt == su.span(i) ? 0 : -1;
            bs[i] = Math.max(0, only);
            bp[i] = su.span(i);
            // Only non-subgrid items with a known lane get a baseline entry.
            if (!ps.subItem[i] && only >= 0) be[i] = GridBaselines.entry(b, b.kids.get(i), false, cw, Float.NaN);
            anyB |= be[i] != null;
        }
        // Without any entries, every shim is zero.
        return anyB ? GridBaselines.shifts(be, bs, bp, nt) : new float[n];
    }

    // Places one item in its lanes, sizes it, and commits its end to those lanes.
    private void place(Box b, Pass ps, int i, float cw, float ch) {
        Setup su = ps.su;
        var lanes = ps.lanes;
        Box it = b.kids.get(i);
        // Saved before choosing, so a dense backfill can restore the cursor.
        int cursor = lanes.cursor(); // Restored by dense backfill.
        int span = su.span(i);
        // choose gets the definite start, or -1 to auto-place, and returns the first lane used.
        int c = lanes.choose(su.definite(i), span);
        int first = c, last = c + span - 1;
        float[] g0 = ps.g0, g1 = ps.g1;
        ps.lane[i] = c;
        // Inherited edges of a subgrid shrink the cell.
        float adjS = Grid.side(su.sub, first, span, true);
        float adjE = Grid.side(su.sub, first, span, false);
        if (ps.col) {
            // Using min and max of both ends keeps the width positive however the lane coordinates
            // are ordered. Example: g0[first] = 0 and g1[last] = 210 with zero edges give 210.
            float w = Math.max(g0[last], g1[last]) - Math.min(g0[first], g1[first]) - adjS - adjE;
            float x0 = Math.min(g0[first], g0[last]) + adjS;
            it.areaW = w;
            float area = w;
            // The space left for the border box after horizontal margins.
            w -= Layout.margin(it, 3, cw) + Layout.margin(it, 1, cw);
            float sw = lay.l.widthOf(it, w, w);
            if (ps.subItem[i]) {
                Grid.put(it, true, Grid.at(it, true, g0, g1, first, adjS, adjE, cw,
                        inherit(su, ps.lp, i, it, c, cw)));
                // A subgrid item fills its cell width.
                sw = w;
            } else if (Float.isNaN(sw) && Grid.justify(b, it) != Align.Pos.STRETCH)
                sw = Math.min(lay.l.intrinsic.maxContent(it), Math.max(lay.l.intrinsic.minContent(it), w));
            it.areaH = ch;
            lay.l.layout(it, lay.l.clampW(it, Float.isNaN(sw) ? w : sw, area), Layout.specH(it, ch));
            // An orthogonal item re-lays out at its clamped height.
            if (!ps.subItem[i] && Grid.crossed(it)) {
                float hc = Layout.clampH(it, it.h);
                if (Math.abs(hc - it.h) > 0.01f) lay.l.layout(it, it.w, hc);
            }
            Align.Pos j = ps.subItem[i] ? Align.Pos.STRETCH : Grid.justify(b, it);
            ps.cellW[i] = w;
            // Safe justification never lets the offset push the item past the cell's start.
            float room = Grid.safeJustify(b, it) ? Math.max(0, w - it.w) : w - it.w;
            // Example: a 40px room puts a centered item 20px in and an end-aligned one 40px in.
            float dx = j == Align.Pos.CENTER ? room / 2 : j == Align.Pos.END ? room : 0;
            ps.dx0[i] = dx;
            it.x = b.contentLeft() + x0 + Layout.margin(it, 3, cw) + dx;
            // The outer height is what the lane commits for column lanes.
            ps.outerS[i] = it.h + Layout.margin(it, 0, cw) + Layout.margin(it, 2, cw);
        } else {
            // A subgrid re-inherits once its lane is known.
            if (ps.subItem[i] && (su.definite(i) < 0 && c > 0 || ps.lp.rowSizes != null)) {
                Grid.put(it, false, inherit(su, ps.lp, i, it, c, cw));
                dropSizes(it);
                ps.itemW[i] = stackWidth(it, cw, ps.mode);
                lay.l.layout(it, ps.itemW[i], Layout.specH(it, Float.NaN));
            }
            // A percentage height resolves against the lane's height.
            if (!ps.subItem[i] && Grid.pct(it.heightLen()) && it.style.width.isAuto() && it.style.sizing[0] == null) {
                // The lane's height becomes the area height so the percentage has a basis.
                it.areaH = Math.max(g0[last], g1[last]) - Math.min(g0[first], g1[first]);
                dropSizes(it);
                ps.itemW[i] = stackWidth(it, cw, ps.mode);
                lay.l.layout(it, ps.itemW[i], Layout.specH(it, it.areaH));
            }
            // An orthogonal item with auto sizes fits its inline size to the lane.
            if (!ps.subItem[i] && orthoAuto(it) && ps.mode == Grid.Mode.FINAL) {
                fitOrtho(b, ps, i, it, cw, g0, g1, first, last);
            }
            // A fixed lane gives a ratio-stretched item its width through the aspect ratio.
            float rw = ps.subItem[i] ? Float.NaN : ratioWidth(it, su.fixedRoom(first, span), cw);
            if (!Float.isNaN(rw)) {
                ps.itemW[i] = rw;
                lay.l.layout(it, rw, Layout.specH(it, Float.NaN));
            }
            // The outer width is what the lane commits for row lanes.
            ps.outerS[i] = ps.itemW[i] + Layout.margin(it, 3, cw) + Layout.margin(it, 1, cw);
        }
        // The stacking offset GridLanes reports for these lanes, before any backfill.
        ps.startS[i] = lanes.at(c, span);
        if (ps.dense) c = backfill(ps, i, it, c, span, cursor);
        // Commits to the lane the item finally uses, so later items stack after it.
        lanes.commit(c, span, ps.startS[i], ps.outerS[i]);
    }

    // Whether an orthogonal-flow item has auto width and height.
    private static boolean orthoAuto(Box it) {
        Style s = it.style;
        // Both the width and the height must be auto with no sizing overrides.
        return Grid.crossed(it) && s.width.isAuto() && s.sizing[0] == null
                && it.heightLen().isAuto() && s.sizing[3] == null;
    }

    // Lays out an orthogonal item with its inline size fitted to the lane: stretched, or clamped
    // between its min- and max-content.
    private void fitOrtho(Box b, Pass ps, int i, Box it, float cw, float[] g0, float[] g1,
                           int first, int last) {
        // The lane's height less the vertical margins; min and max keep it positive in either
        // coordinate order.
        float cell = Math.max(g0[last], g1[last]) - Math.min(g0[first], g1[first])
                - Layout.margin(it, 0, cw) - Layout.margin(it, 2, cw);
        float inline = Layout.align(b, it) == Align.Pos.STRETCH ? cell
                : Math.min(lay.l.inlineContent(it, true), Math.max(lay.l.inlineContent(it, false), cell));
        inline = Layout.clampH(it, Math.max(0, inline));
        // acrossAt turns the chosen inline size into the item's width, and it is laid out with
        // that inline size as its height.
        ps.itemW[i] = lay.l.acrossAt(it, inline);
        lay.l.layout(it, ps.itemW[i], inline);
    }

    // Dense packing: moves the item into an earlier hole of lanes the same size, if one fits;
    // returns the lane it ends up in.
    private static int backfill(Pass ps, int i, Box it, int c, int span, int cursor) {
        GridLanes lanes = ps.lanes; float[] g0 = ps.g0; float[] g1 = ps.g1; int nt = ps.nt;
        int first = c, last = c + span - 1;
        // A hole only counts if the lanes there have the same total extent, to within 0.01.
        float size = Math.abs(g1[last] - g0[first]);
        var same = new boolean[nt];
        // Marks every start whose span covers the same extent as the current one.
        for (int c2 = 0; c2 + span <= nt; c2++)
            same[c2] = Math.abs(Math.abs(g1[c2 + span - 1] - g0[c2]) - size) <= 0.01f;
        // Returns the hole's lane and stacking start, or null to keep the item where it is.
        float[] hole = lanes.backfill(c, span, ps.outerS[i], ps.startS[i], ps.su.definite(i) >= 0, same);
        if (hole == null) return c;
        // The cursor goes back to where it was before this item, so backfilling doesn't advance
        // auto placement.
        lanes.setCursor(cursor);
        int bestC = (int)hole[0]; float bestAt = hole[1];
        float oldX0 = Math.min(g0[first], g0[last]);
        first = bestC; last = bestC + span - 1;
        ps.lane[i] = bestC; ps.startS[i] = bestAt;
        // Column items are already positioned, so they move by the change in lane start; row items
        // are positioned later by alignInRow.
        if (ps.col) it.x += Math.min(g0[first], g0[last]) - oldX0;
        return bestC;
    }

    // Baseline alignment across the lanes: each item's entry and the shifts that line up items
    // sharing lanes; row lanes also join the rows of subgrid items.
    private void laneBaselines(Box b, Pass ps, float cw) {
        Setup su = ps.su;
        int n = ps.n, nt = ps.nt;
        boolean col = ps.col;
        var st = new int[n]; var sp = new int[n];
        boolean any = false;
        for (int i = 0; i < n; i++) {
            var it = b.kids.get(i);
            st[i] = ps.lane[i]; sp[i] = su.span(i);
            // Subgrid items get no baseline entry of their own here.
            if (!ps.subItem[i]) ps.bl[i] = GridBaselines.entry(b, it, col, cw, Float.NaN);
            any |= ps.bl[i] != null;
        }
        if (any) ps.shiftG = GridBaselines.shifts(ps.bl, st, sp, nt);
        if (!col) {
            var sub = new ArrayList<Grid.RowItem>();
            var all = new ArrayList<Grid.RowItem>();
            for (int i = 0; i < n; i++)
                if (ps.subItem[i] && Grid.of(b.kids.get(i), false) != null)
                    lay.subRows(b.kids.get(i), ps.lane[i], cw, sub);
            if (!sub.isEmpty()) {
                for (int i = 0; i < n; i++)
                    all.add(new Grid.RowItem(b.kids.get(i), ps.bl[i], ps.lane[i], su.span(i), false));
                all.addAll(sub);
                float[] sh = Grid.rowShifts(all, nt);
                ps.shiftG = Arrays.copyOf(sh, n);
                // Subgrid rows move by the difference from the shift already applied to them.
                for (int k = 0; k < sub.size(); k++) {
                    var r = sub.get(k);
                    // The shift already applied to a subgrid row is taken out of subUsed, and the
                    // row moves by the difference only.
                    Float was = r.e() != null && !r.e().content() ? lay.subUsed.remove(r.item()) : null;
                    // Rows aligned on the start side move down by the extra shift, those on the
                    // end side move up.
                    if (was != null) r.item().y += (r.e().sideStart() ? 1 : -1) * (sh[n + k] - was);
                }
            }
            return;
        }
        // Columns: baseline-aligned items replace their justify offset with the baseline shift.
        for (int i = 0; i < n; i++) {
            if (ps.bl[i] == null || ps.bl[i].content()) continue;
            var it = b.kids.get(i);
            float room = Grid.safeJustify(b, it) ? Math.max(0, ps.cellW[i] - it.w) : ps.cellW[i] - it.w;
            // Example: cellW 100, width 60, shift 10 and an end-side baseline give an offset of
            // 30; the old justify offset dx0 is subtracted first.
            it.x += (ps.bl[i].sideStart() ? ps.shiftG[i] : room - ps.shiftG[i]) - ps.dx0[i];
        }
    }

    // Each item's stacking room ends at the next item in any of its lanes, less the gap.
    private static void stackLimits(Pass ps) {
        // A spanning item is seen in each of its lanes, so its limit is the nearest next start
        // over all of them.
        for (int t = 0; t < ps.nt; t++) {
            int prev = -1;
            var inLane = new ArrayList<Integer>();
            for (int i = 0; i < ps.n; i++)
                if (ps.lane[i] <= t && t < ps.lane[i] + ps.su.span(i)) inLane.add(i);
            inLane.sort(Comparator.comparingDouble(i -> ps.startS[i]));
            for (int i : inLane) {
                // Example: items starting at 0 and 120 with a 10px gap give the first a limit of
                // 110.
                if (prev >= 0) ps.limit[prev] = Math.min(ps.limit[prev], ps.startS[i] - ps.su.gapS);
                prev = i;
            }
        }
    }

    // Whether the stacking-axis content alignment is unset, normal or stretch.
    static boolean stackUnset(Style s, boolean col, boolean reverse) {
        Align.Pos sc = flowKeyword(col ? s.alignContent : s.justify, reverse);
        // A container without the property counts as unset whatever alignContent or justify hold.
        return sc == Align.Pos.NORMAL || sc == Align.Pos.STRETCH
                || !s.props.containsKey(col ? "align-content" : "justify-content");
    }

    // Positions every item on the stacking axis: content alignment of the whole stack, then each
    // item's own alignment within its room.
    private void alignStack(Box b, Pass ps, float cw, float extent, float totalS) {
        Style s = b.style;
        boolean col = ps.col, reverse = ps.reverse;
        Align.Pos sc = flowKeyword(col ? s.alignContent : s.justify, reverse);
        // Positive when the container is larger than the stack, negative on overflow.
        float free = totalS - extent;
        boolean unset = stackUnset(s, col, reverse);
        // With unset alignment and free space, items may stretch to the container's end.
        float stackEnd = unset && free > 0 ? totalS : extent;
        // Overflow goes past the end, or past the start when the fill is reversed.
        float shift = free < 0 ? (reverse ? free : 0)
                : free > 0 && !unset
                        ? FreeSpace.start(sc, sc == Align.Pos.END || sc == Align.Pos.FLEX_END,
                                false, free, 1) : 0;
        for (int i = 0; i < ps.n; i++) {
            var it = b.kids.get(i);
            Align.Pos sa = stackAlign(b, it, col, reverse);
            // Normal alignment is bounded by the extent, others by stackEnd, and every item by its
            // limit to the next item.
            float region = Math.min(ps.limit[i], sa == Align.Pos.NORMAL ? extent : stackEnd) - ps.startS[i];
            float room0 = Math.max(0, region - ps.outerS[i]);
            // The room left up to the next item or the container's stacking end, whichever comes
            // first.
            it.laneSpace = Math.max(0, Math.min(ps.limit[i], totalS) - ps.startS[i] - ps.outerS[i]);
            // Logical position first; a reversed fill mirrors it below.
            float at0 = ps.startS[i];
            // Only an item with an auto size on the stacking axis stretches, by re-laying it out
            // larger.
            if (sa == Align.Pos.STRETCH && room0 > 0
                    && (col ? it.heightLen().isAuto() && it.style.sizing[3] == null
                            : it.style.width.isAuto() && it.style.sizing[0] == null)) {
                if (col) lay.l.layout(it, it.w, it.h + room0);
                else lay.l.layout(it, it.w + room0, Layout.specH(it, Float.NaN));
                ps.outerS[i] += room0;
            } else if (sa == Align.Pos.CENTER) {
                at0 += room0 / 2;
            } else if (sa == Align.Pos.END) {
                // With reversed fill the mirror below already puts the item at the end, so nothing
                // is added.
                at0 += reverse ? 0 : room0;
            } else if (reverse && sa == Align.Pos.START)
                at0 += room0;
            // Example: stackEnd 500, at0 100 and an outer size of 50 give 350 when reversed.
            float at = (reverse ? stackEnd - (at0 + ps.outerS[i]) : at0) + shift;
            // The item's area reaches up to the next item when it is aligned within a bounded room.
            float roomLen = sa == Align.Pos.NORMAL || ps.limit[i] == Float.POSITIVE_INFINITY
                    ? ps.outerS[i] : Math.max(ps.outerS[i], Math.min(ps.limit[i], extent) - ps.startS[i]);
            // The area is mirrored the same way as the item and shifted by the same content
            // offset.
            it.areaS = (reverse ? stackEnd - (ps.startS[i] + roomLen) : ps.startS[i]) + shift;
            it.areaE = it.areaS + roomLen;
            if (col) it.y = b.contentTop() + at + Layout.margin(it, 0, cw);
            else alignInRow(b, ps, i, it, at, cw);
        }
    }

    // Places a row-lane item: `at` is its stacking offset; vertically it aligns within its row cell.
    private void alignInRow(Box b, Pass ps, int i, Box it, float at, float cw) {
        int span = ps.su.span(i);
        int first = ps.lane[i], last = first + span - 1;
        float[] g0 = ps.g0, g1 = ps.g1;
        boolean subItem = ps.subItem[i];
        float adjS = Grid.side(ps.su.sub, first, span, true);
        float adjE = Grid.side(ps.su.sub, first, span, false);
        // The lane's height less inherited edges and vertical margins.
        float cellH = Math.max(g0[last], g1[last]) - Math.min(g0[first], g1[first]) - adjS - adjE
                - Layout.margin(it, 0, cw) - Layout.margin(it, 2, cw);
        Align.Pos a = subItem ? Align.Pos.STRETCH : Layout.align(b, it);
        float area = cellH + Layout.margin(it, 0, cw) + Layout.margin(it, 2, cw);
        // Percentage min/max heights resolve against the cell.
        if (!subItem) {
            // The area height includes margins and is the basis for percentage heights here.
            it.areaH = area;
            if (Grid.pct(it.minHeightLen()) || Grid.pct(it.maxHeightLen())) {
                lay.l.layout(it, it.w, Layout.specH(it, Float.NaN));
                if (Grid.crossed(it)) {
                    float hc = Layout.clampH(it, it.h);
                    // An orthogonal item is laid out again at its clamped height when the clamp
                    // changes it by more than 0.01.
                    if (Math.abs(hc - it.h) > 0.01f) lay.l.layout(it, it.w, hc);
                }
            }
        }
        if (subItem) {
            // A subgrid re-inherits at its final lane and fills the cell's height.
            Grid.put(it, false, Grid.at(it, false, g0, g1, first, adjS, adjE, cw,
                    inherit(ps.su, ps.lp, i, it, first, cw)));
            lay.l.layout(it, it.w, cellH);
        } else if (a == Align.Pos.STRETCH && it.heightLen().isAuto() && it.style.sizing[3] == null
                && Math.abs(it.h - cellH) > 0.01f) {
            lay.l.layout(it, it.w, cellH);
        }
        // A percentage height resolves against the cell.
        if (!subItem && Grid.pct(it.heightLen()))
            lay.l.layout(it, it.w, Layout.specH(it, area));
        float room = cellH - it.h;
        // Safe alignment stops a negative room from moving the item above the cell.
        float roomA = !subItem && FlexLayout.rawAlign(b, it).safe ? Math.max(0, room) : room;
        var e = ps.bl[i];
        // A baseline entry overrides the alignment: start-side items move by their shift, end-side
        // ones by the room less it.
        float dy = e != null && !e.content() ? (e.sideStart() ? ps.shiftG[i] : room - ps.shiftG[i])
                : a == Align.Pos.CENTER ? roomA / 2
                : a == Align.Pos.FLEX_END || a == Align.Pos.END ? roomA : 0;
        // For row lanes the stacking offset runs along x and the lane runs along y.
        it.x = b.contentLeft() + at + Layout.margin(it, 3, cw);
        it.y = b.contentTop() + Math.min(g0[first], g0[last]) + adjS + Layout.margin(it, 0, cw) + dy;
    }

    // Container baselines of column lanes: per lane, the first item with a first baseline and the
    // last with a last baseline; the topmost first and bottommost last win.
    private static void stackBaselines(Box b, Pass ps) {
        // Both baselines are cleared first, so they stay NaN when no lane has an item with a
        // baseline.
        b.lastBase = Float.NaN;
        b.firstBase = Float.NaN;
        for (int t = 0; t < ps.nt; t++) {
            boolean gotF = false, gotL = false;
            var inLane = new ArrayList<Integer>();
            for (int i = 0; i < ps.n; i++)
                if (ps.lane[i] <= t && t < ps.lane[i] + ps.su.span(i)) inLane.add(i);
            inLane.sort(Comparator.comparingDouble(i -> ps.startS[i]));
            // Walks each lane in stacking order; the first item with a first baseline and no
            // layout containment sets the lane's candidate.
            for (int i : inLane) {
                var fi = b.kids.get(i);
                if (!gotF && !Float.isNaN(fi.firstBase) && !fi.style.containLayout) {
                    gotF = true;
                    float v = fi.y + fi.firstBase;
                    if (Float.isNaN(b.firstBase) || v < b.firstBase) b.firstBase = v;
                }
            }
            // Walks the lane backwards for the last item with a last baseline; the lowest value
            // over all lanes wins.
            for (int k = inLane.size() - 1; k >= 0; k--) {
                var ei = b.kids.get(inLane.get(k));
                if (!gotL && !Float.isNaN(ei.lastBase) && !ei.style.containLayout) {
                    gotL = true;
                    float v = ei.y + ei.lastBase;
                    if (Float.isNaN(b.lastBase) || v > b.lastBase) b.lastBase = v;
                }
            }
        }
    }
}
