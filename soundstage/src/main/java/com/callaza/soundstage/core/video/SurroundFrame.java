/*
 * One 20 ms frame of 5.1 sound beside the stereo mix: 960 sample frames of six interleaved 16-bit
 * channels in the order left, right, centre, LFE, surround left, surround right. The encoder reads
 * it, gives it the receiver's volume and the stereo mix's per-frame gains, and splits it into the
 * three channel pairs that are Opus-encoded apart.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.VolumeBoost;

/** A reusable six-channel frame and its three stereo pairs. */
public final class SurroundFrame {

    /** Sample frames in 20 ms at 48 kHz. */
    public static final int FRAMES = 960;

    private final short[] samples = new short[FRAMES * 6];
    private final short[] front = new short[FRAMES * 2];
    private final short[] centreAndLfe = new short[FRAMES * 2];
    private final short[] surround = new short[FRAMES * 2];

    /** The interleaved six-channel samples, read into in place. */
    public short[] samples() {
        return samples;
    }

    /**
     * Gives the frame the volume the player gives the stereo mix: below 100 the player's curve,
     * 0 when muted; a boost above 100 comes later with the gains.
     */
    public void applyVolume(int volume) {
        double gain = VolumeBoost.lavaPlayerGain(volume);
        if (gain == 1.0) return;
        for (int i = 0; i < samples.length; i++) samples[i] = VolumeBoost.scaled(samples[i], gain);
    }

    /** Splits the frame into its pairs, each frame scaled by its gain; null gains scale nothing. */
    public void split(double[] gains) {
        for (int f = 0; f < FRAMES; f++) {
            double g = gains == null || f >= gains.length ? 1.0 : gains[f];
            int at = f * 6;
            front[f * 2] = VolumeBoost.scaled(samples[at], g);
            front[f * 2 + 1] = VolumeBoost.scaled(samples[at + 1], g);
            centreAndLfe[f * 2] = VolumeBoost.scaled(samples[at + 2], g);
            centreAndLfe[f * 2 + 1] = VolumeBoost.scaled(samples[at + 3], g);
            surround[f * 2] = VolumeBoost.scaled(samples[at + 4], g);
            surround[f * 2 + 1] = VolumeBoost.scaled(samples[at + 5], g);
        }
    }

    public short[] front() {
        return front;
    }

    public short[] centreAndLfe() {
        return centreAndLfe;
    }

    public short[] surround() {
        return surround;
    }
}
