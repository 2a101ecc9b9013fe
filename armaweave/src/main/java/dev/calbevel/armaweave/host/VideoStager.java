package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.gpu.StagedFrame;

/** The backend's staging handle for one video source. */
public interface VideoStager {
	/** Stages the frame for the backend; {@code onRelease} runs when the staged frame is released. */
	StagedFrame stage(VideoFrame frame, Runnable onRelease);
}
