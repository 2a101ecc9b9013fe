/*
 * Provides a one-way cancel signal: listeners registered before cancel() run once, in registration
 * order, when it fires, and a listener added afterwards runs at once on the caller's thread. Tasks
 * always run outside the lock, so a task may call back into this object without deadlocking. NONE
 * can never be cancelled and keeps no listeners, so registrations on it cost nothing.
 */
package dev.calbevel.armaweave.embed;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Cancellation {
	/**
	 * Never cancels. listen on it stores nothing and returns DONE.
	 */
	public static final Cancellation NONE = new Cancellation(false);

	public static final class Listener {
		private final Cancellation owner;
		private final Runnable task;

		private Listener(Cancellation owner, Runnable task) {
			this.owner = owner;
			this.task = task;
		}

		public void remove() {
			if (this.owner != null) {
				this.owner.drop(this);
			}
		}
	}

	/**
	 * Has a null owner, so remove() on it does nothing. It is returned whenever no registration
	 * was kept.
	 */
	private static final Listener DONE = new Listener(null, () -> {
	});

	private final boolean cancellable;
	private Set<Listener> listeners = new LinkedHashSet<>();
	private boolean cancelled;

	private Cancellation(boolean cancellable) {
		this.cancellable = cancellable;
	}

	public static Cancellation create() {
		return new Cancellation(true);
	}

	public synchronized boolean cancelled() {
		return this.cancelled;
	}

	public void onCancel(Runnable task) {
		listen(task);
	}

	/**
	 * If cancel has already happened, the task runs here right away instead of being stored, and
	 * the caller gets DONE.
	 */
	public Listener listen(Runnable task) {
		synchronized (this) {
			if (!this.cancelled) {
				if (!this.cancellable) {
					return DONE;
				}
				Listener l = new Listener(this, task);
				this.listeners.add(l);
				return l;
			}
		}
		task.run();
		return DONE;
	}

	/**
	 * After cancellation the set has been replaced, so removing is skipped. Tasks already handed
	 * to cancel() will still run.
	 */
	private synchronized void drop(Listener l) {
		if (!this.cancelled) {
			this.listeners.remove(l);
		}
	}

	/**
	 * The set is swapped out under the lock and run afterwards, so only the first call runs tasks.
	 * Later calls and listen() see the cancelled flag and never touch the old set.
	 */
	public void cancel() {
		Set<Listener> run;
		synchronized (this) {
			if (!this.cancellable || this.cancelled) {
				return;
			}
			this.cancelled = true;
			run = this.listeners;
			this.listeners = Set.of();
		}
		for (Listener l : run) {
			l.task.run();
		}
	}
}
