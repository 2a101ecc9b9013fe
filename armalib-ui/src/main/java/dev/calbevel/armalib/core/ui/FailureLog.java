/*
 * Remembers which loads failed, so a picture that cannot be loaded is not asked for on every
 * frame. A lasting failure gives up on the key for good; a passing one rests it for a while that
 * doubles with each failure in a row, up to a cap. note reports whether a failure is new, so
 * callers log it once.
 */
package dev.calbevel.armalib.core.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Failed loads and when they may be tried again.
 */
public final class FailureLog {

    /** The first rest after a passing failure. */
    static final long FIRST_REST_MILLIS = 5_000;
    /** The longest rest. */
    static final long MAX_REST_MILLIS = 10 * 60_000;
    /** At most this many keys are remembered; past it the log starts over. */
    static final int MAX_KEYS = 4096;

    private record Entry(int failures, long until, boolean lasting) {
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /** Records a failure of {@code key} at {@code now}; true when it was not already known as failing. */
    public boolean note(String key, long now, boolean lasting) {
        if (entries.size() >= MAX_KEYS) {
            entries.clear();
        }
        Entry old = entries.get(key);
        int failures = old == null ? 1 : old.failures() + 1;
        long rest = Math.min(MAX_REST_MILLIS, FIRST_REST_MILLIS << Math.min(failures - 1, 20));
        entries.put(key, new Entry(failures, now + rest, lasting || (old != null && old.lasting())));
        return old == null || (lasting && !old.lasting());
    }

    /** Whether {@code key} may not be tried at {@code now}. */
    public boolean resting(String key, long now) {
        Entry entry = entries.get(key);
        return entry != null && (entry.lasting() || now < entry.until());
    }

    /** Whether {@code key} failed for good. */
    public boolean gaveUp(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.lasting();
    }

    /** Forgets the failures of {@code key}. */
    public void remove(String key) {
        entries.remove(key);
    }

    /** Forgets every failure. */
    public void clear() {
        entries.clear();
    }
}
