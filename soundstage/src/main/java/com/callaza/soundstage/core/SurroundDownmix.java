/*
 * The 5.1 partner of ChannelDownmix: where each channel of a six-channel frame (left, right, centre,
 * LFE, surround left, surround right) lands for each speaker mode, given which of the optional
 * speakers the receiver has. A channel whose speaker is missing folds into the front side it belongs
 * to at -3 dB, so nothing of the programme is lost; a mono speaker always carries the whole fold.
 */
package com.callaza.soundstage.core;

/** Six-channel to per-speaker weights. */
public final class SurroundDownmix {

    /** -3 dB, the share a folded channel keeps. */
    private static final double FOLD = Math.sqrt(0.5);

    /** Which optional speakers a receiver has: a centre and the two surround sides. */
    public record Layout(boolean centre, boolean surroundLeft, boolean surroundRight) {
    }

    private SurroundDownmix() {
    }

    /** The weight channel {@code channel} (0 to 5) carries in the output of a {@code mode} speaker. */
    public static double weight(ChannelMode mode, Layout layout, int channel) {
        return switch (mode) {
            case LEFT -> side(channel, 0, 4, layout.centre(), layout.surroundLeft());
            case RIGHT -> side(channel, 1, 5, layout.centre(), layout.surroundRight());
            case CENTER -> channel == 2 ? 1 : 0;
            case LFE -> channel == 3 ? 1 : 0;
            case SURROUND_LEFT -> channel == 4 ? 1 : 0;
            case SURROUND_RIGHT -> channel == 5 ? 1 : 0;
            case MONO -> mono(channel);
        };
    }

    /** The full-range channels of one frame mixed to one bed sample, as a mono speaker hears them. */
    public static double lfeBed(short[] six, int base) {
        double bed = 0;
        for (int c = 0; c < 6; c++) bed += mono(c) * six[base + c];
        return bed;
    }

    private static double side(int channel, int front, int surround, boolean centreSpeaker, boolean surroundSpeaker) {
        if (channel == front) return 1;
        // The centre is shared by both sides when no centre speaker carries it.
        if (channel == 2) return centreSpeaker ? 0 : FOLD;
        if (channel == surround) return surroundSpeaker ? 0 : FOLD;
        return 0;
    }

    private static double mono(int channel) {
        return switch (channel) {
            case 0, 1 -> 0.5;
            case 2 -> FOLD;
            case 4, 5 -> 0.5 * FOLD;
            default -> 0;
        };
    }
}
