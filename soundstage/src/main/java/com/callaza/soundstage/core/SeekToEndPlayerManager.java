/*
 * Runs tracks on executors that, when a track is set to wait on its end, hold the end back until
 * the frame buffer has drained. executeTrack sets the resampling quality on each track's
 * configuration before building the executor, keeps a track's own local executor if it supplies
 * one, and otherwise builds an Executor and runs it on the manager's pool. Executor wraps each
 * read step so that awaitTaken polls after it. setPosition and stop set flags that this wait
 * watches from the playback loop.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.player.AudioConfiguration;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerOptions;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.track.InternalAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.TrackStateListener;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrameBuffer;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioTrackExecutor;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import java.util.function.Supplier;

/**
 * A player manager whose executors, once a track has been read to its end,
 * wait until its buffered frames have been taken before the track finishes.
 * The resampling quality is set anew for every track.
 */
public class SeekToEndPlayerManager extends DefaultAudioPlayerManager {
    /**
     * The interval awaitTaken sleeps between checks of the frame buffer.
     */
    private static final long TAKEN_POLL_MILLIS = 20L;

    /** The resampling quality, read again for every track. */
    private final Supplier<AudioConfiguration.ResamplingQuality> quality;

    public SeekToEndPlayerManager() {
        // Without a supplier, every track uses Resampling.DEFAULT.
        this(() -> Resampling.DEFAULT);
    }

    public SeekToEndPlayerManager(Supplier<AudioConfiguration.ResamplingQuality> quality) {
        this.quality = quality;
        // This sets the manager-wide default once; executeTrack sets each track's configuration
        // again, so later changes from the supplier still apply.
        getConfiguration().setResamplingQuality(quality.get());
    }

    @Override
    public void executeTrack(TrackStateListener listener, InternalAudioTrack track,
                             AudioConfiguration configuration, AudioPlayerOptions playerOptions) {
        // Before the executor is built, which is when this number is read.
        configuration.setResamplingQuality(quality.get());

        // A track's own local executor is kept; otherwise one of ours is built.
        final AudioTrackExecutor own = track.createLocalExecutor(this);
        // A per-player buffer duration wins; when it is null the manager's frame buffer duration
        // is used.
        final Integer bufferMillis = playerOptions.frameBufferDuration.get();
        final AudioTrackExecutor executor = own != null ? own : new Executor(track, configuration,
                playerOptions,
                isUsingSeekGhosting(),
                bufferMillis != null ? bufferMillis : getFrameBufferDuration());
        // The executor must be assigned to the track before it starts on the pool.
        track.assignExecutor(executor, true);

        // The track runs on the manager's thread pool, not on the caller's thread.
        getExecutor().execute(() -> executor.execute(listener));
    }

    /**
     * A local executor that, when waiting on the end, holds the end back until
     * the frame buffer has been emptied, a seek is over, or it was stopped.
     */
    static final class Executor extends LocalAudioTrackExecutor {
        /**
         * Both flags are volatile because setPosition and stop write them from other threads while
         * awaitTaken reads them in its poll loop.
         */
        private volatile boolean seeking;
        private volatile boolean stopped;

        Executor(InternalAudioTrack track, AudioConfiguration configuration,
                 AudioPlayerOptions playerOptions, boolean useSeekGhosting, int bufferMillis) {
            super(track, configuration, playerOptions, useSeekGhosting, bufferMillis);
        }

        @Override
        public void executeProcessingLoop(LocalAudioTrackExecutor.ReadExecutor read,
                                          LocalAudioTrackExecutor.SeekExecutor seek,
                                          boolean waitOnEnd) {
            // Without a seek executor, or without waiting on the end, the library's loop runs
            // unchanged.
            if (seek == null || !waitOnEnd) {
                super.executeProcessingLoop(read, seek, waitOnEnd);
                return;
            }

            // After the read has reached the end, wait for the buffered frames to be taken.
            super.executeProcessingLoop(() -> {
                // awaitTaken runs only after performRead returns, so the wait starts once the read
                // has ended.
                read.performRead();
                awaitTaken();
            }, seek, true);
        }

        @Override
        public void setPosition(long timecode) {
            // Marks a seek in progress, so that awaitTaken keeps waiting meanwhile.
            seeking = true;
            try {
                // The finally block clears the flag even if the seek throws, so awaitTaken cannot
                // stay waiting on a seek that failed.
                super.setPosition(timecode);
            } finally {
                seeking = false;
            }
        }

        @Override
        public void stop() {
            super.stop();
            // The flag is set after the library's stop, and awaitTaken breaks out of its wait on
            // its next poll.
            stopped = true;
        }

        private void awaitTaken() throws InterruptedException {
            final AudioFrameBuffer buffer = getAudioBuffer();
            // Frames remain while remaining capacity is below full capacity. For example, with a
            // full capacity of 50 and 48 remaining, two frames are still queued, so the loop
            // sleeps 20 ms and checks again; it also keeps waiting for as long as a seek is in
            // progress.
            while (buffer.getRemainingCapacity() < buffer.getFullCapacity() || seeking) {
                if (stopped) break;
                Thread.sleep(TAKEN_POLL_MILLIS);
            }
            // Interrupted or stopped: the buffered frames were not all played.
            if (Thread.interrupted() || stopped) {
                // Thread.interrupted clears the interrupt flag, and this exception carries the
                // interruption out of the processing loop instead.
                throw new InterruptedException("the last sound was cut short");
            }
        }
    }
}
