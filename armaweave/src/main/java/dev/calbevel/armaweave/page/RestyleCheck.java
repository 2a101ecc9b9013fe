/*
 * Cross-checks incremental restyling against the same work done from scratch, for the top layer of
 * a page view. pass marks every instance for restyle and hands the layer to run. run applies the
 * restyle and settles build and layout, then compares the styles against a fresh build. Depending
 * on the highest damage answer, it also compares the printed tree against a forced whole layout
 * and against a rebuild. changed does only the style comparison after a real restyle, and keptTree
 * compares view-transition trees. The static counters add up over every page and are read through
 * counts and summary.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Damage;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Verifies the restyle path when {@code -Darmaweave.restyle.check=true} is set, and logs each
 * difference it finds:
 *
 * <p><b>Styles vs. styles.</b> Each live element's styles against a freshly built tree.
 *
 * <p><b>Damage vs. boxes.</b> A restyle's damage answer against a whole layout's geometry and a
 * whole rebuild's boxes: a {@code NONE}, {@code PAINT} or {@code LAYOUT} answer's kept tree must
 * print the same as the tree the whole pass makes.
 */
public final class RestyleCheck {

	// Read once at class load.
	static final boolean ON = Boolean.getBoolean("armaweave.restyle.check");
	static final boolean ALL = ON && Boolean.getBoolean("armaweave.restyle.check.all");

	private static final System.Logger LOG = System.getLogger("armaweave.restyle.check");

	/**
	 * These counters are private and are only ever added to, so the totals in counts cover
	 * everything checked so far.
	 */
	private static final AtomicLong PASSES = new AtomicLong();
	private static final AtomicLong STYLES = new AtomicLong();
	private static final AtomicLong STYLES_DIFFERED = new AtomicLong();
	private static final AtomicLong LAYOUTS = new AtomicLong();
	private static final AtomicLong LAYOUTS_DIFFERED = new AtomicLong();
	private static final AtomicLong BUILDS = new AtomicLong();
	private static final AtomicLong BUILDS_DIFFERED = new AtomicLong();
	/**
	 * Changed instances by style-damage answer, in order NONE, then PAINT, then LAYOUT, then
	 * REBUILD.
	 */
	private static final AtomicLong[] ANSWERS = {new AtomicLong(), new AtomicLong(), new AtomicLong(), new AtomicLong()};

	/**
	 * Set while a check runs, so the restyles the check itself does are not checked again.
	 */
	private static boolean running;

	private RestyleCheck() {}

	/**
	 * Marks every instance for restyle on the top layer and checks the resulting pass. A layer that
	 * still has a build or layout pending, or a page with live work ahead, is skipped.
	 */
	static void pass(PageView pv) {
		PageView.Layer l = pv.layers.get(0);
		// The check needs a settled tree: while a build or layout is pending, the kept tree would
		// be compared half done.
		if (running || l.box == null || l.build || l.layoutNeeded || ahead(pv, l))
			return;
		markAll(l.box.inst);
		run(pv, l);
	}

	/** Whether live updates or effect targets are still pending on the page. */
	private static boolean ahead(PageView pv, PageView.Layer l) {
		return pv.live.pending() || !pv.effectTargets.isEmpty();
	}

	/** Marks the instance and all its descendants for restyle. */
	private static void markAll(Instance i) {
		i.markStyle(1);
		for (Instance k : i.kids)
			markAll(k);
	}

	/** Restyles the marked elements, then checks the styles, the layout, the build, and the damage answer. */
	static Damage run(PageView pv, PageView.Layer l) {
		// running and the motion hold are both undone in finally, so an exception during a check
		// leaves neither set.
		running = true;
		pv.motion.hold();
		try {
			PASSES.incrementAndGet();
			String page = l.parsed == null ? "page" : l.parsed.path();
			// The slots follow the ANSWERS order, so slot 0 counts NONE answers and slot 3 counts
			// REBUILD answers.
			int[] tally = new int[4];
			Damage most = ApplyDifference.apply(pv, l, l.builder.recalc(l.box.inst, l.parentStyle), tally);
			for (int i = 0; i < 4; i++)
				ANSWERS[i].addAndGet(tally[i]);
			// Build and lay out what the restyle marked before comparing.
			settle(pv, l);

			styles(pv, l, page, "all marked");

			// A NONE or PAINT answer must leave the geometry a whole layout would make.
			if (most.compareTo(Damage.PAINT) <= 0) {
				LAYOUTS.incrementAndGet();
				String kept = LiveCheck.print(l.box);
				// The kept geometry is printed before every box is marked, so the comparison is
				// against the tree the restyle left.
				LayoutMarks.mark(l.box);
				l.layoutNeeded = true;
				settle(pv, l);
				differs(kept, LiveCheck.print(l.box), LAYOUTS_DIFFERED,
						"A " + most + " answer's layout differs from a whole layout", page);
			}

			// A LAYOUT answer or less must leave the boxes a rebuild would make.
			if (most.compareTo(Damage.LAYOUT) <= 0) {
				BUILDS.incrementAndGet();
				String kept = LiveCheck.print(l.box);
				ApplyDifference.rebuild(l);
				settle(pv, l);
				differs(kept, LiveCheck.print(l.box), BUILDS_DIFFERED,
						"A " + most + " answer's boxes differ from boxes made again", page);
			}

			// Repaint after the check's own passes.
			pv.needRecord = true;
			l.box.markPaint();
			return most;
		} finally {
			pv.motion.release();
			running = false;
		}
	}

	/** Builds and lays out whatever the last step marked. */
	private static void settle(PageView pv, PageView.Layer l) {
		if (l.build) {
			l.buildWhy = null;
			pv.pipeline.buildLayer(l);
		}
		// Layout runs for a layer-wide mark or for any entries in solo.
		if (l.layoutNeeded || !l.solo.isEmpty())
			pv.pipeline.layoutLayer(l);
	}

	/**
	 * Builds the layer fresh and logs every kept style that differs from the fresh tree's.
	 */
	private static void styles(PageView pv, PageView.Layer l, String page, String after) {
		// Hand the fresh build the position-try fallbacks the live instances hold, so both trees use
		// the same ones.
		Map<String, Map<String, String>> options = new HashMap<>();
		options(l.box.inst, options);

		// checkOptions is cleared in finally, so a failing fresh build cannot leave it set on the
		// builder used by the live page.
		l.builder.checkOptions = options;
		Box fresh;
		try {
			fresh = pv.pipeline.freshBuild(l);
		} finally {
			l.builder.checkOptions = null;
		}

		List<String> log = new ArrayList<>();
		walk(l.box.inst, fresh.inst, log);
		if (log.isEmpty())
			return;
		StringBuilder out = new StringBuilder("Restyled styles differ from a whole build's (")
				.append(log.size()).append(") after ")
				.append(after).append(" on ").append(page);
		// At most 20 lines are logged; the count in the header still gives the full number of
		// differences.
		for (int i = 0; i < log.size() && i < 20; i++)
			out.append("\n  ").append(log.get(i));
		LOG.log(System.Logger.Level.WARNING, out.toString());
	}

	/** The position-try fallback of every instance that has one, by box key. */
	private static void options(Instance i, Map<String, Map<String, String>> out) {
		if (i.positionTry != null)
			out.put(i.box.key, i.positionTry);
		for (Instance k : i.kids)
			options(k, out);
	}

	private static void walk(Instance k, Instance f, List<String> log) {
		// STYLES counts instances visited. STYLES_DIFFERED counts instances that added at least
		// one line to the log, measured against before.
		STYLES.incrementAndGet();
		int before = log.size();
		String at = k.box.key + " <" + k.box.tag + ">";
		// On a key mismatch the two subtrees no longer line up, so descent stops here and the
		// whole subtree counts as one difference.
		if (!k.box.key.equals(f.box.key)) {
			log.add("the tree differs: kept " + at + ", fresh " + f.box.key);
			STYLES_DIFFERED.incrementAndGet();
			return;
		}
		compare(at, "style", k.style, f.style, log);
		compare(at, "::before", k.before, f.before, log);
		compare(at, "::after", k.after, f.after, log);
		compare(at, "::marker", k.marker, f.marker, log);
		compare(at, "::first-line", k.firstLineSelf, f.firstLineSelf, log);

		// The kids of a hidden instance are not compared.
		boolean hidden = DomChanges.hidden(k);
		if (!hidden && k.kids.size() != f.kids.size())
			log.add(at + ": kids kept " + kids(k) + ", fresh " + kids(f));
		if (log.size() > before)
			STYLES_DIFFERED.incrementAndGet();
		if (hidden)
			return;

		// When the kid counts differ, only the shared leading kids are walked, so differences
		// inside them are still reported.
		for (int i = 0; i < Math.min(k.kids.size(), f.kids.size()); i++)
			walk(k.kids.get(i), f.kids.get(i), log);
	}

	private static String kids(Instance i) {
		StringBuilder b = new StringBuilder().append(i.kids.size()).append(" [");
		for (Instance k : i.kids)
			b.append(k.box.key).append(" <").append(k.box.tag).append("> ");
		return b.append(']').toString();
	}

	/**
	 * Style fields left out of the field-by-field comparison; {@code motion}, {@code untried} and
	 * {@code fontBound} are checked separately below.
	 */
	private static final Set<String> UNCOMPARED = Set.of("motion", "regSheet", "untried", "fontBound");

	/** Compares two styles by {@link StyleCheck} and logs the difference, if any. */
	private static void compare(String at, String what, Style kept, Style fresh, List<String> log) {
		// Identity covers two nulls and two shared style objects without any field comparison.
		if (kept == fresh)
			return;
		// StyleCheck.difference takes the fresh style first and the kept style second, in both
		// calls here.
		String d = kept == null || fresh == null ? "kept " + kept + ", fresh " + fresh

				// Motions are compared by presence only.
				: (kept.motion == null) != (fresh.motion == null)
						? "motion kept " + kept.motion + ", fresh " + fresh.motion
						: StyleCheck.difference(fresh, kept, UNCOMPARED);
		// fontBound is left out of the comparison above; only a fresh true against a kept false is
		// reported.
		if (d == null && kept != null && fresh != null && fresh.fontBound && !kept.fontBound)
			d = "fontBound kept false, fresh true";
		if (d != null)
			log.add(at + " " + what + ": " + d);
		// When the styles agree, compare the declared styles too.
		else if (kept != null && fresh != null && kept.untried() != kept)
			declared(at, what, kept, fresh, log);
	}

	/** Compares the declared styles ({@code untried()}) of two styles and logs the difference. */
	private static void declared(String at, String what, Style kept, Style fresh, List<String> log) {
		if (kept.untried() == fresh.untried())
			return;
		String d = StyleCheck.difference(fresh.untried(), kept.untried(), UNCOMPARED);
		if (d != null)
			log.add(at + " " + what + " as declared: " + d);
	}

	private static void differs(String kept, String now, AtomicLong count, String what, String page) {
		if (kept.equals(now))
			return;
		count.incrementAndGet();
		int a = 0;
		// a ends at the first differing index, or at the shorter length. from is the start of the
		// line that holds it, which is the same in both strings because they agree up to a. For
		// kept "a\nbc" and now "a\nbd", a=3 and from=2, so "bc" and "bd" are logged.
		for (int m = Math.min(kept.length(), now.length()); a < m && kept.charAt(a) == now.charAt(a); a++) {
		}
		// Log the first differing line of each print.
		int from = kept.lastIndexOf('\n', a - 1) + 1;
		int ka = kept.indexOf('\n', a), ca = now.indexOf('\n', a);
		LOG.log(System.Logger.Level.WARNING, what + " on " + page + "\n  kept:  "
				+ kept.substring(from, ka < 0 ? kept.length() : ka) + "\n  again: "
				+ now.substring(from, ca < 0 ? now.length() : ca));
	}

	/**
	 * The counters, in order: passes, styles compared and differed, layouts compared and differed,
	 * rebuilds compared and differed, the four damage answers, changes checked, and kept
	 * view-transition trees compared and differed.
	 */
	public static long[] counts() {
		return new long[]{PASSES.get(), STYLES.get(), STYLES_DIFFERED.get(),
				LAYOUTS.get(), LAYOUTS_DIFFERED.get(),
				BUILDS.get(), BUILDS_DIFFERED.get(),
				ANSWERS[0].get(), ANSWERS[1].get(), ANSWERS[2].get(), ANSWERS[3].get(),
				CHANGES.get(), TREES.get(), TREES_DIFFERED.get()};
	}

	/** A one-line summary of the counters, or null when nothing was checked. */
	public static String summary() {
		long[] c = counts();
		// Slots 0, 11 and 12 hold mark-all passes, real changes and view-transition trees. When
		// all three are zero, nothing was checked.
		if (c[0] == 0L && c[11] == 0L && c[12] == 0L)
			return null;
		return "restyle check (-Darmaweave.restyle.check=true): changes checked " + c[11]
				+ ", mark-all passes " + c[0] + "; styles compared " + c[1] + ", differed " + c[2]
				+ "; layouts compared " + c[3] + ", differed " + c[4]
				+ "; rebuilds compared " + c[5] + ", differed " + c[6]
				+ "; changed instances answered NONE " + c[7] + ", PAINT " + c[8]
				+ ", LAYOUT " + c[9] + ", REBUILD " + c[10]
				+ "; kept view-transition frames compared " + c[12] + ", differed " + c[13];
	}

	private static final AtomicLong CHANGES = new AtomicLong(), TREES = new AtomicLong(), TREES_DIFFERED = new AtomicLong();

	/** Checks the styles after a real change, counting the change's damage tally. */
	static void changed(PageView pv, PageView.Layer l, int[] tally) {
		// Unlike run, this does not hold motion; in the shown code RestyleStep holds it around
		// this call.
		if (running || ahead(pv, l))
			return;
		running = true;
		try {
			CHANGES.incrementAndGet();
			for (int i = 0; i < 4; i++)
				ANSWERS[i].addAndGet(tally[i]);
			styles(pv, l, l.parsed == null ? "page" : l.parsed.path(), "a real change");
		} finally {
			running = false;
		}
	}

	/**
	 * Compares a kept view-transition tree to one made whole: first the printed trees, then, when
	 * those match, the styles box by box.
	 */
	static void keptTree(Box kept, Box fresh) {
		// A tree check counts once. A print difference stops it before the style walk, and the
		// throwaway counter passed to differs keeps it from being counted twice.
		TREES.incrementAndGet();
		String a = LiveCheck.print(kept), b = fresh == null ? "no tree" : LiveCheck.print(fresh);
		if (!a.equals(b)) {
			TREES_DIFFERED.incrementAndGet();
			differs(a, b, new AtomicLong(), "The kept view-transition tree differs from one made whole", "the pseudo tree");
			return;
		}
		List<String> log = new ArrayList<>();
		styleWalk(kept, fresh, log);
		if (log.isEmpty())
			return;
		TREES_DIFFERED.incrementAndGet();
		LOG.log(System.Logger.Level.WARNING, "The kept view-transition tree's styles differ from one made whole (" +
				log.size() + ")\n  " + String.join("\n  ", log.subList(0, Math.min(log.size(), 20))));
	}

	/** Compares the styles of two box trees, box by box. */
	private static void styleWalk(Box kept, Box fresh, List<String> log) {
		// Kid counts are not compared here, because the printed trees already matched before this
		// walk.
		if (kept == fresh)
			return;
		compare(kept.key + " <" + kept.tag + ">", "style", kept.style, fresh.style, log);
		for (int i = 0; i < Math.min(kept.kids.size(), fresh.kids.size()); i++)
			styleWalk(kept.kids.get(i), fresh.kids.get(i), log);
	}
}
