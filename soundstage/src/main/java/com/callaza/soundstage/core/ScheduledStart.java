/*
 * Holds one start clock that schedule writes and started reads, possibly from different threads.
 */
package com.callaza.soundstage.core;

/// The clock a player begins producing at. The latest schedule wins.
public final class ScheduledStart {

    /**
     * Long.MIN_VALUE makes started true for any reading until the first schedule. volatile lets a
     * reader see the latest schedule.
     */
    private volatile long startClockNanos = Long.MIN_VALUE;

    /// Schedule the clock a voice begins presenting the track at.
    public void schedule(long startClockNanos) {
        this.startClockNanos = startClockNanos;
    }

    /// Whether a voice reading `readingClockNanos` has reached the starting clock.
    public boolean started(long readingClockNanos) {
        return readingClockNanos >= startClockNanos;
    }
}
