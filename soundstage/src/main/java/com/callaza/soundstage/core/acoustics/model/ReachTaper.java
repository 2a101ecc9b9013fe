/*
 * Computes the dB cut that a capped reach applies at a given range.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * A cap as it bends rather than breaks: no cut up to {@code start}, then a cut quadratic in log
 * distance that reaches {@code marginDb} at {@code limit}.
 */
public record ReachTaper(double marginDb, double limit, double start) {
    /** The uncapped taper: no cut anywhere. */
    public static final ReachTaper NONE = new ReachTaper(0, 0, 0);

    /**
     * The dB cut at range {@code r}.
     */
    public double cutDb(double r) {
        if (marginDb == 0 || r <= start) return 0;
        // u runs from 0 at start to 1 at limit. With start 10, limit 100 and margin 6, r ≈ 31.6
        // gives u = 0.5 and a 1.5 dB cut; past limit the cut keeps growing.
        double u = Math.log(r / start) / Math.log(limit / start);
        return marginDb * u * u;
    }
}
