/*
 * Describes a decoded picture handed back from a decoder, tied to a ring slot and closed when
 * done, with optional timings that default to -1.
 */
package dev.calbevel.armaweave.media;

import dev.calbevel.armaweave.host.VideoFrame;

/**
 * One decoded picture occupying a caller-owned ring slot. {@link #frame()} is {@code null} for a concealed
 * (failed/dropped) slot.
 */
public interface DecodedFrame extends AutoCloseable {
    /**
     * The caller-owned ring slot this frame occupies.
     */
    int slot();

    /**
     * The presentable frame, or {@code null} for a concealed (failed/dropped) slot.
     */
    VideoFrame frame();

    /**
     * Nanoseconds charged to this frame's decode work; {@code -1} when not timed.
     */
    default long decodeNanos() {
        return -1L;
    }

    /**
     * Nanoseconds spent on the decoder's own worker; {@code -1} when unknown.
     */
    default long decoderWorkNanos() {
        return -1L;
    }

    /**
     * Redeclared without a throws clause, so try-with-resources on a DecodedFrame needs no catch
     * for Exception.
     */
    @Override
    void close();

}
