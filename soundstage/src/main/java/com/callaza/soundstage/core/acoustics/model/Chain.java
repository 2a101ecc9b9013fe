/*
 * Measures one treatment's full filter response at each band's 32 grid points at 48 kHz: the
 * kind's filters cascaded with the crossover. The complex gain is kept, scaled per band so that
 * its programme-weighted power equals the programme's weightSum. The unscaled weighted powers
 * yield per-point and per-ground-row shares and the AirLoss table. ChainTables creates each Chain
 * and assigns its id.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.acoustics.AirAbsorption;
import com.callaza.soundstage.core.dsp.Complex;
import com.callaza.soundstage.core.dsp.Crossover;
import com.callaza.soundstage.core.dsp.FilterChain;

/**
 * A part's whole filter chain measured at the weighted grid points of each band,
 * scaled so its weighted power matches the programme's; its power share per ground
 * row and per grid point; and its air loss by distance. One per distinct treatment
 * in the mix.
 */
public final class Chain {
    /**
     * Identity of a treatment: kind, crossover side and cutoff, whether the natural
     * high-pass applies, and character peaks.
     */
    public record Key(KindSpec kind,
                      Part.CrossoverType side,
                      double crossHz,
                      boolean naturalHighPass, boolean characterPeaks) {
        /**
         * Being a record, Key compares by value, so parts whose kind, side, cutoff and flags agree
         * map to the same Chain.
         */
        public static Key of(Part p) {
            KindSpec k = p.kind();
            return new Key(k, p.cross(), p.crossHz(),
                    !k.skipsNaturalHighPass(p.cross(), p.crossHz()), p.characterPeaks());
        }
    }

    private final Key key;
    private final int id;
    /**
     * Band-major: band b, point i sits at b * 32 + i.
     */
    private final double[] re = new double[128];
    private final double[] im = new double[128];
    /**
     * Indexed b * Ground.ROWS + row; it sums raw powers during the band loop and becomes shares
     * afterwards.
     */
    private final double[] rowShare = new double[Bands.COUNT * Ground.ROWS];
    private final double[] shares = new double[128];
    /** Air loss in dB per band and distance; airPower holds the same as power ratios. */
    private final double[] airDb;
    private final double[] airPower;

    Chain(Key key, int id, Programme programme, Ground ground, AirAbsorption air) {
        this.key = key;
        this.id = id;
        Regions regions = programme.regions();
        double rate = 48000.0;
        FilterChain kind = KindResponse.filters(key.kind(), rate,
                key.naturalHighPass(), key.characterPeaks());
        FilterChain cross = crossover(key, rate);
        double[] gridPower = new double[128];
        for (int b = 0; b < Bands.COUNT; b++) {
            double power = 0;
            for (int i = 0; i < 32; i++) {
                double hz = regions.gridHz(b, i);
                // Multiplying the two complex responses gives the cascade's response at that
                // frequency.
                Complex h = kind.response(rate, hz).times(cross.response(rate, hz));
                re[b * 32 + i] = h.re();
                im[b * 32 + i] = h.im();
                // The point's power is the programme's weight times the squared magnitude of the
                // response.
                double p = programme.weight(b, i) * (h.re() * h.re() + h.im() * h.im());
                power += p;
                gridPower[b * 32 + i] = p;
                rowShare[b * Ground.ROWS + ground.rowOf(b, hz)] += p;
            }
            // The amplitude is scaled, hence the square root: a power of 4 against a weightSum of
            // 1 gives scale 0.5, and 4 * 0.25 = 1.
            double scale = power > 0 ? Math.sqrt(programme.weightSum(b) / power) : 0;
            for (int i = 0; i < 32; i++) {
                re[b * 32 + i] *= scale;
                im[b * 32 + i] *= scale;
            }
            // Divides the raw sums by the band's power; a band with no power gets all-zero row
            // shares.
            for (int row = 0; row < Ground.ROWS; row++)
                rowShare[b * Ground.ROWS + row] = power > 0
                        ? rowShare[b * Ground.ROWS + row] / power : 0;
            for (int i = 0; i < 32; i++) {
                int at = b * 32 + i;
                // A band with no power falls back to equal shares of 1/32, so its shares still add
                // to 1.
                shares[at] = power > 0 ? gridPower[at] / power : 1.0 / 32;
            }
        }
        // Built from the unscaled grid powers; AirLoss uses only ratios, so the band scale would
        // not change it.
        airDb = AirLoss.table(gridPower, regions, air);
        airPower = new double[airDb.length];
        // Power ratio from dB: 10 dB of loss gives 0.1.
        for (int k = 0; k < airDb.length; k++)
            airPower[k] = Math.pow(10, -airDb[k] / 10);
    }

    /** The crossover the key's side asks for; otherwise the kind's own low-pass, if any. */
    private static FilterChain crossover(Key key, double rate) {
        // With no side chosen, a kind whose crossoverMaxHz is positive still gets that low-pass.
        return switch (key.side()) {
            case LOW_PASS -> Crossover.lowPass(rate, key.crossHz());
            case HIGH_PASS -> Crossover.highPass(rate, key.crossHz());
            default -> key.kind().crossoverMaxHz > 0
                    ? Crossover.lowPass(rate, key.kind().crossoverMaxHz) : FilterChain.FLAT;
        };
    }

    public Key key() {
        return key;
    }

    /** Dense within one ChainTables; pair lookups key by it. */
    public int id() {
        return id;
    }

    /** Band-major share of power per ground row. */
    public double[] rowShares() {
        return rowShare;
    }

    /** Band-major share of power per grid point. */
    public double[] shares() {
        return shares;
    }

    /** Air loss in dB per band, indexed by AirLoss sample. */
    public double[] airDb() {
        return airDb;
    }

    double[] airPower() {
        return airPower;
    }

    double re(int band, int i) {
        return re[band * 32 + i];
    }

    double im(int band, int i) {
        return im[band * 32 + i];
    }
}
