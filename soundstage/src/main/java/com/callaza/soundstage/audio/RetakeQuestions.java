/*
 * Runs a video track's slow checks, pending surround and picture retake, on one shared daemon
 * worker and hands a positive result back through the given executor. The look method throttles
 * with two nanoTime deadlines and the asking flag, so each instance has at most one question
 * queued or running; ask runs on the worker, pushes the ordinary deadline further out when
 * something was found, and posts the Answer. The flag is cleared after ask finishes, even if it
 * throws, or at once when the worker rejects the task.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import dev.calbevel.armalib.core.thread.DaemonThreads;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

/**
 * The slow questions a video track needs answered (pending surround, picture retake), asked on a
 * shared worker rather than the caller's thread, and at most one at a time per instance.
 */
final class RetakeQuestions {

    /** Receives a retake found worth applying, on the server thread. */
    @FunctionalInterface
    interface Answer {
        void retake(AudioTrack track, boolean surround, VideoCapableTrack.PictureRetake picture);
    }

    /** One daemon worker for all tracks, so it never holds up exit. */
    private static final ExecutorService QUESTIONS =
            Executors.newSingleThreadExecutor(DaemonThreads.named("Soundstage-Picture-Questions"));
    /**
     * Wait after a retake is found: five seconds.
     */
    private static final long RETAKE_QUERY_INTERVAL_NANOS = 5_000_000_000L;
    /**
     * Wait after any question is started, applied to both deadlines: one second.
     */
    private static final long RETAKE_QUERY_INTERRUPT_NANOS = 1_000_000_000L;

    /**
     * Set while a question is queued or running; compareAndSet admits only one caller at a time.
     */
    private final AtomicBoolean asking = new AtomicBoolean();
    /**
     * Written by the worker as well as the calling thread, hence volatile.
     */
    private volatile long nextRetakeLookNanos;
    private volatile long nextCheckLookNanos;

    /**
     * Asks the worker about {@code track} if it is a video track and a look is due; a retake
     * found is handed to {@code answer} on {@code serverThread}.
     */
    void look(@Nullable AudioTrack track, @Nullable Executor serverThread, Answer answer) {
        long now = System.nanoTime();
        // A null track or one that isn't a VideoCapableTrack does nothing.
        if (track instanceof VideoCapableTrack video) {
            // A track awaiting its encoder check may be looked at again once the check wait is up,
            // even before the ordinary retake wait is.
            boolean checkWait = video.awaitsEncoderCheck() && now >= nextCheckLookNanos;
            // After a question starts at time t, a call at t + 0.5 s returns here; from t + 1 s a
            // new one may start.
            if (now < nextRetakeLookNanos && !checkWait) return;
            if (!asking.compareAndSet(false, true)) return;
            nextCheckLookNanos = now + RETAKE_QUERY_INTERRUPT_NANOS;
            // A found retake later overwrites this with the five-second wait.
            nextRetakeLookNanos = now + RETAKE_QUERY_INTERRUPT_NANOS;
            try {
                QUESTIONS.execute(() -> {
                    try {
                        ask(track, video, serverThread, answer);
                    } finally {
                        asking.set(false);
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // A rejected task never runs its finally, so the flag is cleared here instead.
                asking.set(false); // worker shut down
            }
        }
    }

    /** On the worker: the expensive half. A found retake delays the next look and is passed on
        to the server thread. */
    private void ask(AudioTrack track, VideoCapableTrack video,
                     @Nullable Executor serverThread, Answer answer) {
        boolean surround = video.surroundPending();
        VideoCapableTrack.PictureRetake picture = video.pictureRetake();

        if (surround || picture != VideoCapableTrack.PictureRetake.NONE) {
            // Measured from when the question finished; a track awaiting its encoder check can
            // still be asked again once nextCheckLookNanos passes.
            nextRetakeLookNanos = System.nanoTime() + RETAKE_QUERY_INTERVAL_NANOS;
            // Without an executor the retake is dropped, but the five-second wait still applies.
            if (serverThread == null) return;
            serverThread.execute(() -> answer.retake(track, surround, picture));
        }
    }
}
