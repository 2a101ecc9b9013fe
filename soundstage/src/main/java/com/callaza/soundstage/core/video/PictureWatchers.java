/*
 * Keeps, for each picture, the players watching it, a replay allowance for each player and a cache
 * of recently sent pictures. request moves a player between viewing, kept and stopped. counted and
 * anyCounted report players that have been viewing, and not kept, for two seconds; unwatched
 * reports five minutes with nobody watching. Replay budgets earn replays and bytes over time and
 * outlive their player for two minutes after it leaves. dropExpired clears them, called through
 * sweep or forget. No method locks.
 */
package com.callaza.soundstage.core.video;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Who watches a picture, each player's replay budget, and the recent pictures kept for replays.
 */
public final class PictureWatchers {
	/**
	 * How far behind the play position pictures are kept.
	 */
	public static final long KEEP_BEHIND_MILLIS = 1_000L;
	/**
	 * How long a player must be viewing before it is counted.
	 */
	public static final long COUNT_AFTER_NANOS = 2_000_000_000L;
	/**
	 * How long nobody must have watched before the picture is unwatched.
	 */
	public static final long UNWATCHED_NANOS = 5 * 60_000_000_000L;

	/**
	 * The most replays that can be saved up.
	 */
	static final int REPLAY_BURST = 2;
	/**
	 * The time it takes to earn one replay.
	 */
	static final long REPLAY_INTERVAL_NANOS = 2_000_000_000L;
	/**
	 * The share of the live rate at which replay bytes are earned.
	 */
	public static final double REPLAY_SHARE = 0.25;
	/**
	 * The least rate at which replay bytes are earned.
	 */
	static final long REPLAY_FLOOR_BYTES_PER_SECOND = 64L * 1024;
	/**
	 * How long a budget is kept after it was last refilled or its player left.
	 */
	public static final long BUDGET_KEPT_NANOS = 2 * 60_000_000_000L;
	/**
	 * How often expired budgets are swept.
	 */
	static final long SWEEP_NANOS = 10_000_000_000L;

	/**
	 * The players watching.
	 */
	private final Map<UUID, Watcher> watching = new HashMap<>();
	/**
	 * The replay budget of each player.
	 */
	private final Map<UUID, Budget> budgets = new HashMap<>();
	/**
	 * When budgets were last swept.
	 */
	private long sweptNanos = Long.MIN_VALUE;
	/**
	 * Since when nobody has watched.
	 */
	private long emptySinceNanos = Long.MIN_VALUE;
	/**
	 * The pictures kept for replays.
	 */
	private final KeptGroup cache;

	public PictureWatchers() {
		this(new AtomicLong(), Long.MAX_VALUE);
	}

	/**
	 * Keeps pictures in a cache counted in {@code held}, up to {@code mostHeld}.
	 */
	public PictureWatchers(AtomicLong held, long mostHeld) {
		this.cache = new KeptGroup(held, mostHeld);
	}

	/**
	 * Records a player's watching state.
	 *
	 * @param player the player
	 * @param state its state
	 * @param nowNanos now
	 * @return {@code true} where the player started watching, or stopped watching
	 */
	public boolean request(UUID player, Watching state, long nowNanos) {
		Watcher watcher = watching.get(player);
		// Stopping is checked first, so it works whether or not the player is known. It returns
		// true only where the player was watching.
		if (state == Watching.STOPPED) {
			return removed(player, nowNanos);
		}
		if (watcher == null) {
			// An unknown player reporting kept is not added. Any other state adds it, with its
			// viewing clock starting now.
			if (state == Watching.KEPT) {
				return false;
			}
			watching.put(player, new Watcher(nowNanos));
			return true;
		}
		// Returning from kept to viewing restarts the viewing clock, so the player must again view
		// for COUNT_AFTER_NANOS before it is counted. A player already viewing keeps its start
		// time.
		if (state == Watching.VIEWING && watcher.kept) {
			watcher.viewingSince = nowNanos;
		}
		watcher.kept = state == Watching.KEPT;
		return false;
	}

	public boolean watching(UUID player) {
		return watching.containsKey(player);
	}

	public boolean kept(UUID player) {
		Watcher watcher = watching.get(player);
		return watcher != null && watcher.kept;
	}

	/**
	 * Whether the player has been viewing, and not kept, for {@link #COUNT_AFTER_NANOS}.
	 *
	 * @param nowNanos now
	 */
	public boolean counted(UUID player, long nowNanos) {
		Watcher watcher = watching.get(player);
		// Example: a player viewing since t is counted from t plus two seconds on, and not at all
		// while kept.
		return watcher != null && !watcher.kept && nowNanos - watcher.viewingSince >= COUNT_AFTER_NANOS;
	}

	/**
	 * Whether nobody has watched for {@link #UNWATCHED_NANOS}.
	 *
	 * @param nowNanos now
	 */
	public boolean unwatched(long nowNanos) {
		// MIN_VALUE means the empty period has not started. This keeps a fresh instance from
		// reading as unwatched until sweep or a removal sets the time.
		return watching.isEmpty() && emptySinceNanos != Long.MIN_VALUE && nowNanos - emptySinceNanos >= UNWATCHED_NANOS;
	}

	/**
	 * Whether any player is counted.
	 *
	 * @param nowNanos now
	 */
	public boolean anyCounted(long nowNanos) {
		for (Watcher watcher : watching.values()) {
			if (!watcher.kept && nowNanos - watcher.viewingSince >= COUNT_AFTER_NANOS) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the player from those watching.
	 *
	 * @param player the player
	 * @param nowNanos now
	 * @return {@code true} if it was watching
	 */
	private boolean removed(UUID player, long nowNanos) {
		if (watching.remove(player) == null) {
			return false;
		}
		if (watching.isEmpty()) {
			// Only the last departure starts the empty clock. A later watcher does not reset it,
			// so unwatched also checks isEmpty.
			emptySinceNanos = nowNanos;
		}
		return true;
	}

	/**
	 * Removes a player that left, and keeps its budget from now on for {@link #BUDGET_KEPT_NANOS}.
	 */
	public void forget(UUID player, long nowNanos) {
		removed(player, nowNanos);
		Budget left = budgets.get(player);
		if (left != null) {
			// Leaving pushes back expiry, since a budget expires two minutes after the later of
			// its last refill and its player's leaving.
			left.leftNanos = nowNanos;
		}
		dropExpired(nowNanos);
	}

	/**
	 * Drops expired budgets, at most once every {@link #SWEEP_NANOS}, and starts the time nobody has watched where it has not started yet.
	 *
	 * @param nowNanos now
	 */
	public void sweep(long nowNanos) {
		if (emptySinceNanos == Long.MIN_VALUE) {
			emptySinceNanos = nowNanos;
		}
		// Example: after a sweep at t, calls before t plus ten seconds return here. dropExpired
		// records the time of each sweep.
		if (sweptNanos != Long.MIN_VALUE && nowNanos - sweptNanos < SWEEP_NANOS) {
			return;
		}
		dropExpired(nowNanos);
	}

	private void dropExpired(long nowNanos) {
		sweptNanos = nowNanos;
		// A budget whose player is still watching is kept even when it has expired. mayReplay
		// replaces such a budget with a fresh one.
		budgets.entrySet().removeIf(budget -> !watching.containsKey(budget.getKey()) && budget.getValue().expired(nowNanos));
	}

	/**
	 * Whether the player may have a replay, counting no bytes.
	 *
	 * @param player the player
	 * @param nowNanos now
	 * @return {@code true} if the replay is allowed, and taken from the budget
	 */
	public boolean mayReplay(UUID player, long nowNanos) {
		return mayReplay(player, 0, nowNanos, 0);
	}

	/**
	 * Whether the player may have a replay of {@code bytes}, taking it from its budget where so. The first replay of a budget is not charged bytes.
	 *
	 * @param player the player
	 * @param bytes the bytes of the replay
	 * @param nowNanos now
	 * @param liveBytesPerSecond the live rate
	 * @return {@code true} if the replay is allowed, and taken from the budget
	 */
	public boolean mayReplay(UUID player, long bytes, long nowNanos, long liveBytesPerSecond) {
		Budget budget = budgets.get(player);
		// An expired budget is replaced rather than refilled, so a player returning after the keep
		// time starts again with REPLAY_BURST replays.
		if (budget == null || budget.expired(nowNanos)) {
			budget = new Budget(nowNanos);
			budgets.put(player, budget);
		}
		// Passing the replay's size as wanted lets the earned bytes grow up to it, but never past
		// the larger of it and what is already held.
		budget.refill(nowNanos, liveBytesPerSecond, bytes);
		if (budget.replays < 1.0) {
			return false;
		}
		// The first replay costs no bytes and marks the budget used; after that, each replay must
		// be covered by earned bytes. Example: a new budget has two replays; the first passes
		// free, and the second needs its bytes earned at 64 KiB a second or a quarter of the live
		// rate.
		if (budget.used && budget.bytes < bytes) {
			return false;
		}
		budget.replays -= 1.0;
		if (budget.used) {
			budget.bytes -= bytes;
		}
		budget.used = true;
		return true;
	}

	/**
	 * Keeps a picture that was sent.
	 *
	 * @param ptsMillis its presentation time
	 * @param keyframe whether it is a keyframe
	 * @param afterGap whether it follows a gap
	 * @param data its data
	 */
	public void sent(long ptsMillis, boolean keyframe, boolean afterGap, byte[] data) {
		cache.add(ptsMillis, keyframe, afterGap, data);
	}

	/**
	 * Keeps pictures from {@link #KEEP_BEHIND_MILLIS} before {@code positionMillis} on.
	 *
	 * @param positionMillis the play position
	 */
	public void keepFrom(long positionMillis) {
		cache.keepFrom(positionMillis, KEEP_BEHIND_MILLIS);
	}

	/**
	 * Drops the kept pictures.
	 */
	public void dropPictures() {
		cache.clear();
	}

	/**
	 * The kept pictures.
	 */
	public List<KeptGroup.Picture> pictures() {
		return cache.pictures();
	}

	/**
	 * Forgets every watcher, budget and kept picture.
	 */
	public void clear() {
		watching.clear();
		budgets.clear();
		dropPictures();
	}

	/**
	 * One player watching.
	 */
	private static final class Watcher {
		/**
		 * Since when it has been viewing.
		 */
		long viewingSince;
		boolean kept;

		Watcher(long nowNanos) {
			this.viewingSince = nowNanos;
		}
	}

	/**
	 * One player's replay budget, as replays and bytes earned over time.
	 */
	private static final class Budget {
		/**
		 * Starts full at REPLAY_BURST and refills at one replay every two seconds, never above the
		 * burst.
		 */
		double replays = REPLAY_BURST;
		/**
		 * The bytes earned for replays.
		 */
		double bytes;
		/**
		 * Whether a replay was taken from it yet.
		 */
		boolean used;
		/**
		 * When it was last refilled.
		 */
		long refilledNanos;
		/**
		 * When its player last left.
		 */
		long leftNanos;

		Budget(long nowNanos) {
			this.refilledNanos = nowNanos;
			this.leftNanos = nowNanos;
		}

		boolean expired(long nowNanos) {
			return nowNanos - Math.max(refilledNanos, leftNanos) >= BUDGET_KEPT_NANOS;
		}

		/**
		 * Adds what was earned since the last refill.
		 *
		 * @param nowNanos now
		 * @param liveBytesPerSecond the live rate
		 * @param wanted the bytes wanted; bytes are earned up to at least this
		 */
		void refill(long nowNanos, long liveBytesPerSecond, long wanted) {
			long elapsed = nowNanos - refilledNanos;
			// Where no time has passed, or the clock went backwards, nothing is earned and the
			// refill time is left as it is.
			if (elapsed <= 0) {
				return;
			}
			replays = Math.min(REPLAY_BURST, replays + (double) elapsed / REPLAY_INTERVAL_NANOS);
			double rate = Math.max(REPLAY_FLOOR_BYTES_PER_SECOND, liveBytesPerSecond * REPLAY_SHARE);
			// Example: at a live rate of 400000 bytes a second, the earning rate is max(65536,
			// 100000) = 100000. After half a second, with 0 held and 80000 wanted, bytes become
			// min(80000, 50000) = 50000. Nothing builds up past the larger of held and wanted.
			bytes = Math.min(Math.max(bytes, wanted), bytes + rate * elapsed / 1_000_000_000d);
			refilledNanos = nowNanos;
		}
	}
}
