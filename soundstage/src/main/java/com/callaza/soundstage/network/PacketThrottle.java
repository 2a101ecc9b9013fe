/*
 * Rate-limits client packets per player and per slot, where a slot is a packet kind plus a long
 * sub-key. Each player gets a Clocks object in CLOCKS on first use, and its synchronized methods
 * guard both of its maps. tryAcquire either admits a packet or refuses it. acquireOrHoldLatest
 * instead parks the newest Runnable and schedules one retry on the shared RETRY thread. forget
 * discards a player's state when they leave.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.platform.network.PlayerBudgets;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Per-player rate limit for high-frequency client packets.
 *
 * <p>Every limited packet claims one window. Cadence packets never {@linkplain
 * #tryAcquire stack}: a refusal is silent and the client simply sends the next
 * value. Packets whose newest request cannot be re-created by the next client
 * value instead use {@linkplain #acquireOrHoldLatest bounded latest-state delay}.</p>
 *
 * <p>The clocks are per player. State is pruned when they leave; stale-window
 * sweeping is just a safety net, and {@link #MAX_CLOCKS_PER_PLAYER} caps both the
 * accepted map and the pending-send map.</p>
 */
public final class PacketThrottle {

	/** Minimum gap between two accepted packets of one slot. */
	static final long MIN_INTERVAL_MS = 250L;

	/** Cooldown clock. One for each independently meaningful packet. */
	public enum Kind {
		SUBTITLE_CHOICE, SUBTITLE_LANGUAGE, FIT_MODE, VIDEO_STATS_REQUEST,
		SPEAKER_SETTING, PORTABLE_USE, PORTABLE_HANDOFF
	}

	/** Bound for distinct accepted and held slots. */
	static final int MAX_CLOCKS_PER_PLAYER = 64;

	/** One cooldown slot: a packet kind plus a sub-key. */
	private record Slot(Kind kind, long sub) {}

	/** Cooldown clocks for one player. */
	private static final class Clocks {
		/** Last-accepted time per slot, in milliseconds. */
		private final Map<Slot, Long> acceptedAt = new HashMap<>();
		/** Newest held action per slot; a slot is here exactly while its retry is queued. */
		private final Map<Slot, Runnable> held = new HashMap<>();

		synchronized boolean tryAcquire(Slot slot, long nowMillis) {
			Long previous = acceptedAt.get(slot);
			// Example: if a slot was accepted at 1000, a request at 1200 is refused because 200 <
			// 250. A request at 1250 is admitted and becomes the new timestamp.
			if (previous != null && nowMillis - previous < MIN_INTERVAL_MS) return false;
			// Only a new slot can grow the map, so the cap is checked just then. An existing slot
			// past its cooldown is simply overwritten.
			if (previous == null && acceptedAt.size() >= MAX_CLOCKS_PER_PLAYER) {
				// Prune only when acquisition genuinely needs room. Rejections
				// due to cooldown must stay O(1) under churn.
				acceptedAt.values().removeIf(at -> nowMillis - at >= MIN_INTERVAL_MS);
				// If every tracked slot is still inside its window, the new slot is refused rather
				// than evicting a live one.
				if (acceptedAt.size() >= MAX_CLOCKS_PER_PLAYER) return false;
			}
			acceptedAt.put(slot, nowMillis);
			return true;
		}

		/**
		 * A closed window defers the caller's newest action. Only one retry is
		 * queued per slot, and at most {@link #MAX_CLOCKS_PER_PLAYER} slots are held.
		 * Returns the wake-up delay, or -1 when no new retry needs scheduling.
		 */
		synchronized long hold(Slot slot, long nowMillis, Runnable again) {
			if (held.containsKey(slot)) { // still queued: newest action wins
				held.put(slot, again);
				return -1L;
			}
			if (held.size() >= MAX_CLOCKS_PER_PLAYER) return -1L; // drop new work; existing latest state stands
			held.put(slot, again);
			Long last = acceptedAt.get(slot);
			// The retry waits until the slot's window reopens. For example, last accepted 1000 and
			// now 1100 gives 1000 + 250 - 1100 = 150 ms. A slot with no accepted time gets 0; that
			// case arises when tryAcquire refused only because the map was full.
			return last == null ? 0L : Math.max(0L, last + MIN_INTERVAL_MS - nowMillis);
		}

		synchronized Runnable release(Slot slot) {
			// Removing the entry reopens the slot for hold, so a later refusal schedules a fresh
			// retry.
			return held.remove(slot);
		}

		synchronized void dropHeld() {
			held.clear();
		}
	}

	/**
	 * Keyed by player UUID. Entries appear on first use and are removed only through forget.
	 */
	private static final Map<UUID, Clocks> CLOCKS = new ConcurrentHashMap<>();
	private static final ScheduledExecutorService RETRY = DaemonThreads.singleScheduled("Soundstage-Packet-Throttle");

	/** Drops a player's clocks when they leave. */
	static {
		PlayerBudgets.forgetOnLeave(PacketThrottle::forget);
	}

	private PacketThrottle() {}

	/** May this player send this kind once more, right now? */
	public static boolean tryAcquire(Kind kind, UUID player, long nowMillis) {
		return tryAcquire(kind, player, 0L, nowMillis);
	}

	/** Variant with a sub-key, so slots of one kind cool down independently. */
	static boolean tryAcquire(Kind kind, UUID player, long sub, long nowMillis) {
		return CLOCKS.computeIfAbsent(player, id -> new Clocks()).tryAcquire(new Slot(kind, sub), nowMillis);
	}

	/**
	 * Like {@link #tryAcquire}, but a closed window *delays* the caller's work to
	 * the slot's next opening instead of discarding it; only the newest held work
	 * runs then. Returns whether the work may run now.
	 */
	static boolean acquireOrHoldLatest(Kind kind, UUID player, long nowMillis, Runnable again) {
		return acquireOrHoldLatest(kind, player, 0L, nowMillis, again);
	}

	/** Latest-state variant with a sub-key. */
	static boolean acquireOrHoldLatest(Kind kind, UUID player, long sub, long nowMillis, Runnable again) {
		Clocks own = CLOCKS.computeIfAbsent(player, id -> new Clocks());
		Slot slot = new Slot(kind, sub);
		// When the window is open, the caller runs its own work immediately, and any older held
		// work for the slot is discarded so it cannot run after the newer action.
		if (own.tryAcquire(slot, nowMillis)) {
			own.release(slot);
			return true;
		}
		long wait = own.hold(slot, nowMillis, again);
		// A wait of -1 from hold means a retry is already queued or the hold cap is full, so
		// nothing is scheduled. The extra millisecond keeps the retry from firing just before the
		// window reopens.
		if (wait >= 0L) RETRY.schedule(() -> {
			// Releasing before running lets a refusal inside the held work queue a new retry
			// instead of only replacing itself. After forget, dropHeld has emptied the map, so
			// release returns null and the retry does nothing.
			Runnable held = own.release(slot);
			if (held != null) held.run();
		}, wait + 1L, TimeUnit.MILLISECONDS);
		return false;
	}

	/** One-shot delayed job on the same daemon thread as the hold retries. */
	static void later(long delayNanos, Runnable task) {
		RETRY.schedule(task, delayNanos, TimeUnit.NANOSECONDS);
	}

	/** Player left the server: drop their clocks (and any queued retries with them). */
	static void forget(UUID player) {
		// Removing the entry first means later packets get fresh Clocks. Already scheduled retries
		// still point at the old object, whose held map dropHeld then empties.
		Clocks own = CLOCKS.remove(player);
		if (own != null) own.dropHeld();
	}
}
