/*
 * Caps the loads running at once per key. tryAcquire hands back the settle action that gives the
 * slot back, which is safe to run more than once, or null when the key is at its limit.
 */
package com.callaza.soundstage.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

/** At most {@code limit} loads in flight per key. */
public final class InFlightLimit<K> {

    private final int limit;
    private final ConcurrentHashMap<K, Integer> inFlight = new ConcurrentHashMap<>();

    public InFlightLimit(int limit) {
        this.limit = limit;
    }

    /** A slot for {@code key}: the action that settles it, or null when none is free. */
    public @Nullable Runnable tryAcquire(K key) {
        boolean[] taken = new boolean[1];
        inFlight.compute(key, (k, n) -> {
            int now = n == null ? 0 : n;
            if (now >= limit) return n;
            taken[0] = true;
            return now + 1;
        });
        if (!taken[0]) return null;
        AtomicBoolean settled = new AtomicBoolean();
        return () -> {
            if (settled.compareAndSet(false, true)) {
                inFlight.computeIfPresent(key, (k, n) -> n <= 1 ? null : n - 1);
            }
        };
    }

    /** Drops the count of {@code key}. */
    public void forget(K key) {
        inFlight.remove(key);
    }

    /** Drops every count. */
    public void clear() {
        inFlight.clear();
    }
}
