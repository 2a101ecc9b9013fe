/*
 * Holds the ambient conditions as a record whose compact constructor clamps every field to [0, 1],
 * with shared presets for common cases. nightAt turns a tick count into a quantised night depth,
 * and quiet wraps that depth, reusing the presets at either end.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * The weather around a programme: how much night falls on it, how much rain, how
 * much thunder, and how exposed it is; each clamped to [0, 1]. Static presets, but
 * {@link #nightAt} reads the sky from the save's own dayTime.
 */
public record Ambient(double night, double rain, double thunder, double exposure) {
    /** Night is quantised to 1/64 steps. */
    private static final double NIGHT_STEPS = 64;

    public static final Ambient CLEAR_DAY   = new Ambient(0, 0, 0, 1);
    public static final Ambient CLEAR_NIGHT = new Ambient(1, 0, 0, 1);
    /** Another name for CLEAR_NIGHT. */
    public static final Ambient QUIET_NIGHT = CLEAR_NIGHT;
    public static final Ambient RAIN        = new Ambient(0, 1, 0, 1);
    public static final Ambient STORM       = new Ambient(0, 1, 1, 1);

    public Ambient {
        night = clamp01(night);
        rain = clamp01(rain);
        thunder = clamp01(thunder);
        exposure = clamp01(exposure);
    }

    public Ambient(double night, double rain, double thunder) {
        this(night, rain, thunder, 1);
    }

    /**
     * Night depth from a save's dayTime, 24000 ticks to the day: 0 in bright day,
     * 1 in dark night, quantised to NIGHT_STEPS.
     */
    public static double nightAt(long dayTime) {
        // Shifting by a quarter day puts dayTime 6000 at day 0 and 18000 at day 0.5.
        double day = dayTime / 24000.0 - 0.25;
        day -= Math.floor(day);
        // Blends the linear day fraction with a cosine ease, two parts to one.
        double angle = (day * 2 + (0.5 - Math.cos(day * Math.PI) / 2)) / 3;
        double sun = Math.cos(angle * 2 * Math.PI);
        // The sun value is clamped to [-0.25, 0.25] and mapped linearly to night. At dayTime 6000,
        // day is 0, angle is 0 and sun is 1, so night is 0. At 18000, angle is 0.5 and sun is -1,
        // so night is 1.
        double night = 1 - (0.5 + 2 * Math.max(-0.25, Math.min(0.25, sun)));
        // Rounds to the nearest 1/64, so close times map to the same depth.
        return Math.round(clamp01(night) * NIGHT_STEPS) / NIGHT_STEPS;
    }

    /** Night only: depth 0 is CLEAR_DAY, depth 1 is CLEAR_NIGHT. */
    public static Ambient quiet(double night) {
        // Values outside [0, 1] are not matched here; they build a new, clamped Ambient rather
        // than a preset.
        return night == 1 ? QUIET_NIGHT : night == 0 ? CLEAR_DAY : new Ambient(night, 0, 0, 1);
    }

    private static double clamp01(double v) {
        // NaN and negatives become 0; values above 1 become 1.
        return Double.isNaN(v) || v <= 0 ? 0 : Math.min(1, v);
    }
}
