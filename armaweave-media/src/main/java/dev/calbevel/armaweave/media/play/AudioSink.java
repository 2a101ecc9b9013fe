/*
 * Defines the audio output MediaPlayer plays into. The sink is opened to a given rate and channel
 * count, and reports both played and buffered time so callers can pace their writes. flush drops
 * queued audio on restarts and joins.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.AudioData;

/**
 * The audio output seam: a sink accepts decoded samples and reports playback position.
 */
public interface AudioSink extends AutoCloseable {

    /** Open (or reopen) to a given rate and channel count. */
    void open(int sampleRate, int channels);

    /** Queue decoded samples. */
    void write(AudioData data);

    /** Audible position. */
    long playedNanos();

    /** Queued-but-unplayed span. */
    long bufferedNanos();

    void start();

    void pause();

    /** Drops queued samples. */
    void flush();

    void volume(float level);

    @Override
    void close();
}
