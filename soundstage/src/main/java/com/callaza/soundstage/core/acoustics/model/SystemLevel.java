/*
 * Sums the levels of many speaker parts at the listener. l1Db and sumDb add parts in amplitude
 * within a group and in power across groups. sumEarDb and sumPannedPowers split parts by channel
 * mode and pan them to left and right through the engine's weights and the channel content. bound
 * fills a SystemBound band by band: first the power-weighted losses per kind, then each ear's pair
 * terms for parts the coupling finds in step. Results go into caller-supplied arrays, and no state
 * is kept beyond the objects given to the constructor.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.ChannelMode;

import java.util.Arrays;

/// Levels of a system of parts at the listener, summed per band and ear, and the [SystemBound] built from them.
public final class SystemLevel {
    /**
     * Scratch layout for sumPannedPowers: per side four blocks of CHANNELS values (0-term real and
     * imaginary, then 1-term real and imaginary), two sides OUTPUT apart, then the sloped flag at
     * SLOPED, GROUP slots in all.
     */
    private static final int CHANNELS = 6;
    private static final int TERMS = 4;
    private static final int OUTPUT = 24;
    private static final int SLOPED = 48;
    public static final int GROUP = 49;

    private static final double FRAMES_PER_SECOND = 48_000.0;

    private final SoundEngine engine;
    private final SpeakerLevel levels;
    private final ChannelContent content;
    private final Propagation propagation;
    private final Coupling coupling;
    private final double metresPerFrame;

    public SystemLevel(SoundEngine engine, SpeakerLevel levels, ChannelContent content, Propagation propagation, double speedOfSound, Coupling coupling) {
        this.engine = engine;
        this.coupling = coupling;
        this.levels = levels;
        this.content = content;
        this.propagation = propagation;
        // At 343 m/s one frame is about 7.15 mm, so a 480-frame delay is about 3.43 m.
        metresPerFrame = speedOfSound / FRAMES_PER_SECOND;
    }

    /// The distance sound travels in a delay.
    ///
    /// @param delayFrames the delay in frames
    ///
    /// @return the distance in metres
    public double delayMetres(int delayFrames) {
        return delayFrames * metresPerFrame;
    }

    /// The channel content this was built with.
    public ChannelContent content() {
        return content;
    }

    /// The coupling this was built with.
    public Coupling coupling() {
        return coupling;
    }

    /// Level at `band` of the given groups: parts summed in amplitude within a group, groups summed in power.
    ///
    /// @param groups the groups of parts
    /// @param band sub/low/mid/high
    /// @param masterDb the level played at
    ///
    /// @return level dB, or [Double#NaN] if nothing plays
    public double l1Db(Part[][] groups, int band, double masterDb) {
        double power = 0.0;
        boolean any = false;
        for (Part[] group : groups) {
            double amp = 0.0;
            for (Part p : group) {
                // Played without trim or extra gain; NaN and -inf parts add nothing.
                double level = levels.programmeDb(p, band, masterDb);
                if (!Double.isNaN(level) && level != Double.NEGATIVE_INFINITY) {
                    // Identical units add coherently: two units of one 90 dB part make 96.02 dB.
                    amp += p.count() * Math.pow(10, level / 20);
                    any = true;
                }
            }
            // Example: two 90 dB parts give 96.02 dB in one group and 93.01 dB in separate groups.
            power += amp * amp;
        }

        // NaN rather than -inf when no part plays, unlike sumDb.
        return any && power > 0 ? 10 * Math.log10(power) : Double.NaN;
    }

    /// [#l1Db] for every band at once.
    ///
    /// @param groups the groups of parts
    /// @param masterDb the level played at
    /// @param out receives the levels (one per band)
    public void l1Db(Part[][] groups, double masterDb, double[] out) {
        for (int b = 0; b < 4; b++) out[b] = l1Db(groups, b, masterDb);
    }

    /// Level of parts summed in amplitude within their group and in power across groups.
    ///
    /// @param levelsDb levels, one per part (NaN/-inf skip)
    /// @param groupOf group per part
    /// @param count number of parts
    /// @param scratch per-group amplitude scratch
    ///
    /// @return the level in dB
    public static double sumDb(double[] levelsDb, int[] groupOf, int count, double[] scratch) {
        // Group ids index scratch directly and only the first count slots are cleared and summed,
        // so every id must be below count.
        Arrays.fill(scratch, 0, count, 0.0);
        for (int i = 0; i < count; i++) {
            double level = levelsDb[i];
            if (!Double.isNaN(level) && level != Double.NEGATIVE_INFINITY) {
                scratch[groupOf[i]] += Math.pow(10, level / 20);
            }
        }
        double power = 0.0;
        for (int g = 0; g < count; g++) power += scratch[g] * scratch[g];
        return power > 0 ? 10 * Math.log10(power) : Double.NEGATIVE_INFINITY;
    }

    /// Left and right output powers from the panned part amplitudes: each group's whitened terms, then every group pair weighted by its chain moments.
    ///
    /// @param ampL left amplitudes
    /// @param ampR right amplitudes
    /// @param ampAt offset of the parts in the amplitude arrays
    /// @param modes channel mode per part
    /// @param shape shape terms, four per part
    /// @param groupOf group per part
    /// @param groupChain chain per group
    /// @param groupDelayM delay per group, metres
    /// @param groups number of groups
    /// @param chains chain pair moments
    /// @param count number of parts
    /// @param band the band
    /// @param programme the programme
    /// @param scratch per-group scratch, [#GROUP] slots per group (the last is the sloped flag)
    /// @param outPowLR receives `[left, right]` output powers
    public void sumPannedPowers(double[] ampL, double[] ampR, int ampAt, ChannelMode[] modes, double[] shape, int[] groupOf,
                                int[] groupChain, double[] groupDelayM, int groups, ChainPairs chains, int count, int band, int programme, double[] scratch, double[] outPowLR) {
        // Each group takes GROUP scratch slots from g × GROUP; clearing also resets the sloped
        // flags.
        Arrays.fill(scratch, 0, GROUP * groups, 0.0);

        for (int i = 0; i < count; i++) {
            double l = ampL[ampAt + i];
            double r = ampR[ampAt + i];
            // Parts panned to nothing on both sides are skipped and add no terms.
            if (l == 0.0 && r == 0.0) continue;
            int s = groupOf[i] * GROUP;
            // The part's shape terms start at TERMS × i in shape.
            content.addWhitenedTerms(programme, band, modes[i], l, r, shape, TERMS * i, scratch, s);
            // A group is sloped once any of its parts has a non-zero third or fourth shape term.
            if (shape[TERMS * i + 2] != 0 || shape[TERMS * i + 3] != 0) scratch[s + SLOPED] = 1;
        }

        // Only the programme's own channel count is summed.
        int n = ChannelContent.channels(programme);
        // Six moments per band: three complex values, each real then imaginary.
        int o = band * 6;
        outPowLR[0] = 0;
        outPowLR[1] = 0;
        for (int g = 0; g < groups; g++) {
            // Each unordered pair is visited once; a pair of distinct groups counts twice for its
            // two orders, with the moments taken at the groups' delay difference in metres.
            for (int h = g; h < groups; h++) {
                double[] m = chains.moments(groupChain[g], groupChain[h], groupDelayM[g] - groupDelayM[h]);
                pairPowers(scratch, g * GROUP, h * GROUP, m, o, n, h == g ? 1.0 : 2.0, outPowLR);
            }
        }
    }

    /// Adds one group pair's power per side from the pair's six moments at `o`; pairs with no sloped group use [#levelPowers].
    private static void pairPowers(double[] s, int v, int w, double[] m, int o, int n, double times, double[] out) {
        // When neither group is sloped, only the 0-term product is formed.
        if (s[v + SLOPED] == 0 && s[w + SLOPED] == 0) {
            levelPowers(s, v, w, m, o, n, times, out);
            return;
        }
        for (int side = 0; side < 2; side++) {
            int vs = v + side * OUTPUT;
            int ws = w + side * OUTPUT;
            double x00r = 0, x00i = 0, x01r = 0, x01i = 0, x11r = 0, x11i = 0;
            for (int c = 0; c < n; c++) {
                double v0r = s[vs + c], v0i = s[vs + CHANNELS + c];
                double v1r = s[vs + 2 * CHANNELS + c], v1i = s[vs + 3 * CHANNELS + c];
                double w0r = s[ws + c], w0i = s[ws + CHANNELS + c];
                double w1r = s[ws + 2 * CHANNELS + c], w1i = s[ws + 3 * CHANNELS + c];
                // x00, x01 and x11 are sums over channels of v·conj(w): x00 from the 0 terms, x11
                // from the 1 terms, x01 from both cross products.
                x00r += v0r * w0r + v0i * w0i;
                x00i += v0i * w0r - v0r * w0i;
                x01r += v0r * w1r + v0i * w1i + v1r * w0r + v1i * w0i;
                x01i += v0i * w1r - v0r * w1i + v1i * w0r - v1r * w0i;
                x11r += v1r * w1r + v1i * w1i;
                x11i += v1i * w1r - v1r * w1i;
            }

            // Adds the real part of m00·x00 + m01·x01 + m11·x11, each moment read as a complex
            // number.
            out[side] += times * (m[o] * x00r - m[o + 1] * x00i
                    + m[o + 2] * x01r - m[o + 3] * x01i
                    + m[o + 4] * x11r - m[o + 5] * x11i);
        }
    }

    /// Like [#pairPowers] for a pair without sloped groups: only the constant terms.
    private static void levelPowers(double[] s, int v, int w, double[] m, int o, int n, double times, double[] out) {
        for (int side = 0; side < 2; side++) {
            int vs = v + side * OUTPUT;
            int ws = w + side * OUTPUT;
            double x00r = 0, x00i = 0;
            for (int c = 0; c < n; c++) {
                double v0r = s[vs + c], v0i = s[vs + CHANNELS + c];
                double w0r = s[ws + c], w0i = s[ws + CHANNELS + c];
                x00r += v0r * w0r + v0i * w0i;
                x00i += v0i * w0r - v0r * w0i;
            }

            // Real part of m00·x00 only.
            out[side] += times * (m[o] * x00r - m[o + 1] * x00i);
        }
    }

    /// Level at the louder ear from per-part levels: channel sums per ear, alone plus the positive correlated share of together.
    ///
    /// @param levelsDb levels, one per part (NaN/-inf skip)
    /// @param modes channel mode per part
    /// @param count number of parts
    /// @param band the band, for the correlation
    /// @param scratch per-ear channel scratch
    ///
    /// @return the level in dB
    public double sumEarDb(double[] levelsDb, ChannelMode[] modes, int count, int band, double[] scratch) {
        // Left-ear channel sums go to slots 0 to 5 and right-ear sums to slots 6 to 11.
        Arrays.fill(scratch, 0, 2 * CHANNELS, 0.0);
        for (int i = 0; i < count; i++) {
            double level = levelsDb[i];
            if (Double.isNaN(level) || level == Double.NEGATIVE_INFINITY) continue;
            double amp = Math.pow(10, level / 20);
            // Each part's amplitude is panned by the engine's ear weight for its channel mode,
            // then spread over channels by the content for programme 0.
            content.add(ChannelContent.STEREO, modes[i], engine.leftWeight(modes[i]) * amp, scratch, 0);
            content.add(ChannelContent.STEREO, modes[i], engine.rightWeight(modes[i]) * amp, scratch, CHANNELS);
        }

        double best = 0.0;
        for (int at = 0; at <= CHANNELS; at += CHANNELS) {
            // at is 0 for the left ear and CHANNELS for the right; each ear pairs its own sums
            // with themselves.
            double alone = ChannelContent.stereoAlone(scratch, at, scratch, at);
            double together = ChannelContent.stereoTogether(scratch, at, scratch, at);
            // The louder ear wins; a negative correlated share is dropped.
            best = Math.max(best, alone + Math.max(0.0, content.correlation(band) * together));
        }
        // -inf when every part is silent.
        return best > 0 ? 10 * Math.log10(best) : Double.NEGATIVE_INFINITY;
    }

    /// Builds the bound for one band into `into`, with the content's correlation for the band.
    ///
    /// @param into result bound
    /// @param band the band
    /// @param levelsDb level per part; `NaN` or `-inf` means silent
    /// @param parts the parts
    /// @param chains chain per part
    /// @param modes channel mode per part
    /// @param at positions, three numbers per part (`x y z`)
    /// @param count number of parts
    /// @param amps receives the amplitude per part
    public void bound(SystemBound into, int band, double[] levelsDb, Part[] parts, Chain[] chains, ChannelMode[] modes, double[] at, int count, double[] amps) {
        bound(into, band, levelsDb, parts, chains, modes, at, count, amps, content.correlation(band));
    }

    /// [#bound] with the given correlation.
    public void bound(SystemBound into, int band, double[] levelsDb, Part[] parts, Chain[] chains, ChannelMode[] modes, double[] at, int count, double[] amps, double correlation) {
        // Clears this band's losses first; startLosses, addLoss and finishLosses must run as one
        // sequence per band.
        into.startLosses(band);

        for (int i = 0; i < count; i++) {
            double level = levelsDb[i];
            boolean plays = parts[i] != null && !Double.isNaN(level) && level != Double.NEGATIVE_INFINITY;

            // amps keeps the linear amplitude for boundEar, 0 for silent parts so they are skipped
            // there.
            amps[i] = plays ? Math.pow(10.0, level / 20.0) : 0.0;
            // Losses are weighted by the part's power, its amplitude squared.
            if (plays) into.addLoss(band, parts[i].kind().refBand() == 0, chains[i], amps[i] * amps[i]);
        }

        // Kinds with no playing part fall back to the ground's pink shares and the flat air loss.
        into.finishLosses(band, propagation.ground(), propagation.flatAirDb());
        into.correlation(band, correlation);

        for (int ear = 0; ear < 2; ear++) {
            boundEar(into, band, ear, parts, modes, at, count, amps);
        }
    }

    /// One ear of [#bound]: pair powers of parts in step, binned by the pair's kinds.
    private void boundEar(SystemBound into, int band, int ear, Part[] parts, ChannelMode[] modes, double[] at, int count, double[] amps) {
        double aloneFF = 0.0;
        double aloneFS = 0.0;
        double aloneSS = 0.0;
        double togetherFF = 0.0;
        double togetherFS = 0.0;
        double togetherSS = 0.0;

        for (int i = 0; i < count; i++) {
            if (amps[i] == 0.0) continue;
            KindSpec ki = parts[i].kind();
            boolean subI = ki.refBand() == 0;
            // ui is the part's amplitude panned to this ear by its channel mode.
            double ui = amps[i] * (ear == 0 ? engine.leftWeight(modes[i]) : engine.rightWeight(modes[i]));
            // li and ri are the channel mode's weights on the content's left and right, for
            // programme 0.
            double li = content.weight(ChannelContent.STEREO, modes[i], 0);
            double ri = content.weight(ChannelContent.STEREO, modes[i], 1);
            // j starts at i, so each unordered pair is seen once, the part with itself included.
            for (int j = i; j < count; j++) {
                if (amps[j] == 0.0) continue;
                KindSpec kj = parts[j].kind();
                // Distinct parts enter as a pair only when the coupling finds them in step at this
                // band from their positions; otherwise they add in power through their own self
                // terms.
                if (j != i && !coupling.inStep(band, ki, at[3 * i], at[3 * i + 1], at[3 * i + 2], kj, at[3 * j], at[3 * j + 1], at[3 * j + 2], true)) {
                    continue;
                }

                double uj = amps[j] * (ear == 0 ? engine.leftWeight(modes[j]) : engine.rightWeight(modes[j]));
                double lj = content.weight(ChannelContent.STEREO, modes[j], 0);
                double rj = content.weight(ChannelContent.STEREO, modes[j], 1);
                // Pairs of distinct parts count twice, for both orders.
                double w = (j == i ? 1.0 : 2.0) * ui * uj;
                // Same-side content products form the alone term; opposite-side products form the
                // together term, which later takes the band's correlation.
                double alone = w * (li * lj + ri * rj);
                double together = w * (li * rj + ri * lj);

                boolean subJ = kj.refBand() == 0;
                // A mixed pair puts half into the full-sub slot because SystemBound doubles that
                // term when it scales by the losses.
                if (subI != subJ) {
                    aloneFS += 0.5 * alone;
                    togetherFS += 0.5 * together;
                } else if (subI) {
                    aloneSS += alone;
                    togetherSS += together;
                } else {
                    aloneFF += alone;
                    togetherFF += together;
                }
            }
        }

        // Writes all six terms of this ear, so any earlier values for the band are replaced.
        into.set(band, ear, false, aloneFF, aloneFS, aloneSS);
        into.set(band, ear, true, togetherFF, togetherFS, togetherSS);
    }
}
