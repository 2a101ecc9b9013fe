/*
 * Routes every margin through one Smooth.step shaping scaled by fullAtDb, so the natural fade and
 * the gated fade share one curve. The static helpers combine the two fades by taking the deeper
 * one. The voice hold tests both margins against one shared window.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * How a contribution fades with its margin against the noise, and the window in which a voice is kept. One place owns
 * the fades so their users cannot disagree.
 */
public record Fades(double fullAtDb, double voiceHoldDb) {

    /** The fade a margin earns, scaled by {@code fullAtDb}. */
    public double bandFade(double marginDb) {
        // A margin equal to fullAtDb gives step input 1 and a zero margin gives 0; e.g. fullAtDb 6
        // and margin 3 give 0.5.
        return Smooth.step(marginDb / this.fullAtDb);
    }

    /** The per-band fade of a contribution, the same shaping as {@link #bandFade}. */
    public double natural(double marginDb) {
        return this.bandFade(marginDb);
    }

    /** The fade a system margin earns after its taper, the same shaping. */
    public double gate(double systemMarginDb, double taperDb) {
        // The taper shifts the margin down first: margin 10 with taper 4 fades like a margin of 6.
        return this.bandFade(systemMarginDb - taperDb);
    }

    /** The fade a contribution ships at, its natural fade or the gate, whichever is deeper. */
    public static double combined(double natural, double gate) {
        return Math.min(natural, gate);
    }

    /** Whether a contribution survives both the natural fade and the gate. */
    public static boolean candidate(double natural, double gate) {
        // True only when the deeper of the two fades is above zero.
        return Math.min(natural, gate) > 0;
    }

    /** Whether both margins lie within the voice hold window. */
    public boolean keepsVoice(double marginDb, double gateMarginDb) {
        // Strict comparisons: with voiceHoldDb 3, a margin of exactly -3 drops the voice.
        return marginDb > -this.voiceHoldDb && gateMarginDb > -this.voiceHoldDb;
    }
}
