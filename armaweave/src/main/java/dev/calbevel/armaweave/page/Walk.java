/*
 * Carries the record pass's state from a box to its descendants. There is one walk per depth,
 * reused through child(). begin resets the root walk. child copies the inherited fields, shares
 * the current order segment, and clears the per-box ones. piece starts a new numbering segment
 * under a given prefix. painting searches up the parent chain for a level's painting.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The record pass's per-step state. Each walk reuses one child walk, which inherits part of this walk's state
 * and starts with its per-box fields cleared.
 */
final class Walk {

	/** The shared empty {@link #resumes}. */
	private static final Recorder.Resume[] NO_RESUMES = new Recorder.Resume[0];

	List<Recorder.Later> floats;
	List<Recorder.Piece> text;
	boolean defer;
	List<Consumer<Walk>> outlines;
	/** {@code NaN} when unset. */
	float cut = Float.NaN;
	List<Recorder.Later> zeros;
	Recorder.Resume[] resumes = NO_RESUMES;
	/** The order segment new pieces are numbered in. */
	Order order;
	Box repeating;
	Set<Box> skipped;
	boolean fixedIn;
	Style shy;
	Box shownOnly;
	float[] strip;
	float[] shp;
	float[] shpXY;
	float[] ell;
	Box inlineBlk;
	float inlineY;
	float inlineX;
	Style decorStyle;
	/** {@code NaN} when unset. */
	float textY = Float.NaN;
	/** {@code NaN} when unset. */
	float textX = Float.NaN;
	/** The level {@link #painting} belongs to. */
	Recorder.Level paintingIn;
	Recorder.Later painting;
	/** This walk's own order segment. */
	private final Order own = new Order();
	/** The parent walk ({@code null} at the root). */
	private final Walk up;
	/** The reused child walk. */
	private Walk next;

	/** Source-order numbering: {@code at} is the prefix, {@code n} the last number handed out under it. */
	static final class Order {
		/**
		 * For example, with at = {2} and n = 0, next() returns {2, 1} and then {2, 2}.
		 */
		int[] at = Recorder.NO_ORDER;

		int n;

		/** @return The prefix extended by the next number. */
		int[] next() {
			final int[] k = Arrays.copyOf(at, at.length + 1);
			k[at.length] = ++n;
			return k;
		}
	}

	Walk() { this(null); }

	/**
	 * A new walk numbers in its own segment until child or piece points it elsewhere.
	 */
	private Walk(Walk up) { this.up = up; order = own; }

	/** Reset this walk's state for a new step. */
	void begin() {
		floats = null;
		text = null;
		zeros = null;
		outlines = null;
		defer = false;
		cut = Float.NaN;
		resumes = NO_RESUMES;
		order = own;
		own.at = Recorder.NO_ORDER;
		repeating = null;
		skipped = null;
		fixedIn = false;
		shy = null;
		shownOnly = null;
		ell = null;
		inlineBlk = null;
		shpXY = null;
		strip = shp = null;
		decorStyle = null;
		paintingIn = null;
		painting = null;
	}

	/** @return The next number in the current order segment. */
	int[] nextOrder() { return order.next(); }

	/** The reused child walk, inheriting this walk's shared state with its per-box fields cleared. */
	Walk child() {
		// Only one child object exists per walk, so a second child() call overwrites the first;
		// each child's work must finish before the next is taken.
		Walk k = next;
		if (k == null) { k = new Walk(this); next = k; }
		k.floats = floats;
		k.text = text;
		k.defer = defer;
		k.outlines = outlines;
		k.cut = cut;
		k.zeros = zeros;
		k.resumes = resumes;
		// The child shares the parent's Order object, so numbers keep counting across siblings and
		// depths in one segment.
		k.order = order;
		k.repeating = repeating;
		k.skipped = skipped;
		k.fixedIn = fixedIn;
		k.shy = shy;
		k.shownOnly = shownOnly;
		// strip is inherited, while the shape, ellipsis, inline and text-position fields start
		// cleared for each child.
		k.strip = strip;
		k.shpXY = null;
		k.shp = null;
		k.ell = null;
		k.inlineBlk = null;
		k.decorStyle = null;
		k.textY = Float.NaN;
		k.textX = Float.NaN;
		k.paintingIn = null;
		k.painting = null;
		return k;
	}

	/** A child walk numbering in its own order segment under {@code at}. */
	Walk piece(int[] at) {
		Walk k = child();
		// The segment restarts at 0, so a piece under at = {4} hands out {4, 1}, {4, 2} and so on.
		k.order = k.own;
		k.own.at = at;
		k.own.n = 0;
		return k;
	}

	/** The painting recorded for {@code level} by this walk or the nearest ancestor walk, or {@code null}. */
	Recorder.Later painting(Recorder.Level level) {
		// The nearest walk recorded for the level wins.
		for (Walk k = this; k != null; k = k.up) if (k.paintingIn == level) return k.painting;
		return null;
	}

	/** Append a resume to a fresh copy of {@link #resumes}. */
	void resume(Recorder.Resume resume) {
		// Copy-on-append: the array may be shared with parent or child walks through child(), so
		// they keep their old arrays.
		final Recorder.Resume[] more = Arrays.copyOf(resumes, resumes.length + 1);
		more[resumes.length] = resume;
		resumes = more;
	}
}
