/*
 * One speaker's mono output for one frame: the frame's channels are mixed down for the speaker's
 * mode (from the 5.1 frame when the frame carries one, else from stereo, with the mono twin as the
 * mid), scaled to full scale 1.0 and run through the voice's filter chain.
 */
package com.callaza.soundstage.core;

/** Renders a speaker's mono samples from a decoded frame. */
public final class SpeakerOutput {

    private static final double FULL_SCALE = 32768.0;

    private SpeakerOutput() {
    }

    /**
     * The mono samples a {@code mode} speaker plays for a frame of little-endian 16-bit stereo,
     * with its optional six-channel twin and mono twin.
     */
    public static float[] renderMono(byte[] stereo, short[] surround, short[] mono,
                                     SurroundDownmix.Layout layout, ChannelMode mode, RenderState using) {
        int samples = stereo.length / 4;
        double[] out = using.scratch(samples);
        boolean six = surround != null && surround.length >= samples * 6;
        boolean mid = mono != null && mono.length >= samples;
        for (int i = 0; i < samples; i++) {
            double v;
            if (six) {
                v = 0;
                for (int c = 0; c < 6; c++) v += SurroundDownmix.weight(mode, layout, c) * surround[i * 6 + c];
            } else {
                short left = (short) ((stereo[i * 4] & 0xFF) | (stereo[i * 4 + 1] << 8));
                short right = (short) ((stereo[i * 4 + 2] & 0xFF) | (stereo[i * 4 + 3] << 8));
                v = mid ? ChannelDownmix.mix(left, right, mono[i], mode) : ChannelDownmix.mix(left, right, mode);
            }
            out[i] = v / FULL_SCALE;
        }
        using.dsp().process(out, samples);
        float[] result = new float[samples];
        for (int i = 0; i < samples; i++) result[i] = (float) out[i];
        return result;
    }

    /** {@code gain} when it is a finite, non-negative number; 0 otherwise. */
    public static double safeGain(float gain) {
        return Float.isFinite(gain) && gain >= 0 ? gain : 0;
    }
}
