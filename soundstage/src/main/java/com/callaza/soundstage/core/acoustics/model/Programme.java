/*
 * Resamples a programme spectrum, given as ascending frequency and dB pairs, onto the Regions
 * grid. It stores linear power per grid point and its sum per band, so readers can form normalised
 * averages.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * The monitoring programme resolved against the rig's grid: a power weight {@code w(b,i)} per grid
 * point of each band, read log-linearly from the programme's spectrum, and each band's weight sum.
 */
public final class Programme {
    private final Regions regions;
    private final double[] weight = new double[Regions.TERMS * Regions.GRID];
    private final double[] weightSum = new double[Regions.TERMS];

    public Programme(Regions regions, double[] hz, double[] db) {
        // At least one point is needed, and the levels must match the frequencies one for one.
        if (hz.length == 0 || hz.length != db.length) {
            throw new IllegalArgumentException("the programme's spectrum needs as many levels as frequencies");
        }
        this.regions = regions;
        for (int b = 0; b < Regions.TERMS; b++) {
            for (int i = 0; i < Regions.GRID; i++) {
                double w = Math.pow(10, levelDb(hz, db, regions.gridHz(b, i)) / 10.0);
                weight[b * Regions.GRID + i] = w;
                weightSum[b] += w;
            }
        }
    }

    public Regions regions() { return regions; }

    /**
     * The programme's power at grid point {@code i} of term {@code band}.
     */
    public double weight(int band, int i) {
        return weight[band * Regions.GRID + i];
    }

    public double weightSum(int band) {
        return weightSum[band];
    }

    /**
     * Outside the given range the end levels hold. Inside it the level is linear in log frequency
     * between the bracketing points: 0 dB at 100 Hz and 6 dB at 400 Hz give 3 dB at 200 Hz. The
     * scan assumes hz ascends.
     */
    private static double levelDb(double[] hz, double[] db, double f) {
        if (f <= hz[0]) return db[0];
        int last = hz.length - 1;
        if (f >= hz[last]) return db[last];
        int k = 1;
        while (hz[k] < f) k++;
        double u = Math.log(f / hz[k - 1]) / Math.log(hz[k] / hz[k - 1]);
        return db[k - 1] + u * (db[k] - db[k - 1]);
    }
}
