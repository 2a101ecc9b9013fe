/*
 * Counts silent playback of the client sound per speaker within a window that opens at the first
 * event after a close. close ends the window once ten seconds have passed, reduces it to each
 * figure's maximum across speakers, clears the counts and remembers the result for last. All
 * methods synchronize on the instance.
 */
package com.callaza.soundstage.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The silence the client sound has played, counted per speaker over windows of
 * ten seconds and reported at its worst across the speakers.
 */
public final class SilenceTally {
    public static final long WINDOW_NANOS = 10_000_000_000L;

    /** The worst per-speaker figures of a closed window. */
    public record Window(int speakers, long mostMillis, long mostLateMillis, long mostDropouts) {
        public String describe(String receiver, long leadMillis) {
            return String.format(Locale.ROOT,
                    "Soundstage: client sound for %s played silence on %d speaker%s in the last 10 s: up to %d ms each, of which up to %d ms in place of sound that arrived late, and up to %d dropout%s each; lead %d ms.",
                    receiver, speakers, speakers == 1 ? "" : "s", mostMillis, mostLateMillis,
                    mostDropouts, mostDropouts == 1 ? "" : "s", leadMillis);
        }
    }

    /**
     * Running totals for one speaker within the open window.
     */
    private static final class Speaker {
        long millis;
        long lateMillis;
        long dropouts;
    }

    private final Map<Object, Speaker> speakers = new HashMap<>();
    /**
     * Set by the first silence or dropout after the map is cleared, not by close, so an idle
     * stretch does not start a window.
     */
    private long openedNanos;
    private Window last;

    public synchronized void silence(Object speaker, long waitedMillis, long lateMillis, long nowNanos) {
        Speaker entry = speaker(speaker, nowNanos);
        // The total counts both waited and late silence, so lateMillis is a part of millis; for
        // example, silence(s, 30, 20, t) adds 50 to millis and 20 to lateMillis.
        entry.millis += waitedMillis + lateMillis;
        entry.lateMillis += lateMillis;
    }

    public synchronized void dropout(Object speaker, long nowNanos) {
        speaker(speaker, nowNanos).dropouts++;
    }

    private Speaker speaker(Object speaker, long nowNanos) {
        if (speakers.isEmpty()) openedNanos = nowNanos;
        return speakers.computeIfAbsent(speaker, key -> new Speaker());
    }

    /** Closes the window once it has lasted its full length; null otherwise. */
    public synchronized Window close(long nowNanos) {
        // For example, a window opened at 2 s is still open at 11.5 s (9.5 s elapsed) and closes
        // on a call at 12 s or later; with no events, nothing closes.
        if (speakers.isEmpty() || nowNanos - openedNanos < WINDOW_NANOS) return null;

        long most = 0L;
        long mostLate = 0L;
        long mostDropouts = 0L;
        for (Speaker entry : speakers.values()) {
            // Each maximum is taken separately, so the three figures in a Window may come from
            // different speakers.
            most = Math.max(most, entry.millis);
            mostLate = Math.max(mostLate, entry.lateMillis);
            mostDropouts = Math.max(mostDropouts, entry.dropouts);
        }
        last = new Window(speakers.size(), most, mostLate, mostDropouts);
        // The counts reset, but the Window stays readable through last until the next close
        // replaces it.
        speakers.clear();
        return last;
    }

    public synchronized Window last() {
        return last;
    }

    public synchronized boolean open() {
        return !speakers.isEmpty();
    }
}
