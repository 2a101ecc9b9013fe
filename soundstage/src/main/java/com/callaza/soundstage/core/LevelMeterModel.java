/*
 * Turns chunks of audio samples into a 16-point meter trace. Each sample updates a short
 * mean-square window, an attack/decay envelope follows its square root, and the envelope is mapped
 * to a 0..1 bar on a dB scale. The window and envelope persist across trace calls, so consecutive
 * chunks continue one signal instead of restarting from silence.
 */
package com.callaza.soundstage.core;

/**
 * The stateful level-meter model, kept platform-free.
 *
 * <p>Two envelopes run per sample: a short window carries the energy estimate,
 * and a follower chases it asymmetrically — up fast enough to catch transients,
 * down slowly enough to read as ballistics. The display normalizes against a
 * fixed floor rather than the running peak, so relative scale survives between
 * frames (a decaying bar means quieter audio, not a recalibrated meter).
 */
public class LevelMeterModel {

    /** Envelope-follower pole time constants, in seconds; the fast/slow gap is the ballistics. */
    private static final double WINDOW_SECONDS = 0.005;
    private static final double ATTACK_SECONDS = 0.003;
    private static final double DECAY_SECONDS = 0.100;

    /** Silence floor of the display scale; a full bar is [FLOOR_DB, 0dBFS]. */
    private static final double FLOOR_DB = -32;

    private final double windowCoeff;
    private final double attackCoeff;
    private final double decayCoeff;

    /**
     * Both start at zero and carry over between trace calls.
     */
    private double meanSquare;
    private double envelope;

    public LevelMeterModel(float sampleRate) {
        windowCoeff = poleFor(WINDOW_SECONDS, sampleRate);
        attackCoeff = poleFor(ATTACK_SECONDS, sampleRate);
        decayCoeff = poleFor(DECAY_SECONDS, sampleRate);
    }

    private static double poleFor(double seconds, float sampleRate) {
        // Pole coefficient for a one-pole smoother spanning seconds*sampleRate samples. At 48000
        // Hz the window spans 240 samples (about 0.9958), attack 144 and decay 4800. Spans under
        // one sample clamp to one, giving exp(-1), about 0.37.
        return Math.exp(-1 / Math.max(1, seconds * sampleRate));
    }

    /**
     * Runs a chunk of samples through the meter and samples the eased display
     * level as a fixed-width trace of 16 values, evenly spaced across the chunk
     * so a short chunk simply repeats the last level it finishes on. Empty input
     * yields an empty trace.
     */
    public float[] trace(float[] samples, float gain) {
        if (samples.length <= 0) {
            return new float[0];
        }
        double scale = SpeakerOutput.safeGain(gain);
        float[] out = new float[16];
        int filled = 0;
        // Levels are captured at indices filled*length/16, so a 64-sample chunk records the level
        // after samples 0, 4, 8 ... 60.
        int stride = samples.length;
        int next = 0;
        for (int i = 0; i < samples.length; i++) {
            float level = advance(samples[i] * scale);
            if (i >= next && filled < out.length) {
                out[filled++] = level;
                next = filled * stride / out.length;
            }
        }
        fillTail(out, filled);
        return out;
    }

    private float advance(double sample) {
        // One-pole update that moves the state toward the new input by (1 - coeff) of the gap. The
        // envelope on the next lines uses the same form, with the attack pole while rising and the
        // decay pole while falling.
        meanSquare = sample * sample + windowCoeff * (meanSquare - sample * sample);
        double rms = Math.sqrt(meanSquare);
        double smooth = rms > envelope ? attackCoeff : decayCoeff;
        envelope = rms + smooth * (envelope - rms);
        return display();
    }

    private static void fillTail(float[] out, int filled) {
        float hold = filled > 0 ? out[filled - 1] : 0;
        while (filled < out.length) {
            out[filled++] = hold;
        }
    }

    /** The eased level on the fixed dB scale, in [0, 1]. */
    private float display() {
        // Below ~1e-6 the RMS is true digital silence; skipping the log keeps
        // the dB argument away from zero and the result pinned to the floor.
        if (envelope <= 1e-6) {
            return 0;
        }
        double db = 20 * Math.log10(envelope);
        // Linear map from [-32, 0] dB to [0, 1]. An envelope of 0.1 is -20 dB and gives (-20 + 32)
        // / 32 = 0.375; anything under about 0.025 lands at or below the floor.
        double level = (db - FLOOR_DB) / -FLOOR_DB;
        if (level <= 0) {
            return 0;
        }
        return level >= 1 ? 1 : (float) level;
    }
}
