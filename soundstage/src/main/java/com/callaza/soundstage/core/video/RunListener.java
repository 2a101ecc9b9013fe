/*
 * A callback through which a remuxer run hands over what it reads: one call per video unit, and
 * audio as runs of ADTS frames stamped on a 90 kHz clock. The four-argument audio call falls back
 * to the two-argument one, so a listener need only implement the simpler form.
 */
package com.callaza.soundstage.core.video;

/**
 * Receives the video units and audio frames a remuxer run reads, with their timestamps.
 */
public interface RunListener {

    /** Called once per video unit. */
    void onVideo(VideoAccessUnit unit);

    /** Called for a run of ADTS audio frames starting at a 90 kHz timestamp. */
    void onAudio(long pts90k, int adtsFrameCount);

    /**
     * As {@link #onAudio(long, int)}, with the sample rate and configuration the audio was read
     * with, so a listener can tell whether the format it holds still fits. By default the format
     * is ignored.
     */
    default void onAudio(long pts90k, int adtsFrameCount, int sampleRate, int configuration) {
        onAudio(pts90k, adtsFrameCount);
    }
}
