package com.callaza.soundstage.audio;

/**
 * A feed of stamped frames.
 */
interface StampedFeed {

    /** The next frame, polled up to {@code targetMicros}. */
    byte[] poll(long targetMicros);
}
