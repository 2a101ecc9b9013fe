/*
 * A token bucket per sender. A new sender starts with a full burst; tokens come back at a steady
 * rate up to the burst, and each request spends one. Bucket updates run inside
 * ConcurrentHashMap.compute, so concurrent requests of one sender are applied one after another.
 */
package dev.calbevel.armalib.core.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How many requests each sender may make: up to {@code burst} at once, then {@code perSecond}.
 */
public final class RequestBudget<K> {

    private static final class Bucket {
        double tokens;
        long lastNanos;
    }

    private final Map<K, Bucket> buckets = new ConcurrentHashMap<>();
    private final int burst;
    private final double perSecond;

    /**
     * @param burst the longest run of requests allowed before throttling
     * @param perSecond the sustained rate allowed after the burst
     */
    public RequestBudget(int burst, double perSecond) {
        if (burst < 1 || !(perSecond > 0)) {
            throw new IllegalArgumentException("burst " + burst + " and rate " + perSecond + " must be positive");
        }
        this.burst = burst;
        this.perSecond = perSecond;
    }

    /** Spends one token of {@code sender} now; false when none is left. */
    public boolean take(K sender) {
        return take(sender, System.nanoTime());
    }

    /** Spends one token of {@code sender} at {@code nowNanos}; false when none is left. */
    public boolean take(K sender, long nowNanos) {
        boolean[] taken = new boolean[1];
        buckets.compute(sender, (key, bucket) -> {
            if (bucket == null) {
                bucket = new Bucket();
                bucket.tokens = burst;
                bucket.lastNanos = nowNanos;
            }
            long elapsed = nowNanos - bucket.lastNanos;
            if (elapsed > 0) {
                bucket.tokens = Math.min(burst, bucket.tokens + elapsed * perSecond / 1e9);
                bucket.lastNanos = nowNanos;
            }
            if (bucket.tokens >= 1) {
                bucket.tokens--;
                taken[0] = true;
            }
            return bucket;
        });
        return taken[0];
    }

    /** Drops {@code sender}; its next request starts with a full burst. */
    public void forget(K sender) {
        buckets.remove(sender);
    }

    /** How many senders are tracked. */
    public int senders() {
        return buckets.size();
    }
}
