/*
 * Tracks picture-subtitle pacing from three calls. `frame` runs per display frame and flags clock
 * jumps. `passedOver` turns a running counter of skipped pictures into caught-up or missed counts,
 * depending on whether the pacer is catching up. `shown` records timestamp spacings, ends catching
 * up on a timely picture and reports the previous picture's hold to `DecodeMetrics`. Catching up
 * starts on creation, on a `reset`, after a jump and after a drawing gap.
 */
package com.callaza.soundstage.core.video;

import java.util.Arrays;

/// Picture-subtitle pacing: tells pictures passed over while catching up after a jump from
///  pictures genuinely missed, and measures how long each shown picture was held against the
///  median spacing of the shown pictures' timestamps.
public final class PicturePacing
{
	/// A clock step this far off the host's elapsed time is a jump.
	static final double JUMP_MILLIS = 100;

	/// A picture shown at most this late is on time, which ends catching up.
	static final double ON_TIME_MILLIS = 50;

	/// Spacings kept for the median.
	private static final int SPACINGS = 15;

	/// A gap between frames longer than this means pictures weren't drawn.
	static final long NOT_DRAWN_NANOS = 50_000_000L;

	private final DecodeMetrics metrics;

	/// The last spacings between shown pictures' timestamps, a ring.
	private final long[] spacings = new long[SPACINGS];
	/**
	 * Scratch copy for the median, so sorting never disturbs the ring's order.
	 */
	private final long[] sorted = new long[SPACINGS];
	private int spacingCount;
	private int spacingAt;

	/// Catching up until a picture shows on time.
	private boolean catchingUp = true;

	/// The passed-over total last read: the pump counts monotonically, the pacer judges the delta.
	private long passedOverSeen;

	/// The last frame's host time and clock reading.
	private long lastFrameNanos;
	private double lastClockMillis = Double.NaN;

	/// When the last picture was shown, for the hold measurement.
	private long shownAtNanos;
	private boolean anyShown;

	/// The last shown picture's timestamp, milliseconds.
	private long lastShownMillis = Long.MIN_VALUE;

	public PicturePacing(DecodeMetrics metrics)
	{
		this.metrics = metrics;
	}

	/// Start over at a run boundary: catching up again, with no last picture or clock reading.
	///  The spacings survive.
	public void reset()
	{
		catchingUp = true;
		anyShown = false;
		lastShownMillis = Long.MIN_VALUE;
		lastClockMillis = Double.NaN;
	}

	/// The passed-over counter restarted from zero.
	public void newCounts()
	{
		passedOverSeen = 0;
	}

	/// A display frame at host time `nowNanos` with the clock at `clockMillis`.
	public void frame(long nowNanos, double clockMillis)
	{
		// a clock that moved differently from the host's time jumped
		if (!Double.isNaN(lastClockMillis) && !Double.isNaN(clockMillis))
		{
			// Clock advance minus host advance, in ms. For example, a clock that moved 500 ms
			// while the host moved 16.7 ms drifts 483 ms, which counts as a jump.
			double drift = clockMillis - lastClockMillis - (nowNanos - lastFrameNanos) / 1_000_000.0;
			if (Math.abs(drift) > JUMP_MILLIS)
			{
				catchingUp = true;
				anyShown = false;
			}
		}
		// a clock standing still while host time passes: the next hold isn't measured
		if (clockMillis == lastClockMillis && nowNanos != lastFrameNanos) anyShown = false;
		lastClockMillis = clockMillis;
		lastFrameNanos = nowNanos;
	}

	/// Count the pictures newly passed over and report them as caught up or missed.
	///  Returns the count.
	public long passedOver(long passedOverTotal, long nowNanos)
	{
		// frames not drawn for a while: pictures passed over since are catching up
		if (nowNanos - lastFrameNanos > NOT_DRAWN_NANOS)
		{
			catchingUp = true;
			anyShown = false;
		}
		// Only the growth since the last read counts; for example, a total of 7 after 4 gives 3.
		long count = passedOverTotal - passedOverSeen;
		passedOverSeen = passedOverTotal;
		// A lower total, as after an unannounced counter restart, reports nothing but still resets
		// the baseline.
		if (count <= 0) return 0;
		if (catchingUp) metrics.caughtUp(count);
		else metrics.missed(count);
		return count;
	}

	/// A picture with timestamp `ptsMillis` was shown at host time `nowNanos`, the clock at
	///  `clockMillis`: record the spacing, end catching up if it is on time, and report how long
	///  the previous picture was held.
	public void shown(long nowNanos, long ptsMillis, double clockMillis)
	{
		// Only a forward step in timestamps adds a spacing; repeats and backward jumps are left
		// out.
		if (lastShownMillis != Long.MIN_VALUE && ptsMillis > lastShownMillis)
		{
			spacings[spacingAt] = ptsMillis - lastShownMillis;
			spacingAt = (spacingAt + 1) % spacings.length;
			spacingCount = Math.min(spacings.length, spacingCount + 1);
		}
		lastShownMillis = ptsMillis;
		// On time means the clock is at most 50 ms past the picture's timestamp, or ahead of it.
		if (!Double.isNaN(clockMillis) && clockMillis - ptsMillis <= ON_TIME_MILLIS)
		{
			catchingUp = false;
		}
		// `catchingUp` is updated just above, so the picture that ends catching up already has the
		// previous picture's hold measured, provided one was shown.
		double hold = anyShown && !catchingUp ? (nowNanos - shownAtNanos) / 1_000_000.0 : Double.NaN;
		metrics.shown(hold, frameMillis());
		shownAtNanos = nowNanos;
		anyShown = true;
	}

	/// The median spacing of the shown pictures, NaN before the first reading.
	public double frameMillis()
	{
		if (spacingCount == 0) return Double.NaN;
		System.arraycopy(spacings, 0, sorted, 0, spacingCount);
		Arrays.sort(sorted, 0, spacingCount);
		// For an even count this takes the upper middle; for example, with 4 spacings it takes
		// index 2.
		return sorted[spacingCount / 2];
	}
}
