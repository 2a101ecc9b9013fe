/*
 * Supplies the frames a video element shows: each draw polls frameAt with the current time, and
 * reads width, height and playing. stager() receives each backend binding and its withdrawal.
 */
package dev.calbevel.armaweave.host;

/** A video frame source. */
public interface VideoSource {
	/** The frame to show at {@code time}, or null when there is none. */
	VideoFrame frameAt(long time);

	/** Picture size in pixels; 0 or less while unknown. */
	int width();

	int height();

	/** Whether playback is live. Default: always live. */
	default boolean playing() {
		return true;
	}

	/** Receives the stager of the current backend for this source, or null when it is withdrawn. */
	default void stager(VideoStager stager) {
	}
}
