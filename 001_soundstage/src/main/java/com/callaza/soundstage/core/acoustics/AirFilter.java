/*
 * The air filter's fit: the low-pass sections that stand for air absorption are fitted to the
 * air model up to FITTED_METRES, so the acoustics table may not ask for air beyond that distance.
 * On the client it runs as one first-order low-pass per speaker feed: air absorbs roughly with the
 * square of frequency (about 0.1 dB per metre at 8 kHz), so the corner where the loss reaches 3 dB
 * falls with the square root of the distance. The static helpers read and write one sample of a
 * hand-off buffer at full scale 1.0 and keep filter histories, shared with BandEq.
 */
package com.callaza.soundstage.core.acoustics;

import com.callaza.soundstage.core.PcmHandoff;

import java.nio.ByteBuffer;

/** The filter that plays a speaker's air absorption. */
public final class AirFilter {

    private static final double SAMPLE_RATE = 48_000.0;
    /** Loss in dB per metre per kHz squared. */
    private static final double DB_PER_METRE_KHZ2 = 0.1 / 64.0;
    /** Corners above this are inaudible, and the feed passes unfiltered. */
    private static final double PASS_HZ = 20_000.0;
    /** Histories smaller than this are flushed to zero. */
    private static final double DENORMAL = 1e-20;

    /** The previous output sample. */
    private double last;

    /** The longest air path the filter's fit covers. */
    private static final double FITTED_METRES = 1000.0;

    /** The longest air path the filter's fit covers, in metres. */
    public static double fittedMetres() {
        return FITTED_METRES;
    }

    /** The -3 dB corner for sound that has crossed {@code metres} of air. */
    static double cornerHz(double metres) {
        return 1000.0 * Math.sqrt(3.0 / (DB_PER_METRE_KHZ2 * Math.min(metres, fittedMetres())));
    }

    /** Filters the buffer's samples in place for {@code metres} of air; leaves its position alone. */
    public void process(ByteBuffer pcm, PcmHandoff handoff, float metres) {
        int samples = handoff.samples(pcm);
        if (samples == 0) return;
        int size = handoff.bytesPerSample();
        int at = pcm.position();
        if (!(metres > 0) || cornerHz(metres) >= PASS_HZ) {
            last = read(pcm, handoff, at + (samples - 1) * size);
            return;
        }
        double a = 1 - Math.exp(-2 * Math.PI * cornerHz(metres) / SAMPLE_RATE);
        for (int i = 0; i < samples; i++, at += size) {
            last += a * (read(pcm, handoff, at) - last);
            write(pcm, handoff, at, last);
        }
        if (Math.abs(last) < DENORMAL) last = 0;
    }

    /** The sample at byte offset {@code at}, at full scale 1.0. */
    public static double read(ByteBuffer pcm, PcmHandoff handoff, int at) {
        ByteBuffer b = pcm.order(handoff.order());
        return handoff.isFloat32() ? b.getFloat(at) : b.getShort(at) / 32767.0;
    }

    /** Writes a full-scale 1.0 sample at byte offset {@code at}; 16-bit samples are clamped. */
    public static void write(ByteBuffer pcm, PcmHandoff handoff, int at, double value) {
        ByteBuffer b = pcm.order(handoff.order());
        if (handoff.isFloat32()) {
            b.putFloat(at, (float) value);
        } else {
            b.putShort(at, (short) Math.max(-32768, Math.min(32767, Math.round(value * 32767.0))));
        }
    }

    /**
     * Sets a filter history (pairs of previous, before-previous samples, for each section's input
     * and the last output) to what an identity filter would leave after these samples.
     */
    public static void keepHistory(ByteBuffer pcm, PcmHandoff handoff, int samples, double[] history) {
        if (samples == 0) return;
        int size = handoff.bytesPerSample();
        int at = pcm.position();
        double previous = read(pcm, handoff, at + (samples - 1) * size);
        double before = samples > 1 ? read(pcm, handoff, at + (samples - 2) * size) : history[0];
        for (int h = 0; h + 1 < history.length; h += 2) {
            history[h] = previous;
            history[h + 1] = before;
        }
    }

    /** Flushes history values too small to hear to zero, so silence does not run on denormals. */
    public static void settle(double[] history) {
        for (int i = 0; i < history.length; i++) {
            if (Math.abs(history[i]) < DENORMAL) history[i] = 0;
        }
    }
}
