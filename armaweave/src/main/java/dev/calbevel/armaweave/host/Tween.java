/*
 * Interpolates a color, or a knob position, from a start time on the nanosecond frame clock over a
 * length in milliseconds. With a track, running and value ask the track instead.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Track;

/**
 * A running animation: the colors, or knob positions, it interpolates between
 * and its timing.
 *
 * <p>[progress], [running], and [value] take the frame clock as an argument, so
 * the tween reads no time of its own. With a [Track] the tween defers to the
 * track instead of its own easing.
 */
record Tween(boolean knob, int fromColor, int toColor, float fromT, float toT,
                    long start, float millis, Track track) {

    /** The eased progress at the nanosecond clock [now] — quadratic ease-out. */
    float progress(long now) {
        // Nanoseconds divided by 1e6 give milliseconds, and t is capped at 1. Example: halfway, t
        // 0.5 gives 1 - 0.25 = 0.75.
        var t = Math.min(1f, (now - start) / 1e6f / millis);
        return 1f - (1f - t) * (1f - t);
    }

    /** True while the frame clock sits inside the animation window. */
    boolean running(long now) {
        if (track != null) return track.running(now);
        // No cap here, so it turns false once millis have passed; progress stays at 1 from then
        // on.
        return (now - start) / 1e6f < millis;
    }

    /**
     * The animated color, or knob offset, at [now]. With a track the value is
     * read from the track instead.
     */
    double value(long now) {
        if (track != null) return track.color(now);
        var e = progress(now);
        // Knobs get a linear mix of fromT and toT by the eased progress; colors go through
        // Colors.blend. Either result is widened to double.
        return knob
            ? (double) (fromT + (toT - fromT) * e)
            : Colors.blend(fromColor, toColor, e);
    }

    /** The destination color. */
    int color() {
        return toColor;
    }
}
