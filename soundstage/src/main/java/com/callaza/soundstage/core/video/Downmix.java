/*
 * Converts interleaved 16-bit PCM of any channel count to stereo or to six-channel 5.1, using a
 * table, indexed by channel count, that gives which indices are centre, LFE, surround pairs and
 * back centre. Both methods read from the buffer's current position by absolute index, which
 * leaves its position unchanged, and write into plain short arrays. Every sum is scaled, then
 * rounded and clamped to the 16-bit range.
 */
package com.callaza.soundstage.core.video;

import java.nio.ShortBuffer;

/**
 * Channel downmix to stereo and repack onto a 5.1 layout, gain-compensated so the folded channels do not clip.
 */
public final class Downmix {

    /** The weight of a folded channel, -3 dB. */
    private static final float SIDE = 0.7071f;

    /** One input layout: the centre channel (-1: absent), the LFE (-1: absent), the surround pairs and a back
     *  centre (-1: absent), all as channel indices. */
    private record Layout(int centre, int lfe, int[] lefts, int[] rights, int back) {
        /**
         * The back centre counts as one surround in the gain budget.
         */
        int surrounds() { return lefts.length + (back >= 0 ? 1 : 0); }
    }

    /**
     * Shared empty arrays for layouts that have no surround pairs.
     */
    private static final int[] NONE = {};

    /** Indexed by channel count; counts below three use the three-channel layout, above eight the eight-channel one. */
    private static final Layout[] LAYOUTS = {
            null, null, null,
            new Layout(2, -1, NONE, NONE, -1),
            new Layout(-1, -1, new int[]{2}, new int[]{3}, -1),
            new Layout(2, -1, new int[]{3}, new int[]{4}, -1),
            new Layout(2, 3, new int[]{4}, new int[]{5}, -1),
            new Layout(2, 3, new int[]{5}, new int[]{6}, 4),
            new Layout(2, 3, new int[]{6, 4}, new int[]{7, 5}, -1)
    };

    private Downmix() {}

    private static Layout layout(int inputChannels) {
        // Clamps the count into the table; e.g. 2 channels pick index 3 and 10 pick index 8.
        return LAYOUTS[Math.max(3, Math.min(LAYOUTS.length - 1, inputChannels))];
    }

    /**
     * Downmixes the buffer's interleaved frames to stereo: the centre and back centre go to both sides, each
     * surround to its own side, all at {@link #SIDE}, scaled down by the total weight; the LFE is dropped. Returns
     * the frames written.
     */
    public static int toStereo(ShortBuffer in, int channels, short[] out) {
        // Frames are limited both by the input that remains and by the output room, at two shorts
        // per frame.
        int frames = Math.min(in.remaining() / channels, out.length / 2);
        int base = in.position();
        Layout layout = layout(channels);
        int surrounds = layout.surrounds();
        // One over the total weight that lands on each side, so full-scale input on every channel
        // still stays at full scale: for six channels 1 / (1 + 0.7071 + 0.7071) ≈ 0.414, for eight
        // 1 / (1 + 0.7071 + 2 × 0.7071) ≈ 0.320.
        float norm = 1f / (1 + (layout.centre() >= 0 ? SIDE : 0f) + SIDE * surrounds);
        for (int f = 0; f < frames; f++) {
            // Channels 0 and 1 are always taken as front left and front right.
            int at = base + f * channels;
            float centre = (layout.centre() >= 0 ? SIDE * in.get(at + layout.centre()) : 0f)
                    + (layout.back() >= 0 ? SIDE * in.get(at + layout.back()) : 0f);
            float left = in.get(at) + centre;
            float right = in.get(at + 1) + centre;
            for (int i = 0; i < layout.lefts().length; i++) {
                left += SIDE * in.get(at + layout.lefts()[i]);
                right += SIDE * in.get(at + layout.rights()[i]);
            }
            out[2 * f] = clamp(left * norm);
            out[2 * f + 1] = clamp(right * norm);
        }
        return frames;
    }

    /**
     * Repacks {@code frames} of the buffer's interleaved frames to 5.1 order (FL FR FC LFE BL BR). The first
     * surround pair goes to the back pair in full, a second pair and a back centre at {@link #SIDE}; with more than
     * one surround every channel is scaled down to leave headroom.
     */
    public static void toSix(ShortBuffer in, int channels, short[] out, int frames) {
        // out must hold frames × 6 shorts, and the buffer must hold frames × channels values from
        // its position; unlike toStereo, frames is not limited here.
        int base = in.position();
        Layout layout = layout(channels);
        // One fixed reduction for all six outputs once the back pair carries more than one source;
        // with a single surround the back pair passes through unscaled.
        float scale = layout.surrounds() > 1 ? 0.5857888f : 1f;
        for (int f = 0; f < frames; f++) {
            int at = base + f * channels, o = f * 6;
            float backLeft = 0, backRight = 0;
            for (int i = 0; i < layout.lefts().length; i++) {
                // Only the first pair goes to the back at full weight; later pairs are folded in
                // at SIDE.
                float weight = i == 0 ? 1f : SIDE;
                backLeft += weight * in.get(at + layout.lefts()[i]);
                backRight += weight * in.get(at + layout.rights()[i]);
            }
            if (layout.back() >= 0) {
                float back = SIDE * in.get(at + layout.back());
                backLeft += back;
                backRight += back;
            }
            out[o] = clamp(in.get(at) * scale);
            out[o + 1] = clamp(in.get(at + 1) * scale);
            out[o + 2] = layout.centre() >= 0 ? clamp(in.get(at + layout.centre()) * scale) : 0;
            // A missing centre or LFE slot is written as silence, so every 5.1 frame gets six
            // values.
            out[o + 3] = layout.lfe() >= 0 ? clamp(in.get(at + layout.lfe()) * scale) : 0;
            out[o + 4] = clamp(backLeft * scale);
            out[o + 5] = clamp(backRight * scale);
        }
    }

    private static short clamp(float value) {
        // Math.round of a float returns an int, so saturating before the cast keeps overflowing
        // sums at the extremes instead of letting them wrap.
        return (short) Math.max(-32768, Math.min(32767, Math.round(value)));
    }
}
