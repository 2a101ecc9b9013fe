/*
 * Computes per-band level changes in dB for a placed source. For each band, the constructor
 * tabulates the programme-weighted gain of one reflecting plane from 0 to 32 m in 5 cm steps.
 * gainDb, halfSpaceDb and placeDb read that table, while frontDb and portDb scale the per-band
 * loss arrays by front cover and port blockage.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * A placement's level changes per band: the boundary gain of a plane, tabulated once from the
 * programme over the distance to it, plus the losses of a covered front and a blocked port.
 * {@link KindSpec#ratedInHalfSpace} subtracts the half-space the kind was rated in, so only what the
 * placement itself adds is counted.
 */
public final class PlacementLevels {
    private static final double STEP_M = 0.05;
    private static final int POINTS = 641;

    private final double[] planeDb = new double[Regions.TERMS * POINTS];
    private final double hardGroundDb;
    private final double wallM;
    private final double[] inFrontDb;
    private final double[] portBlockedDb;
    private final double gapHalfBlocks;

    public PlacementLevels(Programme programme, double soundSpeed, double hardGroundDb, double wallM,
                            double[] inFrontDb, double[] portBlockedDb, double gapHalfBlocks) {
        this.hardGroundDb = hardGroundDb;
        this.wallM = wallM;
        this.inFrontDb = inFrontDb.clone();
        this.portBlockedDb = portBlockedDb.clone();
        this.gapHalfBlocks = gapHalfBlocks;
        Regions regions = programme.regions();
        for (int b = 0; b < Regions.TERMS; b++) {
            for (int n = 0; n < POINTS; n++) {
                double d = n * STEP_M;
                double sum = 0;
                for (int i = 0; i < Regions.GRID; i++) {
                    // Each term is 1 + sin(x)/x with x = 2·(2πf/c)·d. At d = 0 the sum is twice
                    // the weight sum, giving 10·log10(2) ≈ 3.01 dB, and it falls toward 0 dB as d
                    // grows.
                    double x = 4 * Math.PI * regions.gridHz(b, i) * d / soundSpeed;
                    sum += programme.weight(b, i) * (1 + (x == 0 ? 1 : Math.sin(x) / x));
                }
                planeDb[b * POINTS + n] = 10 * Math.log10(sum / programme.weightSum(b));
            }
        }
    }

    /**
     * Negative distances read as 0 and points between steps interpolate linearly. Anything from 32
     * m on returns the last entry.
     */
    public double planeDb(int band, double d) {
        double u = Math.max(0, d) / STEP_M;
        int n = (int) u;
        if (n >= POINTS - 1) return planeDb[band * POINTS + POINTS - 1];
        double f = u - n;
        int at = band * POINTS + n;
        return planeDb[at] + f * (planeDb[at + 1] - planeDb[at]);
    }

    public double gainDb(int band, int floorLike, int walls, double floorM) {
        return floorLike * planeDb(band, floorM) + walls * planeDb(band, wallM);
    }

    public double halfSpaceDb(int band, double centreM) {
        return hardGroundDb + planeDb(band, centreM);
    }

    /**
     * Only kinds rated in half-space subtract it, so the result is what the placement adds beyond
     * the rating.
     */
    public double placeDb(int band, int floorLike, int walls, double floorM, KindSpec kind) {
        double rated = kind.ratedInHalfSpace ? halfSpaceDb(band, kind.centreM) : 0.0;
        return gainDb(band, floorLike, walls, floorM) - rated;
    }

    public double clearanceWeight(double gapBlocks) {
        // A NaN or non-positive gap gives weight 1. A gap equal to gapHalfBlocks halves the
        // weight, and three times that gap gives 0.1.
        if (Double.isNaN(gapBlocks) || gapBlocks <= 0) return 1.0;
        double g = gapBlocks / gapHalfBlocks;
        return 1.0 / (1.0 + g * g);
    }

    public double frontDb(int band, double coverage, double gapBlocks) {
        return inFrontDb[band] * coverage * clearanceWeight(gapBlocks);
    }

    public double frontDbWeighted(int band, double weight) {
        return inFrontDb[band] * Placement.clamp01(weight);
    }

    public double frontDbWeighted(int band, double coverage, double clearance) {
        return frontDbWeighted(band, Placement.frontWeight(coverage, clearance));
    }

    public double frontDb(int band, int packed) {
        return frontDbWeighted(band, Placement.frontWeight(packed));
    }

    public double portDb(int band, boolean ports, boolean blocked) {
        return ports && blocked ? portBlockedDb[band] : 0.0;
    }

    public double portDb(int band, KindSpec kind, int packed) {
        // Unmeasured placements add no port loss.
        return Placement.measured(packed) ? portDb(band, kind.ports, Placement.portBlocked(packed)) : 0.0;
    }
}
