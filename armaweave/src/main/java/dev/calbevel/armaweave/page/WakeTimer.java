/*
 * Keeps handles in one priority queue under a single lock. schedule, move and cancel change the
 * queue under that lock and signal the condition. The drain thread or runDue takes due heads
 * through pollDue and fires them outside the lock. Cancelling only flags and counts a handle. It
 * leaves the queue when it reaches the head or when a sweep runs. A handle with an owner posts its
 * task to that PageActor and forgets itself there before running.
 */
package dev.calbevel.armaweave.page;

import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

/**
 * A timer that hands off tasks at their due time, in due order with FIFO among equal deadlines. The shared timer
 * runs its hand-offs on one lazily started daemon thread; a manual timer ({@link #manual}) runs them only when
 * {@link #runDue()} is called, so tests can drive time deterministically.
 */
public final class WakeTimer {

	/** One second in nanoseconds. */
	static final long SECOND = TimeUnit.SECONDS.toNanos(1);

	/** The one shared timer. */
	private static final WakeTimer SHARED = new WakeTimer(System::nanoTime, true);

	/** The cancelled-entry count past which the queue may be swept. */
	private static final int PURGE_AT = 64;

	private final LongSupplier clock;

	/** On: the shared timer with its own thread. Off: manual, driven by {@link #runDue()}. */
	private final boolean threaded;

	private final ReentrantLock lock = new ReentrantLock();
	private final Condition changed = lock.newCondition();
	private final PriorityQueue<Handle> queue = new PriorityQueue<>();

	/** Cancelled handles still in the queue. */
	private int cancelledQueued;

	/** Insertion counter — the FIFO tie-breaker among equal deadlines. Guarded by {@link #lock}. */
	private long order;

	/** The drain thread, started by the first scheduled handle. */
	private Thread thread;

	private WakeTimer(LongSupplier clock, boolean threaded) {
		this.clock = clock;
		this.threaded = threaded;
	}

	/** @return The process-wide timer. */
	public static WakeTimer shared() { return SHARED; }

	/**
	 * @param clock A test clock.
	 * @return A manual timer: nothing runs until {@link #runDue()}.
	 */
	public static WakeTimer manual(LongSupplier clock) { return new WakeTimer(clock, false); }

	/** @return The timer's time now (nanoseconds). */
	public long now() { return clock.getAsLong(); }

	/**
	 * Run {@code handOff} on the timer after the delay.
	 *
	 * @param delayNanos The delay in nanoseconds (a negative delay counts as zero).
	 * @param handOff The task.
	 * @return A handle that can cancel it.
	 */
	public Handle after(long delayNanos, Runnable handOff) {
		// wanted keeps the requested instant apart from due, which move may change; a delay of -5
		// becomes now + 0.
		var h = new Handle(this, null, null, handOff, now() + Math.max(0L, delayNanos));
		schedule(h, h.wanted);
		return h;
	}

	/** Enqueue a handle due at {@code due}. */
	void schedule(Handle h, long due) {
		lock.lock();
		try {
			h.due = due;
			// Each schedule takes a fresh order value, so among equal deadlines the later
			// scheduling fires later.
			h.order = ++order;
			h.queued = true;
			queue.add(h);
			/* a new earliest handle wakes the drain */
			if (queue.peek() == h) changed.signal();
			// Started under the lock, so at most one drain thread is created.
			if (threaded && thread == null) start();
		} finally {
			lock.unlock();
		}
	}

	/** Move a queued handle to a new due time. */
	void move(Handle h, long due) {
		lock.lock();
		try {
			// Unqueued, cancelled or unchanged handles are left alone; a moved handle keeps its
			// order value.
			if (!h.queued || h.cancelled || h.due == due) return;
			// Handle does not override equals, so remove finds this very handle by identity.
			queue.remove(h);
			h.due = due;
			queue.add(h);
			changed.signal();
		} finally {
			lock.unlock();
		}
	}

	/** Cancel a handle; a queued one stays in the queue until it is polled or swept. */
	void cancel(Handle h) {
		lock.lock();
		try {
			if (h.cancelled) return;
			h.cancelled = true;
			// Only cancelled handles still in the queue are counted, which keeps pending() exact.
			if (!h.queued) return;
			++cancelledQueued;
			/* sweep once cancelled handles make up more than half of a large enough queue */
			if (cancelledQueued > PURGE_AT && cancelledQueued * 2 > queue.size()) {
				queue.removeIf(e -> e.cancelled);
				cancelledQueued = 0;
			}
		} finally {
			lock.unlock();
		}
	}

	/** @return The handles still waiting (cancelled ones excluded). */
	public int pending() {
		lock.lock();
		try { return queue.size() - cancelledQueued; }
		finally { lock.unlock(); }
	}

	/**
	 * Run every due handle in due order — the manual timer's drive.
	 *
	 * @return The number of handles fired.
	 */
	public int runDue() {
		if (threaded) throw new IllegalStateException("The shared timer runs on its own thread");
		int n = 0;
		// Each takeDue reads the clock afresh, and a hand-off that schedules an already due handle
		// has it fired in the same call.
		for (Handle h; (h = takeDue()) != null;) { h.fire(); ++n; }
		return n;
	}

	/** Dequeue one handle now due. */
	private Handle takeDue() {
		lock.lock();
		try { return pollDue(now()); }
		finally { lock.unlock(); }
	}

	/** Dequeue the earliest handle due at {@code now}, dropping cancelled heads; caller holds {@link #lock}. */
	private Handle pollDue(long now) {
		for (Handle head; (head = queue.peek()) != null;) {
			// Cancelled heads are dropped whatever their due time.
			if (head.cancelled) { queue.poll(); head.queued = false; --cancelledQueued; continue; }
			// The difference comparison orders instants correctly even across a wrap of a
			// nanoTime-style clock.
			if (head.due - now > 0L) return null;
			queue.poll();
			head.queued = false;
			return head;
		}
		return null;
	}

	/** Start the daemon drain thread. */
	private void start() {
		thread = new Thread(this::work, "ArmaWeave wake");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The drain: wait until the earliest handle is due (untimed while the queue is empty), fire it, repeat. A failing
	 * hand-off is logged and the drain goes on.
	 */
	private void work() {
		while (true) {
			Handle task;
			lock.lock();
			try {
				for (;;) {
					task = pollDue(now());
					if (task != null) break;
					Handle head = queue.peek();
					// An empty queue waits until schedule signals; a timed wait re-polls on any
					// wake-up, spurious or not.
					if (head == null) changed.awaitUninterruptibly();
					else changed.awaitNanos(head.due - now());
				}
			} catch (InterruptedException e) {
				return; /* interrupted: stop the drain */
			} finally {
				lock.unlock();
			}
			/* the hand-off runs outside the lock */
			try { task.fire(); }
			catch (Throwable t) { System.getLogger("ArmaWeave").log(System.Logger.Level.ERROR, "A timed task's hand-off failed", t); }
		}
	}

	/**
	 * Round up to a multiple of the step.
	 *
	 * @param nanos The value to round.
	 * @param step The step.
	 * @return The smallest multiple of {@code step} not below {@code nanos}.
	 */
	static long alignUp(long nanos, long step) { return Math.floorDiv(nanos + step - 1L, step) * step; }

	/** A scheduled task, ordered by due time and then by insertion. */
	public static final class Handle implements Comparable<Handle> {
		final WakeTimer timer;
		/** The actor the task is posted to when it fires, or {@code null} to run it on the timer. */
		final PageActor owner;
		final TaskSource source;
		final Runnable task;
		final long wanted;
		long due;
		/**
		 * Set by schedule; it breaks ties in compareTo.
		 */
		long order;
		/**
		 * Changed only under the timer lock.
		 */
		boolean queued;

		/** A cancelled handle never runs its task. */
		volatile boolean cancelled;

		Handle(WakeTimer timer, PageActor owner, TaskSource source, Runnable task, long wanted) {
			this.timer = timer;
			this.owner = owner;
			this.source = source;
			this.task = task;
			this.wanted = wanted;
		}

		/** Cancel the handle and make the owning actor forget it. */
		public void cancel() { timer.cancel(this); if (owner != null) owner.forget(this); }

		/** @return Has this handle been cancelled. */
		public boolean cancelled() { return cancelled; }

		/** Run the task, or post it to the owning actor. */
		void fire() {
			if (cancelled) return;
			// Without an owner, the task runs on the drain thread or on the runDue caller.
			if (owner == null) task.run();
			else owner.post(source, this::runOnActor);
		}

		/** On the actor: forget the handle, then run the task unless it was cancelled meanwhile. */
		private void runOnActor() {
			// Checked again because cancel may come between the post and this run.
			if (cancelled) return;
			owner.forget(this);
			task.run();
		}

		@Override
		public int compareTo(Handle o) {
			long d = due - o.due;
			return d != 0 ? (d < 0 ? -1 : 1) : Long.compare(order, o.order);
		}
	}
}
