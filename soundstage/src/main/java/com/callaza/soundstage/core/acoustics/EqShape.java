/*
 * Fits an equalizer made of one gain and up to three shelf sections at fixed corner frequencies,
 * so that its share-weighted power level in each of four regions meets a wanted dB curve. The
 * constructor precomputes a 128-point grid (4 regions × 32 sub-bins) of cosines, sines and
 * unit-shelf levels. toward decides whether a held target can be reused. build runs a Newton loop
 * over the settings array: coefficients, levels, gainShares, worstMiss, then step and
 * clampShelves. Index 0 of the settings is the gain in dB and indices 1 to 3 are the shelf gains;
 * bit u of each free mask names the same index, and bit k of a shelves mask enables shelf k. terms
 * reduces a finished target's response to a normalized complex line per region.
 */
package com.callaza.soundstage.core.acoustics;

import com.callaza.soundstage.core.acoustics.model.Chain;
import com.callaza.soundstage.core.acoustics.model.Part;
import com.callaza.soundstage.core.acoustics.model.Regions;

import java.util.Arrays;

public final class EqShape {

    /**
     * The fit stops once the largest miss among the free unknowns drops below this many dB.
     */
    private static final double FIT_DB = 0.02;
    /**
     * Maximum number of Newton steps; the loop evaluates levels up to FIT_PASSES + 1 times.
     */
    private static final int FIT_PASSES = 8;
    /**
     * Four regions of 32 sub-bins; grid index is region * 32 + sub-bin.
     */
    private static final int POINTS = 128;
    /**
     * Gain plus three shelves, in the order used by the settings array and the free bitmask.
     */
    private static final int UNKNOWNS = 4;

    /**
     * Tolerance used by near(): a want within this many dB in every region counts as unchanged.
     */
    private final double stepDb;
    private final double floorDb;
    private final double ceilingDb;
    /**
     * The low or high pair of bounds applies to shelf k according to BandEq.HIGH_SHELF[k].
     */
    private final double lowShelfMinDb;
    private final double lowShelfMaxDb;
    private final double highShelfMinDb;
    private final double highShelfMaxDb;

    // Shelf corners, per-point cos/sin tables (cosines first, sines after) and the
    // level of each unit-gain shelf at each grid point, built once.
    private final double[] cornerHz = new double[3];
    /**
     * Within each half, entry 2 * at holds the value at w and entry 2 * at + 1 the value at 2w.
     */
    private final double[] trig = new double[4 * POINTS];
    /**
     * Indexed as shelf * POINTS + grid index.
     */
    private final double[] unitDb = new double[3 * POINTS];
    private final BandEq.Target silent;

    /** Precomputes the grid tables for the given regions. */
    public EqShape(double stepDb, double floorDb, double ceilingDb, double lowShelfMinDb, double lowShelfMaxDb,
            double highShelfMinDb, double highShelfMaxDb, Regions regions) {
        this.stepDb = stepDb;
        this.floorDb = floorDb;
        this.ceilingDb = ceilingDb;
        this.lowShelfMinDb = lowShelfMinDb;
        this.lowShelfMaxDb = lowShelfMaxDb;
        this.highShelfMinDb = highShelfMinDb;
        this.highShelfMaxDb = highShelfMaxDb;

        for (int k = 0; k < 3; k++) {
            cornerHz[k] = regions.cornerHz(k);
        }

        double[] unit = new double[5];
        double[] terms = new double[6];
        for (int b = 0; b < 4; b++) {
            for (int i = 0; i < 32; i++) {
                int at = b * 32 + i;
                // Converts the grid frequency to radians per sample at 48000 samples per second.
                double w = 2 * Math.PI * regions.gridHz(b, i) / BandEq.RATE;
                trig[2 * at] = Math.cos(w);
                trig[2 * at + 1] = Math.cos(2 * w);
                trig[2 * POINTS + 2 * at] = Math.sin(w);
                trig[2 * POINTS + 2 * at + 1] = Math.sin(2 * w);

                // Level at this point of a one-section shelf, alone at unit gain.
                for (int k = 0; k < 3; k++) {
                    // The gain 1 is in the same unit coefficients() passes as shelf settings, so
                    // these levels act as per-unit slopes in slopes().
                    BandEq.shelf(BandEq.HIGH_SHELF[k], cornerHz[k], 1, unit, 0);
                    BandEq.powerTerms(unit, 0, terms, 0);
                    // sectionPower takes only cos w and cos 2w; the sines in trig are needed only
                    // for the complex response in terms().
                    unitDb[k * POINTS + at] = 10 * Math.log10(
                            BandEq.sectionPower(terms, 0, trig[2 * at], trig[2 * at + 1]));
                }
            }
        }

        double[] floor = new double[4];
        Arrays.fill(floor, floorDb);
        double[] none = new double[4];
        Arrays.fill(none, Double.NEGATIVE_INFINITY);
        // The silent target wants the floor everywhere, uses identity coefficients with a linear
        // gain of 0, reports negative-infinity levels and zeroed settings, and carries no shape
        // and no shares.
        this.silent = new BandEq.Target(floor, BandEq.identity(), 0, false, 2, BandEq.ALL_SHELVES, none,
                new double[4], null, null);
    }

    public double floorDb() {
        return floorDb;
    }

    public double ceilingDb() {
        return ceilingDb;
    }

    public double lowShelfMinDb() {
        return lowShelfMinDb;
    }

    public double lowShelfMaxDb() {
        return lowShelfMaxDb;
    }

    public double highShelfMinDb() {
        return highShelfMinDb;
    }

    public double highShelfMaxDb() {
        return highShelfMaxDb;
    }

    /** The silencing target: the floor everywhere, identity EQ. */
    public BandEq.Target silent() {
        return silent;
    }

    /**
     * The target to run toward {@code wantDb}: the held one if its anchor and
     * shelves are unchanged and its wanted levels lie within a step, else a fresh
     * fit of the desired curve, started from the held settings where they still
     * apply.
     *
     * {@code heard} weights how the gain's miss is split between regions;
     * {@code null} weights the pivot alone. {@code engine}, when given, reweights
     * the chain's shares for the fit.
     */
    public BandEq.Target toward(BandEq.Target held, double[] wantDb, boolean silence, Part part, Chain chain,
            double[] heard) {
        return toward(held, wantDb, silence, part, chain, heard, null);
    }

    /**
     * Same as the six-argument form, with an optional per-point weighting that is multiplied into
     * the chain's shares for the fit only.
     */
    public BandEq.Target toward(BandEq.Target held, double[] wantDb, boolean silence, Part part, Chain chain,
            double[] heard, double[] engine) {
        // Silence is checked before any hold test, so even an identical held target is replaced by
        // the silent one.
        if (silence) {
            return silent;
        }

        // Hold only while both the curve and its role stand.
        int anchor = part.kind().refBand();
        int shelves = shelves(part);
        boolean same = held != null && !held.silent() && held.anchor == anchor
                && held.shelves == shelves;
        // held.wantDb was stored already clamped by build, so only the new want needs clamping.
        // With stepDb 0.5, a held level of -10 accepts a new -10.3 but refits at -10.6.
        if (same && near(held.wantDb, wantDb)) {
            return held;
        }

        // Clip to the floor and ceiling.
        double[] want = new double[4];
        for (int b = 0; b < 4; b++) {
            want[b] = clamp(wantDb[b], floorDb, ceilingDb);
        }

        // A curve within a step of the flat target reuses it.
        if (anchor == BandEq.Target.FLAT.anchor && shelves == BandEq.Target.FLAT.shelves
                && near(BandEq.Target.FLAT.wantDb, want)) {
            return BandEq.Target.FLAT;
        }

        int played = 0;
        for (int b = 0; b < 4; b++) {
            if (part.kind().plays(b)) {
                // Example: a part that plays regions 1 and 2 gives played = 0b0110 = 6.
                played |= 1 << b;
            }
        }

        // Anchored on the lowest region without its shelf, the gain pivots on the next region up.
        int pivot = anchor == 0 && (shelves & 1) == 0 ? 1 : anchor;

        double[] shares = chain.shares();
        // The fit may use engine-weighted shares while the target keeps the chain's own shares;
        // the held settings seed the fit only when anchor and shelves are unchanged, otherwise the
        // fit starts cold.
        return build(want, anchor, pivot, shelves, played,
                engine == null ? shares : heardShares(shares, engine), shares, heard,
                same ? held : null);
    }

    /** Shares times engine, renormalized within each band. */
    private static double[] heardShares(double[] shares, double[] engine) {
        // Example within one band: shares 0.5, 0.5 and engine 2, 0 give a sum of 1 and outputs 1,
        // 0, so each band's outputs sum to 1.
        double[] out = new double[POINTS];
        for (int b = 0; b < 4; b++) {
            double sum = 0;
            for (int i = 0; i < 32; i++) {
                sum += shares[b * 32 + i] * engine[b * 32 + i];
            }
            for (int i = 0; i < 32; i++) {
                int at = b * 32 + i;
                // A band whose weighted sum is zero or negative keeps its raw shares.
                out[at] = sum > 0 ? shares[at] * engine[at] / sum : shares[at];
            }
        }
        return out;
    }

    /**
     * Returns a shelf bitmask: 1 enables only shelf 0, 6 enables shelves 1 and 2, 7 enables all
     * three.
     */
    static int shelves(Part part) {
        if (part.kind().refBand() == 0) {
            return 1;
        }

        // A high-pass part leaves the lowest shelf off.
        return part.cross() == Part.CrossoverType.HIGH_PASS ? 6 : BandEq.ALL_SHELVES;
    }

    private boolean near(double[] held, double[] want) {
        for (int b = 0; b < 4; b++) {
            // The negated comparison makes a NaN difference count as not near.
            if (!(Math.abs(clamp(want[b], floorDb, ceilingDb) - held[b]) < stepDb)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fits the gain and shelf settings so that the region levels meet the wanted
     * levels, iterating linearized solves until the worst miss is small or the
     * pass limit is reached.
     */
    BandEq.Target build(double[] want, int anchor, int pivot, int shelves, int played, double[] fitShares,
            double[] chainShares, double[] heard, BandEq.Target from) {
        double[] shares = fitShares;
        // The slopes are computed once per fit, so the linearization is fixed while the levels are
        // recomputed exactly on every pass.
        double[] slope = slopes(shares);

        // Start from the held settings when there are some; a cold fit starts the
        // shelves at the differences between neighbouring wanted levels and sets the
        // gain so the pivot region's estimated level meets its want.
        double[] x = new double[UNKNOWNS];
        if (from != null) {
            System.arraycopy(from.settingsDb, 0, x, 0, UNKNOWNS);
        } else {
            // The first two shelves take the drop between neighbouring wants; the third takes
            // want[3] minus want[2], the reverse order.
            x[1] = want[0] - want[1];
            x[2] = want[1] - want[2];
            x[3] = want[3] - want[2];
        }

        // Example: shelves 6 gives 1 | 12 = 13, so the gain and shelves 1 and 2 are free.
        int free = 1 | shelves << 1;
        // clampShelves zeroes disabled shelves and drops any shelf pinned at a bound from the free
        // mask.
        free &= clampShelves(x, shelves);

        if (from == null) {
            // Example: want[pivot] = -6, slope row 0.5, 0, 0 and x[1] = 4 give a starting gain of
            // -6 - 2 = -8 dB.
            x[0] = want[pivot];
            for (int k = 0; k < 3; k++) {
                x[0] -= slope[pivot * 3 + k] * x[1 + k];
            }
        }

        // An unknown whose region this part does not play is not solved for.
        int[] landed = new int[UNKNOWNS];
        for (int u = 0; u < UNKNOWNS; u++) {
            landed[u] = u == 0 ? pivot : landedRegion(u - 1, pivot);
            if ((played & (1 << landed[u])) == 0) {
                free &= ~(1 << u);
            }
        }

        double[] c = BandEq.identity();
        double[] level = new double[4];
        double[] share = new double[4];
        // A free system has at most 4 rows of 5 entries, which fits in 24.
        double[] scratch = new double[24];
        double[] terms = new double[18];
        // The exit test runs after coefficients and levels are recomputed, so the returned
        // coefficients and levels always match the final settings.
        for (int pass = 0;; pass++) {
            coefficients(x, c);
            levels(c, x, played, shares, terms, level);
            gainShares(pivot, landed, free, shelves, played, heard, share);
            if (pass == FIT_PASSES || worstMiss(want, level, landed, free, share) < FIT_DB) {
                break;
            }
            step(want, level, landed, free, slope, x, scratch, share);
            // Because the mask is only ever narrowed, a shelf pinned once stays pinned for the
            // rest of the fit.
            free &= clampShelves(x, shelves);
        }

        boolean flat = x[1] == 0 && x[2] == 0 && x[3] == 0;
        // The gain is converted from dB to linear amplitude, e.g. -6 dB gives about 0.501.
        return new BandEq.Target(want, c, Math.pow(10, x[0] / 20), flat, anchor, shelves, level,
                x, this, chainShares);
    }

    /**
     * The target's response per band as a line across the band's sub-bins,
     * fitted under the given shares. Bands without a level are left as
     * {@link BandEq#level()} gives them.
     */
    double[] terms(BandEq.Target t, double[] shares) {
        // Each band's four entries hold the real and imaginary parts of the line's intercept, then
        // of its slope in sub-bin position.
        double[] terms = BandEq.level();
        double[] c = t.coefficients;
        double[] x = t.settingsDb;
        double[] g = new double[64];
        double[] h = new double[2];
        for (int b = 0; b < 4; b++) {
            if (Double.isNaN(t.levelDb[b])) {
                continue;
            }

            double power = 0;
            for (int i = 0; i < 32; i++) {
                int at = b * 32 + i;
                // The response starts at 1 + 0i and each active section multiplies into it;
                // skipping zero shelves agrees with coefficients(), which writes them as
                // pass-through.
                h[0] = 1;
                h[1] = 0;
                for (int k = 0; k < 3; k++) {
                    if (x[1 + k] != 0) {
                        BandEq.sectionTimes(c, k * 5, trig[2 * at], trig[2 * POINTS + 2 * at],
                                trig[2 * at + 1], trig[2 * POINTS + 2 * at + 1], h);
                    }
                }
                g[2 * i] = h[0];
                g[2 * i + 1] = h[1];
                power += shares[at] * (h[0] * h[0] + h[1] * h[1]);
            }
            fit(g, power, shares, b, terms);
        }
        return terms;
    }

    /** The band's response fitted as a line across its sub-bins, scaled to unit power. */
    private static void fit(double[] g, double power, double[] shares, int b, double[] terms) {
        int o = b * 4;
        // The negated test also catches NaN, leaving the band as given whenever its power is not
        // positive.
        if (!(power > 0.0)) {
            return;
        }

        // Weighted normal equations over the sub-bins: an affine fit in frequency.
        double s0 = 0;
        double s1 = 0;
        double s2 = 0;
        double[] rhs = new double[4];
        for (int i = 0; i < 32; i++) {
            double u = Regions.place(i);
            double gr = g[2 * i];
            double gi = g[2 * i + 1];
            double w = shares[b * 32 + i] * (gr * gr + gi * gi);
            s0 += w;
            s1 += w * u;
            s2 += w * u * u;
            rhs[0] += w * gr;
            rhs[1] += w * gi;
            rhs[2] += w * u * gr;
            rhs[3] += w * u * gi;
        }
        double det = s0 * s2 - s1 * s1;
        for (int part = 0; part < 2; part++) {
            terms[o + part] = (s2 * rhs[part] - s1 * rhs[2 + part]) / det;
            terms[o + 2 + part] = (s0 * rhs[2 + part] - s1 * rhs[part]) / det;
        }

        // Normalize to unit power under the band's shares.
        double fitted = 0;
        for (int i = 0; i < 32; i++) {
            double u = Regions.place(i);
            double re = terms[o] + u * terms[o + 2];
            double im = terms[o + 1] + u * terms[o + 3];
            fitted += shares[b * 32 + i] * (re * re + im * im);
        }
        // Scales so that the share-weighted power of the fitted line is exactly 1.
        double scale = 1 / Math.sqrt(fitted);
        for (int k = 0; k < 4; k++) {
            terms[o + k] *= scale;
        }
    }

    /** The region a shelf's equation is solved in: the side of its corner away from the pivot. */
    private static int landedRegion(int corner, int pivot) {
        // Example with pivot 1: corner 0 lands in region 0, corner 1 in region 2, corner 2 in
        // region 3.
        return pivot <= corner ? corner + 1 : corner;
    }

    private int clampShelves(double[] x, int shelves) {
        // The gain bit is always set; shelf bits are added only for enabled shelves left within
        // their bounds.
        int free = 1;
        for (int k = 0; k < 3; k++) {
            if ((shelves & (1 << k)) == 0) {
                x[1 + k] = 0;
                continue;
            }

            boolean high = BandEq.HIGH_SHELF[k];
            double lo = high ? highShelfMinDb : lowShelfMinDb;
            double hi = high ? highShelfMaxDb : lowShelfMaxDb;
            double held = clamp(x[1 + k], lo, hi);

            // A shelf pushed past its bound is pinned there and no longer solved for.
            if (held == x[1 + k]) {
                free |= 1 << (1 + k);
            }
            x[1 + k] = held;
        }
        return free;
    }

    private void coefficients(double[] x, double[] c) {
        // Clearing first removes any values left from the previous pass.
        Arrays.fill(c, 0.0);

        // A zero shelf is written as a pass-through section.
        for (int k = 0; k < 3; k++) {
            if (x[1 + k] != 0) {
                BandEq.shelf(BandEq.HIGH_SHELF[k], cornerHz[k], x[1 + k], c, k * 5);
            } else {
                c[k * 5] = 1;
            }
        }
    }

    /** Levels of one target: the eq power averaged over each region under its shares. */
    private void levels(double[] c, double[] x, int played, double[] shares, double[] terms, double[] out) {
        // Only non-zero shelves contribute power terms, packed six per section; a pass-through
        // section has unit power and is skipped.
        int active = 0;
        for (int k = 0; k < 3; k++) {
            if (x[1 + k] != 0) {
                BandEq.powerTerms(c, k * 5, terms, active * 6);
                active++;
            }
        }
        for (int b = 0; b < 4; b++) {
            if ((played & (1 << b)) == 0) {
                // Unplayed regions get NaN, which terms() skips; gainShares also leaves them out
                // of the gain's weighting.
                out[b] = Double.NaN;
                continue;
            }

            double sum = 0;
            for (int i = 0; i < 32; i++) {
                int at = b * 32 + i;
                double p = 1;
                for (int k = 0; k < active; k++) {
                    p *= BandEq.sectionPower(terms, k * 6, trig[2 * at], trig[2 * at + 1]);
                }
                sum += shares[at] * p;
            }
            // Example: a share-weighted mean power of 0.5 gives the gain in dB minus about 3.01.
            out[b] = x[0] + 10 * Math.log10(sum);
        }
    }

    /** Region level slopes per unit dB of each shelf, from the unit-gain shelf levels. */
    private double[] slopes(double[] shares) {
        // slope[b * 3 + k] is the share-weighted mean dB of a unit shelf k over region b, used as
        // the region's level change per unit of that shelf.
        double[] slope = new double[12];
        for (int b = 0; b < 4; b++) {
            for (int k = 0; k < 3; k++) {
                double sum = 0;
                for (int i = 0; i < 32; i++) {
                    int at = b * 32 + i;
                    sum += shares[at] * unitDb[k * POINTS + at];
                }
                slope[b * 3 + k] = sum;
            }
        }
        return slope;
    }

    /**
     * How the gain's miss is weighted across regions: the pivot, plus, for each
     * pinned shelf, how much louder its landed region is heard than the pivot.
     * Without {@code heard} the pivot alone counts.
     */
    private static void gainShares(int pivot, int[] landed, int free, int shelves, int played,
            double[] heard, double[] share) {
        Arrays.fill(share, 0.0);
        // Example: heard 0.2 at the pivot and 0.6 in a pinned shelf's region add 0.4 there, so
        // after normalizing the pivot gets 1/3 and that region 2/3.
        double base = heard == null ? 1 : heard[pivot];
        double sum = base;
        share[pivot] = base;
        for (int u = 1; heard != null && u < UNKNOWNS; u++) {
            int region = landed[u];
            // Free shelves correct their own regions, so only pinned, enabled shelves over played
            // regions pass part of their miss to the gain.
            if ((free & (1 << u)) != 0 || (shelves & (1 << (u - 1))) == 0
                    || (played & (1 << region)) == 0) {
                continue;
            }

            double more = Math.max(0, heard[region] - base);
            share[region] += more;
            sum += more;
        }
        if (!(sum > 0)) {
            share[pivot] = 1;
            return;
        }
        for (int b = 0; b < 4; b++) {
            share[b] /= sum;
        }
    }

    /**
     * The unknown's miss toward the want: its landed region's for a shelf, the
     * share-weighted mean over regions for the gain.
     */
    private static double miss(double[] want, double[] level, int[] landed, int u, double[] share) {
        // A shelf is judged only in its landed region.
        if (u > 0) {
            return want[landed[u]] - level[landed[u]];
        }

        double sum = 0;
        for (int b = 0; b < 4; b++) {
            if (share[b] > 0) {
                sum += share[b] * (want[b] - level[b]);
            }
        }
        return sum;
    }

    private static double worstMiss(double[] want, double[] level, int[] landed, int free, double[] share) {
        // With no free unknowns this returns 0, so the loop stops at once.
        double worst = 0;
        for (int u = 0; u < UNKNOWNS; u++) {
            if ((free & (1 << u)) != 0) {
                worst = Math.max(worst, Math.abs(miss(want, level, landed, u, share)));
            }
        }
        return worst;
    }

    /**
     * One Newton step: solves the linearized equations of the free unknowns
     * (each shelf in its landed region, the gain over the share-weighted regions)
     * and adds the result to the settings. A singular system leaves them as they are.
     */
    private static void step(double[] want, double[] level, int[] landed, int free, double[] slope,
            double[] x, double[] m, double[] share) {
        // Rows and columns follow the free unknowns in index order, with a row stride of n + 1;
        // e.g. three free unknowns use 12 entries of m.
        int n = Integer.bitCount(free);
        int r = 0;
        for (int row = 0; row < UNKNOWNS; row++) {
            if ((free & (1 << row)) == 0) {
                continue;
            }
            int col = 0;
            for (int u = 0; u < UNKNOWNS; u++) {
                if ((free & (1 << u)) == 0) {
                    continue;
                }
                // The gain's row uses share-weighted slopes; a shelf's row has coefficient 1 for
                // the gain and the landed region's slope for each shelf.
                m[r * (n + 1) + col++] = row == 0 ? sharedSlope(slope, share, u)
                        : u == 0 ? 1 : slope[landed[row] * 3 + u - 1];
            }
            m[r * (n + 1) + n] = miss(want, level, landed, row, share);
            r++;
        }
        if (!solve(m, n)) {
            return;
        }

        r = 0;
        for (int u = 0; u < UNKNOWNS; u++) {
            if ((free & (1 << u)) != 0) {
                // Column n of row r holds the correction for the r-th free unknown.
                x[u] += m[r++ * (n + 1) + n];
            }
        }
    }

    /** An unknown's slope in the gain's equation: share-weighted over the regions. */
    private static double sharedSlope(double[] slope, double[] share, int u) {
        if (u == 0) {
            return 1;
        }

        double sum = 0;
        for (int b = 0; b < 4; b++) {
            if (share[b] > 0) {
                sum += share[b] * slope[b * 3 + u - 1];
            }
        }
        return sum;
    }

    /** Gauss-Jordan elimination with partial pivoting on an augmented {@code n x (n+1)} system. */
    private static boolean solve(double[] m, int n) {
        int w = n + 1;
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(m[r * w + col]) > Math.abs(m[pivot * w + col])) {
                    pivot = r;
                }
            }
            // A pivot below 1e-9 in magnitude makes the system count as singular.
            if (Math.abs(m[pivot * w + col]) < 1e-9) {
                return false;
            }
            for (int k = 0; k < w; k++) {
                double t = m[col * w + k];
                m[col * w + k] = m[pivot * w + k];
                m[pivot * w + k] = t;
            }
            // Eliminates both above and below the pivot, leaving a diagonal matrix.
            for (int r = 0; r < n; r++) {
                if (r != col) {
                    double f = m[r * w + col] / m[col * w + col];
                    for (int k = col; k < w; k++) {
                        m[r * w + k] -= f * m[col * w + k];
                    }
                }
            }
        }
        // Dividing by the diagonal leaves the solution in column n.
        for (int r = 0; r < n; r++) {
            m[r * w + n] /= m[r * w + r];
        }
        return true;
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
