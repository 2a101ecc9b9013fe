/*
 * Judges from periodic samples whether the decoder keeps up. arrived() fills a ring of frame
 * lateness that decoderLagMillis reads to subtract lateness the queued frames already carried;
 * tooSlow() sums behind time across each window, judges it on closing and counts short windows in
 * a row. keyframe(), picture() and warmFailed() separately track whether a first picture followed
 * a keyframe request in time. newRun() forgets the first picture, restart() keeps it.
 */
package com.callaza.soundstage.core.video;

/**
 * The window decision: has the decoder fallen behind for long enough to give up on it.
 *
 * <p>Running behind is judged on the decoder's lag: the behind reading net of the
 * lateness of the frames already in hand. A window in which the decoder was behind
 * for more than half its span is short; {@value #SHORT_WINDOWS} short windows in a
 * row, once a picture has been shown for {@value #WARM_UP_NANOS}ns, condemn the source.
 *
 * <p>The caller keys arrivals, keyframes and pictures in; run edges just restart the window.
 */
public final class DecodePace {
    /** Decoder lag beyond this many milliseconds counts as behind. */
    public static final long SHOW_LATE_MILLIS = 90;
    /** How long a keyframe may wait for a first picture before the warm-up counts as failed. */
    public static final long WARM_NANOS = 2_000_000_000L;
    /** Time after a run's first picture before a window may condemn the source. */
    public static final long WARM_UP_NANOS = 20_000_000_000L;
    /** The length of one judging window. */
    public static final long WINDOW_NANOS = 4_000_000_000L;
    /** Windows with fewer frames than this are not judged. */
    public static final int MIN_JUDGED = 20;
    /** A window whose kept-up share falls under this is short. */
    public static final double MIN_KEPT_UP_SHARE = 0.5;
    /** Short windows in a row before giving up. */
    public static final int SHORT_WINDOWS = 2;

    private long firstPictureNanos;
    private long keyframeNanos;
    private boolean keyframeWaiting;
    private boolean pictured;
    private boolean windowOpen;
    private long windowStart;
    private long windowTotal;
    private long lastSampleNanos;
    private long behindNanos;
    private int shortWindows;
    private double share = Double.NaN;
    /**
     * Ring length; decoderLagMillis falls back to the raw behind reading when more frames are
     * queued than it holds.
     */
    private static final int ARRIVALS = 1024;
    /** Lateness of the most recent arrivals, as a ring. */
    private final double[] arrivedLate = new double[ARRIVALS];
    /**
     * Arrivals ever recorded, which also gives the ring's next write slot modulo ARRIVALS.
     */
    private long arrived;

    /** The kept-up share of the last judged window; NaN until one is judged. */
    public double lastShare() {
        return share;
    }

    public void newRun() {
        keyframeWaiting = false;
        pictured = false;
        restart();
    }

    /** Drops the window under way: the next call reopens one. */
    public void restart() {
        // pictured and firstPictureNanos are kept, so a restart does not replay the warm-up
        // period.
        keyframeWaiting = false;
        windowOpen = false;
        shortWindows = 0;
        share = Double.NaN;
    }

    /** A frame arrived, this late (NaN and early count as on time). */
    public void arrived(double lateMillis) {
        arrivedLate[(int) (arrived++ % ARRIVALS)] = Double.isNaN(lateMillis) ? 0 : Math.max(0, lateMillis);
    }

    /**
     * The decoder's lag: the behind reading net of the lateness of the earliest
     * frame still queued, since frames already in hand are not the decoder's fault.
     */
    public double decoderLagMillis(double behindMillis, int queued) {
        // Example: after 10 arrivals with 3 queued, the earliest queued is arrival 7; with behind
        // at 150ms and that frame 100ms late, the lag is 50ms.
        if (queued <= 0 || behindMillis <= 0) return 0;
        // Without a recorded arrival for the earliest queued frame the lag cannot be netted, so
        // the whole behind reading counts.
        if (queued > ARRIVALS || queued > arrived) return behindMillis;
        // The earliest of the queued arrivals
        return Math.max(0, behindMillis - arrivedLate[(int) ((arrived - queued) % ARRIVALS)]);
    }

    /** A keyframe was asked for: starts the warm-up clock unless a picture has been shown or one is already waiting. */
    public void keyframe(long nowNanos) {
        if (!pictured && !keyframeWaiting) {
            keyframeWaiting = true;
            keyframeNanos = nowNanos;
        }
    }

    /** A picture was shown; the first one of a run starts the warm-up period. */
    public void picture(long nowNanos) {
        if (!pictured) firstPictureNanos = nowNanos;
        pictured = true;
        keyframeWaiting = false;
    }

    /** Whether a keyframe has waited too long without a picture. */
    public boolean warmFailed(long nowNanos) {
        // Reports the failure once: clearing the flag makes later calls return false until
        // keyframe() starts a new wait.
        if (keyframeWaiting && nowNanos - keyframeNanos >= WARM_NANOS) {
            keyframeWaiting = false;
            return true;
        }
        return false;
    }

    /**
     * Whether the window has closed badly enough to condemn the source: a window
     * closes once {@value #WINDOW_NANOS}ns have run and is judged when at least
     * {@value #MIN_JUDGED} frames passed in it.
     */
    public boolean tooSlow(long nowNanos, long total, double behindMillis, int queued) {
        // Computed before the window check, so the sample that opens a window is not counted as
        // behind.
        final boolean behind = decoderLagMillis(behindMillis, queued) > SHOW_LATE_MILLIS;
        if (!windowOpen) {
            open(nowNanos, total);
            return false;
        }
        // Each late sample tips its whole interval behind: the estimate leans pessimistic.
        if (behind) behindNanos += nowNanos - lastSampleNanos;
        lastSampleNanos = nowNanos;

        final long span = nowNanos - windowStart;
        if (span < WINDOW_NANOS) return false;

        // Frames passed in the window, from the caller's running total.
        final long judged = total - windowTotal;
        final long late = behindNanos;
        // Reopens before the minimum-frame check, so a thin window is dropped without touching
        // shortWindows or share.
        open(nowNanos, total);
        if (judged < MIN_JUDGED) return false;

        // Example: behind for 2.5s of a 4s span gives 1 - 0.625 = 0.375, under 0.5, so the window
        // is short.
        share = Math.max(0, 1 - (double) late / span);
        // A good window resets the streak; short windows during warm-up still count toward it.
        shortWindows = share < MIN_KEPT_UP_SHARE ? shortWindows + 1 : 0;
        return pictured && nowNanos - firstPictureNanos >= WARM_UP_NANOS && shortWindows >= SHORT_WINDOWS;
    }

    private void open(long nowNanos, long total) {
        windowOpen = true;
        windowStart = nowNanos;
        windowTotal = total;
        lastSampleNanos = nowNanos;
        behindNanos = 0;
    }
}
