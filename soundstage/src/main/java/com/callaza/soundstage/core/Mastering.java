/*
 * The receiver's mastering stage on the server: the boost of a volume above 100, optional levelling
 * that brings quiet and loud tracks toward one loudness, and the peak limiter that keeps the result
 * under full scale. Volumes below 100 are left to the player's own volume, which has already been
 * applied to the PCM. One instance follows one continuous stream; reset clears it between streams.
 */
package com.callaza.soundstage.core;

/** Volume boost, levelling and limiting of 16-bit big-endian stereo frames. */
public final class Mastering {

    /** The loudness levelling aims at, as an RMS fraction of full scale (about -20 dBFS). */
    static final double TARGET_RMS = 0.1;
    /** The most levelling lifts or lowers, as a gain (12 dB). */
    static final double MAX_TRIM = 4.0;
    /** The loudness follower's time constant, in sample frames (3 s at 48 kHz). */
    private static final double LOUDNESS_FRAMES = 3 * 48_000;
    /** Below this RMS a block counts as silence and leaves the loudness estimate alone. */
    private static final double SILENCE_RMS = 0.001;

    private final VolumeBoost.Limiter limiter = new VolumeBoost.Limiter();
    private double loudness;
    private double trim = 1;
    private double[] preGains = new double[0];

    /**
     * Per-frame gains for one block: the boost of {@code volume}, levelled when {@code levelling} is
     * set, then limited against the stereo and the optional six-channel peaks.
     */
    public double[] gains(byte[] bigEndianStereo, short[] six, int volume, boolean levelling) {
        double boost = VolumeBoost.extraGainFor(volume);
        if (!levelling) {
            trim = 1;
            return limiter.gains(bigEndianStereo, six, boost);
        }
        int samples = bigEndianStereo.length / 4;
        if (preGains.length != samples) preGains = new double[samples];
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            double l = VolumeBoost.read(bigEndianStereo, i * 4) / 32767.0;
            double r = VolumeBoost.read(bigEndianStereo, i * 4 + 2) / 32767.0;
            sum += (l * l + r * r) / 2;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sum / samples);
        if (rms > SILENCE_RMS) {
            double weight = 1 - Math.exp(-samples / LOUDNESS_FRAMES);
            loudness = loudness == 0 ? rms : loudness + weight * (rms - loudness);
        }
        double wanted = loudness == 0 ? 1 : Math.max(1 / MAX_TRIM, Math.min(MAX_TRIM, TARGET_RMS / loudness));
        // The trim glides across the block to its new value, so it never steps.
        double from = trim;
        for (int i = 0; i < samples; i++) preGains[i] = from + (wanted - from) * (i + 1) / samples;
        trim = wanted;
        return limiter.gains(bigEndianStereo, six, boost, preGains);
    }

    /** The played lift in steps, as {@link PlayedLevel} books it. */
    public int playedSteps() {
        return limiter.playedSteps();
    }

    public void reset() {
        limiter.reset();
        loudness = 0;
        trim = 1;
    }
}
