/*
 * Turns the marks measured along a row of lanes into drawable pieces between the window bounds c0
 * and c1. keep runs first over all lanes and fills each lane's pos/type with the marks that
 * survive. pieces then merges two lanes' kept marks into breakpoints framed by EDGE sentinels and
 * classes each stretch between breakpoints as blocked or shown. join then groups those stretches
 * into pieces under the chosen break mode.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lane segmentation: per-lane mark suppression ({@link #keep}) and the merge
 * of two lanes' marks into joined pieces ({@link #pieces}).
 */
final class LaneSegments {

    // Lane marker types.
    static final int GUTTER = 0;
    static final int SPANNER = 1;
    static final int ITEM_START = 2;
    static final int ITEM_END = 3;
    /** The window-bound sentinel added at c0 and c1. */
    static final int EDGE = 4;

    /** Visibility modes for {@link #pieces}. */
    static final int ALL = 0;
    static final int AROUND = 1;
    static final int BETWEEN = 2;

    /** Break modes for {@link #pieces}. */
    static final int NORMAL = 0;
    static final int NONE = 1;
    static final int INTERSECTION = 2;

    /**
     * These are window roles stored in pieces' win array: OPEN marks the first gutter of a window
     * of close gutters, CLOSE marks its last, and 0 marks a single breakpoint.
     */
    private static final int OPEN = 1;
    private static final int CLOSE = 2;

    private static final float EPS = 0.01f;

    private LaneSegments() {
    }

    /**
     * One lane's measured data: its marks as [pos, type] pairs, the spans its
     * boxes cover and its empty spans.
     */
    static final class Lane {
        /**
         * Marks hold {position, type}, with the type stored as a float; boxes and empty hold
         * {start, end} spans.
         */
        final List<float[]> marks = new ArrayList<>();
        final List<float[]> boxes = new ArrayList<>();
        final List<float[]> empty = new ArrayList<>();

        /** Output of {@link #keep}: kept positions and their types. */
        float[] pos = new float[0];
        int[] type = new int[0];
    }

    /**
     * Sorts each lane's marks and keeps the drawn ones in {@code pos}/{@code type}.
     * Gutters always stay; any other mark drops when it lies outside (c0, c1),
     * or when a gutter of its own lane, or of both neighbouring lanes, lies
     * within half a gap of it.
     */
    static void keep(Lane[] lanes, float c0, float c1, float gap) {
        for (Lane l : lanes) {
            // By position, then by type.
            l.marks.sort((u, v) -> u[0] != v[0] ? Float.compare(u[0], v[0]) : Float.compare(u[1], v[1]));
        }
        float half = gap / 2;
        for (int i = 0; i < lanes.length; i++) {
            Lane l = lanes[i];
            // A missing neighbour counts as covered, so a mark in an edge lane drops whenever its
            // single neighbour has a gutter near it.
            Lane before = i > 0 ? lanes[i - 1] : null;
            Lane after = i + 1 < lanes.length ? lanes[i + 1] : null;
            float[] pos = new float[l.marks.size()];
            int[] type = new int[pos.length];
            int n = 0;
            for (float[] m : l.marks) {
                int t = (int) m[1];
                // The negated comparisons also drop a NaN position. With gap 10, a SPANNER at 44
                // drops when its lane has an interior gutter at 40, because 4 is within 5 + EPS; a
                // SPANNER at 46 stays.
                if (t != GUTTER && (!(m[0] > c0) || !(m[0] < c1) || covers(l, m[0], c0, c1, half)
                        || covers(before, m[0], c0, c1, half) && covers(after, m[0], c0, c1, half))) {
                    continue;
                }
                pos[n] = m[0];
                type[n++] = t;
            }
            l.pos = Arrays.copyOf(pos, n);
            l.type = Arrays.copyOf(type, n);
        }
    }

    /** Whether the lane has an interior gutter within half a gap of {@code at}. */
    private static boolean covers(Lane l, float at, float c0, float c1, float half) {
        if (l == null) {
            return true; // a missing neighbour counts as covered
        }
        for (float[] m : l.marks) {
            // Only gutters strictly inside the window count, so a gutter at c0 or c1 never
            // suppresses a mark.
            if (m[1] == GUTTER && m[0] > c0 && m[0] < c1 && Math.abs(m[0] - at) <= half + EPS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges the kept marks of two lanes into breakpoints between c0 and c1 and
     * joins the stretches between them into pieces.
     *
     * @param a        one lane
     * @param b        the other lane
     * @param blocks   spans occupied by other lanes
     * @param breaks   break mode ({@code NORMAL}, {@code NONE}, {@code INTERSECTION})
     * @param adjacent visibility mode ({@code ALL}, {@code AROUND}, {@code BETWEEN})
     * @return one {@code {left, right, startFlag, endFlag, startBase, endBase}} per
     * piece, where a flag is 1 when that end is not a gutter
     */
    static List<float[]> pieces(Lane a, Lane b, List<float[]> blocks, float c0, float c1, float gap,
            int breaks, int adjacent) {
        float half = gap / 2;
        float[] pos = new float[a.pos.length + b.pos.length];
        int[] typ = new int[pos.length];
        // merge returns how many merged marks lie inside the window; the arrays below add room for
        // the two EDGE sentinels.
        int n = merge(a, b, c0, c1, pos, typ);
        float[] at = new float[n + 2];
        int[] kind = new int[n + 2];
        int[] win = new int[n + 2]; // 0 single, 1 joins right, 2 joins left
        int m = 0;
        at[m] = c0;
        kind[m++] = EDGE;
        // Gutters closer than a gap to the previous gutter join it into one window.
        float prevG = Float.NaN;
        // Set only when the last mark that passed the proximity check was a gutter; any other such
        // mark, even an item end skipped below, breaks the run.
        boolean prevWasG = false;
        for (int i = 0; i < n; i++) {
            // Non-gutter marks within half a gap of the nearest gutter drop.
            boolean gut = typ[i] == GUTTER;
            // Gutters never drop here or at the item check, so every gutter becomes or extends a
            // breakpoint.
            if (!gut && inGutter(pos, typ, n, i, half)) {
                continue;
            }
            // Example with gap 10: gutters at 20 and 26 are 6 apart, which is under 10 − EPS, so
            // the one at 26 joins the one at 20 into a window.
            boolean window = gut && prevWasG && pos[i] - prevG < gap - EPS;
            if (gut) {
                prevWasG = true;
                prevG = pos[i];
            } else {
                prevWasG = false;
            }
            // Item ends only become breakpoints in BETWEEN mode.
            if ((typ[i] == ITEM_START || typ[i] == ITEM_END) && adjacent != BETWEEN) {
                continue;
            }
            if (!window) {
                at[m] = pos[i];
                kind[m++] = typ[i];
            } else {
                // The previous breakpoint is always the previous gutter. If it already closes a
                // window, that window grows: a gutter at 30 moves the close from 26 to 30.
                // Otherwise the previous gutter becomes OPEN and this one is added as CLOSE.
                if (win[m - 1] == CLOSE) {
                    at[m - 1] = pos[i]; // extend the window's closing breakpoint
                } else {
                    win[m - 1] = OPEN;
                    at[m] = pos[i];
                    kind[m] = GUTTER;
                    win[m++] = CLOSE;
                }
            }
        }
        at[m] = c1;
        kind[m++] = EDGE;

        // Per stretch: whether another lane blocks it and whether it is shown.
        boolean[] blocked = new boolean[m - 1];
        boolean[] shown = new boolean[m - 1];
        for (int i = 0; i + 1 < m; i++) {
            // Gutter ends are pulled in by half a gap so the stretch excludes the gutter itself;
            // EDGE and other marks are used as they are.
            float s = at[i] + (kind[i] == GUTTER ? half : 0);
            float e = at[i + 1] - (kind[i + 1] == GUTTER ? half : 0);
            // A stretch inside a window, such as 20 to 26 with gap 10, trims to 25..21 and is not
            // real. Blocks are then tested on its raw span, and it always counts as shown.
            boolean real = s < e;
            blocked[i] = hits(blocks, real ? s : at[i], real ? e : at[i + 1]);
            shown[i] = !real || visible(adjacent, a, b, s, e);
        }

        return join(at, kind, win, m, blocked, shown, gap, breaks);
    }

    /** Merges both lanes' positions by position, then type, keeping those strictly
     * inside the window; positions within EPS collapse to the lower type. */
    private static int merge(Lane a, Lane b, float c0, float c1, float[] pos, int[] typ) {
        int n = 0;
        int i = 0, j = 0;
        while (i < a.pos.length || j < b.pos.length) {
            // Both lanes' pos arrays must be ascending, as keep leaves them. On equal positions
            // a's mark goes first when its type is no greater, so lower types lead.
            boolean fromA = j >= b.pos.length || (i < a.pos.length
                    && (a.pos[i] < b.pos[j] || a.pos[i] == b.pos[j] && a.type[i] <= b.type[j]));
            float p = fromA ? a.pos[i] : b.pos[j];
            int t = fromA ? a.type[i++] : b.type[j++];
            if (p <= c0 + EPS || p >= c1 - EPS) {
                continue;
            }
            // Near-duplicates collapse into the earlier mark and keep the lower type: a gutter at
            // 50 and a spanner at 50.005 give one GUTTER at 50.
            if (n > 0 && p - pos[n - 1] <= EPS) {
                typ[n - 1] = Math.min(typ[n - 1], t);
                continue;
            }
            pos[n] = p;
            typ[n++] = t;
        }
        return n;
    }

    /** Whether the nearest gutter before (or, failing that, after) position i
     * lies within half a gap of it. */
    private static boolean inGutter(float[] pos, int[] typ, int n, int i, float half) {
        // The search stops at the first gutter found going backwards, so a following gutter is
        // consulted only when none precedes.
        for (int j = i - 1; j >= 0; j--) {
            if (typ[j] == GUTTER) {
                return pos[i] - pos[j] <= half + EPS;
            }
        }
        for (int j = i + 1; j < n; j++) {
            if (typ[j] == GUTTER) {
                return pos[j] - pos[i] <= half + EPS;
            }
        }
        return false;
    }

    private static boolean hits(List<float[]> blocks, float s, float e) {
        for (float[] k : blocks) {
            if (k[1] > s && k[0] < e) {
                return true; // some other lane occupies this stretch
            }
        }
        return false;
    }

    // AROUND hides a stretch that is empty in both lanes; BETWEEN shows only
    // stretches that both lanes' boxes overlap.
    private static boolean visible(int adjacent, Lane a, Lane b, float s, float e) {
        if (adjacent == AROUND) {
            return !within(a.empty, s, e) || !within(b.empty, s, e);
        }
        if (adjacent == BETWEEN) {
            return overlaps(a.boxes, s, e) && overlaps(b.boxes, s, e);
        }
        return true; // ALL
    }

    private static boolean within(List<float[]> spans, float s, float e) {
        for (float[] k : spans) {
            if (k[0] <= s + EPS && e <= k[1] + EPS) {
                return true;
            }
        }
        return false;
    }

    private static boolean overlaps(List<float[]> spans, float s, float e) {
        for (float[] k : spans) {
            if (k[0] < e && k[1] > s) {
                return true;
            }
        }
        return false;
    }

    /** Skips stretches that cannot start a piece, then extends each piece while
     * {@link #onward} allows. */
    private static List<float[]> join(float[] at, int[] kind, int[] win, int m, boolean[] blocked,
            boolean[] shown, float gap, int breaks) {
        List<float[]> out = new ArrayList<>();
        int last = m - 1;
        int start = 0;
        while (start < last) {
            // In NONE mode only hidden stretches are skipped; in the other modes a piece also
            // cannot start inside a window or on a blocked stretch.
            if (breaks == NONE ? !shown[start]
                    : (win[start] == OPEN || blocked[start] || !shown[start])) {
                start++;
                continue;
            }
            int end = start + 1;
            while (end < last && onward(end, kind, win, blocked, shown, breaks)) {
                end++;
            }
            // Gutter ends sit half a gap inside their breakpoint; the flags mark which ends are
            // not gutters, and the bases come from base.
            out.add(new float[] {at[start] + cross(kind, start, gap) / 2, at[end] - cross(kind, end, gap) / 2,
                    kind[start] != GUTTER ? 1 : 0, kind[end] != GUTTER ? 1 : 0, base(at, kind, win, start, gap),
                    base(at, kind, win, end, gap)});
            start = end;
        }
        return out;
    }

    private static boolean onward(int i, int[] kind, int[] win, boolean[] blocked, boolean[] shown, int breaks) {
        if (!shown[i]) {
            return false; // a hidden stretch ends the piece
        }
        if (breaks == NONE) {
            return true;
        }
        if (breaks == NORMAL) {
            // A window's opening stretch continues only when it and the next are unblocked.
            return win[i] == OPEN ? !blocked[i] && !blocked[i + 1] : !blocked[i];
        }
        return !blocked[i] && kind[i] != GUTTER;
    }

    /** The cross width at breakpoint i: the whole window plus a gap for a
     * window end, otherwise {@link #cross}. */
    private static float base(float[] at, int[] kind, int[] win, int i, float gap) {
        if (win[i] == OPEN) {
            // Example: a window from 20 to 26 with gap 10 gives 16 at both its OPEN and CLOSE
            // breakpoints.
            return at[i + 1] - at[i] + gap;
        }
        if (win[i] == CLOSE) {
            return at[i] - at[i - 1] + gap;
        }
        return cross(kind, i, gap);
    }

    /** A gutter breakpoint takes a gap; any other takes nothing. */
    private static float cross(int[] kind, int i, float gap) {
        return kind[i] == GUTTER ? gap : 0;
    }

}
