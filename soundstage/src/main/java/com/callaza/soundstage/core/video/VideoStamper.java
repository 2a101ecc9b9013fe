/*
 * Turns 90 kHz PTS into millisecond stamps on the audio's clock. Pictures are held until the first
 * audio sets anchorPts. From then on, each picture's ticks add a signed 33-bit difference from the
 * previous picture, the first measured from the anchor, and its stamp is startMillis + 15 +
 * ticks/90. Until a stamp reaches startMillis, pictures gather in a pre-roll that begins at the
 * latest keyframe, and the first picture at or past the start releases it unless that picture is
 * itself a keyframe. Audio calls also track where the heard audio ends.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;

/**
 * Stamps video access units with presentation times on the audio's clock, in milliseconds from
 * {@code startMillis}.
 *
 * <p>Pictures wait until the first audio anchors the clock, and times are followed across the
 * wrap-around of the 33-bit PTS.
 */
public final class VideoStamper implements RunListener {


	/** The most pictures held while waiting for the first audio. */
	public static final int MAX_HELD = 120;

	/** The most pictures held from before the start, waiting for it. */
	public static final int MAX_PRE_ROLL = 600;

	/** How much later pictures are stamped than their audio, for the AAC decoder's delay. */
	public static final long AAC_DECODER_DELAY_MILLIS = 5 + 10;

	/** The wrap-around of a 33-bit PTS in 90 kHz ticks. */
	private static final long WRAP = 1L << 33;

	/** One ADTS frame of 1024 samples at 48 kHz, in 90 kHz ticks. */
	static final long ADTS_FRAME_TICKS = 1024L * 90_000 / 48_000;

	private final long startMillis;
	private final Output output;

	/** Pictures that arrived before the first audio. */
	private final ArrayDeque<VideoAccessUnit> held = new ArrayDeque<>();
	private int dropped;

	/** Pictures from before the start, kept from the latest keyframe on so decoding can begin there. */
	private final ArrayDeque<VideoAccessUnit> preRoll = new ArrayDeque<>();
	private final ArrayDeque<Long> preRollStamps = new ArrayDeque<>();
	private boolean started;


	private boolean anchored;
	private long anchorPts;

	private boolean measuring;
	private long lastPts;
	private long lastTicks;

	private long lastAudioPts;
	private long lastAudioTicks;

	/** Where the audio heard so far ends, in ticks from the first audio. */
	private long audioEndTicks;

	/** The held pictures were all dropped, so nothing is held until a keyframe. */
	private boolean seekingKeyframe;

	public VideoStamper(long startMillis, Output output) {
		this.startMillis = startMillis;
		this.output = output;
	}

	@Override
	public void onVideo(VideoAccessUnit unit) {
		if (!anchored) {
			// Full: drop the oldest group to make room.
			if (held.size() == MAX_HELD) dropOldestGroup();
			// After a drop emptied the hold, only a keyframe can start it again.
			if (seekingKeyframe && !unit.keyframe()) {
				dropped++;
				return;
			}
			seekingKeyframe = false;
			held.add(unit);
			return;
		}
		emit(unit);
	}

	@Override
	public void onAudio(long pts90k, int adtsFrameCount) {
		// Audio ticks count from the first audio, across the wrap.
		long ticks = anchored ? lastAudioTicks + signed33(pts90k - lastAudioPts) : 0;
		lastAudioPts = pts90k;
		lastAudioTicks = ticks;
		// The first audio at ticks 0 with 2 frames ends at 3,840 ticks, so audioMillis is 42.
		audioEndTicks = Math.max(audioEndTicks, ticks + (long) adtsFrameCount * ADTS_FRAME_TICKS);

		if (anchored) return;
		// The first audio anchors the clock and releases what was held.
		anchored = true;
		anchorPts = pts90k;

		while (!held.isEmpty()) emit(held.poll());
	}

	/** How many pictures were dropped. */
	public int dropped() {
		return dropped;
	}

	/** Whether any audio has arrived. */
	public boolean heardAudio() {
		return anchored;
	}

	/** How far the audio heard so far runs, in milliseconds from the first audio. */
	public long audioMillis() {
		return Math.floorDiv(audioEndTicks, 90);
	}

	/** Drops the oldest held picture and the rest of its group, up to the next keyframe. */
	private void dropOldestGroup() {
		held.poll();
		dropped++;
		while (!held.isEmpty()) {
			if (held.peek().keyframe()) break;
			held.poll();
			dropped++;
		}
		// Waiting for a keyframe begins only when the drop left nothing held.
		seekingKeyframe = held.isEmpty();
	}

	private void emit(VideoAccessUnit unit) {
		long pts = unit.pts90k();
		// The running sum follows the wrap one difference at a time, and pictures before the
		// anchor come out negative.
		lastTicks = measuring ? lastTicks + signed33(pts - lastPts) : signed33(pts - anchorPts);
		lastPts = pts;
		measuring = true;

		// With startMillis 1,000 and 9,000 ticks the stamp is 1,115. At −2,000 ticks, floorDiv
		// gives −23 and a stamp of 992, which goes to the pre-roll.
		long stamp = startMillis + AAC_DECODER_DELAY_MILLIS + Math.floorDiv(lastTicks, 90);

		if (!started) {
			if (stamp < startMillis) {
				// A keyframe makes what came before it unnecessary.
				if (unit.keyframe()) {
					dropped += preRoll.size();
					preRoll.clear();
					preRollStamps.clear();
				}
				// Nothing before the first keyframe can be decoded.
				if (!unit.keyframe() && preRoll.isEmpty()) {
					dropped++;
					return;
				}
				// When full, every pre-roll picture and this one are dropped; later non-keyframes
				// are then dropped until a keyframe arrives.
				if (preRoll.size() == MAX_PRE_ROLL) {
					// Too many before the start: drop them all.
					dropped += preRoll.size() + 1;
					preRoll.clear(); preRollStamps.clear();
					return;
				}
				preRoll.add(unit);
				preRollStamps.add(stamp);
				return;
			}

			started = true;
			// Starting on a keyframe needs no pre-roll; otherwise the pre-roll goes first so this picture decodes.
			if (unit.keyframe()) dropped += preRoll.size();
			else while (!preRoll.isEmpty()) send(preRollStamps.poll(), preRoll.poll());
			preRoll.clear();
			preRollStamps.clear();
		}

		send(stamp, unit);
	}

	private void send(long stamp, VideoAccessUnit unit) {
		output.stamped(stamp, unit);
	}

	/** A difference of two 33-bit PTS values, as a signed value. */
	private static long signed33(long delta) {
		// A delta of −100 masks to 2^33 − 100, which is at least 2^32, so it returns −100.
		long d = delta & (WRAP - 1);
		return d >= (1L << 32) ? d - WRAP : d;
	}

	public interface Output {
		/** Takes one picture and its stamp, in milliseconds. */
		void stamped(long stamp, VideoAccessUnit unit);
	}
}
