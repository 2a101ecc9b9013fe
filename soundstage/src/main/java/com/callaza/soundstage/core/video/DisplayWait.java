/*
 * Makes stateless decisions and curves for a player's screens during loading: which of picture,
 * loading card or resting card to show, whether a missing picture is still worth waiting for, and
 * the height of each bar in the animated loading indicator. All methods are static and keep no
 * state between calls.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.PlayState;

/**
 * What a player's screens show while a film loads, how long it may buffer, and the loading indicator's bars.
 */
public final class DisplayWait {

    private DisplayWait() {}

    /** What a player's screens show for one tick. */
    public enum Shown {
        /** The film. */
        PICTURE,
        /** The loading card. */
        LOADING,
        /** The resting card. */
        CARD
    }

    /** The time after new info during which a film counts as buffering. */
    public static final long GRACE_NANOS = 3_000_000_000L;

    /** Silence from a running video after which it no longer counts as buffering. */
    public static final long STALL_NANOS = 10_000_000_000L;

    /** One bar's rise, or its fall, in the loading indicator. */
    public static final long BAR_CYCLE_NANOS = 900_000_000L;

    /** Bars in the loading indicator. */
    public static final int BARS = 5;

    /** The lowest a bar falls. */
    public static final float BAR_LOW = 0.2f;

    /** Each bar's lead on the cycle, in seconds. */
    private static final double[] BAR_LEAD = {0.0, 0.3, 0.6, 0.15, 0.45};

    /**
     * What the player's screens show now: the loading card while a track is loading or its picture is buffering
     * without a frame, else the picture when there is one and the card when not.
     */
    public static Shown shown(boolean track, PlayState play, boolean picture, boolean pictureBuffering) {
        // LOADING needs a track; e.g. with a track, no frame yet and buffering true, the screens
        // show LOADING, while the same inputs with no track show CARD.
        if (track && (play == PlayState.LOADING || (!picture && pictureBuffering))) return Shown.LOADING;
        return picture ? Shown.PICTURE : Shown.CARD;
    }

    /**
     * Whether an expected picture still counts as buffering: within the grace after new info, or while the video
     * runs with activity inside {@link #STALL_NANOS}; never while waiting for memory.
     */
    public static boolean buffering(boolean pictureExpected, long sinceInfoNanos,
                                    boolean videoRunning, long sincePictureActivityNanos, boolean waitingForMemory) {
        if (!pictureExpected || waitingForMemory) return false;
        // E.g. 1 s after new info counts as buffering whatever the video does; at 5 s it counts
        // only while the video runs and its last activity was under 10 s ago.
        if (sinceInfoNanos < GRACE_NANOS) return true;
        return videoRunning && sincePictureActivityNanos < STALL_NANOS;
    }

    /**
     * One loading bar's scale at this instant: rises and falls on its own phase, eased, between {@link #BAR_LOW}
     * and 1.
     */
    public static float barScale(long nowNanos, int bar) {
        long cycle = BAR_CYCLE_NANOS * 2;
        // bar must be in 0..BARS-1; the lead moves the bar ahead in time, e.g. bar 1 runs 300 ms
        // ahead of bar 0, and floorMod keeps the phase in 0..1.8 s even for negative clock values.
        long phase = Math.floorMod(nowNanos + (long) (BAR_LEAD[bar] * 1e9), cycle);
        // Triangle wave: 0 to 1 over the first 900 ms, then back to 0 over the next 900 ms.
        double triangle = phase < BAR_CYCLE_NANOS
                ? (double) phase / BAR_CYCLE_NANOS
                : 2.0 - (double) phase / BAR_CYCLE_NANOS;
        return (float) (BAR_LOW + (1 - BAR_LOW) * easeInOut(triangle));
    }

    /** The ease-in-out curve (control points 0.42, 0 and 0.58, 1), solved for the eased value. */
    static double easeInOut(double progress) {
        double low = 0, high = 1;
        // Bisection on the curve's parameter until its x matches progress; 40 halvings reach a
        // precision near 1e-12, far finer than a float scale.
        for (int i = 0; i < 40; i++) {
            double mid = (low + high) / 2;
            if (bezier(mid, 0.42, 0.58) < progress) low = mid; else high = mid;
        }
        // The y control points 0 and 1 turn the parameter that was found into the eased value.
        return bezier((low + high) / 2, 0, 1);
    }

    private static double bezier(double t, double a, double b) {
        double u = 1 - t;
        // A cubic Bézier coordinate with end points fixed at 0 and 1 and inner control points a
        // and b.
        return 3 * u * u * t * a + 3 * u * t * t * b + t * t * t;
    }
}
