/*
 * Compares layouts that reuse earlier results with layouts worked out in full. Callers report
 * single checks: widths, measures, extents, grid placements, key indexes. `take` records a tree's
 * geometry before and after a pass, and `compare` matches the two snapshots box by box. Every
 * check adds to process-wide atomic counters that `counts` returns. Each divergence is also logged
 * as a warning, with `path` or `described` naming the box.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Checks layouts that keep earlier results against whole ones, turned
 * on by the armaweave.relayout.check system property. Each check is
 * counted, and a divergence is counted and logged as a warning.
 */
public final class RelayoutCheck {

    /**
     * Read once when the class loads, so the property must be set before first use.
     * `Boolean.getBoolean` is true only when the property's value is "true", ignoring case.
     */
    public static final boolean ON = Boolean.getBoolean("armaweave.relayout.check");

    private static final System.Logger LOG = System.getLogger("armaweave.relayout.check");

    /**
     * Checks come in pairs: the first counter counts the checks, the second counts those that
     * diverged. `BOXES` adds up the boxes that differed across all failed compares.
     */
    private static final AtomicLong CHECKED = new AtomicLong();
    private static final AtomicLong DIFFERED = new AtomicLong();
    private static final AtomicLong BOXES = new AtomicLong();
    private static final AtomicLong KEPT = new AtomicLong();
    private static final AtomicLong KEPT_DIFFERED = new AtomicLong();
    private static final AtomicLong SOLO = new AtomicLong();
    private static final AtomicLong SOLO_DIFFERED = new AtomicLong();
    private static final AtomicLong INDEXED = new AtomicLong();
    private static final AtomicLong INDEX_DIFFERED = new AtomicLong();
    private static final AtomicLong WIDTHS = new AtomicLong();
    private static final AtomicLong WIDTHS_DIFFERED = new AtomicLong();
    private static final AtomicLong PLACEMENTS = new AtomicLong();
    private static final AtomicLong PLACEMENTS_DIFFERED = new AtomicLong();
    private static final AtomicLong MEASURES = new AtomicLong();
    private static final AtomicLong MEASURES_DIFFERED = new AtomicLong();
    private static final AtomicLong EXTENTS = new AtomicLong();
    private static final AtomicLong EXTENTS_DIFFERED = new AtomicLong();
    private static final AtomicLong ACROSS = new AtomicLong();
    private static final AtomicLong ACROSS_DIFFERED = new AtomicLong();
    // values put per box before its fragments
    private static final int INPUTS = 17;

    /**
     * Only static members; no instances are made.
     */
    private RelayoutCheck() {}

    /** The counts above as one array, in the order they are declared. */
    public static long[] counts() {
        // Callers read this array by position, so its order must stay in step with the field
        // order.
        return new long[] {
                CHECKED.get(), DIFFERED.get(), BOXES.get(), KEPT.get(), KEPT_DIFFERED.get(),
                SOLO.get(), SOLO_DIFFERED.get(), INDEXED.get(), INDEX_DIFFERED.get(),
                WIDTHS.get(), WIDTHS_DIFFERED.get(), PLACEMENTS.get(), PLACEMENTS_DIFFERED.get(),
                MEASURES.get(), MEASURES_DIFFERED.get(),
                EXTENTS.get(), EXTENTS_DIFFERED.get(),
                ACROSS.get(), ACROSS_DIFFERED.get()
        };
    }

    /**
     * Kept orthogonal measures made under the same inputs against the
     * one made again. Each matching entry is removed from the kept
     * list as it is compared.
     */
    static void across(Box b, List<float[]> kept, float inline, float pctH, float fallback, float made) {
        // A null list means no measures were kept, so there is nothing to compare.
        if (kept == null) return;
        for (Iterator<float[]> it = kept.iterator(); it.hasNext();) {
            float[] k = it.next();
            // Compares raw bits: every NaN matches NaN, and 0.0 does not match -0.0. Only entries
            // made under identical inputs are compared.
            if (Float.floatToIntBits(k[0]) != Float.floatToIntBits(inline)
                    || Float.floatToIntBits(k[1]) != Float.floatToIntBits(pctH)
                    || Float.floatToIntBits(k[2]) != Float.floatToIntBits(fallback)) continue;
            // Every matching entry is removed, not just the first, so a later call cannot compare
            // it again.
            it.remove();
            ACROSS.incrementAndGet();
            // Slot 3 holds the kept measure.
            if (Float.floatToIntBits(k[3]) == Float.floatToIntBits(made)) continue;
            ACROSS_DIFFERED.incrementAndGet();
            LOG.log(System.Logger.Level.WARNING,
                    "A kept orthogonal measure differs from one made again at " + path(b)
                    + ": kept " + k[3] + ", again " + made);
        }
    }

    /** An extent kept in the given slot against one worked out again. */
    static void extent(Box b, float kept, float again, int slot) {
        EXTENTS.incrementAndGet();
        // Same bitwise equality as `across`, so two NaN extents count as equal.
        if (Float.floatToIntBits(kept) == Float.floatToIntBits(again)) return;
        EXTENTS_DIFFERED.incrementAndGet();
        LOG.log(System.Logger.Level.WARNING,
                "A kept extent (slot " + slot + ") differs from one walked again at " + path(b)
                + ": kept " + kept + ", again " + again);
    }

    /** A kept step against the full steps. */
    static void step(Box b, boolean same) {
        // Shares `KEPT` with `compare` when it is called with `kept` true.
        KEPT.incrementAndGet();
        if (same) return;
        KEPT_DIFFERED.incrementAndGet();
        LOG.log(System.Logger.Level.WARNING,
                "A kept step differs from the full steps at " + path(b));
    }

    /** A kept layout that meets another held margin chain counts as
     * differing. */
    static void held(Box b) {
        // Adds to `KEPT_DIFFERED` without adding to `KEPT`, so that ratio can go above one.
        KEPT_DIFFERED.incrementAndGet();
        LOG.log(System.Logger.Level.WARNING,
                "A kept layout meets another held margin chain at " + path(b));
    }

    /** A measure of a box kept in its slot against the measure made
     * again. */
    static void measure(Box b, boolean same) {
        MEASURES.incrementAndGet();
        if (same) return;
        MEASURES_DIFFERED.incrementAndGet();
        LOG.log(System.Logger.Level.WARNING,
                "A measure kept in the measure slot differs from one made again at " + path(b));
    }

    /** A kept percentage scan against one walked again. */
    static void scan(Box b, boolean kept, boolean again) {
        // Shares the `WIDTHS` counters with `width`.
        WIDTHS.incrementAndGet();
        if (kept == again) return;
        WIDTHS_DIFFERED.incrementAndGet();
        LOG.log(System.Logger.Level.WARNING,
                "A kept percentage scan differs from one made again at " + path(b)
                + ": kept " + kept);
    }

    /** A kept grid placement against one made again. */
    static void placement(Box grid, GridPlacement.Placed kept, GridPlacement.Placed again) {
        PLACEMENTS.incrementAndGet();
        // Whether two placements match is left entirely to `Placed.same`.
        if (kept.same(again)) return;
        PLACEMENTS_DIFFERED.incrementAndGet();
        LOG.log(System.Logger.Level.WARNING,
                "A kept grid placement differs from one made again at " + path(grid));
    }

    /** A kept content width against one worked out again; a new one
     * that isn't keepable counts as differing too. */
    static void width(Box b, float kept, float fresh, boolean keepable, String which) {
        WIDTHS.incrementAndGet();
        // Fails either when the bits differ or when the new width isn't keepable, even if the
        // value matches.
        if (Float.floatToIntBits(kept) == Float.floatToIntBits(fresh) && keepable) return;
        WIDTHS_DIFFERED.incrementAndGet();
        LOG.log(System.Logger.Level.WARNING,
                "A kept " + which + "-content width differs from one worked out again at "
                + path(b) + ": kept " + kept + ", again " + fresh
                + (keepable ? "" : " (and the new one reads what a pass gives)"));
    }

    /** Counts an element index check; differs is non-null when the
     * index diverged. */
    static void elements(String differs) {
        // Only whether `differs` is null matters; its text is neither logged nor stored.
        INDEXED.incrementAndGet();
        if (differs != null) INDEX_DIFFERED.incrementAndGet();
    }

    /** A layer's kept key index against one collected whole; logs how
     * many keys differ and the first of them. */
    static void index(Map<String, Box> kept, Map<String, Box> whole, String layer) {
        INDEXED.incrementAndGet();
        // `Map.equals` compares entries with `Box.equals`.
        if (kept.equals(whole)) return;
        INDEX_DIFFERED.incrementAndGet();
        Set<String> keys = new TreeSet<>(kept.keySet());
        keys.addAll(whole.keySet());
        // Keeps the keys that map to different boxes by identity, including keys missing from one
        // map, where `get` returns null.
        keys.removeIf(k -> kept.get(k) == whole.get(k));
        // Keys sit in a `TreeSet`, so the logged key is the smallest in string order.
        String k = keys.iterator().next();
        LOG.log(System.Logger.Level.WARNING,
                "The key index of layer " + layer + " differs from a whole one at " + keys.size()
                + " keys, first " + k + ": kept " + described(kept.get(k))
                + ", whole " + described(whole.get(k)));
    }

    /** Geometry read off a laid-out tree. The boxes are kept too, in
     * walk order, so that a tree whose shape changed is noticed. */
    static final class Snapshot {
        /**
         * Boxes are kept in pre-order. `geo` holds each box's values back to back; `at[i]` is
         * where box i starts and `at[i + 1]` where its fixed values and fragments end. `n` is the
         * count of used `geo` slots.
         */
        final List<Box> boxes = new ArrayList<>();
        int[] at = new int[64];
        float[] geo = new float[256];
        int n;

        private void put(float v) {
            // Doubles the buffer whenever it fills.
            if (n == geo.length) geo = Arrays.copyOf(geo, n * 2);
            geo[n++] = v;
        }

        private void walk(Box b) {
            // Keeps room for both `at[i]` and `at[i + 1]` before box i is added.
            if (boxes.size() + 1 >= at.length) at = Arrays.copyOf(at, at.length * 2);
            // A box's start equals the previous box's end, so that end value is simply written
            // again here.
            at[boxes.size()] = n;
            boxes.add(b);
            put(b.x);
            put(b.y);
            put(b.w);
            put(b.h);
            put(b.contentWidth);
            put(b.contentHeight);
            put(b.scrollX);
            put(b.scrollY);
            // Four padding values, one per side.
            for (int side = 0; side < 4; side++) put(b.pad(side));
            put(b.padBase);
            put(b.areaW);
            put(b.areaH);
            put(b.measureH);
            // Packs presence into one value: 1 for `subCols`, 2 for `subRows`, 3 for both. These
            // are 17 values in all, the count `INPUTS` names.
            put((b.subCols != null ? 1 : 0) + (b.subRows != null ? 2 : 0));
            // Four values per fragment follow, so boxes with different fragment counts take up
            // different lengths.
            for (Box.Frag f : b.frags) {
                put(f.x());
                put(f.y());
                put(f.w());
                put(f.h());
            }
            // The end mark is written before the children are walked, so a box's span covers only
            // its own values.
            at[boxes.size()] = n;
            for (Box k : b.kids) walk(k);
        }
    }

    /**
     * Takes the whole subtree under `root`.
     */
    static Snapshot take(Box root) {
        Snapshot s = new Snapshot();
        s.walk(root);
        return s;
    }

    /**
     * Logs the boxes whose geometry differs between two snapshots, if
     * any, and returns how many boxes differ.
     */
    static int compare(Snapshot first, Snapshot second) {
        // Reports neither a kept nor a solo pass.
        return compare(first, second, false);
    }

    /** Whether the snapshots were taken of a pass that kept results,
     * so the log says which comparison diverged. */
    static int compare(Snapshot first, Snapshot second, boolean kept) {
        return compare(first, second, kept, false);
    }

    /** Whether the snapshots were taken around a pass that stopped at
     * a boundary, counted apart. */
    static int compare(Snapshot first, Snapshot second, boolean kept, boolean solo) {
        // Counters are bumped before comparing, so every call counts as a check.
        CHECKED.incrementAndGet();
        if (solo) SOLO.incrementAndGet();
        if (kept) KEPT.incrementAndGet();
        StringBuilder log = new StringBuilder();
        int differ = 0;
        // With different box counts the boxes can't be paired, so the result is just 1.
        if (first.boxes.size() != second.boxes.size()) {
            differ = 1;
            log.append("\n  the tree changed: ").append(first.boxes.size())
                    .append(" boxes, then ").append(second.boxes.size());
        } else {
            for (int i = 0; i < first.boxes.size(); i++) {
                Box b = first.boxes.get(i);
                // Boxes are matched by identity; at the first mismatch the count is set to 1,
                // dropping earlier differences, and the scan stops.
                if (b != second.boxes.get(i)) {
                    differ = 1;
                    log.append("\n  the tree changed at ").append(path(b));
                    break;
                }
                if (!same(first, second, i)) {
                    differ++;
                    log.append("\n  ").append(path(b)).append(": ")
                            .append(geometry(first, i)).append(" then ").append(geometry(second, i));
                }
            }
        }
        // A clean compare logs nothing and adds to no divergence counter.
        if (differ == 0) return 0;
        DIFFERED.incrementAndGet();
        if (kept) KEPT_DIFFERED.incrementAndGet();
        if (solo) SOLO_DIFFERED.incrementAndGet();
        BOXES.addAndGet(differ);
        // The `solo` label takes precedence over `kept` when both are set.
        LOG.log(System.Logger.Level.WARNING, (solo
                ? "A layout that stopped at a boundary differs from a whole layout ("
                : kept ? "A layout that kept earlier results differs from a whole layout ("
                : "A second layout of an unchanged tree differs (") + differ + " boxes)" + log);
        return differ;
    }

    private static boolean same(Snapshot a, Snapshot b, int i) {
        int from = a.at[i], to = a.at[i + 1];
        // A different number of stored values, meaning a different fragment count, is a difference
        // on its own.
        if (to - from != b.at[i + 1] - b.at[i]) return false;
        for (int k = 0; k < to - from; k++) {
            // `Float.compare` treats NaN as equal to NaN but 0.0 and -0.0 as different.
            if (Float.compare(a.geo[from + k], b.geo[b.at[i] + k]) != 0) return false;
        }
        return true;
    }

    private static String geometry(Snapshot s, int i) {
        StringBuilder out = new StringBuilder();
        int from = s.at[i], to = s.at[i + 1];
        // The first 17 values are labelled in the order `walk` stored them.
        out.append(s.geo[from]).append(',').append(s.geo[from + 1])
                .append(' ').append(s.geo[from + 2]).append('x').append(s.geo[from + 3])
                .append(" content ").append(s.geo[from + 4]).append('x').append(s.geo[from + 5])
                .append(" scroll ").append(s.geo[from + 6]).append(',').append(s.geo[from + 7])
                .append(" pad ").append(s.geo[from + 8]).append(',').append(s.geo[from + 9])
                .append(',').append(s.geo[from + 10]).append(',').append(s.geo[from + 11])
                .append(" inputs ").append(s.geo[from + 12]).append(',').append(s.geo[from + 13])
                .append(',').append(s.geo[from + 14]).append(',').append(s.geo[from + 15])
                .append(',').append(s.geo[from + 16]);
        // Everything after the fixed values is fragments, four values each.
        for (int k = from + INPUTS; k < to; k += 4) {
            out.append(k == from + INPUTS ? " frags " : ", ").append(s.geo[k]).append(',')
                    .append(s.geo[k + 1]).append(' ').append(s.geo[k + 2]).append('x')
                    .append(s.geo[k + 3]);
        }
        return out.toString();
    }

    /** What a box is, what it hangs under, and the top of its tree. */
    private static String described(Box b) {
        // Null stands for a key missing from one of the index maps.
        if (b == null) return "none";
        Box top = b;
        while (top.parent != null) top = top.parent;
        // The loop above climbs to the tree's top box, whose tag is logged.
        return b.kind + " " + b.tag + (b.generated ? " generated" : "")
                + " under " + (b.parent == null ? "nothing" : b.parent.tag)
                + ", top " + top.tag;
    }

    private static String path(Box b) {
        // Text longer than 30 characters is cut to 30 and ended with an ellipsis.
        return b.key + " " + b.tag + (b.text == null ? "" : " \""
                + (b.text.length() > 30 ? b.text.substring(0, 30) + "…" : b.text) + "\"");
    }
}
