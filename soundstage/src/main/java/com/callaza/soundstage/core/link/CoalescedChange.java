/*
 * Limits how often a differing value is accepted, remembering the tick of the last accepted
 * change; the caller has to keep asking, since nothing is taken without a call. Example with a
 * 20-tick window: a change at tick 100 is taken, one at 110 is held with waiting set, and the same
 * change asked again at 120 is taken.
 */
package com.callaza.soundstage.core.link;

/**
 * Carries a changing value at most once per window.
 *
 * <p>The first change is taken at once; any further change within {@code windowTicks} of the last
 * take is held back and reported as {@link #waiting()} until the window has passed. A value that
 * returns to the current one clears the wait.
 */
public final class CoalescedChange {
	private final int windowTicks;
	private long takenAt;
	private boolean taken;
	private boolean waiting;

	public CoalescedChange(int windowTicks) {
		this.windowTicks = windowTicks;
	}

	/**
	 * Decides whether the measured value is carried now. {@code current} is the value last carried.
	 */
	public boolean take(int current, int measured, long tick) {
		if (measured == current) {
			waiting = false;
			return false;
		}
		// taken stays false until the first accept, so the very first change is never held.
		if (taken && tick - takenAt < windowTicks) {
			// Held, not lost: it is taken once the window has passed.
			waiting = true;
			return false;
		}
		waiting = false;
		taken = true;
		takenAt = tick;
		return true;
	}

	/** Whether a change is being held until the window passes. */
	public boolean waiting() {
		return waiting;
	}
}
