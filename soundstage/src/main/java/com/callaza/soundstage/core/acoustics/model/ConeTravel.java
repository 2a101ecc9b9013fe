/*
 * Builds a FilterChain giving cone travel per full-scale sample. It is made of two biquads sharing
 * one denominator: a Butterworth pole pair at half the kind's high-pass tuning. The box biquad's
 * numerator is s squared for a sealed box; a tuned box adds damping and stiffness terms at the
 * tuning. The travel biquad's numerator is a constant: area-to-travel conversion times full-scale
 * pressure, divided by the driver's loading. Both go through a bilinear transform prewarped at the
 * hold frequency, and the kind's high-pass goes in front unless the samples already carry it.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.dsp.Biquad;
import com.callaza.soundstage.core.dsp.FilterChain;

/**
 * Cone travel per full-scale sample, as a filter: the box's alignment times the
 * pressure-to-travel conversion, both held below half the kind's high-pass tuning
 * by a Butterworth pole pair.
 */
public final class ConeTravel {
    private static final double AIR_DENSITY = 1.204;
    private static final double REFERENCE_PASCALS = 2e-05;
    private static final double BOX_LOSS_Q = 7.0;
    private static final double PROTECTION_RATIO = 0.5;

    private ConeTravel() {}

    /** Travel filter for a kind on a driver; adds the kind's high-pass unless the samples already carry it. */
    public static FilterChain filter(KindSpec kind, Driver driver, double rate, boolean samplesCarryRollOff) {
        // Angular frequency in radians per second.
        double tuning = 2 * Math.PI * kind.hpHz;
        double hold = tuning * PROTECTION_RATIO;
        double holdDamping = hold / Biquad.BUTTERWORTH_Q;
        // Bilinear prewarp at the hold frequency.
        double warp = hold / Math.tan(hold / (2 * rate));
        // For a sealed box, the 0 removes both lower numerator terms, leaving s squared over the
        // hold poles.
        double port = driver.box().tuned() ? 1 : 0;
        Biquad box = bilinear(warp, 1, port * tuning / BOX_LOSS_Q, port * tuning * tuning,
                1, holdDamping, hold * hold);
        // With only b0 set, the response is flat at low frequencies with gain b0 / hold² and falls
        // above hold.
        Biquad travel = bilinear(warp, 0, 0,
                travelPerPressure(kind, driver) * fullScalePascals(kind) / driver.loading(),
                1, holdDamping, hold * hold);
        FilterChain cone = new FilterChain(box, travel);
        return samplesCarryRollOff ? cone : KindResponse.highPass(kind, rate).then(cone);
    }

    private static double travelPerPressure(KindSpec kind, Driver driver) {
        // Half-space radiation uses 2π in place of 4π, halving the conversion.
        double space = kind.ratedInHalfSpace ? 2 * Math.PI : 4 * Math.PI;
        // Cone area in square metres, travel in metres.
        double area = driver.count() * driver.coneAreaCm2() * 0.0001;
        return space / (AIR_DENSITY * area * driver.xmaxMm() * 0.001);
    }

    private static double fullScalePascals(KindSpec kind) {
        // Converts a dB rating to pascals: a rating of 94 gives 2e-5 * 10^4.7, about 1.0 Pa.
        return REFERENCE_PASCALS * Math.pow(10, kind.ratingDb / 20);
    }

    /** Analog b2 s^2 + b1 s + b0 over a2 s^2 + a1 s + a0, mapped with s = k (z - 1) / (z + 1). */
    private static Biquad bilinear(double k, double b2, double b1, double b0,
                                   double a2, double a1, double a0) {
        // These are the coefficients of z², z and 1 after multiplying through by (z + 1)², left
        // unnormalised; the first denominator term is a2 k² + a1 k + a0.
        double kk = k * k;
        return new Biquad(b2 * kk + b1 * k + b0, 2 * (b0 - b2 * kk), b2 * kk - b1 * k + b0,
                a2 * kk + a1 * k + a0, 2 * (a0 - a2 * kk), a2 * kk - a1 * k + a0);
    }
}
