/*
 * Holds, per band and ear, power terms split into full-full, full-sub and sub-sub pairs, once for
 * parts heard alone and once for the together share, plus averaged ground-row shares and air
 * losses per kind. single or SystemLevel.bound fills it. For each band, startLosses, then addLoss
 * per part, then finishLosses must run in that order, because the kind weights are shared across
 * bands. levelDb and marginDb then scale the pair terms by loss amplitudes and take the louder
 * ear.
 */
package com.callaza.soundstage.core.acoustics.model;

import java.util.Arrays;

/// Per-band, per-ear power terms of a system of full-range and subwoofer parts, with ground-row shares and air losses averaged per kind, from which the level after the carriage losses is found.
final public class SystemBound {
    static final int FULL_FULL = 0;
    static final int FULL_SUB = 1;
    static final int SUB_SUB = 2;
    private static final int PARTS = 3;
    /**
     * Six slots per band and ear: the three alone terms, then the three together terms.
     */
    private static final int STRIDE = 2 * PARTS;

    /**
     * exp(DB_TO_AMP × dB) equals 10^(dB/20), and twice the exponent gives the power ratio.
     */
    static private final double DB_TO_AMP = Math.log(10) / 20;

    /// Power terms per band and ear: alone then together, each as full-full, full-sub, sub-sub.
    private final double[] parts = new double[4 * 2 * STRIDE];
    /**
     * Per-band weight on the together terms; single never sets it, but there the together terms
     * are zero.
     */
    private final double[] correlation = new double[4];
    /// Per kind (full-range, subwoofer) power-weighted ground-row shares.
    private final double[][] shares = { new double[4 * Ground.ROWS], new double[4 * Ground.ROWS] };
    /// Per kind power-averaged air loss (dB).
    private final double[][] air = { new double[512], new double[512] };
    /**
     * Total power per kind for the band being accumulated; one pair serves all bands, hence the
     * per-band call order.
     */
    private final double[] weight = new double[2];

    /// A bound for a single part.
    ///
    /// @param l1Db      the part's band levels (dB)
    /// @param subwoofer whether the part is a subwoofer
    /// @param chain     the part's chain
    ///
    /// @return the bound
    static public SystemBound of(double[] l1Db, boolean subwoofer, Chain chain) {
        SystemBound bound = new SystemBound();
        bound.single(l1Db, subwoofer, chain);
        return bound;
    }

    public void single(double[] l1Db, boolean subwoofer, Chain chain) {
        single(l1Db, subwoofer, chain.rowShares(), chain.airDb());
    }

    public void single(double[] l1Db, boolean subwoofer, double[] rowShares, double[] airDb) {
        // Clears alone and together terms alike, so a single part contributes only alone terms.
        Arrays.fill(parts, 0.0);
        for (int sub = 0; sub < 2; sub++) {
            // Both kinds take the part's own shares and air losses; the copy length is this
            // bound's, so the inputs need at least 4 × Ground.ROWS and 512 entries.
            System.arraycopy(rowShares, 0, shares[sub], 0, shares[sub].length);
            System.arraycopy(airDb, 0, air[sub], 0, air[sub].length);
        }

        for (int f = 0; f < 4; f++) {
            double l = l1Db[f];
            // Unplayed (NaN) and silent (-inf) bands stay at zero power, so plays reports false
            // for them.
            if (Double.isNaN(l) || l == Double.NEGATIVE_INFINITY) continue;
            // Power ratio 10^(l/10): a 90 dB band gives 1e9.
            double power = Math.exp(2 * DB_TO_AMP * l);
            for (int e = 0; e < 2; e++) {
                set(f, e, false, subwoofer ? 0.0 : power, 0.0, subwoofer ? power : 0.0);
            }
        }
    }

    void startLosses(int band) {
        for (int sub = 0; sub < 2; sub++) {
            Arrays.fill(shares[sub], band * Ground.ROWS, (band + 1) * Ground.ROWS, 0.0);
            // Air data use 128 points per band.
            Arrays.fill(air[sub], band * AirLoss.POINTS, (band + 1) * AirLoss.POINTS, 0.0);
            weight[sub] = 0.0;
        }
    }

    void addLoss(int f, boolean subwoofer, Chain chain, double power) {
        int sub = subwoofer ? 1 : 0;
        double[] own = chain.rowShares();
        for (int s = 0; s < Ground.ROWS; s++) {
            // Row shares add up weighted by the part's power.
            shares[sub][f * Ground.ROWS + s] += power * own[f * Ground.ROWS + s]; }

        double[] arriving = chain.airPower();
        for (int k = f * AirLoss.POINTS; k < (f + 1) * AirLoss.POINTS; k++) {
            // Air is summed here as linear arriving power and only turned into a dB loss by
            // finishLosses.
            air[sub][k] += power * arriving[k];
        }

        weight[sub] += power;
    }

    // Normalises the accumulated losses; a kind with no weight takes the ground's pink shares and the flat air loss.
    void finishLosses(int f, Ground ground, double[] flat) {
        for (int sub = 0; sub < 2; sub++) {
            double w = weight[sub];
            for (int s = 0; s < Ground.ROWS; s++) {
                int k = f * Ground.ROWS + s;
                shares[sub][k] = w > 0 ? shares[sub][k] / w : ground.pinkShares()[k];
            }
            for (int k = f * AirLoss.POINTS; k < (f + 1) * AirLoss.POINTS; k++) {
                // The loss is minus the dB of the power-weighted arriving fraction: an average of
                // 0.5 gives about 3.01 dB.
                air[sub][k] = w > 0 ? -10 * Math.log10(air[sub][k] / w) : flat[k];
            }
        }
    }

    /// The averaged ground-row shares of one kind.
    ///
    /// @param subwoofers the kind
    ///
    /// @return the shares per band and row
    public double[] shares(boolean subwoofers) {
        // Returns the live array, so a caller's writes change this bound.
        return shares[subwoofers ? 1 : 0];
    }

    /// The averaged air loss of one kind.
    ///
    /// @param subwoofers the kind
    ///
    /// @return the air loss in dB
    public double[] airDb(boolean subwoofers) {
        return air[subwoofers ? 1 : 0];
    }

    void correlation(int f, double correlation) {
        this.correlation[f] = correlation;
    }

    void set(int band, int ear, boolean together, double fullFull, double fullSub, double subSub) {
        // Example: band 2, ear 1, together, full-sub lands at (2·2 + 1)·6 + 3 + 1 = 34.
        int s = (band * 2 + ear) * STRIDE + (together ? PARTS : 0);
        parts[s + FULL_FULL] = fullFull;
        parts[s + FULL_SUB] = fullSub;
        parts[s + SUB_SUB] = subSub;
    }

    /// True where any power term of `band` is non-zero.
    ///
    /// @param band sub/low/mid/high
    ///
    /// @return whether the band plays
    public boolean plays(int band) {
        int s = band * 2 * STRIDE;
        // Checks all twelve terms of the band: both ears, alone and together.
        for (int i = 0; i < 2 * STRIDE; i++) if (parts[s + i] != 0) return true;

        return false;
    }

    /// The level at `band` after the full-range and subwoofer losses.
    ///
    /// @param band       sub/low/mid/high
    /// @param fullLossDb full-range loss dB
    /// @param subLossDb  subwoofer loss dB
    ///
    /// @return the level in dB
    public double levelDb(int band, double fullLossDb, double subLossDb) {
        // Each loss becomes an amplitude factor 10^(-loss/20): a 6 dB full-range loss scales the
        // full-full term by about 0.251 and the full-sub term by about 0.501 times the sub factor.
        double power = power(band, Math.exp(-DB_TO_AMP * fullLossDb), Math.exp(-DB_TO_AMP * subLossDb));

        return power > 0 ? 10 * Math.log10(power) : Double.NEGATIVE_INFINITY;
    }

    /// The largest band margin (dB) above the hearing reference after the per-band losses.
    ///
    /// @param fullLossDb per-band full-range loss (dB)
    /// @param subLossDb  per-band subwoofer loss (dB)
    /// @param hearPower  per-band hearing reference (linear power)
    ///
    /// @return the margin in dB
    public double marginDb(double[] fullLossDb, double[] subLossDb, double[] hearPower) {
        double best = 0.0;
        for (int b = 0; b < 4; b++) {
            double power = power(b, Math.exp(-DB_TO_AMP * fullLossDb[b]), Math.exp(-DB_TO_AMP * subLossDb[b]));
            // Ratio to the band's hearing reference; since best starts at 0, a system with no
            // power in any band returns -inf.
            best = Math.max(best, power / hearPower[b]);
        }
        return best > 0 ? 10 * Math.log10(best) : Double.NEGATIVE_INFINITY;
    }

    // The louder ear's power: alone terms plus the positive correlated share of the together terms.
    private double power(int band, double full, double sub) {
        double best = 0.0;
        for (int ear = 0; ear < 2; ear++) {
            int s = (band * 2 + ear) * STRIDE;
            double alone = sum(s, full, sub);
            double together = sum(s + PARTS, full, sub);
            // A negative correlated share is dropped rather than subtracted.
            best = Math.max(best, alone + Math.max(0.0, correlation[band] * together));
        }
        return best;
    }

    // The three power terms at `s` scaled by the linear loss amplitudes.
    private double sum(int s, double full, double subwoofer) {
        // The expanded square of full·a + sub·b, so a full-sub entry holds half its pair's weight;
        // with both factors 1 the doubling restores the full pair weight.
        return full * full * parts[s + FULL_FULL]
        + 2 * full * subwoofer * parts[s + FULL_SUB]
        + subwoofer * subwoofer * parts[s + SUB_SUB];
    }
}
