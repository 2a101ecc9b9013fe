/*
 * Builds the rig's four bands from centre and edge frequencies and precomputes 32 grid frequencies
 * per band. The other model classes index these grids as band·GRID + i.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * The rig's bands: four contiguous bands between five edges, each sampled at grid points spaced
 * evenly in log frequency.
 */
public final class Regions {
    public static final int TERMS = 4;   // bands
    public static final int GRID = 32;   // grid points per band

    private final double[] centreHz;
    private final double[] edgeHz;
    private final double[] gridHz = new double[TERMS * GRID];

    public Regions(double[] centreHz, double[] edgeHz) {
        // Only the lengths are checked, not order or sign; the edges must be positive for the
        // logarithms below.
        if (centreHz.length != TERMS || edgeHz.length != TERMS + 1) {
            throw new IllegalArgumentException("regions need 4 centres and 5 edges");
        }
        this.centreHz = centreHz.clone();
        this.edgeHz = edgeHz.clone();
        for (int b = 0; b < TERMS; b++) {
            double lo = Math.log(edgeHz[b]);
            double hi = Math.log(edgeHz[b + 1]);
            for (int i = 0; i < GRID; i++) {
                // Each point sits at the log-midpoint of one of 32 equal log slices, so no point
                // lies on an edge. For edges of 100 and 200 Hz, point 0 is about 101.1 Hz and
                // point 31 about 197.9 Hz.
                gridHz[b * GRID + i] = Math.exp(lo + (hi - lo) * (i + 0.5) / GRID);
            }
        }
    }

    /**
     * Grid point {@code i}'s place in its band, from -1 at the first point through 0 in the middle
     * to +1 at the last.
     */
    public static double place(int i) {
        // With 32 points, i = 0 gives -1 and i = 31 gives +1. The middle falls between points 15
        // and 16, which sit at -1/31 and +1/31.
        return (2.0 * i - (GRID - 1)) / (double) (GRID - 1);
    }

    /**
     * The frequency of grid point {@code i} of term {@code band}.
     */
    public double gridHz(int band, int i) {
        return gridHz[band * GRID + i];
    }

    /**
     * The centre of term {@code band}.
     */
    public double centreHz(int band) {
        return centreHz[band];
    }

    /**
     * The centres as a copy.
     */
    public double[] centresHz() {
        return centreHz.clone();
    }

    /**
     * The lower edge of term {@code band}.
     */
    public double lowEdgeHz(int band) {
        return edgeHz[band];
    }

    /**
     * The upper edge of term {@code band}.
     */
    public double highEdgeHz(int band) {
        return edgeHz[band + 1];
    }

    /**
     * The crossover between term {@code k} and {@code k + 1}.
     */
    public double cornerHz(int k) {
        // The same value as highEdgeHz(k) and lowEdgeHz(k + 1).
        return edgeHz[k + 1];
    }
}
