/*
 * Keeps a per-display visibility verdict built from periodic ray checks, and lays out the points
 * those rays aim at. The caller asks checkDue each tick. When it returns true, the caller casts
 * rays at the points from rayPoints and reports the outcome to checked, which sets the next due
 * time and whether the display is hidden. viewed is read between checks.
 */
package com.callaza.soundstage.core.video;

/**
 * Whether a display can be seen: tracks the verdicts of periodic ray checks, when the next one is due, and lays
 * out the points the rays are cast at.
 */
public final class DisplaySight {

    /** The rhythm a viewed display checks on. */
    public static final long RECHECK_NANOS = 500_000_000L;

    /** The rhythm once the display is hidden. */
    public static final long HIDDEN_RECHECK_NANOS = 1_000_000_000L;

    /** Consecutive fully-blocked checks that hide the display. */
    public static final int HIDDEN_AFTER = 2;

    /** A gap between checks longer than this breaks a consecutive run. */
    static final long FRESH_NANOS = 3 * RECHECK_NANOS / 2;

    /** The spacing between rays, in blocks. */
    public static final double RAY_SPACING = 2.0;

    /** The most rays one check casts. */
    public static final int MOST_RAYS = 25;

    /** How far the outer rays stay inside the display's edges, in blocks. */
    public static final double RAY_INSET = 0.25;

    /**
     * checked stays false until the first report, so the first checkDue while in sight is always
     * due.
     */
    private boolean viewed, checked, hidden;

    /**
     * The length of the current run of fully-blocked checks; any clear check resets it.
     */
    private int blocked;

    /**
     * Times from the caller's nanosecond clock: when the last verdict arrived and when the next
     * one is due.
     */
    private long checkedNanos, nextCheckNanos;

    /**
     * Whether the display is due a ray cast at {@code nowNanos}; never while it is out of sight, which also makes
     * it unviewed. The caller casts and reports through {@link #checked}.
     */
    public boolean checkDue(boolean inSight, long nowNanos) {
        if (!inSight) {
            viewed = false;
            return false;
        }
        //unseen until checked, and while hidden
        viewed = checked && !hidden;
        // Subtracting before comparing keeps the test right when the clock value wraps.
        return !checked || nowNanos - nextCheckNanos >= 0;
    }

    /** Records one check's verdict; a blocked check that follows no recent one hides the display at once. */
    public void checked(boolean allBlocked, long nowNanos) {
        // Checks count as consecutive when at most 750 ms (FRESH_NANOS) apart; e.g. after a clear
        // check, blocked reports 500 and 1000 ms later count 1 then 2, and the display hides at
        // the second.
        boolean consecutive = checked && nowNanos - checkedNanos <= FRESH_NANOS;
        if (!allBlocked) {
            blocked = 0;
            hidden = false;
        } else {
            blocked = consecutive ? blocked + 1 : HIDDEN_AFTER;
            hidden = blocked >= HIDDEN_AFTER;
        }
        checked = true;
        checkedNanos = nowNanos;
        // Hidden displays are rechecked at the slower one-second rhythm, so they can reappear.
        nextCheckNanos = nowNanos + (hidden ? HIDDEN_RECHECK_NANOS : RECHECK_NANOS);
        viewed = !hidden;
    }

    /** Whether the display was last found visible. */
    public boolean viewed() { return viewed; }

    /**
     * Writes the ray grid of a {@code widthBlocks} × {@code heightBlocks} display as plane coordinates, thinned
     * under the ray cap (the longer side first), in row-major order; returns the count.
     */
    public static int rayPoints(double widthBlocks, double heightBlocks, double[] out) {
        int cols = steps(widthBlocks), rows = steps(heightBlocks);
        // Trims the longer side one ray at a time; e.g. a 40×40 display starts at 21×21 and trims
        // alternately down to 5×5. At most MOST_RAYS points result, so out needs room for 2 *
        // MOST_RAYS values.
        for (; cols * rows > MOST_RAYS; ) if (cols >= rows) cols--; else rows--;
        int n = 0;
        for (int row = 0; row < rows; row++) for (int col = 0; col < cols; col++) {
            out[2 * n] = place(col, cols, widthBlocks);
            out[2 * n + 1] = place(row, rows, heightBlocks);
            n++;
        }
        return n;
    }

    /** Rays along one side: enough to keep them at most {@link #RAY_SPACING} apart, or one when the side is too short. */
    private static int steps(double size) {
        // E.g. a side of 10 blocks: inset 0.25, span 9.5, ceil(4.75) + 1 = 6 rays.
        double span = size - 2 * inset(size);
        return span <= 0 ? 1 : (int) Math.ceil(span / RAY_SPACING) + 1;
    }

    private static double inset(double size) {
        // A quarter of a short side caps the inset, so the two insets never cross.
        return Math.min(RAY_INSET, size / 4);
    }

    private static double place(int index, int count, double size) {
        if (count == 1) return size / 2;
        double isolate = inset(size);
        // Rays are spread evenly from one inset edge to the other, with both ends included.
        return isolate + (size - 2 * isolate) * index / (count - 1);
    }
}
