/*
 * Tracks one keyframe wait at a time across samples: a sample with a keyframe waiting starts it, a
 * sample without one or a progressed() call ends it, and stalled() returns true at most once per
 * wait.
 */
package com.callaza.soundstage.core.video;

/**
 * Decides when waiting for a keyframe has stalled, against two clocks: the wall
 * clock must have run {@value #STALL_NANOS}ns, and once the playback clock has a
 * reading it must have moved {@value #STALL_CLOCK_MILLIS}ms as well, so a clock
 * that stands still does not count as a stall.
 */
public final class DecodeStall {
    public static final long STALL_NANOS = 2_000_000_000L;
    /** Playback-clock time a wait must also cover before it is a stall. */
    public static final double STALL_CLOCK_MILLIS = 2_000;

    private boolean waiting;
    private long sinceNanos;
    /** NaN: the playback clock had no reading when the wait began. */
    private double sinceClockMillis = java.lang.Double.NaN;

    public void progressed() { waiting = false; }

    /**
     * One sample of waiting: starts the wait on the first call, then reports a
     * stall once both clocks have run far enough, and ends the wait with it.
     */
    public boolean stalled(long nowNanos, double clockMillis, boolean keyframeWaiting) {
        if (!keyframeWaiting) {
            waiting = false;
            return false;
        }
        if (!waiting) {
            waiting = true;
            sinceNanos = nowNanos;
            sinceClockMillis = clockMillis;
            return false;
        }
        if (nowNanos - sinceNanos < STALL_NANOS) return false;
        if (java.lang.Double.isNaN(sinceClockMillis) && !java.lang.Double.isNaN(clockMillis)) {
            // First playback-clock reading of this wait: count both clocks from here.
            sinceClockMillis = clockMillis;
            sinceNanos = nowNanos;
            return false;
        }
        // Example: a wait began at clock 1000ms; at wall 2.5s the clock reads 1500, only 500ms
        // moved, so no stall until it reaches 3000. A NaN reading now skips this check and the
        // wall clock alone decides.
        if (!java.lang.Double.isNaN(clockMillis) && clockMillis - sinceClockMillis < STALL_CLOCK_MILLIS) return false;
        // Ending the wait makes the next sample start a new one instead of reporting again.
        waiting = false;
        return true;
    }

}
