/*
 * The contract for a source of live audio frames. A consumer polls frames and may ask whether the
 * feed has gone quiet, call `rejoin`, and report the end reason. At 48000 Hz with 20 ms frames,
 * each frame covers 960 samples per channel, 50 frames a second, and is at most 1275 bytes.
 */
package com.callaza.soundstage.api;

/**
 * A stream of live audio frames, {@link #FRAME_MILLIS} milliseconds each, at
 * {@link #SAMPLE_RATE} in {@link #CHANNELS} channels.
 */
public interface LiveFeed {
    /** The frame length a feed's audio is cut into, in milliseconds. */
    int FRAME_MILLIS = 20;
    /** The rate a feed's audio is encoded at. */
    int SAMPLE_RATE = 48000;
    /** The channels in a feed's audio. */
    int CHANNELS = 2;
    /** The most bytes one frame may take. */
    int MAX_PACKET_BYTES = 1275;

    /**
     * @return the next frame's bytes
     */
    byte[] poll();

    /**
     * @param nanoTime the current {@link System#nanoTime()}
     * @return whether the feed has gone quiet; {@code false} by default
     */
    default boolean wentQuiet(long nanoTime) {
        // The default never reports the feed as quiet, whatever time is passed.
        return false;
    }

    /**
     * Does nothing by default.
     */
    default void rejoin() {}

    /**
     * @param reason why the share ended
     */
    default void ended(LiveEnd reason) {}
}
