/*
 * Reports when a condition has stayed true for a hold time, timed with nanosecond readings
 * supplied by the caller, with both methods synchronized on the instance.
 */
package com.callaza.soundstage.core.video;

public final class Lasting {

    private final long holdNanos;
    private long since = -1;
    private boolean started;

    public Lasting(long holdNanos) {
        this.holdNanos = holdNanos;
    }

    /**
     * Whether {@code holds} has been true continuously for at least the hold time. Once this answers
     * true, the timing starts over.
     */
    public synchronized boolean held(boolean holds, long nowNanos) {
        // With a 1 s hold, true at 0 and at 0.5 s answers false, and true at 1.0 s answers true;
        // timing then restarts at the next true.
        if (!holds) {
            started = false;
            return false;
        }
        if (!started) {
            since = nowNanos;
            started = true;
        }
        if (nowNanos - since < holdNanos)
            return false;
        started = false;
        return true;
    }

    public synchronized void reset() {
        started = false;
    }
}
