/*
 * Tracks, for one goal key, whether decoding has been stood down as too slow and when to try it
 * again. newRun opens each attempt and may adopt a standing-down already held in the shared
 * SlowStops for the same key, choice and run. stop records a standing-down both here and there.
 * resume decides whether a stood-down goal should be tried again, and clears the shared record
 * when it is. The stopped flag is volatile so stopped() can be read without the lock, while every
 * transition runs synchronized.
 */
package com.callaza.soundstage.core.video;

/**
 * Once a goal proves too slow, everything about standing it down: whether it is down
 * now, at what choice it was last measured, and how to ask again.
 */
public final class TooSlow<K> {
    /** Why a stood-down goal should be asked again. */
    public enum Resume { NONE, CHOICE, RETRY }

    private final SlowStops<K> kept;
    private final K key;
    /** How long to leave it alone before asking again. */
    private SlowRetry retry = new SlowRetry();
    /** Whether this is asking too much of the decoder in this iteration. */
    private volatile boolean stopped;
    /** The choice this was last measured at, if it is down. */
    private int choices;

    public TooSlow(SlowStops<K> kept, K key) {
        this.kept = kept;
        this.key = key;
    }

    /** Whether this is too slow in this iteration. */
    public boolean stopped() { return stopped; }

    /**
     * The attempt begins. A standing-down kept for the same goal and choice applies
     * from here.
     *
     * @return whether this was stopped before the attempt began; false when a kept
     *         standing-down applies
     */
    public synchronized boolean newRun(int run, int choices) {
        // A held retry means this goal was already stood down at this choice, so the attempt
        // starts stopped and keeps that retry's timing.
        SlowRetry held = this.kept.kept(key, choices, run);
        if (held != null) {
            retry = held;
            stopped = true;
            this.choices = choices;
            return false;
        }
        // Otherwise the attempt starts clear with a fresh retry, and the caller learns whether the
        // previous attempt had ended stopped.
        boolean ended = stopped;
        stopped = false;
        retry = new SlowRetry();
        return ended;
    }

    /** The decoder should stand down now. */
    public synchronized void stop(long nowNanos, int run, int choices) {
        retry.stopped(nowNanos);
        this.choices = choices;
        stopped = true;
        kept.stopped(key, choices, run, retry);
    }

    /** How long to wait before asking again, once this is down. */
    public synchronized long waitNanos() {
        return retry.waitNanos();
    }

    /**
     * Whether it is worth asking again, and why.
     *
     * <p>Worth asking once the choice has changed — too slow before may no longer be —
     * or once the wait has passed. The kept standing-down is forgotten as soon as
     * either is the reason.
     *
     * @param choices the decoder's choice now
     */
    public synchronized Resume resume(long nowNanos, int choices, DecodePace pace) {
        if (!stopped) return Resume.NONE;
        Resume why;
        // A changed choice resumes at once and resets the retry, before any wait is checked.
        if (this.choices != choices) {
            retry.fresh();
            why = Resume.CHOICE;
        } else if (retry.due(nowNanos)) {
            why = Resume.RETRY;
        } else {
            return Resume.NONE;
        }
        // Both resume reasons drop the shared record and restart the pace, so a new measurement
        // begins.
        kept.forget(key);
        stopped = false;
        pace.newRun();
        return why;
    }
}
