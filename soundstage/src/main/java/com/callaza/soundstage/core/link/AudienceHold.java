/*
 * Tracks listeners with the tick each was last passed, and publishes an immutable snapshot of them
 * for readers. Writers call pass as listeners are seen and call prune once per tick. Only prune
 * and clear replace the snapshot, so a listener added by pass is not visible in view until the
 * next prune.
 */
package com.callaza.soundstage.core.link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Holds an audience across ticks: a listener stays held for {@link #HOLD_TICKS} after it was last
 * passed, unless it is found gone sooner.
 *
 * <p>{@link #view()} is the snapshot reads go through; it is replaced only by {@link #prune} when
 * membership changed, or by {@link #clear()}.
 *
 * @param <P> the listener handle
 */
public final class AudienceHold<P> {
	/** How long an unrefreshed listener stays held, in ticks. */
	public static final int HOLD_TICKS = 40;

	private final List<P> held = new ArrayList<>();
	private long[] passedAt = new long[8];

	/**
	 * volatile so a reader on another thread sees the latest published set; a published set is
	 * never modified afterwards.
	 */
	private volatile Set<P> view = Set.of();
	private boolean changed;

	/** The audience to serve from. */
	public Set<P> view() {
		return view;
	}

	public int size() {
		return held.size();
	}

	/** Passes a listener: refreshed if held, added otherwise. */
	public void pass(P listener, long tick) {
		int at = indexOf(listener);
		if (at >= 0) {
			passedAt[at] = tick;
			return;
		}
		// Parallel arrays so a refresh writes one long rather than allocating anything.
		if (held.size() == passedAt.length) {
			passedAt = Arrays.copyOf(passedAt, passedAt.length * 2);
		}
		passedAt[held.size()] = tick;
		held.add(listener);
		changed = true;
	}

	/**
	 * Drops listeners not passed within the hold, or found gone. Republishes the view only if
	 * membership changed since the last publish.
	 */
	public void prune(long tick, Predicate<P> gone) {
		for (int i = held.size() - 1; i >= 0; i--) {
			// Example: a listener passed at tick 100 survives prunes up to tick 139 and is dropped
			// at tick 140.
			if (tick - passedAt[i] >= HOLD_TICKS || gone.test(held.get(i))) {
				int last = held.size() - 1;
				// Swapping with the last entry makes each removal constant time, and walking from
				// the end means the moved entry was already checked; the order of held, and so of
				// the next view, is not kept.
				held.set(i, held.get(last));
				passedAt[i] = passedAt[last];
				held.remove(last);
				changed = true;
			}
		}
		if (!changed) {
			return;
		}
		changed = false;
		view = held.isEmpty() ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(held));
	}

	/** Drops everything at once. */
	public void clear() {
		held.clear();
		changed = false;
		view = Set.of();
	}

	private int indexOf(P listener) {
		for (int i = 0; i < held.size(); i++) {
			// Identity, not equals: two equal handles that are distinct objects are held
			// separately.
			if (held.get(i) == listener) {
				return i;
			}
		}
		return -1;
	}
}
