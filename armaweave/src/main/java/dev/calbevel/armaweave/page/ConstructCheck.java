/*
 * Verifies incremental construction by comparison. After an update settles, a partially
 * constructed base layer is printed into two strings, one for box structure and one for absolute
 * geometry; the page is then rebuilt whole, printed again, and the two are compared. In sampling
 * mode, individual elements are marked changed through ConstructionClimb.mark, built through
 * ConstructionPass.run and compared against a whole reference print. The counters are static and
 * shared across all pages, and counts() and summary() read them out. RUNNING keeps the whole
 * rebuilds made during a check from starting a nested check, and every path leaves the page fully
 * built and laid out.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.dom.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Checks that a partial construction builds the same layer a whole construction would: the
 * boxes' shape and the geometry laid on them. The partial result is printed, the layer is rebuilt
 * whole and printed again, and any difference is counted and logged with the first differing line.
 * Counts: {@code checked} partial constructions compared - {@code differed} built different boxes,
 * {@code laid} laid the page out differently; {@code sampled} elements rebuilt partially against a
 * whole reference - {@code samples differed} left different boxes, {@code samples laid} a different
 * layout; {@code whole} samples that were built whole instead (climbed to the root).
 */
public final class ConstructCheck {
    /** Whether checking is on. */
    static final boolean ON = ConstructionPass.COUNTED;

    /** Pages with at most this many elements have every element rebuilt, rather than a sample. */
    private static final int ALL = Integer.getInteger("armaweave.construct.all", 512);
    /** The sample size for larger pages. */
    private static final int SAMPLE = Integer.getInteger("armaweave.construct.sample", 48);
    /** How many updates to sample-check per page with more than {@link #ALL} elements. */
    private static final int PASSES = Integer.getInteger("armaweave.construct.passes", 1);
    /**
     * Per-page count of sampled passes, held in a one-element array so it can be incremented in
     * place. Weak keys let discarded pages drop out of the map, and the wrapper is synchronized
     * because pages may be checked from several threads.
     */
    private static final Map<PageView, int[]> SAMPLED_PASSES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final System.Logger LOG = System.getLogger("armaweave.construct.check");
    /**
     * counts() returns these in a fixed order, and constructSummary reads them by index, so both
     * must change together.
     */
    private static final AtomicLong CHECKED = new AtomicLong(), DIFFERED = new AtomicLong(),
            LAID = new AtomicLong(), SAMPLED = new AtomicLong(),
            SAMPLES_DIFFERED = new AtomicLong(), SAMPLES_LAID = new AtomicLong(),
            WHOLE = new AtomicLong(), MADE = new AtomicLong(), KEPT = new AtomicLong(),
            LAYER = new AtomicLong();
    /** A whole construction inside the comparison re-enters {@link #pass}; it must not check too. */
    private static final Set<PageView> RUNNING = ConcurrentHashMap.newKeySet();
    private ConstructCheck() {}

    /** The tally: checked, differed, laid, sampled, samples-differed, samples-laid, whole,
     *  partial-made, partial-kept, layer-size sum. */
    public static long[] counts() {
        return new long[] {CHECKED.get(), DIFFERED.get(), LAID.get(), SAMPLED.get(),
                SAMPLES_DIFFERED.get(), SAMPLES_LAID.get(), WHOLE.get(), MADE.get(),
                KEPT.get(), LAYER.get()};
    }

    /** Both checkers' summaries joined, or null when neither has anything to report. */
    public static String summary() {
        // Returns the summary that exists when only one does, joins them with a newline when both
        // exist, and returns null when neither does.
        String ids = Document.idCheckSummary(), own = constructSummary();
        return own == null ? ids : ids == null ? own : own + "\n" + ids;
    }

    private static String constructSummary() {
        long[] c = counts();
        // Indexes 0 and 3 are checked and sampled; when these are zero and the element index has
        // checked nothing, there is nothing to report.
        if (c[0] == 0 && c[3] == 0 && ElementIndex.CHECKED.get() == 0) return null;
        // Samples that ran partially: all samples minus those that fell back to a whole build.
        // This is the divisor for the per-sample averages; for example, 48 samples with 6 whole
        // leave 42, and 840 boxes made gives 20.0.
        long partial = c[3] - c[6];
        return "construct check (-Darmaweave.construct.check=true): partial constructions checked "
                + c[0] + ", boxes differed " + c[1] + ", layouts differed " + c[2]
                + "; elements sampled " + c[3] + ", boxes differed " + c[4] + ", layouts differed " + c[5]
                + "; samples made whole (climbed to the root) " + c[6]
                + "; per partial sample boxes made " + per(c[7], partial) + ", kept " + per(c[8], partial)
                + ", of a whole layer's " + per(c[9], partial)
                + "; element index checked " + ElementIndex.CHECKED.get()
                + ", differed " + ElementIndex.DIFFERED.get();
    }

    private static String per(long n, long of) {
        // Guards against division by zero. Locale.ROOT keeps the decimal separator a dot whatever
        // the default locale, so 125 over 42 prints "3.0".
        return of == 0 ? "0" : String.format(Locale.ROOT, "%.1f", (double) n / of);
    }

    /**
     * One update has just settled. When its construction was partial, rebuild the page whole and
     * compare both the boxes and the layout. When {@code built}, additionally rebuild a sample of
     * the layer's elements partially and compare each against a whole reference. Leaves the page
     * built and laid out, with its record to be refreshed and its paint marked.
     */
    static void pass(PageView pv, boolean built) {
        PageView.Layer layer = pv.layers.get(0);
        // Only a base layer that is built and laid out can be compared.
        if (layer.box == null || layer.build || layer.layoutNeeded || !layer.solo.isEmpty()) return;
        ConstructionPass cp = layer.builder.constructionPass;
        // There is nothing to check unless the construction was partial or a build is to be
        // sampled. A failed add means this page is already inside a check, such as a whole rebuild
        // re-entering here.
        if (!(cp.partial || built) || !RUNNING.add(pv)) return;
        try {
            pv.elements.differs();
            if (cp.partial) {
                // Cleared before the whole rebuild. It is cleared again after sampling, because
                // the sampled runs go back through ConstructionPass.run.
                cp.partial = false;
                // Printed before the registry check and the whole rebuild, because the rebuild
                // replaces the box tree that layer.box points to.
                String[] partial = print(layer.box);
                // The registry is checked against the partial tree while that tree still exists.
                registry(layer, DIFFERED);
                whole(pv, layer);
                compare(partial, print(layer.box), CHECKED, DIFFERED, LAID, page(layer));
            }
            if (built) sample(pv, layer, cp);
            cp.partial = false;
            // The tree has been rebuilt at least once, so the record is refreshed and paint is
            // marked.
            pv.needRecord = true;
            layer.box.markPaint();
        } finally {
            // Runs even when a rebuild throws, so later passes on this page are not skipped.
            RUNNING.remove(pv);
        }
    }

    private static void sample(PageView pv, PageView.Layer layer, ConstructionPass cp) {
        List<Instance> all = new ArrayList<>();
        for (Instance k : layer.box.inst.kids) elements(k, all);
        // Pages with at most ALL elements are sampled on every pass, and the counter is never
        // touched. Larger pages are sampled only while the post-incremented counter is below
        // PASSES: with PASSES at 1, the first call sees 0 and proceeds, and every later call
        // returns.
        if (all.isEmpty() || all.size() > ALL
                && SAMPLED_PASSES.computeIfAbsent(pv, k -> new int[1])[0]++ >= PASSES) return;
        whole(pv, layer);                 // ensure the reference: the last check may have left it merely partial
        String[] ref = print(layer.box);
        // The size of the whole layer, added once per partial sample to feed the "of a whole
        // layer's" average.
        long size = ConstructionPass.size(layer.box);
        // For example, n = 1000 gives take = 48, and indexes s*1000/48 are 0, 20, 41 and so on,
        // spread evenly. The long cast keeps s*n from overflowing int; n = 300 takes every
        // element.
        int n = all.size(), take = n <= ALL ? n : Math.min(SAMPLE, n);
        for (int s = 0; s < take; s++) {
            Instance x = all.get((int) ((long) s * n / take));
            // Earlier samples may have rebuilt the tree, so instances whose box has been replaced,
            // the root and unstyled instances are skipped.
            if (x.box == null || x.box.inst != x || x.parent == null || x.style == null) continue;
            // Snapshots of the pass counters, so this sample's boxes made and kept can be taken as
            // differences.
            long m = cp.made, k = cp.keptBoxes;
            // The same style is passed as both old and new, so the climb is driven by the box tree
            // and not by a style change.
            ConstructionClimb.mark(layer.builder, x, x.style, x.style);
            ConstructionPass.run(pv, layer);
            // Read before settle, which builds the layer whenever build is still set. A set flag
            // here means the pass fell back to a whole build.
            boolean partly = !layer.build;
            settle(pv, layer);
            if (partly) registry(layer, SAMPLES_DIFFERED);
            pv.elements.differs();
            if (partly) {     // only partial runs count toward the per-sample averages
                MADE.addAndGet(cp.made - m);
                KEPT.addAndGet(cp.keptBoxes - k);
                LAYER.addAndGet(size);
            } else WHOLE.incrementAndGet();
            // After a mismatch, rebuild whole so the next sample starts from the reference state.
            if (!compare(print(layer.box), ref, SAMPLED, SAMPLES_DIFFERED, SAMPLES_LAID,
                    page(layer) + ", " + x.box.key + " made again")) whole(pv, layer);
        }
    }

    private static void elements(Instance i, List<Instance> into) {
        // Only displayed elements with their own box and source are sampled.
        if (i.box != null && i.box.inst == i && i.box.source != null && i.style != null
                && !i.style.isNone()) into.add(i);
        // Depth-first, so the list is in document order and the evenly spaced sample spans the
        // whole page.
        for (Instance k : i.kids) elements(k, into);
    }

    /** Counts and logs a layer registry that no longer agrees with the box tree. */
    private static void registry(PageView.Layer layer, AtomicLong differed) {
        // A null result means the registry agrees with the tree.
        String diff = layer.registry.differs(layer.box, layer.builder);
        if (diff == null) return;
        differed.incrementAndGet();
        LOG.log(System.Logger.Level.WARNING, "The registry after a partial construction differs from the tree's: "
                + diff + " on " + page(layer));
    }

    private static String page(PageView.Layer layer) {
        return layer.parsed == null ? "page" : layer.parsed.path();
    }

    /** Rebuilds and lays the page out whole (the comparison's reference, and the state left behind). */
    private static void whole(PageView pv, PageView.Layer layer) {
        ApplyDifference.rebuild(layer);
        settle(pv, layer);
    }

    /**
     * Builds first and then lays out, because layout works on the built boxes.
     */
    private static void settle(PageView pv, PageView.Layer layer) {
        if (layer.build) {
            layer.buildWhy = null;
            pv.pipeline.buildLayer(layer);
        }
        if (layer.layoutNeeded || !layer.solo.isEmpty()) pv.pipeline.layoutLayer(layer);
    }

    /** Compares a printed partial result against the whole reference; logs the first difference. */
    private static boolean compare(String[] partial, String[] whole, AtomicLong checked, AtomicLong differed,
            AtomicLong laid, String page) {
        // Counted as checked whether or not it matches. A box difference stops the comparison, so
        // a layout difference is counted only when the boxes agree, and each mismatch is counted
        // once.
        checked.incrementAndGet();
        if (!partial[0].equals(whole[0])) {
            differed.incrementAndGet();
            log("Boxes made partially differ from a whole construction", partial[0], whole[0], page);
            return false;
        }
        if (!partial[1].equals(whole[1])) {
            laid.incrementAndGet();
            log("Layout after a partial construction differs from a whole one", partial[1], whole[1], page);
            return false;
        }
        return true;
    }

    private static void log(String what, String partial, String whole, String page) {
        // For example, partial "a 1\nb 2\n" against whole "a 1\nb 3\n" differ at index 6. The line
        // then starts at 4 and ends at 7, so "b 2" and "b 3" are logged. The start comes from
        // partial alone, which is enough because both strings match up to that index. When index 0
        // differs, lastIndexOf returns -1, giving a start of 0.
        int at = 0;     // first differing character, then widen to whole lines for context
        while (at < partial.length() && at < whole.length() && partial.charAt(at) == whole.charAt(at)) at++;
        int from = partial.lastIndexOf('\n', at - 1) + 1;
        int a = partial.indexOf('\n', at), b = whole.indexOf('\n', at);
        LOG.log(System.Logger.Level.WARNING, what + " on " + page + "\n  partial: "
                + partial.substring(from, a < 0 ? partial.length() : a) + "\n  whole:   "
                + whole.substring(from, b < 0 ? whole.length() : b));
    }

    // ---------------------------------------------------------------------------------------
    // The comparison: each box's structure, a hash of its style's properties, and its geometry.
    // ---------------------------------------------------------------------------------------

    /** [0] the box tree, one line per box; [1] the geometry, one line per box, in absolute
     *  coordinates. Two strings, so the comparison can tell boxes built differently from layouts
     *  laid differently. */
    static String[] print(Box root) {
        StringBuilder made = new StringBuilder(), laid = new StringBuilder();
        // Identity keys hash each Style object's properties only once per print, however many
        // boxes share it.
        print(root, 0, 0, made, laid, new IdentityHashMap<>());
        return new String[] {made.toString(), laid.toString()};
    }

    private static void print(Box b, float x, float y, StringBuilder made, StringBuilder laid,
                              Map<Style, Integer> hashes) {
        // Positions accumulate down the tree, so each printed position is absolute.
        x += b.x; y += b.y;     // absolute coordinates
        // One line per box: key, kind, tag, text, style hash and the construction flags that
        // distinguish boxes built differently.
        made.append(b.key).append(' ').append(b.kind.ordinal()).append(' ').append(b.tag).append(' ')
                .append(b.text == null ? "" : b.text).append(' ')
                .append(b.style == null ? 0 : hashes.computeIfAbsent(b.style, s -> s.props.hashCode()))
                .append(b.generated ? " g" : "").append(b.ranIn ? " ranIn" : "")
                .append(b.splitOut ? " splitOut" : "")
                .append(b.pieces == null ? "" : " pieces " + b.pieces.size())
                .append(b.contentsParent == null ? "" : " in " + b.contentsParent.key)
                .append(b.replacedSrc == null ? "" : " src " + b.replacedSrc)
                .append(b.svgKids == null ? "" : " svg " + b.svgKids.size());
        if (b.hiddenKids != null) for (Box h : b.hiddenKids) made.append(" hidden ").append(h.key);
        made.append('\n');
        laid.append(b.key).append(" @").append(x).append(',').append(y)
                .append(' ').append(b.w).append('x').append(b.h).append('\n');
        // Children receive this box's absolute origin minus its scroll offset.
        for (Box k : b.kids) print(k, x - b.scrollX, y - b.scrollY, made, laid, hashes);
    }

}
