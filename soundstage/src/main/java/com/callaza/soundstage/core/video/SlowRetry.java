/*
 * Keeps one capture's backoff. stopped opens a wait, and due is polled with the current time; it
 * answers true once when that wait has passed and counts the try. fresh clears everything. Times
 * are supplied by the caller, and every method is synchronized.
 */
package com.callaza.soundstage.core.video;

/**
 * A growing wait before a stopped sound capture is tried again.
 *
 * <p>The wait doubles with each try, from {@link #FIRST_NANOS} up to
 * {@link #LONGEST_NANOS}. The count of tries is forgotten once a try has kept
 * up for {@link #KEPT_UP_NANOS} before stopping again.
 */
public final class SlowRetry
{
    /** The first wait. */
    public static final long FIRST_NANOS = 30_000_000_000L;

    /** The longest wait. */
    public static final long LONGEST_NANOS = 600_000_000_000L;

    /** How long a try must last before its count is forgotten at the next stop. */
    public static final long KEPT_UP_NANOS = 120_000_000_000L;

    private int tries;
    private boolean waiting;
    /** When the capture last stopped, in {@code System.nanoTime()}. */
    private long stoppedAt;
    /** When the capture was last tried again, in {@code System.nanoTime()}. */
    private long triedAt;

    /**
     * The capture stopped.
     *
     * @param now the time of the stop, in {@code System.nanoTime()}
     */
    public synchronized void stopped(long now)
    {
        // A try that kept up long enough starts the count again.
        if (tries > 0 && now - triedAt >= KEPT_UP_NANOS)
        {
            // A stop within two minutes of the last try keeps the count, so the next wait is
            // longer.
            tries = 0;
        }
        waiting = true;
        stoppedAt = now;
    }

    /** How long the current wait lasts. */
    public synchronized long waitNanos()
    {
        // Example: zero tries waits 30 s, one 60 s, two 120 s, three 240 s and four 480 s, while
        // five or more are capped at 600 s; the shift is held at 8 so it cannot overflow.
        return Math.min(LONGEST_NANOS, FIRST_NANOS << Math.min(tries, 8));
    }

    /**
     * Whether the current wait has run out; if so, the try is counted and the
     * wait ends.
     *
     * @param now the current time, in {@code System.nanoTime()}
     * @return {@code true} once, when the wait has run out
     */
    public synchronized boolean due(long now)
    {
        if (waiting && now - stoppedAt >= waitNanos())
        {
            waiting = false;
            tries++;
            triedAt = now;
            return true;
        }
        return false;
    }

    /** Forgets the count and any wait. */
    public synchronized void fresh()
    {
        tries = 0;
        waiting = false;
    }
}
