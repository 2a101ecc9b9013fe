/*
 * An immutable report on one presented video frame, built by FrameHolder.lastPresented or by the
 * short factory. The short factory marks readiness as unknown and sets both passed-over counts to
 * zero. equals and hashCode cover all nine fields, while toString prints only a subset.
 */
package dev.calbevel.armaweave.media.play;

import java.util.Objects;

/**
 * Timing data for a presented video frame: its presentation count, media time, processing
 * and expected display times, size, and how many frames were passed over to reach it.
 */
public final class FrameMetadata {
    private final long presentedFrames;
    private final long mediaTimeNanos;
    private final long processingNanos;
    /**
     * Holds the engine time FrameHolder captured when the frame was handed over, not a measured
     * display time.
     */
    private final long expectedDisplayNanos;
    private final int width;
    private final int height;
    /** how far ahead of the clock this frame was when it was added, or {@link #READY_AHEAD_UNKNOWN}. */
    private final long readyAheadNanos;
    /** frames and chunks passed over to reach this frame. */
    private final long passedOverFrames;
    /** frames and chunks passed over in total when this frame was presented. */
    private final long passedOverTotal;

    /** the reading when nothing says how far ahead the frame was. */
    public static final long READY_AHEAD_UNKNOWN = Long.MIN_VALUE;

    /**
     * Private, so every instance comes from one of the two of factories.
     */
    private FrameMetadata(long presentedFrames, long mediaTimeNanos, long processingNanos, long expectedDisplayNanos,
                          int width, int height, long readyAheadNanos, long passedOverFrames, long passedOverTotal) {
        this.readyAheadNanos = readyAheadNanos;
        this.passedOverFrames = passedOverFrames;
        this.passedOverTotal = passedOverTotal;
        this.presentedFrames = presentedFrames;
        this.mediaTimeNanos = mediaTimeNanos;
        this.processingNanos = processingNanos;
        this.expectedDisplayNanos = expectedDisplayNanos;
        this.width = width;
        this.height = height;
    }

    /** builds a report with readiness unknown and nothing passed over. */
    public static FrameMetadata of(long presentedFrames, long mediaTimeNanos, long processingNanos, long expectedDisplayNanos, int width, int height) {
        // passedOverTotal is also zero here, not only passedOverFrames.
        return new FrameMetadata(presentedFrames, mediaTimeNanos, processingNanos, expectedDisplayNanos, width, height, READY_AHEAD_UNKNOWN, 0, 0);
    }

    /** builds a full report; {@code readyAheadNanos} may be {@link #READY_AHEAD_UNKNOWN}.*/
    public static FrameMetadata of(long presentedFrames, long mediaTimeNanos, long processingNanos, long expectedDisplayNanos,
                                   int width, int height, long readyAheadNanos, long passedOverFrames, long passedOverTotal) {
        return new FrameMetadata(presentedFrames, mediaTimeNanos, processingNanos, expectedDisplayNanos, width, height, readyAheadNanos, passedOverFrames, passedOverTotal);
    }

    /** the number of frames presented up to and including this one. */
    public long presentedFrames() { return presentedFrames; }

    /** the frame's pts in nanoseconds. */
    public long mediaTimeNanos() { return mediaTimeNanos; }

    /** the time spent decoding the frame. */
    public long processingNanos() { return processingNanos; }

    /** the engine time at which the frame was handed over for display. */
    public long expectedDisplayNanos() { return expectedDisplayNanos; }

    /** the frame's width. */
    public int width() { return width; }

    /** the frame's height. */
    public int height() { return height; }

    /** how far ahead of the clock this frame was when it was added, or {@link #READY_AHEAD_UNKNOWN}. */
    public long readyAheadNanos() { return readyAheadNanos; }

    /** frames and chunks passed over to reach this frame, zero when none were. */
    public long passedOverFrames() { return passedOverFrames; }

    /** frames and chunks passed over in total when this frame was presented. */
    public long passedOverTotal() { return passedOverTotal; }

    @Override
    public boolean equals(Object o) {
        // Two reports are equal only when all nine fields match, including the READY_AHEAD_UNKNOWN
        // reading.
        return o instanceof FrameMetadata m
            && presentedFrames == m.presentedFrames
            && mediaTimeNanos == m.mediaTimeNanos
            && processingNanos == m.processingNanos
            && expectedDisplayNanos == m.expectedDisplayNanos
            && width == m.width
            && height == m.height
            && readyAheadNanos == m.readyAheadNanos
            && passedOverFrames == m.passedOverFrames
            && passedOverTotal == m.passedOverTotal;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal reports hash alike.
        return Objects.hash(presentedFrames, mediaTimeNanos, processingNanos, expectedDisplayNanos, width, height,
            readyAheadNanos, passedOverFrames, passedOverTotal);
    }

    @Override
    public String toString() {
        // Width, height and expected display time are left out; the passed-over pair prints as
        // frames/total, for example passedOver=3/10.
        return "FrameMetadata[presented=" + presentedFrames
            + ", mediaTime=" + mediaTimeNanos
            + ", processing=" + processingNanos
            + ", readyAhead=" + readyAheadNanos
            + ", passedOver=" + passedOverFrames + "/" + passedOverTotal + "]";
    }
}
