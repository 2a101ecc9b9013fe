/*
 * Maps a volume percentage to a master level in dB and to a linear gain, then derives the played
 * level by limiting any boost above unity to a lift amount. The dB and gain methods split into the
 * same three ranges: silent at or below zero, the tangent law below 100, and the linear fraction
 * above.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * System volume. {@link #masterDb} follows a tangent law below 100%, is 0 dB at 100%, and above 100%
 * follows the linear fraction, capped at {@code maxPercent}.
 * <p>
 * {@link #playedDb} is the level actually played: above 0 dB it is limited to {@code liftDb} and
 * never drops below 0 dB.
 */
public record Volume(double curve, double maxPercent) {
    /** An unlimited drive. */
    public static final double WHOLE_DRIVE = Float.POSITIVE_INFINITY;

    /** The master level in dB. */
    public double masterDb(double percent) {
        // Zero or negative percent is silence, given as negative infinity rather than a finite
        // floor.
        if (percent <= 0) return Double.NEGATIVE_INFINITY;
        // Below 100 the tangent law, never above 0 dB.
        if (percent < 100) return Math.min(0, 20 * Math.log10(Math.tan(percent * curve)));
        // Exactly 100 is pinned to 0 dB, so it does not depend on the tangent law.
        if (percent == 100) return 0;
        // Example: 150 percent with maxPercent 200 gives 20·log10(1.5), about 3.52 dB; 300 percent
        // is capped to 200, about 6.02 dB.
        return 20 * Math.log10(Math.min(percent, maxPercent) / 100);
    }

    /** {@link #masterDb} as a linear gain. */
    public double masterGain(double percent) {
        if (percent <= 0) return 0;
        // Below 100 the tangent law, never above 1.
        if (percent < 100) return Math.min(1, Math.tan(percent * curve));
        if (percent == 100) return 1;
        return Math.min(percent, maxPercent) / 100;
    }

    /** The played level in dB: the master level, with any boost above 0 dB limited to {@code liftDb}. */
    public double playedDb(double percent, double liftDb) {
        double master = masterDb(percent);
        // Cuts at or below 0 dB pass through; a boost is clamped into [0, liftDb]. Example: master
        // 3.52 dB with liftDb 2 plays 2 dB, and a negative liftDb plays 0 dB.
        return master <= 0 ? master : Math.max(0, Math.min(master, liftDb));
    }

    /** {@link #playedDb} as a linear gain; up to 100% it is the master gain. */
    public double playedGain(double percent, double liftDb) {
        // At or below 100 the master level never exceeds 0 dB, so the lift has nothing to limit.
        if (percent <= 100) return masterGain(percent);
        return Math.pow(10, playedDb(percent, liftDb) / 20);
    }

    /** The largest master gain. */
    public float maxMaster() {
        // Example: maxPercent 200 gives 2.0f.
        return (float) (maxPercent / 100);
    }

    /** A trim factor in dB, capped at 0 dB; zero or less is silence. */
    public static double trimDb(double trim) {
        // Example: trim 0.5 gives about -6.02 dB, and trim 2 is capped to 1, giving 0 dB.
        return trim <= 0 ? Double.NEGATIVE_INFINITY : 20 * Math.log10(Math.min(trim, 1));
    }
}
