/*
 * Tracks one run and answers per frame whether its owner should rebuild it. A pictureless run
 * rebuilds as soon as a picture becomes possible; a passing run rebuilds once passing has stayed
 * impossible for ten seconds in a row. startRun resets the state for each new run.
 */
package com.callaza.soundstage.core.video;

/**
 * Decides, frame by frame, whether the owner of a run should rebuild it: a run that passes
 * rebuilds only after passing has been impossible for {@link #HOLD_NANOS} without a break.
 *
 * <p>{@link #startRun(boolean, boolean)} is called before each run of frames; {@link
 * #changed(boolean, boolean, long)} answers, per frame, whether the owner should rebuild now.
 */
public final class PassWatch
{
    /** How long passing must stay impossible before a rebuild. */
    public static final long HOLD_NANOS = 10_000_000_000L;

    /**
     * Sentinel for no open impossible stretch; real timestamps are compared against it.
     */
    private static final long NONE = Long.MIN_VALUE;

    private boolean passes;
    private boolean pictureless;
    private long differingSince = NONE;

    /** Starts a fresh run with its pass state and whether it carries no picture. */
    public synchronized void startRun(boolean passes, boolean pictureless)
    {
        this.passes = passes;
        this.pictureless = pictureless;
        // A new run never inherits a stretch started during the previous run.
        differingSince = NONE;
    }

    /**
     * Whether the owner should rebuild the run now.
     *
     * @param passPossible    whether passing is possible now
     * @param picturePossible whether a picture is possible now
     * @param nowNanos        the current monotonic time in nanoseconds
     */
    public synchronized boolean changed(boolean passPossible, boolean picturePossible, long nowNanos)
    {
        // A pictureless run rebuilds as soon as a picture becomes possible.
        if (pictureless) {
            differingSince = NONE;
            return picturePossible;
        }
        // A passing run rebuilds once passing has been impossible for the whole hold.
        if (passes && !passPossible) {
            if (differingSince == NONE) {
                // The first impossible frame starts the clock; later impossible frames keep that
                // start.
                differingSince = nowNanos;
            }
            // With the stretch starting at t, frames before t + 10 s answer false, and every frame
            // from then on answers true until passing becomes possible or a new run starts.
            return nowNanos - differingSince >= HOLD_NANOS;
        }
        // A single frame where passing is possible again resets the hold; a non-passing run never
        // rebuilds through this path.
        differingSince = NONE;
        return false;
    }
}
