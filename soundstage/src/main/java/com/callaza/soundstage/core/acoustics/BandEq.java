/*
 * Runs a buffer of PCM samples through three biquad shelf sections in series, applies an output
 * gain, and glides smoothly from one compiled setting to the next. A Target holds one compiled
 * setting. When process sees a new target object or a new wanted gain, retarget works out
 * per-sample steps so that the coefficients and the gain reach their new values over GLIDE_SAMPLES
 * samples. Each buffer then takes one of four paths: pass-through, mute, gain only, or full
 * filtering. The static helpers build shelf coefficients and read a target's magnitude or complex
 * response, using the same coefficient layout the filter runs on.
 */
package com.callaza.soundstage.core.acoustics;

import com.callaza.soundstage.core.PcmHandoff;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The canonical filter. Pure DSP: it takes audio from a {@link PcmHandoff} and a {@link Target}, and nothing else.
 * <p>
 * Deliberately single-threaded: the caller owns its one audio thread, and the filter state and glide position are plain
 * fields mutated from it without locks.
 */
public final class BandEq
{
    /** The rate the filter runs at, the coefficients are computed for it. */
    public static final double RATE = 48_000;

    /** Glide length in samples, for both the coefficients and the gain. */
    public static final int GLIDE_SAMPLES = 960;

    /**
     * Three sections; per HIGH_SHELF, sections 0 and 1 are low shelves and section 2 is a high
     * shelf.
     */
    static final int SECTIONS = 3;
    /**
     * Each section stores b0, b1, b2, a1, a2, already divided by a0 so a0 is implicitly 1; section
     * k starts at index k * COEFFS.
     */
    static final int COEFFS = 5;
    /** Which sections are high shelves. */
    static final boolean[] HIGH_SHELF = {false, false, true};
    /**
     * One bit per section, all set: 7 for three sections.
     */
    static final int ALL_SHELVES = (1 << SECTIONS) - 1;
    /** Power terms per section, see {@link #powerTerms}. */
    static final int POWER_TERMS = 6;
    /** Terms per band. */
    static final int TERMS = 4;

    /**
     * A compiled filter setting: section coefficients, output gain and the per-band levels asked for and reached.
     */
    public static final class Target
    {
        /** The target for "nothing to do": identity sections at unity gain. */
        public static final Target FLAT = new Target(new double[4], identity(), 1.0, true, 2, ALL_SHELVES,
                new double[4], new double[4], null, null);

        final double[] wantDb;
        final double[] coefficients;
        final double gain;
        final boolean flat;
        final int anchor;
        final int shelves;
        final double[] levelDb;
        final double[] settingsDb;

        private final EqShape shape;
        private final double[] shares;
        /**
         * Four TERMS per band, packed band by band. It is filled in the constructor from level()
         * when there is no shape, and otherwise left null until terms() first runs.
         */
        private double[] terms;

        Target(double[] wantDb, double[] coefficients, double gain, boolean flat, int anchor, int shelves,
                double[] levelDb, double[] settingsDb, EqShape shape, double[] shares)
        {
            this.wantDb = wantDb;
            this.coefficients = coefficients;
            this.gain = gain;
            this.flat = flat;
            this.anchor = anchor;
            this.shelves = shelves;
            this.levelDb = levelDb;
            this.settingsDb = settingsDb;
            this.shape = shape;
            this.shares = shares;
            terms = shape == null ? level() : null;
        }

        /** One term of one band. */
        public double term(int band, int part)
        {
            // Band 2, part 1 reads index 2 * 4 + 1 = 9.
            return terms()[band * TERMS + part];
        }

        /** Copies that band's terms into {@code out}, starting at {@code at}. */
        public void terms(int band, double[] out, int at)
        {
            System.arraycopy(terms(), band * TERMS, out, at, TERMS);
        }

        /** Computed from the shape on first read and cached. */
        private double[] terms()
        {
            // Only reached with a shape, since a null shape already filled terms in the
            // constructor; there is no locking, in line with the single-thread rule.
            if(terms == null) terms = shape.terms(this, shares);
            return terms;
        }

        /** The level asked of this band, in dB. */
        public double wantDb(int band)
        {
            return wantDb[band];
        }

        /** The level this target delivers in this band, in dB. */
        public double levelDb(int band)
        {
            return levelDb[band];
        }

        /** True when the gain is zero. */
        public boolean silent()
        {
            return gain == 0;
        }

        /** Distance of the delivered level from the wanted one, zero when silent. */
        public double missDb(int band)
        {
            // A muted target reports zero here rather than comparing its levels.
            return silent() ? 0 : levelDb[band] - wantDb[band];
        }
    }

    /**
     * Coefficients in use at this moment; they differ from playing's only while a coefficient
     * glide runs.
     */
    private final double[] now = new double[SECTIONS * COEFFS];
    private final double[] step = new double[SECTIONS * COEFFS];
    /**
     * For section k, indices 2k and 2k+1 hold its last two inputs, and 2k+2 and 2k+3 hold its last
     * two outputs, which are also the next section's inputs; indices 6 and 7 hold the final
     * output.
     */
    private final double[] history = new double[2 * SECTIONS + 2];

    private double gainNow = 1;
    private double targetGain = 1;
    private double gainStep;

    /**
     * Samples left in each glide; zero means settled.
     */
    private int coefGlideLeft;
    private int gainGlideLeft;
    /**
     * Null until the first buffer with samples, which makes retarget jump instead of glide.
     */
    private Target playing;

    public BandEq()
    {
        System.arraycopy(Target.FLAT.coefficients, 0, now, 0, now.length);
    }

    /** Apply {@code target} with no extra gain. */
    public void process(ByteBuffer pcm, PcmHandoff handoff, Target target)
    {
        process(pcm, handoff, target, 1);
    }

    /**
     * Apply {@code target}, gliding to it rather than jumping.
     * <p>
     * {@code extraGain} is only honoured for float samples, and only when finite and not negative.
     */
    public void process(ByteBuffer pcm, PcmHandoff handoff, Target target, double extraGain)
    {
        // An empty buffer returns before any retarget, so a target change waits for the next
        // buffer that has samples.
        int samples = handoff.samples(pcm);
        if(samples == 0) return;

        Target t = target != null ? target : Target.FLAT;
        // Any format other than 32-bit float, and any NaN, infinite or negative value, falls back
        // to 1; for example, 16-bit PCM with extraGain 0.5 plays at t.gain alone.
        double extra = handoff.isFloat32() && Double.isFinite(extraGain) && extraGain >= 0 ? extraGain : 1;
        double wantGain = t.gain * extra;
        // Targets are compared by identity, so an equal but separate Target object still starts a
        // new coefficient glide.
        if(t != playing || wantGain != targetGain) retarget(t, wantGain);

        // Pass-through: settled, flat and at unity gain, so samples are left as they are; the
        // history still goes through AirFilter.keepHistory.
        if(coefGlideLeft == 0 && gainGlideLeft == 0 && t.flat && gainNow == 1)
        {
            AirFilter.keepHistory(pcm, handoff, samples, history);
            return;
        }
        // Mute only once both glides have finished, so a fade to zero gain is heard in full; by
        // then glideGain has set gainNow to exactly 0.
        if(coefGlideLeft == 0 && gainGlideLeft == 0 && targetGain == 0)
        {
            silence(pcm, handoff, samples);
            return;
        }

        int at = pcm.position();
        int size = handoff.bytesPerSample();
        // Settled flat coefficients are the identity, so only the gain is applied; this covers a
        // gain glide on a flat target, or a steady gain other than 1.
        if(coefGlideLeft == 0 && t.flat)
        {
            AirFilter.keepHistory(pcm, handoff, samples, history);
            for(int i = 0; i < samples; i++, at += size)
            {
                AirFilter.write(pcm, handoff, at, AirFilter.read(pcm, handoff, at) * gainNow);
                if(gainGlideLeft > 0) glideGain();
            }
            return;
        }
        for(int i = 0; i < samples; i++, at += size)
        {
            // The glides advance after each sample, so the first sample after a retarget still
            // uses the old values.
            AirFilter.write(pcm, handoff, at, filter(AirFilter.read(pcm, handoff, at)) * gainNow);
            if(coefGlideLeft > 0) glideCoefficients();
            if(gainGlideLeft > 0) glideGain();
        }
        // Runs after every fully filtered buffer, but not on the pass-through, mute or gain-only
        // paths.
        AirFilter.settle(history);
    }

    /**
     * One sample through the sections in series, direct form I; each section's output history is the next section's
     * input history. The history lives across buffers.
     */
    private double filter(double in)
    {
        double[] c = now;
        double[] s = history;
        double x = in;
        for(int k = 0; k < SECTIONS; k++)
        {
            int o = k * COEFFS;
            int h = 2 * k;
            // y = b0·x + b1·x[n-1] + b2·x[n-2] - a1·y[n-1] - a2·y[n-2]; the feedback terms are
            // subtracted because the denominator is 1 + a1·z^-1 + a2·z^-2.
            double y = c[o] * x + c[o + 1] * s[h] + c[o + 2] * s[h + 1] - c[o + 3] * s[h + 2] - c[o + 4] * s[h + 3];
            // Shift this section's input history; its output history is shifted as the next
            // section's input on the following pass, and the last section's output history below
            // the loop.
            s[h + 1] = s[h];
            s[h] = x;
            x = y;
        }
        s[2 * SECTIONS + 1] = s[2 * SECTIONS];
        s[2 * SECTIONS] = x;
        return x;
    }

    /**
     * Coefficients and gain glide independently, so a change of gain alone leaves a running
     * coefficient glide untouched.
     */
    private void retarget(Target t, double wantGain)
    {
        if(playing == null)
        {
            // First target: start there without gliding.
            playing = t;
            targetGain = wantGain;
            System.arraycopy(t.coefficients, 0, now, 0, now.length);
            gainNow = wantGain;
            coefGlideLeft = 0;
            gainGlideLeft = 0;
            return;
        }
        if(t != playing)
        {
            playing = t;
            // Steps start from the current coefficients, so a retarget in mid-glide continues from
            // the values now playing; 960 samples at RATE is 20 ms.
            for(int k = 0; k < now.length; k++) step[k] = (t.coefficients[k] - now[k]) / GLIDE_SAMPLES;
            coefGlideLeft = GLIDE_SAMPLES;
        }
        if(wantGain != targetGain)
        {
            // The gain glides from wherever it is, not from the target it had not reached.
            targetGain = wantGain;
            // For example, going from gainNow 1 to 0.5 gives a step of -0.5 / 960, about -0.00052
            // per sample.
            gainStep = (wantGain - gainNow) / GLIDE_SAMPLES;
            gainGlideLeft = GLIDE_SAMPLES;
        }
    }

    private void glideCoefficients()
    {
        // Decrementing first means 960 calls add the step 959 times, and the last call copies the
        // target exactly, so rounding error in the sum never stays in the filter.
        if(--coefGlideLeft == 0)
        {
            System.arraycopy(playing.coefficients, 0, now, 0, now.length);
            return;
        }
        for(int k = 0; k < now.length; k++) now[k] += step[k];
    }

    private void glideGain()
    {
        if(--gainGlideLeft == 0)
        {
            // Snap to the exact target so that the equality checks in process, such as gainNow ==
            // 1, can hold.
            gainNow = targetGain;
            return;
        }
        gainNow += gainStep;
    }

    /** The mute: writes zeros and clears the filter history, which is what zeros would leave in it. */
    private void silence(ByteBuffer pcm, PcmHandoff handoff, int samples)
    {
        int at = pcm.position();
        int size = handoff.bytesPerSample();
        for(int i = 0; i < samples; i++, at += size) AirFilter.write(pcm, handoff, at, 0);
        Arrays.fill(history, 0);
    }

    /** RBJ cookbook shelf, normalized and written into {@code c} at {@code at}. */
    static void shelf(boolean high, double cornerHz, double gainDb, double[] c, int at)
    {
        // A is 10^(dB/40), the square root of the linear amplitude ratio, as in the cookbook
        // shelf; 6 dB gives about 1.41.
        double amp = Math.pow(10, gainDb / 40);
        double w0 = 2 * Math.PI * cornerHz / RATE;
        double cos = Math.cos(w0);
        // Shelf slope of 1.
        double roots = 2 * Math.sqrt(amp) * Math.sin(w0) / 2 * Math.sqrt(2);
        // The high shelf is the low shelf with the sign of the cos terms flipped; at 0 dB, A is 1,
        // numerator and denominator coincide, and the section passes audio unchanged.
        double sign = high ? -1 : 1;

        double b0 = amp * (amp + 1 - sign * (amp - 1) * cos + roots);
        double b1 = sign * 2 * amp * (amp - 1 - sign * (amp + 1) * cos);
        double b2 = amp * (amp + 1 - sign * (amp - 1) * cos - roots);
        double a0 = (amp + 1) + sign * (amp - 1) * cos + roots;
        double a1 = -sign * 2 * ((amp - 1) + sign * (amp + 1) * cos);
        double a2 = (amp + 1) + sign * (amp - 1) * cos - roots;

        // Dividing by a0 lets filter and the response helpers treat a0 as 1.
        c[at] = b0 / a0;
        c[at + 1] = b1 / a0;
        c[at + 2] = b2 / a0;
        c[at + 3] = a1 / a0;
        c[at + 4] = a2 / a0;
    }

    /** Magnitude response of the target at {@code hz}, in dB, from the sections' power terms. */
    static double responseDb(Target t, double hz)
    {
        if(t.silent()) return Double.NEGATIVE_INFINITY;
        double w = 2 * Math.PI * hz / RATE;
        double c1 = Math.cos(w);
        double c2 = Math.cos(2 * w);
        double[] terms = new double[POWER_TERMS];
        double power = 1;
        for(int k = 0; k < SECTIONS; k++)
        {
            powerTerms(t.coefficients, k * COEFFS, terms, 0);
            // Squared magnitudes of sections in series multiply, so one product gives the combined
            // power; dB is 10·log10 of a power and 20·log10 of an amplitude.
            power *= sectionPower(terms, 0, c1, c2);
        }
        return 20 * Math.log10(t.gain) + 10 * Math.log10(power);
    }

    /**
     * The six power terms of one section: the squared magnitude as numerator and denominator polynomials in cos w and
     * cos 2w.
     */
    static void powerTerms(double[] c, int o, double[] terms, int at)
    {
        double b0 = c[o], b1 = c[o + 1], b2 = c[o + 2], a1 = c[o + 3], a2 = c[o + 4];
        // |b0 + b1·e^-jw + b2·e^-2jw|² expands into these coefficients of 1, cos w and cos 2w; the
        // denominator expands the same way with a0 = 1.
        terms[at] = b0 * b0 + b1 * b1 + b2 * b2;
        terms[at + 1] = 2 * (b0 * b1 + b1 * b2);
        terms[at + 2] = 2 * b0 * b2;
        terms[at + 3] = 1 + a1 * a1 + a2 * a2;
        terms[at + 4] = 2 * (a1 + a1 * a2);
        terms[at + 5] = 2 * a2;
    }

    static double sectionPower(double[] terms, int at, double c1, double c2)
    {
        // At w = 0 this is (b0+b1+b2)² / (1+a1+a2)², the squared DC gain.
        return (terms[at] + terms[at + 1] * c1 + terms[at + 2] * c2)
                / (terms[at + 3] + terms[at + 4] * c1 + terms[at + 5] * c2);
    }

    /** The same reading with its phase kept, as a complex response written into {@code out}. */
    static void response(Target t, double hz, double[] out)
    {
        double w = 2 * Math.PI * hz / RATE;
        double c1 = Math.cos(w);
        double s1 = Math.sin(w);
        double c2 = Math.cos(2 * w);
        double s2 = Math.sin(2 * w);

        // Starts at the real gain and multiplies in each section, so out ends up holding the real
        // and imaginary parts of the whole response.
        out[0] = t.gain;
        out[1] = 0;
        for(int k = 0; k < SECTIONS; k++) sectionTimes(t.coefficients, k * COEFFS, c1, s1, c2, s2, out);
    }

    static void sectionTimes(double[] c, int o, double c1, double s1, double c2, double s2, double[] out)
    {
        // Numerator and denominator evaluated at e^jw, using e^-jw = cos w - j·sin w.
        double nr = c[o] + c[o + 1] * c1 + c[o + 2] * c2;
        double ni = -c[o + 1] * s1 - c[o + 2] * s2;
        double dr = 1 + c[o + 3] * c1 + c[o + 4] * c2;
        double di = -c[o + 3] * s1 - c[o + 4] * s2;
        double d = dr * dr + di * di;
        // Complex division, done by multiplying by the denominator's conjugate and dividing by its
        // squared magnitude.
        double qr = (nr * dr + ni * di) / d;
        double qi = (ni * dr - nr * di) / d;
        // The new real part is held aside because out[0] is still needed for the imaginary part.
        double re = out[0] * qr - out[1] * qi;
        out[1] = out[0] * qi + out[1] * qr;
        out[0] = re;
    }

    static double[] level()
    {
        // Four bands of TERMS values, with the first of each band set to 1 and the rest 0; FLAT
        // and any Target without a shape read these.
        double[] terms = new double[4 * TERMS];
        for(int b = 0; b < 4; b++) terms[b * TERMS] = 1;
        return terms;
    }

    static double[] identity()
    {
        double[] c = new double[SECTIONS * COEFFS];
        // b0 = 1 with every other coefficient 0 makes each section output its input unchanged.
        for(int k = 0; k < SECTIONS; k++) c[k * COEFFS] = 1;
        return c;
    }
}
