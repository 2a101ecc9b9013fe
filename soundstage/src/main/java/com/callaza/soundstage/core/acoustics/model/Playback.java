/*
 * Holds the rig's playback figures and turns an effects share into a gain in dB.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * The playback rig's declarations: the LFE routing gain, the effects share window and band, and the
 * largest excess gain.
 */
public record Playback(double lfeRoutingDb, double effectsShareSeconds, double effectsBandHz, double maxExcessGain) {

    /**
     * The gain an effects share adds: the LFE routing gain blended in power by the share, capped at 1.
     */
    public double effectsDb(double share) {
        if (!(share > 0)) {
            return 0.0; // NaN included
        }
        double s = Math.min(1.0, share);
        // Blends in power: with lfeRoutingDb = 10 (a factor of 10) and share 0.5, the result is
        // 10·log10(1 + 0.5·9) ≈ 7.4 dB. A share of 1 or more gives lfeRoutingDb itself.
        return 10 * Math.log10(1 + s * (Math.pow(10, lfeRoutingDb / 10) - 1));
    }
}
