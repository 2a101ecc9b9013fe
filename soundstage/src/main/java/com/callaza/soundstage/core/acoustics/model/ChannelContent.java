/*
 * Precomputes channel content for nine programmes: plain stereo plus eight film layouts. For each
 * programme and ChannelMode it stores a channel vector taken from ChannelDownmix or
 * SurroundDownmix, and it stores channel powers per programme. For each band it derives the front
 * cross power from the given correlation. From these the constructor builds, per band and mode, a
 * whitened vector, a self product in dB and products with every other mode, so later queries are
 * lookups into flat arrays.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.ChannelDownmix;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.SurroundDownmix;

/**
 * What each speaker carries under each routing: every mode's channel vector for
 * stereo and each film layout, the programme's channel powers, and the products
 * and whitened vectors built from them.
 */
public final class ChannelContent {
    public static final int STEREO = 0;
    /**
     * Eight layouts cover three on/off flags: centre is bit 1, surround left bit 2 and surround
     * right bit 4, the same bits film() sets.
     */
    private static final int LAYOUTS = 8;
    private static final int PROGRAMMES = 1 + LAYOUTS;
    public static final int CHANNELS = 6;
    private static final int LFE_CHANNEL = 3;
    private static final int FILM_FULL_RANGE = 5;

    private static final ChannelMode[] MODES = ChannelMode.values();

    /**
     * Indexed (programme * modes + mode) * CHANNELS + channel.
     */
    private final double[] vectors = new double[PROGRAMMES * MODES.length * CHANNELS];
    private final double[] power = new double[PROGRAMMES * CHANNELS];
    /** Front left-right cross power per programme and band. */
    private final double[] frontCross =
            new double[PROGRAMMES * Bands.COUNT];
    private final double[] cross =
            new double[PROGRAMMES * Bands.COUNT * MODES.length * MODES.length];
    private final double[] selfDb =
            new double[PROGRAMMES * Bands.COUNT * MODES.length];
    private final double[] whitened =
            new double[PROGRAMMES * Bands.COUNT * MODES.length * CHANNELS];

    public ChannelContent(double[] correlation, double[] filmChannelDb) {
        // Exactly five levels, since the LFE channel takes none.
        if (filmChannelDb.length != FILM_FULL_RANGE)
            throw new IllegalArgumentException("a film has " + FILM_FULL_RANGE + " full-range channels");

        // Programme 0 is plain stereo: left and right weights only, at unit power.
        for (ChannelMode mode : MODES) {
            // Only slots 0 and 1 are set for stereo; channels 2 to 5 stay 0.
            vectors[(0 * MODES.length + mode.ordinal()) * CHANNELS] =
                    ChannelDownmix.weight(mode, false);
            vectors[(0 * MODES.length + mode.ordinal()) * CHANNELS + 1] =
                    ChannelDownmix.weight(mode, true);
        }
        // Stereo's other channel powers stay 0, so its products use left and right alone.
        power[0] = 1; power[1] = 1;

        for (int layout = 0; layout < LAYOUTS; layout++) {
            int programme = 1 + layout;
            // The layout index's bits decode the same way film() encodes them.
            SurroundDownmix.Layout routed = new SurroundDownmix.Layout((layout & 1) != 0,
                    (layout & 2) != 0, (layout & 4) != 0);
            for (ChannelMode mode : MODES) {
                for (int c = 0; c < CHANNELS; c++)
                    vectors[(programme * MODES.length + mode.ordinal()) * CHANNELS + c] =
                            SurroundDownmix.weight(mode, routed, c);
            }
            // The film's channel levels cover every channel but the LFE.
            for (int c = 0, k = 0; c < CHANNELS; c++) {
                // k moves only over non-LFE channels: levels 0 to 2 go to channels 0 to 2 and
                // levels 3 and 4 to channels 4 and 5, so the LFE's power stays 0.
                if (c == LFE_CHANNEL) continue;
                power[programme * CHANNELS + c] = Math.pow(10, filmChannelDb[k++] / 10);
            }
        }

        for (int p = 0; p < PROGRAMMES; p++) {
            // Geometric mean of the left and right powers; scaled by the band's correlation it
            // gives the front cross power.
            double front = Math.sqrt(power[p * CHANNELS] * power[p * CHANNELS + 1]);
            for (int b = 0; b < Bands.COUNT; b++) {
                frontCross[p * Bands.COUNT + b] = correlation[b] * front;
                for (ChannelMode x : MODES) {
                    whiten(p, b, x);
                    double self = product(p, b, vectors, vector(p, x),
                            vectors, vector(p, x));
                    // Self products at or below 1e-12 are stored as negative infinity dB rather
                    // than as a huge negative number.
                    selfDb[(p * Bands.COUNT + b) * MODES.length + x.ordinal()] =
                            self > 1.0e-12 ? 10 * Math.log10(self)
                                    : Double.NEGATIVE_INFINITY;
                    for (ChannelMode y : MODES) {
                        cross[((p * Bands.COUNT + b) * MODES.length + x.ordinal())
                                * MODES.length + y.ordinal()] =
                                product(p, b, vectors, vector(p, x),
                                        vectors, vector(p, y));
                    }
                }
            }
        }
    }

    /** Folds the channel powers into a mode's vector: a Cholesky factor with the
     *  band's front cross power on the front pair, plain power scaling on the rest. */
    private void whiten(int p, int b, ChannelMode x) {
        int v = vector(p, x);
        int at = white(p, b, x);
        double p0 = power[p * CHANNELS];
        double l00 = Math.sqrt(p0);
        // A Cholesky factor of the front power matrix [[p0, c], [c, p1]]. With p0 = p1 = 1 and c =
        // 0.6 it gives l00 = 1, l10 = 0.6 and l11 = 0.8.
        double l10 = l00 > 0 ? frontCross[p * Bands.COUNT + b] / l00 : 0;
        // Clamped at 0 for when the cross power's share exceeds the right power.
        double l11 = Math.sqrt(Math.max(0, power[p * CHANNELS + 1] - l10 * l10));
        // Built this way, the dot product of two whitened vectors of the same programme and band
        // equals product() of the originals.
        whitened[at] = l00 * vectors[v] + l10 * vectors[v + 1];
        whitened[at + 1] = l11 * vectors[v + 1];
        for (int c = 2; c < CHANNELS; c++)
            whitened[at + c] = Math.sqrt(power[p * CHANNELS + c]) * vectors[v + c];
    }

    /** Adds each nonzero term times the mode's whitened vector into sum: scaled by left
     *  from at, and by right 24 slots further on, one channel block per term. */
    public void addWhitenedTerms(int programme, int band, ChannelMode mode,
                                 double left, double right,
                                 double[] terms, int termsAt, double[] sum, int at) {
        int v = white(programme, band, mode);
        // Stereo touches only the first two slots of each channel block.
        int n = channels(programme);
        int right0 = at + 24;
        // Four terms, each getting its own block of CHANNELS slots; 4 * 6 = 24 is where the right
        // half starts.
        for (int t = 0; t < 4; t++) {
            double g = terms[termsAt + t];
            // Zero terms are skipped; their blocks are left as they were.
            if (g == 0) continue;
            int to = at + t * CHANNELS;
            int toRight = right0 + t * CHANNELS;
            for (int c = 0; c < n; c++) {
                double x = g * whitened[v + c];
                sum[to + c] += left * x;
                sum[toRight + c] += right * x;
            }
        }
    }

    /** The programme index of a film layout. */
    public static int film(boolean centre, boolean surroundLeft, boolean surroundRight) {
        // Centre and surround right give 1 + 1 + 4 = 6, which the constructor decodes from layout
        // 5.
        return 1 + (centre ? 1 : 0) + (surroundLeft ? 2 : 0) + (surroundRight ? 4 : 0);
    }

    public static int channels(int programme) {
        return programme == STEREO ? 2 : CHANNELS;
    }

    /** Where a mode's content lands on one channel of a programme. */
    public double weight(int programme, ChannelMode mode, int channel) {
        return vectors[vector(programme, mode) + channel];
    }

    /** Accumulates amp times the programme's channel vector for a mode into sum. */
    public void add(int programme, ChannelMode mode, double amp, double[] sum, int at) {
        int v = vector(programme, mode);
        int n = channels(programme);
        for (int c = 0; c < n; c++)
            sum[at + c] += amp * vectors[v + c];
    }

    public double cross(int programme, int band, ChannelMode a, ChannelMode b) {
        return cross[((programme * Bands.COUNT + band) * MODES.length + a.ordinal())
                * MODES.length + b.ordinal()];
    }

    public double selfDb(int programme, int band, ChannelMode mode) {
        return selfDb[(programme * Bands.COUNT + band) * MODES.length + mode.ordinal()];
    }

    /** Product of two channel vectors under the programme's channel powers and the
     *  band's front cross power. */
    public double product(int programme, int band,
                          double[] v, int vAt, double[] w, int wAt) {
        int n = channels(programme);
        int powers = programme * CHANNELS;
        // The cross term counts left with right both ways. For stereo, with unit powers, the whole
        // sum is stereoAlone plus correlation(band) times stereoTogether.
        double sum = frontCross[programme * Bands.COUNT + band]
                * (v[vAt] * w[wAt + 1] + v[vAt + 1] * w[wAt]);
        for (int c = 0; c < n; c++) sum += power[powers + c] * v[vAt + c] * w[wAt + c];
        return sum;
    }

    /** Left with left plus right with right. */
    public static double stereoAlone(double[] v, int vAt, double[] w, int wAt) {
        return v[vAt] * w[wAt] + v[vAt + 1] * w[wAt + 1];
    }

    public static double stereoTogether(double[] v, int vAt, double[] w, int wAt) {
        return v[vAt] * w[wAt + 1] + v[vAt + 1] * w[wAt];
    }

    public double correlation(int band) {
        // STEREO is 0, so this indexes by band alone; stereo's unit powers make the value the
        // band's correlation itself.
        return frontCross[STEREO + band];
    }

    private static int white(int programme, int band, ChannelMode mode) {
        return ((programme * Bands.COUNT + band) * MODES.length + mode.ordinal()) * CHANNELS;
    }

    private static int vector(int programme, ChannelMode mode) {
        return (programme * MODES.length + mode.ordinal()) * CHANNELS;
    }
}
