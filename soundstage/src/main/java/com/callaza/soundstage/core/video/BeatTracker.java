/*
 * Follows a bass level frame by frame. update() is called once per frame with the level, the frame
 * duration and a rising time in seconds, and the getters report that frame's results. It keeps a
 * slow average to judge rises against, a glow that eases toward the relative level, and a ring of
 * the last ten beat gaps from which a median period is taken.
 */
package com.callaza.soundstage.core.video;

import java.util.Arrays;

/**
 * Beat estimation from a bass level over time.
 *
 * <p>Onsets are sharp rises of the level over a slow-moving average. The gaps
 * between onsets are collected, and the beat period is their median while
 * enough recent gaps agree with it.</p>
 */
public final class BeatTracker {

    private static final double MIN_GAP = 0.14;
    private static final int BEAT_WINDOW = 10;

    private final double[] gaps = new double[BEAT_WINDOW];
    private int count;
    private int next;
    private double slow = 1e-12;
    private double lastBass;
    private double onsetAt = Double.NEGATIVE_INFINITY;
    private double glow;

    /** The level relative to its slow average, scaled to 0..1. */
    private double bass;

    /** This frame's onset strength, 0..1. */
    private double onset;

    /** The beat period in seconds; 0 when no reliable one stands. */
    private double beat;

    private double beatAt;

    /** Feed one frame's level. */
    public void update(final double bass, final double dt, final double now) {
        // Slow average with a 1.6 s time constant; because it starts near zero, the first frames
        // read as far above it.
        slow += (bass - slow) * (1 - Math.exp(-dt / 1.6));
        final var relative = bass / Math.max(slow, 1e-12);
        this.bass = Math.min(1, relative / 2.2);
        final var target = Math.min(1, Math.max(0, (relative - 0.7) / 1.3));
        // Glow rises with a 0.08 s time constant and falls with a 0.45 s one.
        glow += (target - glow) * (1 - Math.exp(-dt / (target > glow ? 0.08 : 0.45)));
        onset = 0;
        // An onset needs the level at 1.45 times its average, more than 0.14 s since the last
        // onset, and an 8% rise over the previous frame; the first onset has an infinite gap and
        // records no gap.
        if (relative > 1.45 && now - onsetAt > MIN_GAP && bass > lastBass * 1.08) {
            onset = Math.min(1, (relative - 1.0) / 1.5);
            final var gap = now - onsetAt;
            onsetAt = now;
            // Only plausible beat gaps count; long ones are halved.
            if (gap > 0.28 && gap < 2.2) {
                // Example: a 1.2 s gap is stored as 0.6 s.
                gaps[next] = gap > 1.05 ? gap / 2 : gap;
                next = (next + 1) % BEAT_WINDOW;
                count = Math.min(count + 1, BEAT_WINDOW);
            }
            if (count >= 4) {
                final var sorted = Arrays.copyOf(gaps, count);
                Arrays.sort(sorted);
                final var median = sorted[count / 2];
                var near = 0;
                for (final var v : sorted) {
                    if (Math.abs(v - median) < median * 0.12) {
                        near++;
                    }
                }
                // Example: with ten gaps, at least six must lie within 12% of the median, or beat
                // becomes 0; with fewer than four gaps, beat keeps its last value.
                beat = near >= Math.ceil(count * 0.6) ? median : 0;
            }
            // beatAt marks every onset, whether or not a beat period stands.
            beatAt = now;
        }
        lastBass = bass;
    }

    public double bass() {
        return bass;
    }

    public double glow() {
        return glow;
    }

    public double onset() {
        return onset;
    }

    public double beat() {
        return beat;
    }

    public double beatAt() {
        return beatAt;
    }
}
