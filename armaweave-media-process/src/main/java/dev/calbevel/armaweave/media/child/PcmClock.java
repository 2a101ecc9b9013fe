/*
 * Callers pass each input chunk to begin(), dropping it on false, then call stamp() per decoded
 * chunk, whose times advance from basePts by frames over rate. inEnd, the furthest input end,
 * drives both refusal and resync; reset() makes the next begin() start a fresh count.
 */
package dev.calbevel.armaweave.media.child;

/**
 * Restamps the PCM audio that comes out of the decoder: timestamps run on from the first
 * input chunk by the number of frames given out, and are resynchronised when the input skips
 * ahead. Chunks that arrive earlier than the last one and lie wholly inside what the input
 * already covered are refused.
 */
public final class PcmClock {

	private static final long UNKNOWN = Long.MIN_VALUE;
	/** the PTS of the last chunk taken */
	private long lastPts;
	private int lastRate;
	private boolean started;
	/** timestamp the generated PTS count from */
	private long basePts;
	/** frames given out since basePts */
	private long framesOut;
	/** the input's end so far, or UNKNOWN where a chunk had no duration */
	private long inEnd = UNKNOWN;

	/**
	 * Takes the next input chunk's timing. False when the chunk lies before the last one and
	 * inside what the input already covered, so it should be dropped.
	 */
	public boolean begin(long ptsNanos, long durationNanos) {
		// A refused chunk leaves every field untouched: with lastPts 100 ms and inEnd 140 ms, a
		// chunk at 80 ms lasting 20 ms ends at 100 ms and is refused.
		if (started && inEnd != UNKNOWN && durationNanos > 0
				&& ptsNanos < lastPts && ptsNanos + durationNanos <= inEnd) {
			return false;
		}
		lastPts = ptsNanos;
		if (!started) {
			started = true;
			basePts = ptsNanos;
			framesOut = 0;
			inEnd = Long.MIN_VALUE;
		} else if (inEnd != Long.MIN_VALUE
				&& durationNanos > 0 && ptsNanos - inEnd > durationNanos / 2) {
			// the input skipped ahead by more than half a chunk: restart the count at the new
			// input time, less what is still held, rounded to whole chunks
			long held = Math.max(0, inEnd - expected());
			// With 20 ms chunks, inEnd 1.00 s and expected 0.98 s, held is 20 ms, so a chunk at
			// 2.00 s sets basePts to 1.98 s, keeping held audio just ahead of it.
			basePts = ptsNanos - Math.round((double) held / durationNanos) * durationNanos;
			framesOut = 0;
		}
		// A chunk without duration makes inEnd unknown, disabling refusal and resync until a timed
		// chunk arrives.
		inEnd = (durationNanos > 0) ? Math.max(inEnd, ptsNanos + durationNanos) : Long.MIN_VALUE;
		return true;
	}

	/** the PTS the next frame given out would get */
	private long expected() {
		return lastRate <= 0 ? basePts
				: basePts + framesOut * 1_000_000_000L / lastRate;
	}

	public void reset() {
		started = false;
	}

	/** whether no frames were given out since the last start or resynchronisation */
	public boolean givenNothing() {
		return framesOut == 0;
	}

	/**
	 * The frames left after cutting {@code discardEndNanos} off the end.
	 */
	public static int trimmed(int frames, int rate, long discardEndNanos) {
		// 1024 frames at 48000 Hz with 10 ms cut lose 480 and keep 544; the min keeps the result
		// from going negative.
		return frames - (int) Math.min(frames, discardEndNanos * (long) rate / 1_000_000_000L);
	}

	/**
	 * The frames to cut off the front for {@code discardStartNanos}.
	 */
	public static int front(int frames, int rate, long discardStartNanos) {
		return (int) Math.min(frames, discardStartNanos * (long) rate / 1_000_000_000L);
	}

	/**
	 * Time of this chunk's first frame; the chunk's frames are counted as given out.
	 */
	public long stamp(int frames, int rate) {
		// rate must not be zero; 960 frames out at 48000 Hz from basePts 1 s stamps 1.02 s.
		long pts = basePts + framesOut * 1_000_000_000L / rate;
		framesOut += frames;
		lastRate = rate;
		return pts;
	}
}
