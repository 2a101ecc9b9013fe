/*
 * Keeps the position a display should show after a seek: the seek's target until the player
 * reports reaching it. Each seek raises a counter. A reading from played only clears the target if
 * it was taken under the current count, so a position sampled before a newer seek cannot end the
 * wait. All methods are synchronized on the instance.
 */
package com.callaza.soundstage.core;

/**
 * The position to show after a seek: the seek's target, until the player
 * reports a position at or past it.
 */
public final class ShownPosition {
    /**
     * -1 means no seek is pending, and shown passes the player's value through.
     */
    private long target = -1L;
    // How many seeks have been made, so a reading taken before the latest seek
    // cannot clear its target.
    private int seeks;

    public synchronized void seek(long target) {
        // A negative target is stored as 0, so waiting still turns true.
        this.target = Math.max(0L, target);
        this.seeks++;
    }

    /** Reports what was played while {@code seeksBefore} seeks had been counted. */
    public synchronized void played(int seeksBefore, long position) {
        // For example, after seek(5000) the count is 1; a reading tagged 0 is ignored, while
        // played(1, 5200) clears the target because 5200 ≥ 5000.
        if (seeksBefore != seeks) return;
        if (target < 0L) return;
        if (position >= target) target = -1L;
    }

    public synchronized void clear() {
        target = -1L;
    }

    public synchronized boolean waiting() {
        return target >= 0L;
    }

    public synchronized int seeks() {
        return seeks;
    }

    /** The position to report, given what the player is saying now. */
    public synchronized long shown(long playerSaid) {
        return target >= 0L ? target : playerSaid;
    }
}
