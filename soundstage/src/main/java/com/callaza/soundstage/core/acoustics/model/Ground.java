/*
 * Computes per-band ground attenuation from ISO 9613-2's octave-row formulas. The constructor maps
 * each model band to the contiguous run of octave rows centred inside it. It precomputes the
 * receiver's height factors once from the fixed ear height, and spreads each band's 32 programme
 * grid weights onto the nearest rows. A query builds the source's height factors and distance
 * terms, sums source, receiver and middle terms per row, and converts each sum to power. It then
 * weights the powers by the shares and returns the loss in dB. rowPowers and regionsDb split that
 * work so one set of row powers serves all four bands.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * Ground attenuation after ISO 9613-2: a source side term and a receiver side term per octave row, plus a middle term,
 * spread onto the model's bands by the programme's weights.
 */
public final class Ground {

    /** The number of octave rows. */
    public static final int ROWS = 8;

    /** The octave rows' centre frequencies in hertz. */
    private static final double[] ROW_HZ = { 63, 125, 250, 500, 1000, 2000, 4000, 8000 };

    /**
     * Ground factor: it scales every porous contribution, so 0 leaves only the fixed -1.5 dB side
     * terms and the full middle term.
     */
    private final double factor;
    private final double earHeight;
    private final double reachSourceHeight;
    /** Each band's first row in ROW_HZ, read with its row count. */
    private final int[] firstRow = new int[4];
    private final int[] rowCount = new int[4];
    /** The side term's height factors at the ear. */
    private final double[] earTerms = new double[4];
    /** Each band's programme weight spread onto the rows. */
    private final double[] pinkShare;

    public Ground(final double factor, final double earHeight, final double reachSourceHeight,
            final Programme programme) {
        final Regions regions = programme.regions();
        this.factor = factor;
        this.earHeight = earHeight;
        this.reachSourceHeight = reachSourceHeight;
        this.pinkShare = new double[4 * ROWS];
        // The ear height never changes, so the receiver side's factors are computed once here.
        heightTerms(earHeight, this.earTerms);
        for (int b = 0; b < 4; b++) {
            this.firstRow[b] = -1;
            for (int row = 0; row < ROW_HZ.length; row++) {
                // Low edge inclusive, high edge exclusive, so a row on a shared edge belongs only
                // to the upper band; rows ascend, so a band's rows form one contiguous run.
                if (ROW_HZ[row] < regions.lowEdgeHz(b) || ROW_HZ[row] >= regions.highEdgeHz(b)) {
                    continue;
                }
                if (this.firstRow[b] < 0) {
                    this.firstRow[b] = row;
                }
                this.rowCount[b]++;
            }
            // A band with no row would leave firstRow at -1 and break every later row loop, so it
            // is refused here.
            if (this.rowCount[b] == 0) {
                throw new IllegalArgumentException("no ISO 9613-2 octave lies in region " + b);
            }
            for (int i = 0; i < 32; i++) {
                final int row = this.rowOf(b, regions.gridHz(b, i));
                // Dividing by the band's weight sum makes the shares add to one when that sum
                // equals the 32 weights, so a uniform row power p yields -10 log p.
                this.pinkShare[b * ROWS + row] += programme.weight(b, i) / programme.weightSum(b);
            }
        }
    }

    /** The band's row nearest to a frequency on a logarithmic scale. */
    public int rowOf(final int band, final double hz) {
        // Strict comparison keeps the lower row on ties; e.g. a band holding 250 and 500 puts 300
        // Hz on 250, since ln(300/250) = 0.18 beats ln(500/300) = 0.51.
        int best = this.firstRow[band];
        for (int row = this.firstRow[band] + 1; row < this.firstRow[band] + this.rowCount[band]; row++) {
            if (Math.abs(Math.log(hz / ROW_HZ[row])) < Math.abs(Math.log(hz / ROW_HZ[best]))) {
                best = row;
            }
        }
        return best;
    }

    /** The programme's weight shares, rows by band. */
    public double[] pinkShares() {
        // Returns the internal array itself, so writing into it changes the shares every later
        // regionDb uses.
        return this.pinkShare;
    }

    /** The receiver's ear height. */
    public double earHeight() {
        return this.earHeight;
    }

    /** The source height used for reach. */
    public double reachSourceHeight() {
        return this.reachSourceHeight;
    }

    /**
     * A band's ground attenuation in dB at distance {@code dp} and source height {@code hs}, weighted by the given
     * shares.
     */
    public double regionDb(final int band, final double dp, final double hs, final double[] shares) {
        // Negative distances are clamped to zero.
        final double d = Math.max(0, dp);
        // far rises from 0 toward 1 with distance, about 0.63 at 50; farSquared reaches about 0.5
        // near 500.
        final double far = 1 - Math.exp(-d / 50.0);
        final double farSquared = 1 - Math.exp(-2.8e-6 * d * d);
        // The source's height factors, the same four that heightTerms computes for the ear.
        final double s1 = Math.exp(-0.12 * (hs - 5.0) * (hs - 5.0));
        final double s2 = Math.exp(-0.09 * hs * hs);
        final double s3 = Math.exp(-0.46 * hs * hs);
        final double s4 = Math.exp(-0.9 * hs * hs);
        double sum = 0;
        final double q = this.middleQ(d, hs);
        for (int row = this.firstRow[band]; row < this.firstRow[band] + this.rowCount[band]; row++) {
            sum += shares[band * ROWS + row] * this.rowPower(row, far, farSquared, q, s1, s2, s3, s4);
        }
        // The sum is a linear power ratio, so -10 log turns it back into dB; a sum of 0.5 gives
        // about 3 dB.
        return -10.0 * Math.log10(sum);
    }

    /** A band's ground attenuation in dB, weighted by the programme's shares. */
    public double regionDb(final int band, final double dp, final double hs) {
        return this.regionDb(band, dp, hs, this.pinkShare);
    }

    /** Each row's ground power factor at {@code dp} and {@code hs}, for reuse across bands. */
    public void rowPowers(final double dp, final double hs, final double[] out) {
        final double d = Math.max(0, dp);
        final double far = 1 - Math.exp(-d / 50.0);
        final double farSquared = 1 - Math.exp(-2.8e-6 * d * d);
        final double s1 = Math.exp(-0.12 * (hs - 5.0) * (hs - 5.0));
        final double s2 = Math.exp(-0.09 * hs * hs);
        final double s3 = Math.exp(-0.46 * hs * hs);
        final double s4 = Math.exp(-0.9 * hs * hs);
        final double q = this.middleQ(d, hs);
        // All eight rows are filled whatever the band, so out needs at least ROWS entries.
        for (int row = 0; row < ROWS; row++) {
            out[row] = this.rowPower(row, far, farSquared, q, s1, s2, s3, s4);
        }
    }

    /** Every band's ground attenuation in dB from precomputed row powers and shares. */
    public void regionsDb(final double[] rowPowers, final double[] shares, final double[] out) {
        for (int b = 0; b < 4; b++) {
            double sum = 0;
            for (int row = this.firstRow[b]; row < this.firstRow[b] + this.rowCount[b]; row++) {
                sum += shares[b * ROWS + row] * rowPowers[row];
            }
            out[b] = -10.0 * Math.log10(sum);
        }
    }

    /** The middle term's factor, zero where the path is no longer than 30 times the summed heights. */
    private double middleQ(final double d, final double hs) {
        final double sum = hs + this.earHeight;
        // Heights 2 and 1.5 sum to 3.5, so q is 0 up to 105 and 1 - 105/210 = 0.5 at 210.
        return d <= 30.0 * sum ? 0 : 1 - 30.0 * sum / d;
    }

    private double rowPower(final int row, final double far, final double farSquared, final double q, final double s1,
            final double s2, final double s3, final double s4) {
        // The source side uses the query's factors and the receiver side the ear factors from
        // construction.
        final double a = this.side(row, far, farSquared, s1, s2, s3, s4)
                + side(row, far, farSquared, this.earTerms[0], this.earTerms[1], this.earTerms[2], this.earTerms[3])
                + middle(row, q);
        // Attenuation in dB becomes a power ratio; a negative total, as the -1.5 terms can give,
        // yields a ratio above one.
        return Math.pow(10.0, -a / 10.0);
    }

    /** One side's term at one octave row, from that side's height factors. */
    private double side(final int row, final double far, final double farSquared, final double e1, final double e2,
            final double e3, final double e4) {
        // Row 0 is fixed at -1.5 whatever the ground; rows 5 to 7 share the default, which reaches
        // 0 when factor is 1.
        return switch (row) {
            case 0 -> -1.5;
            case 1 -> -1.5 + this.factor * (1.5 + 3.0 * e1 * far + 5.7 * e2 * farSquared);
            case 2 -> -1.5 + this.factor * (1.5 + 8.6 * e2 * far);
            case 3 -> -1.5 + this.factor * (1.5 + 14.0 * e3 * far);
            case 4 -> -1.5 + this.factor * (1.5 + 5.0 * e4 * far);
            default -> -1.5 * (1 - this.factor);
        };
    }

    /** The middle term at one octave row. */
    private double middle(final int row, final double q) {
        // Row 0 takes the full -3q; other rows scale by 1 - factor, so they vanish on fully porous
        // ground.
        return row == 0 ? -3.0 * q : -3.0 * q * (1 - this.factor);
    }

    private static void heightTerms(final double h, final double[] out) {
        out[0] = Math.exp(-0.12 * (h - 5.0) * (h - 5.0));
        out[1] = Math.exp(-0.09 * h * h);
        out[2] = Math.exp(-0.46 * h * h);
        out[3] = Math.exp(-0.9 * h * h);
    }
}
