/*
 * Rate-limits log lines per key. Each call either lets the line through and reports how many asks
 * were held back since the last pass, or counts itself as held back and returns -1.
 */
package com.callaza.soundstage.core.video;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * A log line that holds itself back when the thing it marks happens in a flood.
 *
 * <p>Each key is let through at most once an interval, and remembers how many times it
 * was held back in between.
 */
public final class QuietLog<K> {

    /**
     * No real time has been seen yet, so a key's first ask is always let through.
     */
    private static final long NEVER = Long.MIN_VALUE;

    /** How long after a line is let through the same key is held back. */
    private final long intervalNanos;

    /** What each key last had let through, and how many asks were held back since. */
    private final Map<K, Seen> seen = new ConcurrentHashMap<>();

    /**
     * What a key remembers of the times it has been asked.
     */
    private static final class Seen {
        long lastNanos = NEVER;
        long held;
    }

    public QuietLog(long intervalNanos) {
        this.intervalNanos = intervalNanos;
    }

    /**
     * Whether a line should be let through now.
     *
     * @param key what is being marked
     * @param nowNanos now
     * @return how many asks were held back since the last one let through, or {@code -1}
     *         when this ask is held back instead
     */
    public long tryLog(K key, long nowNanos) {
        long[] answer = {-1};
        // ConcurrentHashMap runs compute atomically for a key, so two concurrent asks never both
        // pass; the one-slot array carries the answer out of the lambda.
        seen.compute(key, (k, v) -> {
            Seen slot = v == null ? new Seen() : v;
            // With a one-second interval, asks at 0, 0.5 and 1.2 seconds return 0, -1 and then 1.
            if (slot.lastNanos != NEVER && nowNanos - slot.lastNanos < intervalNanos) {
                slot.held++;
            } else {
                answer[0] = slot.held;
                slot.held = 0;
                slot.lastNanos = nowNanos;
            }
            return slot;
        });
        return answer[0];
    }

    /**
     * Forget the keys that match, so their next ask is let through.
     */
    public void forgetIf(Predicate<K> which) {
        seen.keySet().removeIf(which);
    }
}
