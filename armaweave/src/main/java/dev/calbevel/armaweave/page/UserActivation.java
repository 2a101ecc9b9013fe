/*
 * Tracks a frame's user activation through synchronized methods. notifyAt sets both bits and the
 * timestamp, and hasTransient checks the transient bit against a five-second window. consume
 * clears only the transient bit, leaving the sticky bit set.
 */
package dev.calbevel.armaweave.page;

/**
 * User activation state of a frame: a sticky bit set by any observed gesture, and a transient
 * bit that expires after a fixed time or when consumed.
 */
public final class UserActivation {

	/** How long after a gesture it stays a *transient* activation (five seconds). */
	public static final long TRANSIENT_NANOS = 5_000_000_000L;

	private boolean active;
	private boolean sticky;
	private long at;

	/** One observed input gesture: both bits engage and the transient timer (re)starts. */
	public synchronized void notifyAt(long now) {
		active = true;
		sticky = true;
		at = now;
	}

	/** The transient bit: a gesture within five seconds, not yet consumed. */
	public synchronized boolean hasTransient(long now) {
		// Times are caller-supplied nanoseconds; exactly five seconds after a gesture, the
		// transient activation has expired.
		return active && now - at < TRANSIENT_NANOS;
	}

	/** Whether any gesture has been seen. */
	public synchronized boolean hasSticky() {
		return sticky;
	}

	/** Consume the transient activation. */
	public synchronized void consume() {
		active = false;
	}
}
