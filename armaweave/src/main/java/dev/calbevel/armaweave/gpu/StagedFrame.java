/*
 * Ties one staging buffer of an UploadRing to the frame copied into it, so the frame can be drawn
 * and its buffer later claimed or given back.
 */
package dev.calbevel.armaweave.gpu;

import dev.calbevel.armaweave.host.VideoFrame;

/**
 * A frame copied into a buffer of an {@link UploadRing} and not yet uploaded. The frame it hands out carries this object
 * as its texture.
 */
public final class StagedFrame implements AutoCloseable {

    final UploadRing ring;
    final int buffer;
    private final VideoFrame frame;
    /** Set once the buffer is claimed for upload or given back; either happens only once. */
    boolean done;

    StagedFrame(UploadRing ring, int buffer, VideoFrame frame) {
        this.ring = ring;
        this.buffer = buffer;
        // The frame handed out carries this object as its texture, so a drawer holding only the
        // frame can reach the ring and the buffer index.
        this.frame = frame.toBuilder().texture(this).build();
    }

    /** The frame to draw. */
    public VideoFrame frame() { return frame; }

    /** Gives the buffer back unused, unless it was already claimed. */
    @Override
    public void close() { ring.unstage(this); }
}
