/*
 * Applies pending style changes to a layer. The layer's builder recalculates from the root
 * instance, ApplyDifference applies the result, and the highest damage is returned. Any answer
 * above NONE marks live checks due and counts a restyle. run also passes the tally to
 * RestyleCheck.changed when checking is on, holding motion around it, while runBeforeChange never
 * checks.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Damage;

/**
 * Runs the restyle step on a layer and, when {@link RestyleCheck#ON} is set, checks the result
 * with {@link RestyleCheck}.
 */
final class RestyleStep {

	private RestyleStep() {}

	/** Whether the root carries a style or box mark, i.e. whether there is restyle work. */
	static boolean marked(PageView.Layer l) {
		Instance root = l.box == null ? null : l.box.inst;
		return root != null && (root.dirty != 0 || root.childNeedsStyle
				|| root.needsBoxes || root.childNeedsBoxes);
	}

	/** Restyles and, when enabled, checks. */
	static Damage run(PageView pv, PageView.Layer l) {
		return run(pv, l, true);
	}

	/**
	 * Restyles without the check.
	 */
	static Damage runBeforeChange(PageView pv, PageView.Layer l) {
		return run(pv, l, false);
	}

	private static Damage run(PageView pv, PageView.Layer l, boolean checked) {
		boolean check = checked && RestyleCheck.ON;
		if (check)
			pv.motion.hold();

		try {
			return restyle(pv, l, check);
		} finally {
			if (check)
				pv.motion.release();
		}
	}

	private static Damage restyle(PageView pv, PageView.Layer l, boolean check) {
		BoxBuilder b = l.builder;
		// Layers other than layer 0 inherit from the top layer's root box, and layer 0 inherits
		// from none.
		b.inheritRoot(l.id == 0 ? null : pv.layers.get(0).box);

		int[] tally = new int[4];
		Damage most = ApplyDifference.apply(pv, l, b.recalc(l.box.inst, l.parentStyle), tally);

		if (most != Damage.NONE) {
			pv.live.checkDue = true;
			pv.restyles += 1;
		}

		if (check)

			// Checks its own work.
			RestyleCheck.changed(pv, l, tally);
		return most;
	}
}
