/*
 * One breaker per source (YouTube, SoundCloud, a web host, ...). Failed loads in a row trip it, and
 * a fault trips it at once; a tripped source takes no automatic loads until its suspension runs out,
 * a load from it succeeds, or a player's manual load clears every breaker.
 */
package com.callaza.soundstage.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-source circuit breakers that suspend automatic loads. */
public final class FailureBreakers {

    /** Failures in a row that trip a breaker. */
    static final int FAILURES_TO_TRIP = 3;
    /** How long a tripped source stays suspended. */
    static final long SUSPENSION_MILLIS = 10 * 60_000L;

    private record Breaker(int failures, long suspendedUntil, String detail) {
    }

    private final Map<String, Breaker> breakers = new ConcurrentHashMap<>();

    /** A failure from {@code source}; true when this one trips its breaker. */
    public boolean recordFailure(String source, String detail, boolean trip, long nowMillis) {
        boolean[] tripped = new boolean[1];
        breakers.compute(source, (k, b) -> {
            int failures = (b == null ? 0 : b.failures()) + 1;
            boolean wasSuspended = b != null && b.suspendedUntil() > nowMillis;
            if (trip || failures >= FAILURES_TO_TRIP) {
                tripped[0] = !wasSuspended;
                return new Breaker(0, nowMillis + SUSPENSION_MILLIS, detail);
            }
            return new Breaker(failures, b == null ? 0 : b.suspendedUntil(), detail);
        });
        return tripped[0];
    }

    /** A success from {@code source} closes its breaker. */
    public void recordSuccess(String source) {
        breakers.remove(source);
    }

    /** Whether automatic loads from {@code source} are suspended at {@code nowMillis}. */
    public boolean isSuspended(String source, long nowMillis) {
        Breaker b = breakers.get(source);
        return b != null && b.suspendedUntil() > nowMillis;
    }

    /** Closes every breaker. */
    public void clearAll() {
        breakers.clear();
    }
}
