/*
 * Static helpers for docking a soundbar to a DisplayLayout. They pick the holder cell
 * deterministically in tile order (top row, then leftmost column), choose an heir when the anchor
 * cell leaves, and decide between handing the bar over and dropping it. Other helpers give a
 * cell's offsets from the layout's center and keep a last known across offset while neighbouring
 * cells are unloaded. Cells travel as longs built and read only through DisplayLayout's pack and
 * unpack methods, with NONE marking absence.
 */
package com.callaza.soundstage.core.video;

import java.util.Collection;
import java.util.function.LongPredicate;

/**
 * Decides which display layout cell the soundbar docks to and where it sits relative to the layout.
 * Cells are the layout's packed column/row cells.
 */
public final class SoundbarDock {

	public static final float BAND_UNITS = 3.6f;

	/** No cell */
	public static final long NONE = Long.MIN_VALUE;

	private SoundbarDock() {}

	/**
	 * The first holder cell in tile order - the top row, then the leftmost column - so the choice does not
	 * depend on iteration order; {@link #NONE} when there are no holders
	 */
	public static long primary(Collection<Long> holderCells) {
		// NONE lets any first cell win, so the result never depends on iteration order, and
		// duplicates do no harm.
		long best = NONE;
		for (long cell : holderCells) {
			if (best == NONE || before(cell, best))
				best = cell;
		}
		return best;
	}

	/** Docking is allowed only while no cell holds the bar */
	public static boolean canDock(Collection<Long> holderCells) {
		return holderCells.isEmpty();
	}

	/**
	 * Which cell takes over when the anchor at ({@code removedCol}, {@code removedRow}) leaves: the top-left of
	 * what remains. {@link #NONE} when nothing remains.
	 */
	public static long heir(DisplayLayout layout, int removedCol, int removedRow) {
		long best = NONE;
		// Scans the whole grid rather than a holder list, skipping the removed position and cells
		// outside the layout.
		for (int y = 0; y < layout.heightCells(); y++) {
			for (int x = 0; x < layout.widthCells(); x++) {
				if (x == removedCol && y == removedRow || !layout.contains(x, y))
					continue;
				long cell = DisplayLayout.pack(x, y);
				if (best == NONE || before(cell, best))
					best = cell;
			}
		}
		return best;
	}

	/** Whether a docked bar passes to an heir that exists and is available */
	public static boolean handsOver(boolean docked, long heirCell, boolean heirAvailable) {
		return docked && heirCell != NONE && heirAvailable;
	}

	/** Whether a docked bar is dropped because it cannot be handed over (see {@link #handsOver}) */
	public static boolean dropsBar(boolean docked, long heirCell, boolean heirAvailable) {
		// True exactly when docked and `handsOver` is false: no heir, or an unavailable one.
		return docked && !handsOver(docked, heirCell, heirAvailable);
	}

	/** Offset of the layout's horizontal center from the center of column {@code col}, in cells */
	public static double rightOf(DisplayLayout layout, int col) {
		// Width 4, column 0 gives 2 − 0.5 = 1.5; the value is positive for columns left of center.
		return layout.widthCells() * 0.5 - (col + .5);
	}

	/**
	 * Whether every cell directly left or right of a layout cell that lies outside the layout is loaded
	 */
	public static boolean wallKnown(DisplayLayout layout, LongPredicate notLoaded) {
		for (int y = 0; y < layout.heightCells(); y++) {
			for (int x = 0; x < layout.widthCells(); x++) {
				if (!layout.contains(x, y))
					continue;
				// Only horizontal neighbours outside the layout are checked; inside neighbours
				// belong to the layout itself.
				for (int side : new int[] { -1, 1 }) {
					if (!layout.contains(x + side, y) && notLoaded.test(DisplayLayout.pack(x + side, y)))
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * The across offset to use: the last known value while the wall is not known and there is one, else the
	 * value just read
	 */
	public static double acrossOf(double read, boolean wallKnown, double lastKnown) {
		// A NaN `lastKnown` means nothing has been recorded yet, so the fresh read is used.
		if (wallKnown || Double.isNaN(lastKnown))
			return read;
		return lastKnown;
	}

	/** Vertical offset of row {@code row}'s center from the top, lifted slightly */
	public static double upFrom(int row) {
		return 0.11249999701976776 - row - 0.5;
	}

	/** Tile order: the upper row first, then the left column */
	private static boolean before(long a, long b) {
		int ay = DisplayLayout.unpackRow(a), by = DisplayLayout.unpackRow(b);
		// Row-major comparison: cell (5, 0) comes before (0, 1).
		return ay < by || ay == by && DisplayLayout.unpackCol(a) < DisplayLayout.unpackCol(b);
	}
}
