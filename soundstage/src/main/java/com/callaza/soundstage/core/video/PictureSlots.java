/*
 * Counts picture slots by holder: each holder takes at most one slot, and releasing it frees the
 * slot for others. Both take methods grant at once to a holder already present, so repeated calls
 * never use a second slot. Every method locks on the instance, so the membership check and the add
 * happen together.
 */
package com.callaza.soundstage.core.video;

import java.util.HashSet;
import java.util.Set;

/**
 * The picture slots taken, one for each holder until it is released.
 */
public final class PictureSlots {
	/**
	 * Membership follows the holders' equals and hashCode.
	 */
	private final Set<Object> holders = new HashSet<>();

	/**
	 * Takes a slot for {@code holder}, unless {@code limit} slots are already taken.
	 *
	 * @param holder what takes the slot
	 * @param limit the most slots, or not positive for no limit
	 * @return {@code true} where it holds a slot now
	 */
	public synchronized boolean take(Object holder, int limit) {
		if (holders.contains(holder)) {
			return true;
		}
		// Example: with limit 3 and three holders present, a fourth is refused, while any of the
		// three still gets true above.
		if (limit > 0 && holders.size() >= limit) {
			return false;
		}
		holders.add(holder);
		return true;
	}

	/**
	 * Takes a slot for {@code holder} where {@code admission} admits it; a holder that already has one is admitted at once.
	 *
	 * @param holder what takes the slot
	 * @param ceiling the ceiling handed to {@code admission}
	 * @param admission what decides
	 * @param nowNanos now
	 * @param wish what is wished for
	 * @param room the room to decide by
	 * @return the answer
	 */
	public synchronized PictureAdmission.Answer take(Object holder, int ceiling, PictureAdmission admission, long nowNanos, PicturePressure.Wish wish, PictureAdmission.Room room) {
		if (holders.contains(holder)) {
			return new PictureAdmission.Answer(PictureAdmission.Kind.ADMITTED, null);
		}
		// The current count is handed to admission, and the holder is added only on an admitted
		// answer, under the same lock.
		PictureAdmission.Answer answer = admission.decide(holders.size(), ceiling, nowNanos, wish, room);
		if (answer.admitted()) {
			holders.add(holder);
		}
		return answer;
	}

	/**
	 * Whether {@code holder} holds a slot not yet released.
	 */
	public synchronized boolean holds(Object holder) {
		return holders.contains(holder);
	}

	/**
	 * Frees the slot of {@code holder}.
	 *
	 * @param holder what took it
	 */
	public synchronized void release(Object holder) {
		holders.remove(holder);
	}

	/**
	 * How many slots are taken.
	 */
	public synchronized int taken() {
		return holders.size();
	}
}
