/*
 * Works out media time on each read, from a base plus either the sink's played time or the wall
 * time that has passed. seek resets the state and bumps the epoch. audioEnded, unhook and join
 * switch between audio and wall time by moving the base, so the position does not jump. A held
 * clock reads its base until release.
 */
package dev.calbevel.armaweave.media.play;

import java.util.function.LongSupplier;

/**
 * The media master clock. It is passive: time is computed when it is read. While audio
 * drives it, the position follows what the sink has played; otherwise it accumulates
 * wall time while running. A held clock stays at its base until released.
 */
final class MediaClock {
    private final AudioSink sink;
    private final LongSupplier wall;
    /**
     * base is the position at the last seek or handover, and carried is the wall time gathered
     * across earlier running stretches.
     */
    private long base;
    private long carried;
    /**
     * since is the wall reading where the current running stretch began.
     */
    private long since;
    private boolean running;
    private boolean audioEnded;
    /** whether the audio sink drives the timeline. */
    private boolean soundDrives;
    /** whether reads return the base position unchanged. */
    private boolean held;
    private int epoch;

    MediaClock(AudioSink sink, LongSupplier wall) {
        this.sink = sink;
        this.wall = wall;
        soundDrives = sink != null;
    }

    /** Current media time in nanoseconds. */
    synchronized long nanos() {
        if (held) return base;
        if (soundDrives && !audioEnded) {
            // Audio position is the base plus what the sink reports as played.
            return base + sink.playedNanos();
        }
        // Wall mode example: base 2 s, carried 1 s and running 0.5 s since the last start gives
        // 3.5 s.
        return base + carried + (running ? wall.getAsLong() - since : 0L);
    }

    /** Moves the timeline and releases any hold. */
    synchronized void seek(long nanos) {
        seek(nanos, false);
    }

    /** Moves the timeline; hold fixes it for every read until release.*/
    synchronized void seek(long nanos, boolean hold) {
        epoch++;
        this.held = hold;
        base = nanos;
        carried = 0L;
        audioEnded = false;
        soundDrives = sink != null;
        // since is reset even when the clock is stopped; start resets it again anyway.
        since = wall.getAsLong();
    }

    synchronized void start() {
        if (running) return;
        running = true;
        since = wall.getAsLong();
    }

    synchronized void pause() {
        if (!running) return;
        // A held clock gains no time while paused, because its reads return the base.
        if (!held) carried += wall.getAsLong() - since;
        running = false;
    }

    /** whether reads hold a frozen position. */
    synchronized boolean held() {
        return held;
    }

    /** lets a held clock advance again; false when it was not held. */
    synchronized boolean release() {
        if (!held) return false;
        held = false;
        // Restarts the running stretch at release, so time spent held is not counted.
        since = wall.getAsLong();
        return true;
    }

    /** audio drained: hand the timeline over to wall time without a jump back. */
    synchronized void audioEnded() {
        if (sink == null || audioEnded) return;
        if (soundDrives) {
            // Folds the played audio time into the base, so wall time carries on from the same
            // position.
            base += sink.playedNanos();
            carried = 0L;
            since = wall.getAsLong();
        }
        audioEnded = true;
    }

    /**
     * Audio no longer drives the timeline: wall time takes over at the current position.
     */
    synchronized void unhook() {
        if (!soundDrives) return;
        // The position is read while audio still drives, before the switch, so the handover keeps
        // it.
        long now = nanos();
        base = now;
        carried = 0L;
        since = wall.getAsLong();
        soundDrives = false;
    }

    /**
     * Whether audio drives the timeline.
     */
    synchronized boolean hooked() {
        return soundDrives && !audioEnded;
    }

    /** the timeline's seek count, passed to join to confirm no seek happened in between. */
    synchronized int epoch() {
        return epoch;
    }

    /**
     * Lets audio drive the timeline again from mediaNanos. False when a seek happened since
     * expectedEpoch was read; true without change when there is no sink or audio has ended.
     */
    synchronized boolean join(long mediaNanos, int expectedEpoch) {
        // A seek since the epoch was read makes this join stale, so it is refused.
        if (expectedEpoch != epoch) return false;
        if (sink == null || audioEnded) return true;
        base = mediaNanos;
        soundDrives = true;
        return true;
    }
}
