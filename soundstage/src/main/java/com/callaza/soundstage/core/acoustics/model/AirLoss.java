/*
 * Builds, for each band, a table of how much of the band's grid power air absorption removes at
 * POINTS distances. Sample 0 is 0 m, sample 1 is 1 m, and later samples rise geometrically up to
 * MAX_M. position maps a distance to a fractional sample index, and db interpolates the table
 * there.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.acoustics.AirAbsorption;

/**
 * How far treble dies in the air, per band, sampled geometrically in distance.
 */
public final class AirLoss {
    public static final int POINTS = 128;

    /** Farthest distance sampled, in metres. */
    private static final double MAX_M = 8192;
    /**
     * Sample k from 1 up sits at exp((k - 1) * STEP), so k = 1 is 1 m and k = POINTS - 1 = 127 is
     * exp(126 * STEP) = MAX_M.
     */
    private static final double STEP = Math.log(MAX_M) / (POINTS - 2);

    private AirLoss() {}

    /** One -10 log10 power ratio per band per distance; table[b * POINTS] stays 0. */
    public static double[] table(double[] gridPower, Regions regions, AirAbsorption air) {
        double[] out = new double[Bands.COUNT * POINTS];
        // Per-metre loss for each of a band's 32 grid points; the array is reused across bands.
        double[] alpha = new double[32];
        for (int b = 0; b < Bands.COUNT; b++) {
            double total = 0;
            for (int i = 0; i < 32; i++) {
                alpha[i] = air.lossDb(regions.gridHz(b, i), 1);
                total += gridPower[b * 32 + i];
            }
            // k starts at 1, so each band's entry for 0 m keeps the 0 it was created with.
            for (int k = 1; k < POINTS; k++) {
                double m = metres(k), heard = 0;
                for (int i = 0; i < 32; i++)
                    heard += gridPower[b * 32 + i] * Math.pow(10, -alpha[i] * m / 10);
                // A band with no power gets 0 dB at every distance instead of a NaN from 0 / 0.
                out[b * POINTS + k] = total > 0 ? -10 * Math.log10(heard / total) : 0;
            }
        }
        return out;
    }

    public static double metres(int k) {
        return k == 0 ? 0 : Math.exp((k - 1) * STEP);
    }

    /** The sample position of a distance; below one metre it runs linearly from 0 to 1. */
    public static double position(double metres) {
        if (!(metres > 0)) return 0;
        if (metres < 1) return metres;
        // The inverse of metres: 1 m gives 1, MAX_M gives POINTS - 1, and anything farther is
        // clamped to the last sample.
        double u = 1 + Math.log(metres) / STEP;
        return u >= POINTS - 1 ? POINTS - 1 : u;
    }

    /** Linear between samples; past the table's end the last value holds. */
    public static double db(double[] table, int band, double position) {
        int k = (int) position;
        int at = band * POINTS + k;
        // The last sample has no neighbour to interpolate toward.
        if (k >= POINTS - 1) return table[at];
        return table[at] + (position - k) * (table[at + 1] - table[at]);
    }
}
