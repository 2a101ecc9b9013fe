/*
 * Places items into lanes for a grid-lanes container, tracking for each lane how far it is filled
 * and which intervals are taken. A caller picks a window with choose, or an earlier hole with
 * backfill (which uses hole). It then records the placement with commit, which grows the end, used
 * and busy data that at, hole and extent read. choose also moves a cursor so successive auto items
 * spread across lanes, walking from the far end when reverse is set. The static helpers read the
 * tolerance and lane direction from the style.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.List;

/** Grid-lanes placement: items are stacked along lanes, each auto item going to the
 *  lane window whose running end is lowest within the fit tolerance. */
final class GridLanes {
    private static final int I_FIT_TOLERANCE = Slots.id("fit-tolerance");
    private static final int I_GRID_LANES_DIRECTION = Slots.id("grid-lanes-direction");
    private static final int I_GRID_TEMPLATE_COLUMNS = Slots.id("grid-template-columns");
    private static final int I_GRID_TEMPLATE_ROWS = Slots.id("grid-template-rows");

    final int tracks;             // lanes
    final float gap;
    /**
     * Windows whose start is within this many px of the lowest count as ties in choose and
     * backfill.
     */
    float tolerance;              // fit-tolerance in px; Float.POSITIVE_INFINITY for 'infinite'

    /** Per-lane running block extent and usage. */
    final float[] end;

    /**
     * A lane with used false adds no gap and counts as starting at 0 in at.
     */
    final boolean[] used;

    /** Per-lane occupied intervals {start, end}; consulted by {@link #hole}. */
    private final List<float[]>[] busy;

    /** Auto-item placement cursor: where the next auto item starts looking. */
    private int cursor;

    /** Walks the lanes from the end instead of the start. */
    boolean reverse;

    /** Lanes on which {@link #at} refuses to place anything. */
    boolean[] skip;

    /**
     * Every lane starts empty at 0, with the cursor at the first lane; skip starts null, so no
     * lane is refused.
     */
    GridLanes(int tracks, float gap, float tolerance) {
        this.tracks = tracks;
        this.cursor = 0;
        this.gap = gap;
        this.tolerance = tolerance;
        this.end = new float[tracks];
        this.used = new boolean[tracks];
        // Java cannot create a generic array directly, so a raw List array is cast and each slot
        // gets its own list.
        @SuppressWarnings("unchecked")
        List<float[]>[] lists = (List<float[]>[]) new List[tracks];
        for (int c = 0; c < tracks; c++) {
            lists[c] = new ArrayList<>();
        }
        this.busy = lists;
    }

    /** Where an item may start in the lane window: the largest running end plus the gap
     *  over its used lanes, or infinity if any lane is skipped. */
    float at(int c, int span) {
        float m = 0;
        for (int t = c; t < c + span; t++) {
            if (skip != null && skip[t]) {
                return Float.POSITIVE_INFINITY;
            }
            // E.g. lanes ending at 50 and 80 with gap 10 give 90; an all-unused window starts at
            // 0.
            m = Math.max(m, used[t] ? end[t] + gap : 0f);
        }
        return m;
    }

    /** The lane window start for an item of the given span; {@code definite} is a forced
     *  start or -1. Takes the first window within the tolerance of the lowest position
     *  that lies at or past the cursor, else the first such window overall, and moves the
     *  cursor past it. */
    int choose(int definite, int span) {
        // A definite start returns at once and leaves the cursor unchanged.
        if (definite >= 0) {
            return definite;
        }
        // If span exceeds tracks, last is negative, no window is examined and -1 is returned.
        int last = tracks - span;
        float low = Float.POSITIVE_INFINITY;
        for (int c = 0; c <= last; c++) {
            low = Math.min(low, at(c, span));
        }
        int firstTie = -1;
        for (int k = 0; k <= last; k++) {
            int c = reverse ? last - k : k;
            // The 0.001 slack absorbs float rounding; e.g. low 100 with tolerance 16 admits starts
            // up to 116.001.
            if (at(c, span) > low + tolerance + 0.001f
                || (at(c, span) > low && Float.isInfinite(at(c, span)))) {
                continue;
            }
            if (firstTie < 0) {
                firstTie = c;
            }
            // E.g. 4 lanes, span 1, cursor 2, ties at 0 and 3: lane 3 is taken and the cursor
            // becomes 4. With the same ties next time nothing lies at or past 4, so lane 0 is
            // taken and the cursor becomes 1.
            if (reverse ? c + span <= cursor : c >= cursor) {
                cursor = reverse ? c : c + span;
                return c;
            }
        }
        cursor = reverse ? firstTie : firstTie + span;
        return firstTie;
    }

    void setCursor(int c) {
        cursor = c;
    }

    int cursor() {
        return cursor;
    }

    /** The k-th window start in walk order: counted from the end when {@code reverse}. */
    int order(int k, int span) {
        // E.g. 5 lanes, span 2, reverse: k = 0 gives 3, k = 3 gives 0.
        return reverse ? tracks - span - k : k;
    }

    /** An earlier hole the item fits into, as {@code {window start, position}}, or null.
     *  Candidate windows are the given one if {@code definite}, else those marked in
     *  {@code same}; a hole at the same position only counts in an earlier window. */
    float[] backfill(int c, int span, float outer, float start,
                     boolean definite, boolean[] same) {
        float[] pos = new float[tracks];
        float low = Float.POSITIVE_INFINITY;
        for (int c2 = 0; c2 + span <= tracks; c2++) {
            // Each candidate's search is limited to that window's current start, so only gaps
            // before its existing items count.
            pos[c2] = (definite ? c2 == c : same[c2])
                ? hole(c2, span, outer, at(c2, span)) : Float.POSITIVE_INFINITY;
            low = Math.min(low, pos[c2]);
        }
        for (int k = 0; k + span <= tracks && low < Float.POSITIVE_INFINITY; k++) {
            int c2 = order(k, span);
            if (pos[c2] > low + tolerance + 0.001f) {
                continue;
            }
            boolean earlier = reverse ? c2 > c : c2 < c;
            // A hole must lie before start, or level with it in a window earlier in walk order.
            if (pos[c2] < start - 0.001f || (pos[c2] < start + 0.001f && earlier)) {
                return new float[]{c2, pos[c2]};
            }
        }
        return null;
    }

    /** Occupies a lane span for an item at the given block position and outer size. */
    void commit(int c, int span, float start, float outer) {
        for (int t = c; t < c + span; t++) {
            // Negative sizes count as 0 and end only grows, so filling an earlier hole never pulls
            // a lane's end back.
            end[t] = Math.max(end[t], start + Math.max(0, outer));
            used[t] = true;
            busy[t].add(new float[]{start, start + Math.max(0, outer)});
        }
    }

    /** The earliest position below {@code limit} where an item of the given outer size
     *  fits between the occupied intervals of the window, or infinity. */
    float hole(int c, int span, float outer, float limit) {
        outer = Math.max(0, outer);
        float p = 0f;
        // Each pass pushes p past every interval that, widened by the gap, overlaps [p, p +
        // outer]. E.g. gap 10, outer 20, intervals [0,30] and [50,80]: p moves to 40, then to 90.
        for (boolean moved = true; moved && p < limit; ) {
            moved = false;
            for (int t = c; t < c + span; t++) {
                for (float[] iv : busy[t]) {
                    if (p < iv[1] + gap - 0.001f && p + outer + gap > iv[0] + 0.001f) {
                        p = iv[1] + gap;
                        moved = true;
                    }
                }
            }
        }
        // A position at or past limit, within 0.001, is reported as infinity.
        return p < limit - 0.001f ? p : Float.POSITIVE_INFINITY;
    }

    float extent() {
        float m = 0;
        // The largest running end over all lanes; 0 with no lanes or before any commit.
        for (float e : end) {
            m = Math.max(m, e);
        }
        return m;
    }

    /** The fit-tolerance in px: 'normal' or empty is the font size, 'infinite' is
     *  Float.POSITIVE_INFINITY, else a length resolved against {@code base} (the font size
     *  if it does not resolve). */
    static float tolerance(Style s, float base) {
        String v = s.get(I_FIT_TOLERANCE).trim().toLowerCase();
        if (v.equals("normal") || v.isEmpty()) {
            return s.fontSize;
        }
        if (v.equals("infinite")) {
            return Float.POSITIVE_INFINITY;
        }
        // The font size serves as both font-relative base, and a NaN base resolves as 0; negative
        // results clamp to 0.
        float r = Length.parse(v, s.fontSize, s.fontSize, s.units())
            .resolve(Float.isNaN(base) ? 0 : base);
        return Float.isNaN(r) ? s.fontSize : Math.max(0, r);
    }

    /** Whether the lanes are columns: from 'grid-lanes-direction' if it names columns or
     *  rows, else when a column template is given or no row template is. */
    static boolean columns(Style s) {
        String d = s.get(I_GRID_LANES_DIRECTION).trim();
        // Only prefixes are checked, so any value starting with column or row decides directly.
        if (d.startsWith("column")) {
            return true;
        }
        if (d.startsWith("row")) {
            return false;
        }
        // Otherwise lanes are columns unless the column template is 'none' and a row template is
        // set.
        return !s.get(I_GRID_TEMPLATE_COLUMNS).trim().equals("none")
            || s.get(I_GRID_TEMPLATE_ROWS).trim().equals("none");
    }
}
