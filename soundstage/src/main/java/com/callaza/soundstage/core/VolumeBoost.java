/*
 * Scales 16-bit big-endian stereo PCM by per-frame gains derived from a receiver volume.
 * extraGainFor and lavaPlayerGain turn a volume setting into a boost above 100 or an attenuation
 * below it. Limiter.gains turns a boost into one limited gain per stereo frame, using each frame's
 * peak across the stereo and optional six-channel samples. apply then writes those gains back into
 * the same buffer. A Limiter keeps its follower and ledger across calls, so one instance follows
 * one continuous stream and reset clears it between streams.
 */
package com.callaza.soundstage.core;

/**
 * The loudness stage. A receiver volume above 100 adds a static gain of volume / 100; below 100
 * the volume follows Lavaplayer's own volume curve. {@link Limiter} keeps the boosted signal's
 * peaks in check.
 */
public final class VolumeBoost {

    private static final double FULL_SCALE = 32767.0;

    private VolumeBoost() {
    }

    /**
     * The extra gain above volume 100: volume / 100, and 1 otherwise.
     */
    public static double extraGainFor(int receiverVolume) {
        // Example: volume 150 gives 1.5, and any volume of 100 or less gives 1.
        return receiverVolume <= 100 ? 1.0 : receiverVolume / 100.0;
    }

    /**
     * Lavaplayer's integer volume multiplier for a volume setting: tan(volume · 0.0079) scaled
     * by 10000.
     */
    public static int lavaPlayerMultiplier(int volume) {
        // The cast truncates toward zero. Volume 50 gives tan(0.395) × 10000 ≈ 4170.
        return (int) ((float) Math.tan(volume * 0.0079f) * 10000f);
    }

    /**
     * The multiplier as a gain: 1 at or above volume 100, 0 at or below 0.
     */
    public static double lavaPlayerGain(int receiverVolume) {
        // From 100 upward the gain is pinned to exactly 1 rather than taken from the multiplier,
        // so only extraGainFor raises the level.
        if (receiverVolume >= 100) {
            return 1.0;
        }
        if (receiverVolume <= 0) {
            return 0.0;
        }
        return lavaPlayerMultiplier(receiverVolume) / 10000.0;
    }

    /**
     * Applies per-frame gains in place to big-endian 16-bit stereo PCM. Evaluating once per
     * stereo frame keeps both channels together.
     */
    public static void apply(byte[] bigEndianStereoPcm, double[] gains) {
        // Frames beyond the end of either the buffer or the gains array are left untouched, as are
        // the trailing bytes of an incomplete frame.
        int pairs = Math.min(bigEndianStereoPcm.length / 4, gains.length);
        for (int i = 0; i < pairs; i++) {
            int at = i * 4;
            write(bigEndianStereoPcm, at, scaled(read(bigEndianStereoPcm, at), gains[i]));
            write(bigEndianStereoPcm, at + 2, scaled(read(bigEndianStereoPcm, at + 2), gains[i]));
        }
    }

    static short read(byte[] bigEndian, int at) {
        // The high byte's sign carries through the shift, while the low byte is masked so it stays
        // unsigned.
        return (short) ((bigEndian[at] << 8) | (bigEndian[at + 1] & 0xFF));
    }

    static void write(byte[] bigEndian, int at, short sample) {
        bigEndian[at] = (byte) (sample >> 8);
        bigEndian[at + 1] = (byte) sample;
    }

    /**
     * One sample scaled by the gain, rounded and clamped to the 16-bit range.
     */
    public static short scaled(int sample, double gain) {
        // The product is a double, so it cannot overflow before clamping. Example: 30000 × 1.5 =
        // 45000, which is clamped to 32767.
        long out = Math.round(sample * gain);
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, out));
    }

    /**
     * Peak limiter for the boosted signal. It follows the peak of each frame, including the six
     * surround channels when they are given, and rides the gain down from the followed level.
     */
    public static final class Limiter {

        /** Peak ceiling, as a fraction of full scale. */
        public static final double CEILING = 0.95;

        /** Peak follower that drives the limited gain. */
        private final PeakEnvelope envelope = new PeakEnvelope();
        /** Ledger of the given versus the played energy. */
        private final PlayedLevel played = new PlayedLevel();

        /**
         * Reused whenever the frame count matches, so the array returned by gains is overwritten
         * by the next call of the same length.
         */
        private double[] gains = new double[0];

        /**
         * Clears the follower and the ledger but keeps the gains buffer.
         */
        public void reset() {
            envelope.reset();
            played.reset();
        }

        public int playedSteps() {
            return played.steps();
        }

        /**
         * Per-frame limited gains in one pass.
         */
        public double[] gains(byte[] bigEndianStereo, short[] six, double boost) {
            return gains(bigEndianStereo, six, boost, null);
        }

        /**
         * Like {@link #gains(byte[], short[], double)}, with a static trim per frame applied before
         * the boost.
         */
        public double[] gains(byte[] bigEndianStereo, short[] six, double boost, double[] preGains) {
            int samples = bigEndianStereo.length / 4;
            if (gains.length != samples) {
                gains = new double[samples];
            }
            double given = 0, out = 0;
            for (int i = 0; i < samples; i++) {
                int left = read(bigEndianStereo, i * 4);
                int right = read(bigEndianStereo, i * 4 + 2);
                int peak = Math.max(Math.abs(left), Math.abs(right));
                // Surround samples count only when six holds all six values for this frame. A
                // shorter array drops the surround peaks for every remaining frame.
                if (six != null && six.length >= (i + 1) * 6) {
                    for (int c = 0; c < 6; c++) {
                        peak = Math.max(peak, Math.abs(six[i * 6 + c]));
                    }
                }
                double pre = preGains == null ? 1.0 : preGains[i];
                double gain = preGains == null ? boost : boost * pre;
                // Level as a fraction of full scale after the gain, so it can exceed 1. Example:
                // peak 16384 with boost 2 gives about 1.0.
                double level = peak / FULL_SCALE * gain;
                double limited = PeakEnvelope.limited(gain, envelope.follow(level));
                gains[i] = limited;
                // Energy of the frame in squared sample units. The trim scales the given side and
                // the limited gain scales the played side.
                double power = (double) left * left + (double) right * right;
                given += power * pre * pre;
                out += power * limited * limited;
            }
            // The static trim counts toward the given level, so it is not booked as a loss.
            played.frame(given, out, samples);
            return gains;
        }
    }
}
