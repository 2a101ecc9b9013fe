/*
 * Chooses each returned frame's PTS; one non-increasing library timestamp, a repeat included,
 * switches to pending input timestamps until reset(), so 40 after 40 already switches.
 */
package dev.calbevel.armaweave.media.child;

/**
 * Which timestamp goes on a frame the library returned.
 *
 * <p>While the library's own timestamps keep increasing they are used as they are. Once one
 * does not, the frames are taken to come back out of order, and from then on each frame gets
 * the earliest pending input timestamp instead.</p>
 */
final class PictureTimes {
	private long last = Long.MIN_VALUE;
	private boolean sorted;

	long stamp(long own, Durations pending) {
		if (own <= last) {
			sorted = true;
		}
		last = own;
		return sorted ? pending.earliest(own) : own;
	}

	void reset() {
		last = Long.MIN_VALUE;
		sorted = false;
	}
}
