/*
 * Sums four distance-based losses for one band: foliage over a capped length of vegetated path,
 * hills and built-up area each capped in dB, and a shadow term that ramps in over a spread and
 * fades with night. The constructor folds the spacing and share factors into per-metre rates once,
 * so db only multiplies and caps.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * Extra loss from the world along a path, in dB per band: foliage, hills, buildings, and a shadow
 * loss that applies by day only.
 */
public final class WorldLoss {
    private final double[] foliageDbPerM;
    private final double foliageShare;
    private final double foliageMaxM;
    /**
     * Filled once in the constructor from hillDb and the spacing; hillDb must hold at least four
     * bands.
     */
    private final double[] hillDbPerM = new double[4];
    private final double hillMaxDb;
    private final double builtDbPerM;
    private final double builtMaxDb;
    private final double[] shadowDb;
    private final double shadowSpreadM;

    public WorldLoss(
        double[] foliageDbPerM,
        double foliageShare,
        double foliageMaxM,
        double[] hillDb,
        double hillSpacingM,
        double hillMaxDb,
        double housingDbPerM,
        double builtShare,
        double housingMaxDb,
        double[] shadowDayDb,
        double shadowSpreadM
    ) {
        // Cloned, so later changes to the caller's array do not alter the loss.
        this.foliageDbPerM = foliageDbPerM.clone();
        this.foliageShare = foliageShare;
        this.foliageMaxM = foliageMaxM;

        for (int b = 0; b < 4; b++) {
            // Example: 6 dB per hill at 200 m spacing becomes 0.03 dB per metre.
            hillDbPerM[b] = hillDb[b] / hillSpacingM;
        }
        this.hillMaxDb = hillMaxDb;

        builtDbPerM = housingDbPerM * builtShare;
        builtMaxDb = housingMaxDb;

        shadowDb = shadowDayDb.clone();
        this.shadowSpreadM = shadowSpreadM;
    }

    /** The world's loss on this band at r, by day or night. Nothing within the first block. */
    public double db(int band, double r, double night) {
        // The negated test also returns 0 for NaN distances.
        if (!(r > 1)) return 0;
        // Only the path beyond the first block accrues loss.
        double m = r - 1;
        // Foliage caps the path length it counts, while hills and buildings cap their dB. The
        // shadow grows linearly until shadowSpreadM and is scaled by 1 - night, so night 1 removes
        // it; at half the spread, half of shadowDb applies.
        return (
            foliageDbPerM[band] * Math.min(foliageShare * m, foliageMaxM) +
            Math.min(hillDbPerM[band] * m, hillMaxDb) +
            Math.min(builtDbPerM * m, builtMaxDb) +
            (1 - night) * shadowDb[band] * Math.min(m / shadowSpreadM, 1)
        );
    }
}
