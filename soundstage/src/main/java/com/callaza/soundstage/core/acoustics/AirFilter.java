/*
 * Plays a speaker's air absorption on its mono PCM: a one-pole low-pass whose corner is fitted, for
 * each distance, so that its loss at the fitting tone matches the air model's loss there (air at
 * 20 C and 50 % humidity). The fit holds up to FITTED_METRES, so the acoustics table may not ask
 * for air beyond that distance. The static helpers read and write one sample of either hand-off
 * layout at full scale 1 and keep a filter's history when samples pass unfiltered, for BandEq.
 */
package com.callaza.soundstage.core.acoustics;

import com.callaza.soundstage.core.PcmHandoff;

import java.nio.ByteBuffer;

/** The filter that plays a speaker's air absorption. */
public final class AirFilter {

    /** The longest air path the filter's fit covers. */
    private static final double FITTED_METRES = 1000.0;
    /** The tone the corner is fitted at. */
    private static final double FIT_HZ = 8000.0;
    private static final double RATE = 48_000.0;
    /** Below this a history value is taken as silence. */
    private static final double TINY = 1e-20;
    private static final AirAbsorption AIR = new AirAbsorption(293.15, 50, 1, 0);

    private float metres = -1;
    private double coefficient = 1;
    private double last;

    /** The longest air path the filter's fit covers, in metres. */
    public static double fittedMetres() {
        return FITTED_METRES;
    }

    /** Filters the samples left in {@code pcm} in place for {@code airMetres} of air. */
    public void process(ByteBuffer pcm, PcmHandoff handoff, float airMetres) {
        if (airMetres != metres) {
            metres = airMetres;
            coefficient = coefficient(Math.min(FITTED_METRES, Math.max(0, airMetres)));
        }
        int samples = handoff.samples(pcm);
        int size = handoff.bytesPerSample();
        int at = pcm.position();
        for (int i = 0; i < samples; i++, at += size) {
            double x = read(pcm, handoff, at);
            last += coefficient * (x - last);
            if (Math.abs(last) < TINY) last = 0;
            write(pcm, handoff, at, coefficient >= 1 ? x : last);
        }
    }

    /** The one-pole coefficient whose loss at FIT_HZ is the air's loss over {@code metres}. */
    static double coefficient(double metres) {
        double lossDb = AIR.lossDb(FIT_HZ, metres);
        if (lossDb <= 0.01) return 1;
        // |H(f)|^2 = 1 / (1 + (f/fc)^2) gives the corner fc for that loss.
        double corner = FIT_HZ / Math.sqrt(Math.pow(10, lossDb / 10) - 1);
        return 1 - Math.exp(-2 * Math.PI * Math.min(corner, RATE / 2) / RATE);
    }

    /** The sample at byte {@code at}, full scale 1. */
    public static double read(ByteBuffer pcm, PcmHandoff handoff, int at) {
        return handoff.isFloat32() ? pcm.getFloat(at) : pcm.getShort(at) / 32768.0;
    }

    /** Writes {@code value} (full scale 1) at byte {@code at}; 16-bit samples are clipped. */
    public static void write(ByteBuffer pcm, PcmHandoff handoff, int at, double value) {
        if (handoff.isFloat32()) {
            pcm.putFloat(at, (float) value);
        } else {
            pcm.putShort(at, (short) Math.round(Math.max(-1, Math.min(1, value)) * Short.MAX_VALUE));
        }
    }

    /**
     * Keeps a chain of filter sections' history (pairs of the last two inputs of each section, then
     * of its output) when {@code samples} pass unfiltered: every pair takes the last two samples.
     */
    public static void keepHistory(ByteBuffer pcm, PcmHandoff handoff, int samples, double[] history) {
        if (samples <= 0) return;
        int size = handoff.bytesPerSample();
        int end = pcm.position() + (samples - 1) * size;
        double newest = read(pcm, handoff, end);
        for (int h = 0; h + 1 < history.length; h += 2) {
            history[h + 1] = samples > 1 ? read(pcm, handoff, end - size) : history[h];
            history[h] = newest;
        }
    }

    /** Flushes history values too small to be heard to zero, so they never decay through subnormals. */
    public static void settle(double[] history) {
        for (int i = 0; i < history.length; i++) {
            if (Math.abs(history[i]) < TINY) history[i] = 0;
        }
    }
}
