/*
 * Rate-limits each player separately with a token bucket that starts full on first use. All bucket
 * updates happen inside ConcurrentHashMap.compute, so concurrent calls for one player are applied
 * one after another.
 */
package com.callaza.soundstage.core.video;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How often one player may make a request: a token bucket per player, holding up to a burst and
 * earning one token back per refill period.
 */
public final class ReportBudget {

    private static final class Bucket {
        /**
         * Tokens left, between 0 and burst.
         */
        long tokens;
        /**
         * The time up to which refills have been credited.
         */
        long lastNanos;
    }

    private final Map<UUID, Bucket> buckets = new ConcurrentHashMap<>();
    private final int burst;
    private final long refillNanos;

    /**
     * @param burst requests allowed at once
     * @param refillNanos how long one request takes to be worth as much again
     */
    public ReportBudget(int burst, long refillNanos) {
        this.burst = burst;
        this.refillNanos = refillNanos;
    }

    /**
     * Takes a request, or reports that there are none left.
     *
     * @param player whose request this is
     * @param nowNanos now
     * @return whether the request may go
     */
    public boolean tryTake(UUID player, long nowNanos) {
        // A one-element array, so the lambda can report whether a token was taken.
        boolean[] taken = new boolean[1];
        buckets.compute(player, (id, bucket) -> {
            if (bucket == null) {
                bucket = new Bucket();
                bucket.tokens = burst;
                bucket.lastNanos = nowNanos;
            }
            // Refill by whole periods kept against the clock rather than carried as fractions.
            long earned = (nowNanos - bucket.lastNanos) / refillNanos;
            if (earned > 0) {
                bucket.tokens = Math.min(burst, bucket.tokens + earned);
                bucket.lastNanos += earned * refillNanos;
            }
            // A full bucket restarts its period now, so time spent idle while full does not count
            // toward the next token.
            if (bucket.tokens >= burst) {
                bucket.lastNanos = nowNanos;
            }
            // An empty bucket refuses the request but keeps its refill progress.
            if (bucket.tokens > 0) {
                bucket.tokens--;
                taken[0] = true;
            }
            return bucket;
        });
        return taken[0];
    }

    /**
     * Drops the count for a player.
     *
     * @param player who
     */
    public void forget(UUID player) {
        // The player's next request starts again with a full burst.
        buckets.remove(player);
    }
}
