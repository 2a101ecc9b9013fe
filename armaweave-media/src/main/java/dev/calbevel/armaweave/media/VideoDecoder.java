/*
 * Contract for a decoder that takes EncodedChunk input through decode and returns DecodedFrame
 * results by polling or, where supported, through a registered callback; flush drains pending
 * input, and reset drops state and frames. Only the core calls are abstract. The diagnostic and
 * capability queries default to neutral values (no failure, no provider, no attempts, zero
 * reopens, unmeasured work, no resources, no fitting or conversion), so an implementation
 * overrides only what it tracks.
 */
package dev.calbevel.armaweave.media;

import java.util.List;
import java.util.function.Consumer;

/**
 * A streaming video decoder: feed it compressed chunks, pull out decoded frames.
 *
 * <p>Frames are obtained either by {@link #poll()}, which returns {@code null} when no
 * frame is ready, or through a callback registered with {@link #output}, for decoders
 * that support one.
 */
public interface VideoDecoder extends AutoCloseable {

    /**
     * Feeds one encoded chunk.
     */
    void decode(EncodedChunk chunk);

    /**
     * The next decoded frame, or {@code null} when none is ready.
     */
    DecodedFrame poll();

    /**
     * Registers a callback that receives decoded frames. A decoder that does not
     * support one throws {@link UnsupportedOperationException} and must be polled.
     */
    default void output(java.util.function.Consumer<DecodedFrame> callback) {
        // The default always throws, so callers that prefer the callback have to catch
        // UnsupportedOperationException and fall back to poll.
        throw new UnsupportedOperationException(
                "this decoder has no output callback; poll it");
    }

    /** Drains the frames already given to {@link #decode}. */
    void flush();

    /**
     * Discards decoder state and pending frames.
     */
    void reset();

    /**
     * How many frames this decoder currently holds.
     */
    int held();

    /** True while this decoder can still produce frames. */
    boolean alive();

    /**
     * What made this decoder fail, or {@code null} while it is healthy. The default
     * is {@code null}.
     */
    default Failure failure() {
        return null;
    }

    /**
     * Which provider this decoder came from, or {@code null} when there is none.
     */
    default String provider() {
        return null;
    }

    /**
     * Why a stream was skipped, or {@code null} when it was not.
     */
    default String skipped() {
        return null;
    }

    /**
     * How the providers asked before this one refused the stream, in the order they
     * were asked. Empty by default.
     */
    default List<ProviderAttempt> attempts() {
        return List.of();
    }

    /**
     * How many times this decoder has been reopened. Zero by default.
     */
    default int reopened() {
        return 0;
    }

    /**
     * Mean decode work per frame in nanoseconds, or {@code -1} when the backend has
     * not measured it.
     */
    default long decoderWorkNanosAverage() {
        // -1 is a sentinel, not a time, so callers compare against it before treating the value as
        // nanoseconds.
        return -1L;
    }

    /**
     * The resources this decoder holds while it is open; {@link DecoderResources#NONE}
     * by default.
     */
    default DecoderResources resources() {
        return DecoderResources.NONE;
    }

    /**
     * Whether this decoder delivers frames fitted to the requested output.
     * {@code false} by default.
     */
    default boolean fitsOutput() {
        // Both fitting and converting default to false, so unless a decoder overrides them,
        // callers should assume its frames still need fitting to the requested FrameOutput.
        return false;
    }

    /**
     * Whether this decoder converts its frames to the requested output.
     * {@code false} by default.
     */
    default boolean convertsOutput() {
        return false;
    }

    /**
     * Whether frames are decoded in GPU memory.
     */
    boolean onCard();

    /** Releases the decoder. */
    @Override
    void close();
}
