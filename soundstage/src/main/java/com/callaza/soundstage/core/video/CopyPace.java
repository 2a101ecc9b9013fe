/*
 * Judges whether a copy keeps pace by queueing timestamped notes of picture count and played
 * sound, trimmed to one anchor at least WINDOW_NANOS old, and comparing each new note with that
 * anchor. note() updates all state under the object's lock; the getters return its latest results
 * and restart() empties it. Before any pictures appear, only the start grace decides behind.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * <h2>Whether the path producing a copy keeps up with its sound.</h2>
 *
 * <p>Readings are noted over time; once they span {@link #WINDOW_NANOS}, the speed is the sound
 * progress over that window divided by the time it took. A path is behind when it is not held back
 * and its speed is below {@link #KEEP_UP_SPEED}.</p>
 */
public final class CopyPace {
    /** How far ahead a path must be to count as held back. */
    public static final long FULL_AHEAD_MILLIS = 3_000;

    /** The span the speed is measured over. */
    public static final long WINDOW_NANOS = 4_000_000_000L;
    /** The least speed, relative to the sound, that counts as keeping up. */
    public static final double KEEP_UP_SPEED = 1.2;

    /** How long after the first feed a path may produce no pictures before it counts as behind. */
    public static final long START_GRACE_NANOS = 10_000_000_000L;

    /** Which path produces the copy. */
    public enum Path { PROCESSOR, CARD, PROVIDER }

    /** A snapshot of the pace. */
    public record Reading(Path path, double filmRate, double picturesPerSecond, double speed,
                          long aheadMillis, boolean behind) {

        /** Whether the path is far enough ahead to be held back. */
        public boolean heldBack() {
            return aheadMillis >= FULL_AHEAD_MILLIS;
        }

        /** A reading with no measured rate or speed. */
        public static Reading of(Path path, double filmRate, long aheadMillis, boolean behind) {
            return new Reading(path, filmRate, 0, 0, aheadMillis, behind);
        }
    }

    /** One noted reading. */
    private record Note (long nanos, long pictures, long progressMillis) {}

    private final ArrayDeque<Note> notes = new ArrayDeque<>();
    /** When the first reading and the first fed reading arrived, or -1. */
    private long firstNanos = -1, fedNanos = -1;
    /** Whether the current notes were taken while held back. */
    private boolean held;
    private double filmRate = 30;
    private long aheadMillis, pictures;
    private double picturesPerSecond, speed;
    private boolean behind;

    /** Forgets everything noted so far. */
    public synchronized void restart() {
        notes.clear();
        firstNanos = fedNanos = -1;
        held = false;
        pictures = 0;
        picturesPerSecond = speed = 0;
        aheadMillis = 0;
        behind = false;
    }

    /**
     * Notes one reading: the clock, the picture count, whether anything was fed, the sound position,
     * the sound still queued, how far ahead the path is and the film's rate.
     */
    public synchronized void note(long nanos, long pictures, boolean fed, long soundMillis,
                                  long backlogMillis, long aheadMillis, double filmRate) {
        this.pictures = pictures;
        this.aheadMillis = aheadMillis;
        // A non-positive film rate falls back to 30; the rate, ahead time and picture count are
        // stored even when the reading returns early below.
        this.filmRate = filmRate > 0 ? filmRate : 30;
        if (firstNanos < 0) {
            // Readings with neither sound nor pictures do not start the clock, so an idle path is
            // never behind.
            if (soundMillis <= 0 && pictures <= 0) {
                behind = false;
                return;
            }
            firstNanos = nanos;
        }
        if (fed && fedNanos < 0) fedNanos = nanos;
        if (pictures <= 0) {
            // No pictures yet: behind only once the start grace after the first feed has passed.
            notes.clear();
            speed = picturesPerSecond = 0;
            // With a first feed at 2 s, a reading at 12 s that still has no pictures makes the
            // path behind.
            behind = fedNanos >= 0 && nanos - fedNanos >= START_GRACE_NANOS;
            return;
        }
        boolean holding = aheadMillis >= FULL_AHEAD_MILLIS;
        // Moving between held and free clears the notes, so one window never spans both states.
        if (holding != this.held) {
            notes.clear();
            this.held = holding;
        }
        // Progress is the sound position minus what is still queued, floored at 0: 10000 and 2500
        // give 7500.
        var progress = Math.max(0, soundMillis - backlogMillis);
        notes.addLast(new Note(nanos, pictures, progress));
        // Keep one note older than the window as the anchor.
        while (notes.size() > 2) {
            var it = notes.iterator();
            it.next();
            if (nanos - it.next().nanos() < WINDOW_NANOS) break;
            notes.removeFirst();
        }
        var anchor = notes.peekFirst();
        long span = nanos - anchor.nanos();
        // Until a full window is spanned the path is not called behind, and speed and
        // picturesPerSecond keep their previous values.
        if (span < WINDOW_NANOS) {
            behind = false;
            return;
        }
        // Milliseconds times 1e6 over nanoseconds gives a ratio: 6000 ms of sound over a 4 s span
        // is 1.5, above KEEP_UP_SPEED, while 4000 ms would be 1.0 and behind. 120 pictures over 4
        // s give 30 a second.
        speed = (progress - anchor.progressMillis()) * 1e6 / span;
        picturesPerSecond = (pictures - anchor.pictures()) * 1e9 / span;
        // A path that is held back is not judged.
        behind = !holding && speed < KEEP_UP_SPEED;
    }

    public synchronized Reading read(Path path) {
        return new Reading(path, filmRate, picturesPerSecond, speed, aheadMillis, behind);
    }

    /** Whether the path fails to keep up. */
    public synchronized boolean behind() {
        return behind;
    }

    /** The measured speed relative to the sound. */
    public synchronized double speed() {
        return speed;
    }

    /** The measured pictures per second. */
    public synchronized double picturesPerSecond() {
        return picturesPerSecond;
    }
}
