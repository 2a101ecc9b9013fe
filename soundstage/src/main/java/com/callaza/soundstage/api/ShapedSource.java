/*
 * Contract for a source that chooses a rendition at open time from the ceilings in a
 * ShapedRequest. The expected order is open (or openSound), then started, progress and stopped as
 * playback moves, and finally close with the same ShapedStream handle. The handle's session field
 * can carry per-stream data between these calls. Only open and close must be implemented; the
 * others have empty or null defaults.
 */
package com.callaza.soundstage.api;

/**
 * An item whose rendition is chosen when the stream is opened rather than handed over as a fixed address.
 * <p>
 * A stream is obtained from {@link #open}, reported through {@link #started}, {@link #progress} and
 * {@link #stopped}, and released with {@link #close}. The playback callbacks do nothing by default.
 * <p>
 * An exception thrown from {@link #open} means that there is no usable rendition.
 */
public interface ShapedSource {

    /**
     * Choose a rendition for the ceilings in {@code request} and open it.
     *
     * @param request the current ceilings
     * @return the live handle to open
     * @throws Exception if no rendition can be served
     */
    ShapedStream open(ShapedRequest request) throws Exception;

    /**
     * Release an open stream.
     *
     * @param stream the handle returned by {@link #open}
     */
    void close(ShapedStream stream);

    /**
     * Open an audio-only rendition. Most sources have none, and the default returns null.
     *
     * @param request the current ceilings
     * @return the audio handle, or null if there isn't one
     * @throws Exception if there is one and it cannot be opened
     */
    default ShapedStream openSound(ShapedRequest request) throws Exception {
        // A null return means there is no audio-only rendition. An exception means there is one
        // but it could not be opened.
        return null;
    }

    /**
     * Tell an open stream that playback of it has started.
     *
     * @param stream the open stream
     * @param positionMillis the position playback started at
     */
    default void started(ShapedStream stream, long positionMillis) {
    }

    /**
     * Report where an open stream has got to.
     *
     * @param stream the open stream
     * @param positionMillis where the stream had got to
     * @param paused whether playback is paused
     */
    default void progress(ShapedStream stream, long positionMillis, boolean paused) {
    }

    /**
     * Tell an open stream that playback of it has stopped.
     *
     * @param stream the open stream
     * @param positionMillis where the stream had got to
     */
    default void stopped(ShapedStream stream, long positionMillis) {
    }
}
