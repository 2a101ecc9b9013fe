/*
 * Precomputes the average of cos and sin of the phase 2π f x / c for each band, place and lag
 * stop. Each average is taken over that place's slice of log frequency, using differences of Ci
 * and Si, since ∫cos(kf)/f df is Ci. The constructor builds these float tables once, and they are
 * then only read. table sums a pair's weighted cross spectrum against every stop, and moments
 * interpolates one lag and also weights by place. position turns a lag into the fractional stop
 * both readers use, and at interpolates a table between stops.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * The pairwise coherence of two speakers' fields over a lag. Each band is split into places, and for every place and
 * lag stop the band-averaged cosine and sine are precomputed from differences of the cosine and sine integrals, so a
 * pair's cross spectrum can be read at any lag as a table or as place-weighted moments.
 */
public final class GroupCoherence {

    /** The lag grid's floor and peak in metres, and the number of stops laid logarithmically between them. */
    private static final double MIN_M = 1.0e-4;

    private static final double MAX_M = 2048.0;

    private static final int POINTS = 600;

    /** Each band's stride in a table: the on-axis value, a spare slot, then a cosine and sine pair per stop. */
    private static final int REGION = 2 + 2 * POINTS;

    /** The Euler-Mascheroni constant of the cosine integral's series. */
    private static final double EULER_GAMMA = 0.5772156649015329;

    /** Moments per band: the real and imaginary sums, weighted by one, by place and by place squared. */
    public static final int MOMENTS = 6;

    /**
     * Stops are evenly spaced in ln(lag); from 1e-4 to 2048 over 600 stops, each stop multiplies
     * the lag by about 1.0285.
     */
    private final double logMin = Math.log(MIN_M);
    private final double step = (Math.log(MAX_M) - Math.log(MIN_M)) / (POINTS - 1);
    /**
     * Indexed (band*32 + place)*POINTS + stop, so one place's stops are contiguous.
     */
    private final float[] cosBin = new float[4 * 32 * POINTS];
    private final float[] sinBin = new float[4 * 32 * POINTS];
    private final Programme programme;

    /** The correction's dB ceiling. */
    private final double maxLiftDb;

    public GroupCoherence(final Programme programme, final double soundSpeed, final double maxLiftDb) {
        this.programme = programme;
        this.maxLiftDb = maxLiftDb;
        final Regions regions = programme.regions();
        // 33 edges bound the 32 places; the arrays are reused for every band and stop.
        final double[] ciEdge = new double[32 + 1];
        final double[] siEdge = new double[32 + 1];
        for (int b = 0; b < 4; b++) {
            final double lo = Math.log(regions.lowEdgeHz(b));
            // Places split each band into 32 equal slices of log frequency.
            final double width = (Math.log(regions.highEdgeHz(b)) - lo) / 32;
            for (int n = 0; n < POINTS; n++) {
                final double x = Math.exp(this.logMin + n * this.step);
                for (int e = 0; e <= 32; e++) {
                    final double z = 2 * Math.PI * Math.exp(lo + e * width) * x / soundSpeed;
                    ciEdge[e] = ci(z);
                    siEdge[e] = si(z);
                }
                // Each place's average cosine and sine over its log-frequency width.
                for (int i = 0; i < 32; i++) {
                    final int at = (b * 32 + i) * POINTS + n;
                    // Dividing the Ci difference by the slice width averages cos over ln f across
                    // the place.
                    this.cosBin[at] = (float) ((ciEdge[i + 1] - ciEdge[i]) / width);
                    this.sinBin[at] = (float) ((siEdge[i + 1] - siEdge[i]) / width);
                }
            }
        }
    }

    /** The correction's dB ceiling. */
    public double maxLiftDb() {
        return this.maxLiftDb;
    }

    /** Two chains' weighted cross spectrum, on axis and at every lag stop, one {@code REGION} stride per band. */
    public double[] table(final Chain a, final Chain b) {
        final double[] out = new double[4 * REGION];
        for (int band = 0; band < 4; band++) {
            final int o = band * REGION;
            final double weights = this.programme.weightSum(band);
            for (int i = 0; i < 32; i++) {
                final double w = this.programme.weight(band, i) / weights;
                // re and im are the real and imaginary parts of a times the conjugate of b, scaled
                // by the place's normalised weight.
                final double re = w * (a.re(band, i) * b.re(band, i) + a.im(band, i) * b.im(band, i));
                final double im = w * (a.im(band, i) * b.re(band, i) - a.re(band, i) * b.im(band, i));
                out[o] += re;
                final int bin = (band * 32 + i) * POINTS;
                for (int n = 0; n < POINTS; n++) {
                    // Only the real part meets the cosine and only the imaginary part the sine; at
                    // adds the sine with the lag's sign.
                    out[o + 2 + 2 * n] += re * this.cosBin[bin + n];
                    out[o + 3 + 2 * n] += im * this.sinBin[bin + n];
                }
            }
        }
        return out;
    }

    /**
     * The {@code MOMENTS} moments per band of two chains' weighted cross spectrum at the signed lag {@code dr}: the real
     * and imaginary sums, then each weighted by place and by place squared.
     */
    public void moments(final Chain a, final Chain b, final double dr, final double[] out) {
        final double position = this.position(dr);
        final double sign = dr < 0 ? -1 : 1;
        // n is capped at POINTS - 2 so n + 1 stays on the grid; at position 599, n is 598 and f
        // clamps to 1, reading stop 599 exactly.
        final int n = position < 0 ? 0 : Math.min((int) position, POINTS - 2);
        final double f = position < 0 ? 0 : Math.min(1.0, position - n);
        for (int band = 0; band < 4; band++) {
            final double weights = this.programme.weightSum(band);
            final int o = band * MOMENTS;
            for (int k = 0; k < MOMENTS; k++) {
                out[o + k] = 0;
            }
            for (int i = 0; i < 32; i++) {
                final double w = this.programme.weight(band, i) / weights;
                final double xr = w * (a.re(band, i) * b.re(band, i) + a.im(band, i) * b.im(band, i));
                final double xi = w * (a.im(band, i) * b.re(band, i) - a.re(band, i) * b.im(band, i));
                // At or below the floor, cos 1 and sin 0 leave the raw cross spectrum.
                double cos = 1;
                double sin = 0;
                if (position >= 0) {
                    final int at = (band * 32 + i) * POINTS + n;
                    cos = this.cosBin[at] + f * (this.cosBin[at + 1] - this.cosBin[at]);
                    // sine is odd, so a negative lag flips it.
                    sin = sign * (this.sinBin[at] + f * (this.sinBin[at + 1] - this.sinBin[at]));
                }
                // Multiplies the cross spectrum by cos - i sin: (xr + i xi)(cos - i sin).
                final double yr = xr * cos + xi * sin;
                final double yi = xi * cos - xr * sin;
                // The place coordinate weights the first and second moments.
                final double u = Regions.place(i);
                out[o] += yr;
                out[o + 1] += yi;
                out[o + 2] += u * yr;
                out[o + 3] += u * yi;
                out[o + 4] += u * u * yr;
                out[o + 5] += u * u * yi;
            }
        }
    }

    /** The lag's fractional stop, the coordinate {@link #at} wants, -1 at or below the grid floor. */
    public double position(final double dr) {
        final double d = Math.abs(dr);
        // A lag of zero therefore never reaches the logarithm.
        if (d <= MIN_M) {
            return -1;
        }
        final double u = (Math.log(d) - this.logMin) / this.step;
        // Beyond 2048 the position clamps to the last stop; a lag of 1 reads about 327.7.
        return u >= POINTS - 1 ? POINTS - 1 : u;
    }

    /** A table's value for one band at a stop and sign, linear between stops, the on-axis value at -1. */
    public static double at(final double[] table, final int band, final double position, final double sign) {
        final int o = band * REGION;
        if (position < 0) {
            return table[o];
        }
        final int n = (int) position;
        final int at = o + 2 + 2 * n;
        // The last stop has no next stop to blend toward, so its own pair is returned.
        if (n >= POINTS - 1) {
            return table[at] + sign * table[at + 1];
        }
        final double f = position - n;
        final double cos = table[at] + f * (table[at + 2] - table[at]);
        final double sin = table[at + 1] + f * (table[at + 3] - table[at + 1]);
        return cos + sign * sin;
    }

    /** The programme whose weights shape the sums. */
    public Programme programme() {
        return this.programme;
    }

    /** The cosine integral Ci(z): the power series up to z = 16, the asymptotic series beyond. */
    static double ci(final double z) {
        if (z <= 16) {
            final double z2 = z * z;
            double term = 1;
            double sum = 0;
            for (int n = 1; n < 80; n++) {
                // term becomes (-z²)^n/(2n)!, and dividing by 2n gives the series' nth term; it
                // stops on a relative tolerance or after 79 terms.
                term *= -z2 / ((2.0 * n - 1) * (2.0 * n));
                final double add = term / (2.0 * n);
                sum += add;
                if (Math.abs(add) < 1.0e-17 * Math.max(1, Math.abs(sum))) {
                    break;
                }
            }
            return EULER_GAMMA + Math.log(z) + sum;
        }
        // Beyond 16 the auxiliary-function form is used: Ci = f sin z - g cos z.
        return auxF(z) * Math.sin(z) - auxG(z) * Math.cos(z);
    }

    /** The sine integral Si(z): the power series up to z = 16, the asymptotic series beyond. */
    static double si(final double z) {
        if (z <= 16) {
            final double z2 = z * z;
            double term = z;
            double sum = z;
            for (int n = 1; n < 80; n++) {
                // term becomes (-1)^n z^(2n+1)/(2n+1)!, and dividing by 2n+1 gives the series' nth
                // term.
                term *= -z2 / (2.0 * n * (2.0 * n + 1));
                final double add = term / (2.0 * n + 1);
                sum += add;
                if (Math.abs(add) < 1.0e-17 * Math.max(1, Math.abs(sum))) {
                    break;
                }
            }
            return sum;
        }
        return Math.PI / 2 - auxF(z) * Math.cos(z) - auxG(z) * Math.sin(z);
    }

    private static double auxF(final double z) {
        final double r = 1 / (z * z);
        // Truncated asymptotic f: (1 - 2!/z² + 4!/z⁴ - 6!/z⁶ + 8!/z⁸)/z, nested in r = 1/z².
        return (1 - r * (2 - r * (24 - r * (720 - r * 40320)))) / z;
    }

    private static double auxG(final double z) {
        final double r = 1 / (z * z);
        // Truncated asymptotic g: (1 - 3!/z² + 5!/z⁴ - 7!/z⁶ + 9!/z⁸)/z².
        return (1 - r * (6 - r * (120 - r * (5040 - r * 362880)))) * r;
    }
}
