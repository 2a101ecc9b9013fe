/*
 * Declares a decoder that turns one subtitle packet, with its start and end times, into a cue.
 */
package com.callaza.soundstage.core.video;

/**
 * Single-cue subtitle decoder interface.
 */
public interface CueDecoder {

    SubtitleCue decode(byte[] packet, long startUs, long endUs);

    void reset();

    int maxSampleBytes();

    long pixels();

    long allocated();

    /** Whether the decoder refused what arrived. */
    boolean refused();
}
