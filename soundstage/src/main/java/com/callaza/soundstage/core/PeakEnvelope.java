/*
 * The peak follower behind the limiter: it rises at once to a louder frame, so no frame goes over,
 * and falls back slowly, so the gain recovers without pumping. limited rides a gain down far enough
 * that the followed peak stays under the ceiling.
 */
package com.callaza.soundstage.core;

/** An instant-attack, slow-release peak follower over 48 kHz frames. */
public final class PeakEnvelope {

    /** Per-frame release: the level falls by 1/e in 100 ms at 48 kHz. */
    private static final double RELEASE = Math.exp(-1.0 / (0.1 * 48_000));

    private double level;

    /** Follows a frame's level (a fraction of full scale after the gain) and answers the followed level. */
    public double follow(double frameLevel) {
        level = Math.max(frameLevel, level * RELEASE);
        return level;
    }

    public void reset() {
        level = 0;
    }

    /** {@code gain}, lowered so that a followed level of {@code followed} stays at the ceiling. */
    public static double limited(double gain, double followed) {
        return followed > VolumeBoost.Limiter.CEILING ? gain * VolumeBoost.Limiter.CEILING / followed : gain;
    }
}
