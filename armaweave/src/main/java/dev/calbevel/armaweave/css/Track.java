/*
 * A colour animation lane sampled on the host side: keyframe offsets, packed colours and
 * per-segment easings under one Timing, so a colour animates between page frames without a
 * restyle. color returns the ARGB widened to double so it shares a channel with numeric knobs.
 */
package dev.calbevel.armaweave.css;

/** A packed-colour keyframe track. */
public final class Track {

    private final Timing timing;
    private final float[] offsets;
    private final int[] colors;
    private final Easing[] easings;
    private final int base;

    /**
     * @param timing the effect timing
     * @param offsets keyframe offsets from 0 to 1
     * @param colors the ARGB colour at each offset
     * @param easings the easing of each segment, starting at each offset
     * @param base the colour shown while the effect has no value
     */
    public Track(Timing timing, float[] offsets, int[] colors, Easing[] easings, int base) {
        this.timing = timing;
        this.offsets = offsets;
        this.colors = colors;
        this.easings = easings;
        this.base = base;
    }

    /** Whether the effect still changes at the clock value. */
    public boolean running(long now) {
        return timing.held() ? false : now < timing.end();
    }

    /** The ARGB colour at the clock value, as a double. */
    public double color(long now) {
        float q = timing.progress(now);
        if (Float.isNaN(q) || offsets.length == 0) return base;
        if (offsets.length == 1) return colors[0];
        int i = 0;
        while (i < offsets.length - 2 && q >= offsets[i + 1]) i++;
        float span = offsets[i + 1] - offsets[i];
        float local = span <= 0 ? 1 : (q - offsets[i]) / span;
        Easing e = i < easings.length && easings[i] != null ? easings[i] : Easing.LINEAR;
        return Colors.blend(colors[i], colors[i + 1], e.at(local));
    }
}
