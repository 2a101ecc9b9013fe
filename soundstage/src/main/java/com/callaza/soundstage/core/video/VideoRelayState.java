/*
 * Relays one track's video units to players. A track is attached together with a position
 * supplier, and begin opens a Run with a fresh generation. accept queues units within bounds on
 * count, bytes, span and a counter shared with other relays, shedding whole groups when over.
 * poll, called repeatedly, emits pending stops, starts for new audience members, replays of kept
 * pictures to viewers who begin watching, due pictures filtered by the gate and the keyframe
 * chain, and clock updates. It ends a finished run once it has drained. Every public method locks
 * on the relay.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * Relays one track's video access units to the players in its audience.
 *
 * <p>Units are queued and sent as the playback position comes within {@link #LOOKAHEAD_MILLIS} of
 * them, and clock updates keep the players in step with the position.
 */
public final class VideoRelayState<V> {
	/** How far ahead of the playback position pictures are sent. */
	public static final long LOOKAHEAD_MILLIS = 600;
	/** How often a clock update is sent. */
	public static final long CLOCK_INTERVAL_NANOS = 500_000_000;
	/** The longest span of presentation time the queue holds. */
	public static final long MAX_QUEUED_MILLIS = 20_000;
	/** The most units the queue holds. */
	static final int MAX_QUEUED_UNITS = 1_800;
	/** The most bytes the queue holds. */
	static final long MAX_QUEUED_BYTES = 6L << 20 << 4;
	/** The most bytes all relays on the server hold between them, queued and kept. */
	public static final long MAX_SERVER_HELD_BYTES = 256 << 20;
	/**
	 * Shared by every relay built with the public constructor and by their PictureWatchers, so
	 * queued and kept bytes count together.
	 */
	private static final AtomicLong SERVER_HELD = new AtomicLong();

	/** What a {@link Send} tells its players. */
	public enum Kind { START, FRAME, CLOCK, STOP }

	/** One message, to which players. */
	public record Send<P>(Kind kind, int generation, long millis, boolean flag, byte[] data, List<P> to) {}

	/** What became of a unit offered to {@link #accept}. */
	public enum Accepted {
		/** Queued, to be sent as its time comes. */
		QUEUED,
		/** Not for the current run; dropped. */
		IGNORED,
		/** Larger than the largest unit this relay takes; dropped. */
		TOO_LARGE
	}

	/** The payload of messages that carry no data. */
	private static final byte[] NONE = new byte[0];

	/**
	 * Static, so each Run in the process takes the next number, and a new run's sends carry a
	 * generation no earlier run used.
	 */
	private static final AtomicInteger GENERATIONS = new AtomicInteger();

	/** Decides, per player, what video may be sent to them. */
	public interface Gate<V> {
		/** Lets everything through. */
		Gate<Object> OPEN = new Gate<>() {
			@Override public boolean send(Object player, int bytes, long nowNanos, boolean kept) { return true; }
			@Override public boolean replay(Object player, long bytes, long nowNanos) { return true; }
			@Override public boolean decodes(Object player) { return true; }
		};

		/**
		 * Whether one more picture may be sent to the player.
		 *
		 * <p>A refusal leaves the player waiting for the next keyframe.
		 */
		boolean send(V player, int bytes, long nowNanos, boolean kept);

		/** Whether the player decodes video at all. */
		boolean decodes(V player);

		/** Whether the kept pictures, {@code bytes} of them, may be replayed to a player who starts watching. */
		boolean replay(V player, long bytes, long nowNanos);
	}

	private final int maxUnitBytes;
	private final BooleanSupplier paused;
	private final Function<? super V, UUID> idOf;
	private final PictureWatchers watchers;
	private Gate<? super V> gate = Gate.OPEN;
	private Object attached;
	private LongSupplier position;
	/** Bytes held across relays sharing the budget, counted together with the watchers. */
	private final AtomicLong held;
	private final long mostHeld;

	/** Bytes sent since {@link #rateSince}, to measure the live rate. */
	private long rateBytes;
	/**
	 * Long.MIN_VALUE marks that no rate window has started; measureRate checks for it.
	 */
	private long rateSince = Long.MIN_VALUE;
	private long liveBytesPerSecond;

	/**
	 * Null without a run; replaced by begin, cleared by closeRun or when a finished run drains in
	 * poll.
	 */
	private VideoRelayState<V>.Run run;
	/**
	 * closeRun can run outside poll, so its STOP waits here until the next poll or close hands it
	 * out.
	 */
	private final List<Send<V>> pendingStops = new ArrayList<>();
	private boolean closed;

	/** Holds against the server-wide budget. */
	public VideoRelayState(int maxUnitBytes, BooleanSupplier paused, Function<? super V, UUID> idOf) {
		this(maxUnitBytes, paused, idOf, SERVER_HELD, MAX_SERVER_HELD_BYTES);
	}

	/** Holds against {@code held}, up to {@code mostHeld}. */
	VideoRelayState(int maxUnitBytes, BooleanSupplier paused, Function<? super V, UUID> idOf, AtomicLong held, long mostHeld) {
		this.maxUnitBytes = maxUnitBytes;
		this.paused = paused;
		this.idOf = idOf;
		this.held = held;
		this.mostHeld = mostHeld;
		// Given the same counter and limit, so kept pictures and queued units compete for one
		// budget.
		this.watchers = new PictureWatchers(held, mostHeld);
	}

	/** Sets the gate; null opens it. */
	public synchronized void gate(Gate<? super V> gate) {
		this.gate = gate == null ? Gate.OPEN : gate;
	}

	/** The rate pictures are sent at, averaged over one-second windows. */
	public synchronized long liveBytesPerSecond() {
		return liveBytesPerSecond;
	}

	/**
	 * Records what a player says about watching.
	 *
	 * @return false once closed, otherwise the watchers' answer
	 */
	public synchronized boolean watch(UUID player, Watching state, long nowNanos) {
		if (closed) return false;
		return watchers.request(player, state, nowNanos);
	}

	public synchronized boolean counted(UUID player, long nowNanos) {
		return watchers.counted(player, nowNanos);
	}

	public synchronized boolean unwatched(long nowNanos) {
		return watchers.unwatched(nowNanos);
	}

	public synchronized boolean anyCounted(long nowNanos) {
		return watchers.anyCounted(nowNanos);
	}

	/** The current run's {@link Send#generation}, or -1 without one. */
	public synchronized int generation() {
		return run == null ? -1 : run.generation;
	}

	/** Forgets what a player said about watching. */
	public synchronized void forgetWatcher(UUID player, long nowNanos) {
		watchers.forget(player, nowNanos);
	}

	/** Attaches a track and its playback position, ending any run. */
	public synchronized void attach(Object track, LongSupplier position) {
		if (closed) return;
		// Any current run ends here and its STOP goes to pendingStops.
		closeRun();
		this.attached = track;
		this.position = position;
	}

	/**
	 * Detaches the track.
	 *
	 * @param reclaimed whether to keep the run, frozen at its position, rather than ending it
	 */
	public synchronized void detach(Object track, boolean reclaimed) {
		// Compared by identity, so a track that was already replaced cannot detach its successor.
		if (closed || track != attached) return;
		attached = null;
		position = null;
		if (run == null) return;
		// A voided run is never kept. Frozen stops poll from reading position, which is now null.
		if (reclaimed && !run.voided) {
			// Keep the run and its viewers, with nothing queued and the position no longer read.
			run.frozen = true;
			// With an empty queue, a finished run would be stopped by poll; clearing the flag
			// keeps it alive.
			run.finished = false;
			clearQueue(run);
		} else {
			closeRun();
		}
	}

	/** The track is seeking: nothing queued or kept is sent any more. */
	public synchronized void seeking(Object track) {
		if (closed || track != attached || run == null) return;
		// Voided makes accept and end ignore the run and makes poll return after starting
		// arrivals; dropping the watchers' pictures leaves nothing to replay.
		run.voided = true;
		clearQueue(run);
		watchers.dropPictures();
	}

	/** Ends the run of the attached track. */
	public synchronized void abandon(Object track) {
		if (closed || track != attached) return;
		closeRun();
	}

	/** Detaches whatever is attached and ends its run. */
	public synchronized void endPicture() {
		if (closed) return;
		attached = null;
		position = null;
		closeRun();
	}

	/** Starts a new run of the attached track at {@code startMillis}. */
	public synchronized void begin(Object track, int trackGeneration, long startMillis) {
		if (closed || track != attached) return;
		// The old run is replaced without a STOP; its queued bytes go back to the shared counter.
		// The new run has no viewers, so the next poll sends START to the whole audience.
		if (run != null) clearQueue(run);
		// The pause state is read now, so poll sends a clock when it first differs.
		run = new Run(trackGeneration, startMillis, paused.getAsBoolean());
		watchers.dropPictures();
	}

	/**
	 * Queues one unit of the current run.
	 *
	 * @return what became of it
	 */
	public synchronized Accepted accept(Object track, int trackGeneration, long ptsMillis, boolean keyframe, byte[] unit) {
		VideoRelayState<V>.Run run = this.run;
		// Units from another track generation, or after seeking or end, are refused without
		// touching the queue.
		if (closed || track != attached || run == null || run.trackGeneration != trackGeneration || run.voided || run.finished) {
			return Accepted.IGNORED;
		}
		if (unit.length > this.maxUnitBytes) {
			// Only the first refused unit's size is recorded; the count keeps rising.
			if (tooLarge++ == 0) firstTooLargeBytes = unit.length;
			// The next unit follows a gap.
			run.gapPending = true;
			return Accepted.TOO_LARGE;
		}
		// The unit inherits any pending gap, which is then cleared.
		run.queue.add(new Unit(ptsMillis, keyframe, unit, run.gapPending));
		run.gapPending = false;
		run.queuedBytes += unit.length;
		// The shared counter rises before the bound check, so overBound sees this unit too.
		held.addAndGet(unit.length);
		while (run.overBound()) shedOldestGroup(run);
		return Accepted.QUEUED;
	}

	/** Marks the run finished; it stops once its queue has been sent and the position has passed it. */
	public synchronized void end(Object track, int trackGeneration) {
		VideoRelayState<V>.Run run = this.run;
		// A voided run is never marked finished.
		if (closed || track != attached || run == null || run.trackGeneration != trackGeneration || run.voided) return;
		run.finished = true;
	}

	/** Whether there is a run to send to. */
	public synchronized boolean wantsAudience() {
		return !closed && run != null;
	}

	/**
	 * Adds what is due to {@code out}: stops, starts for new viewers, pictures and clock updates.
	 *
	 * @param audience the players who should receive this relay
	 */
	public synchronized void poll(long nowNanos, Collection<? extends V> audience, List<Send<V>> out) {
		// Stops of ended runs go first.
		out.addAll(pendingStops);
		// The watchers are swept on every poll, even with no run.
		pendingStops.clear();
		watchers.sweep(nowNanos);

		VideoRelayState<V>.Run run = this.run;
		if (closed || run == null) return;
		// A voided or frozen run keeps the last position it read.
		if (!run.voided && !run.frozen) run.position = position.getAsLong();

		// Drop viewers who left the audience and start the ones who joined it.
		run.viewers.keySet().retainAll(audience);
		// All arrivals share one START, and the clock is forced so they learn the position on this
		// poll.
		List<V> arrivals = new ArrayList<>();
		for (V player : audience) {
			if (!run.viewers.containsKey(player)) {
				run.viewers.put(player, new Viewer());
				arrivals.add(player);
			}
		}
		if (!arrivals.isEmpty()) {
			out.add(new Send<>(Kind.START, run.generation, 0, false, NONE, arrivals));
			run.clockDue = true;
		}

		// A voided run still tracks its audience and starts arrivals, but sends no pictures or
		// clocks until begin or an ending call replaces it.
		if (run.voided) return;

		startWatchers(run, nowNanos, out);
		sendDuePictures(run, nowNanos, out);
		watchers.keepFrom(run.position);
		// The rate covers units taken from the queue whether or not any viewer received them.
		measureRate(nowNanos);

		boolean isPaused = paused.getAsBoolean();
		if (isPaused != run.wasPaused) {
			run.wasPaused = isPaused;
			run.clockDue = true;
		}
		// Compared as a difference, so a wrapping nanosecond clock still works. A clock sent at t
		// is next due at t + 500 ms unless something forces one sooner.
		if (run.clockDue || nowNanos - run.nextClockNanos >= 0) {
			run.clockDue = false;
			run.nextClockNanos = nowNanos + CLOCK_INTERVAL_NANOS;
			// The clock carries the position in millis and the pause state in flag.
			if (!run.viewers.isEmpty()) out.add(new Send<>(Kind.CLOCK, run.generation, run.position, isPaused, NONE, viewersOf(run)));
		}

		// Stop once everything has been sent and the position has passed it.
		if (run.finished && run.queue.isEmpty() && run.position >= run.lastSentMillis) {
			// lastSentMillis starts at Long.MIN_VALUE, so a finished run that never sent anything
			// stops as soon as its queue is empty.
			stop(run, out);
			this.run = null;
			watchers.dropPictures();
		}
	}

	/** Ends the relay for good, adding any stops to {@code out}. */
	public synchronized void close(List<Send<V>> out) {
		if (closed) return;
		// closeRun puts its STOP in pendingStops first, so the stop reaches out before the relay
		// is marked closed.
		closeRun();
		out.addAll(pendingStops);
		pendingStops.clear();
		closed = true;
		attached = null;
		position = null;
		watchers.clear();
	}

	public synchronized long queuedBytes() {
		VideoRelayState<V>.Run run = this.run;
		return run == null ? 0 : run.queuedBytes;
	}

	public synchronized long tooLargeUnits() {
		return tooLarge;
	}

	/** Units refused as too large, and the size of the first of them. */
	private long tooLarge;
	private int firstTooLargeBytes;

	public synchronized int firstTooLargeBytes() {
		return firstTooLargeBytes;
	}

	public synchronized long shedUnits() {
		return shed;
	}

	/** Units shed to keep the queue within its bounds. */
	private long shed;

	/**
	 * Compares each viewer's watching state from the watchers with what was recorded on the last
	 * poll. A change, or a return from being kept while still awaiting a keyframe, restarts the
	 * chain, and those now watching are collected. Only those collected may get a replay of the
	 * kept pictures; the rest wait for a live keyframe.
	 */
	private void startWatchers(VideoRelayState<V>.Run run, long nowNanos, List<Send<V>> out) {
		List<V> starting = null;
		for (Map.Entry<V, Viewer> entry : run.viewers.entrySet()) {
			Viewer viewer = entry.getValue();
			UUID id = idOf.apply(entry.getKey());
			boolean watching = watchers.watching(id);
			boolean kept = watching && watchers.kept(id);
			// A viewer who stopped being kept while still waiting for a keyframe is started again.
			boolean returned = viewer.kept && watching && !kept && viewer.awaitingKeyframe;
			viewer.kept = kept;
			// An unchanged viewer keeps its chain and receives nothing extra.
			if (watching == viewer.watching && !returned) continue;
			viewer.watching = watching;
			viewer.awaitingKeyframe = true;
			if (watching) {
				if (starting == null) starting = new ArrayList<>();
				starting.add(entry.getKey());
			}
		}
		if (starting == null) return;
		// Replay the kept pictures to those starting, where the gate and the watchers allow it.
		List<KeptGroup.Picture> kept = watchers.pictures();
		if (kept.isEmpty()) return;
		long keptBytes = 0;
		// Two kept pictures of 40,000 and 5,000 bytes give keptBytes 45,000, the figure every
		// check below sees.
		for (KeptGroup.Picture picture : kept) keptBytes += picture.data().length;
		List<V> to = new ArrayList<>(starting.size());
		for (V player : starting) {
			// Short-circuit order: gate.replay is asked only after the player decodes and the
			// watchers allow the replay.
			if (gate.decodes(player)
					&& watchers.mayReplay(idOf.apply(player), keptBytes, nowNanos, liveBytesPerSecond)
					&& gate.replay(player, keptBytes, nowNanos)) to.add(player);
		}
		if (to.isEmpty()) return;
		for (KeptGroup.Picture picture : kept) {
			// One FRAME per kept picture, in order, all sharing the same recipient list.
			out.add(new Send<>(Kind.FRAME, run.generation, picture.ptsMillis(), picture.keyframe(), picture.data(), to));
		}
		// Replayed viewers continue from the kept pictures without waiting for a keyframe.
		for (V player : to) run.viewers.get(player).awaitingKeyframe = false;
	}

	private void sendDuePictures(VideoRelayState<V>.Run run, long nowNanos, List<Send<V>> out) {
		// Everything within the lookahead of the position is due.
		long due = run.position + LOOKAHEAD_MILLIS;
		Unit unit;
		while ((unit = run.queue.peekFirst()) != null && unit.ptsMillis() <= due) {
			run.queue.pollFirst();
			run.queuedBytes -= unit.data().length;
			// Each sent unit leaves the queue and the shared counter, and goes to the watchers and
			// the rate even when no viewer receives it.
			held.addAndGet(-unit.data().length);
			// The highest stamp sent is kept, so an earlier stamp arriving later cannot lower it.
			run.lastSentMillis = Math.max(run.lastSentMillis, unit.ptsMillis());
			watchers.sent(unit.ptsMillis(), unit.keyframe(), unit.afterGap(), unit.data());
			rateBytes += unit.data().length;

			List<V> to = new ArrayList<>(run.viewers.size());
			for (Map.Entry<V, Viewer> entry : run.viewers.entrySet()) {
				Viewer viewer = entry.getValue();
				if (!viewer.watching) continue;
				boolean kept = watchers.kept(idOf.apply(entry.getKey()));
				// A keyframe, even one after a gap, restarts the chain for every watching viewer.
				if (unit.keyframe()) {
					viewer.awaitingKeyframe = false;
				} else if (unit.afterGap()) {
					// Nothing after a gap decodes until the next keyframe.
					viewer.awaitingKeyframe = true;
				}
				if (viewer.awaitingKeyframe) continue;
				// The gate is asked only for viewers whose chain is intact.
				if (!gate.send(entry.getKey(), unit.data().length, nowNanos, kept)) {
					// A refused picture breaks the chain, so wait for the next keyframe.
					viewer.awaitingKeyframe = true;
					continue;
				}
				to.add(entry.getKey());
			}
			// A unit nobody receives is still consumed.
			if (to.isEmpty()) continue;
			out.add(new Send<>(Kind.FRAME, run.generation, unit.ptsMillis(), unit.keyframe(), unit.data(), to));
		}
	}

	/**
	 * Once a window of at least one second has passed, the bytes sent in it become a rate that is
	 * averaged with the previous one. 3,000,000 bytes over 1.5 s gives 2,000,000 per second; with
	 * 1,000,000 before, the result is 1,500,000. A previous rate of zero counts as none.
	 */
	private void measureRate(long nowNanos) {
		// The first call only starts the window.
		if (rateSince == Long.MIN_VALUE) {
			rateSince = nowNanos;
			rateBytes = 0;
			return;
		}
		long elapsed = nowNanos - rateSince;
		if (elapsed < RATE_WINDOW_NANOS) return;
		long windowRate = Math.round(rateBytes * 1_000_000_000d / elapsed);
		// Averaged with the previous rate, or taken as it is when there is none.
		liveBytesPerSecond = liveBytesPerSecond == 0 ? windowRate : (liveBytesPerSecond + windowRate) / 2;
		rateBytes = 0;
		rateSince = nowNanos;
	}

	static final long RATE_WINDOW_NANOS = 1_000_000_000;

	/**
	 * overBound returns true only with a non-empty queue, so the first pollFirst never gets null.
	 */
	private void shedOldestGroup(VideoRelayState<V>.Run run) {
		// Drop the oldest unit and the rest of its group, up to the next keyframe.
		do {
			Unit dropped = run.queue.pollFirst();
			run.queuedBytes -= dropped.data().length;
			held.addAndGet(-dropped.data().length);
			shed++;
		} while (!run.queue.isEmpty() && !run.queue.peekFirst().keyframe());
		// A non-empty queue now starts on a keyframe and needs no gap mark.
		if (run.queue.isEmpty()) {
			// Whatever is queued next follows a gap.
			run.gapPending = true;
		}
	}

	/**
	 * Returns the queued bytes to the shared counter; it must read queuedBytes before zeroing it.
	 */
	private void clearQueue(VideoRelayState<V>.Run run) {
		run.queue.clear();
		held.addAndGet(-run.queuedBytes);
		run.queuedBytes = 0;
	}

	/**
	 * The watchers' pictures are dropped even when there is no run.
	 */
	private void closeRun() {
		if (run != null) {
			stop(run, pendingStops);
			clearQueue(run);
			run = null;
		}
		watchers.dropPictures();
	}

	private void stop(VideoRelayState<V>.Run run, List<Send<V>> out) {
		// No STOP is sent to a run that never had viewers.
		if (!run.viewers.isEmpty()) out.add(new Send<>(Kind.STOP, run.generation, 0, false, NONE, viewersOf(run)));
	}

	private List<V> viewersOf(VideoRelayState<V>.Run run) {
		// A copy, so later changes to the viewers do not alter a list already sent.
		return new ArrayList<>(run.viewers.keySet());
	}

	private record Unit(long ptsMillis, boolean keyframe, byte[] data, boolean afterGap) {}

	/**
	 * What a viewer was last told: watching and kept mirror the watchers as of the last poll, and
	 * awaitingKeyframe starts true because nothing decodes before a keyframe.
	 */
	private static final class Viewer {
		boolean watching;
		boolean kept;
		boolean awaitingKeyframe = true;
	}

	private final class Run {
		final int generation = GENERATIONS.incrementAndGet();
		final int trackGeneration;

		final ArrayDeque<Unit> queue = new ArrayDeque<>();
		long queuedBytes;

		final Map<V, Viewer> viewers = new LinkedHashMap<>();

		boolean finished;
		boolean voided;
		/** Detached but kept; the position is no longer read. */
		boolean frozen;
		/** A unit was dropped since the last one queued. */
		boolean gapPending;
		long position;
		/**
		 * Long.MIN_VALUE lets a finished run that sent nothing pass the stop check.
		 */
		long lastSentMillis = Long.MIN_VALUE;
		/**
		 * True at first, so the first poll sends a clock even though nextClockNanos is zero.
		 */
		boolean clockDue = true;
		long nextClockNanos;
		boolean wasPaused;

		Run(int trackGeneration, long startMillis, boolean paused) {
			this.trackGeneration = trackGeneration;
			this.position = startMillis;
			this.wasPaused = paused;
		}

		/** Whether the queue is over any of its bounds, or the shared one while it holds anything. */
		boolean overBound() {
			// Either per-run bound is enough. The shared counter counts only while this queue has
			// something to shed, and span only with two or more units.
			if (queue.size() > MAX_QUEUED_UNITS || queuedBytes > MAX_QUEUED_BYTES) return true;
			if (held.get() > mostHeld && !queue.isEmpty()) return true;
			return queue.size() > 1 && span() > MAX_QUEUED_MILLIS;
		}

		/** The presentation time from the first queued unit to the last. */
		private long span() {
			return queue.peekLast().ptsMillis() - queue.peekFirst().ptsMillis();
		}
	}
}
