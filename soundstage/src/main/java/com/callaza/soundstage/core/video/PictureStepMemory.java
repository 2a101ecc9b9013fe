/*
 * Remembers one height and the time it was set, and forgets it after ten minutes. A new step
 * overwrites the old one.
 */
package com.callaza.soundstage.core.video;

/**
 * The height last stepped to and when, remembered for {@link #KEEP_NANOS}.
 */
public final class PictureStepMemory {
	/**
	 * How long a step is remembered: ten minutes.
	 */
	public static final long KEEP_NANOS = 10 * 60 * 1_000_000_000L;

	private int height;
	private long steppedNanos;

	/**
	 * Remembers {@code height} as stepped to at {@code nowNanos}.
	 */
	public synchronized void stepped(int height, long nowNanos) {
		this.height = height;
		this.steppedNanos = nowNanos;
	}

	/**
	 * The height remembered at {@code nowNanos}, or {@code 0} where none was stepped to or it was longer than {@link #KEEP_NANOS} ago.
	 */
	public synchronized int remembered(long nowNanos) {
		// A height of 0 also means nothing was stepped to. Example: a step made at t and asked
		// about at t plus eleven minutes answers 0.
		if (height == 0 || nowNanos - steppedNanos > KEEP_NANOS) {
			return 0;
		}
		return height;
	}
}
