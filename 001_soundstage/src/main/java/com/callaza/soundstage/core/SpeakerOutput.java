/*
 * Renders one 20 ms frame to what one speaker plays. The speaker's part of the programme is mixed
 * per sample: from the film's own six channels when the frame has them (an LFE speaker also takes
 * the bed of the full-range channels, which its crossover then keeps the bass of), else from the
 * stereo pair, measured against the frame's mono twin when there is one. The mix, at full scale 1,
 * then runs through the voice's filter chain.
 */
package com.callaza.soundstage.core;

/** One speaker's output from a programme frame. */
public final class SpeakerOutput {

    private static final double FULL_SCALE = 32768.0;

    private SpeakerOutput() {
    }

    /**
     * The mono output of a {@code mode} speaker for one frame.
     *
     * @param stereo   the frame, 16-bit little-endian stereo
     * @param surround the frame's six channels interleaved, or null
     * @param mono     the frame's mono twin, or null
     * @param layout   which optional speakers the receiver has
     * @param mode     the speaker's channel
     * @param state    the voice's filter state, advanced by this frame
     */
    public static float[] renderMono(byte[] stereo, short[] surround, short[] mono,
                                     SurroundDownmix.Layout layout, ChannelMode mode, RenderState state) {
        int samples = stereo.length / 4;
        double[] scratch = state.scratch(samples);
        boolean six = surround != null && surround.length >= samples * 6;
        for (int i = 0; i < samples; i++) {
            double value;
            if (six) {
                int base = i * 6;
                value = 0;
                for (int c = 0; c < 6; c++) value += SurroundDownmix.weight(mode, layout, c) * surround[base + c];
                if (mode == ChannelMode.LFE) value += SurroundDownmix.lfeBed(surround, base);
            } else {
                short left = (short) ((stereo[i * 4] & 0xFF) | stereo[i * 4 + 1] << 8);
                short right = (short) ((stereo[i * 4 + 2] & 0xFF) | stereo[i * 4 + 3] << 8);
                value = mono != null && i < mono.length ? ChannelDownmix.mix(left, right, mono[i], mode)
                        : ChannelDownmix.mix(left, right, mode);
            }
            scratch[i] = value / FULL_SCALE;
        }
        state.dsp().process(scratch, samples);
        float[] out = new float[samples];
        for (int i = 0; i < samples; i++) out[i] = (float) scratch[i];
        return out;
    }

    /** A gain that is safe to scale by: itself when finite and positive, else 0. */
    public static double safeGain(double gain) {
        return Double.isFinite(gain) && gain > 0 ? gain : 0;
    }
}
