/*
 * The part of a receiver's programme one speaker plays. Saved by name and sent as an ordinal, so
 * the order of the constants is part of the wire and save formats.
 */
package com.callaza.soundstage.core;

/**
 * A speaker's channel: the mono mix, one side of the stereo pair, the centre, a surround side or
 * the low-frequency channel.
 */
public enum ChannelMode {
    MONO,
    LEFT,
    RIGHT,
    CENTER,
    SURROUND_LEFT,
    SURROUND_RIGHT,
    LFE
}
