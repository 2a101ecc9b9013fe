/*
 * Token bucket per viewer. Each call first refills the viewer's bucket for the time since its last
 * refill, capped at burst; affords then compares and spend subtracts. A new viewer starts with a
 * full burst. Every map access is synchronized on the instance, because the map is a plain
 * HashMap.
 */
package com.callaza.soundstage.core.video;

import java.util.HashMap;
import java.util.Map;

/**
 * A per-viewer token bucket for subtitle bytes. The clock is passed in, so it reads no clock of its own.
 */
public final class SubtitleAllowance<V> {

    /** What a viewer may spend per second on average. */
    public static final long BYTES_PER_SECOND = 512L * 1024L;
    /** How much may be spent at once after an idle spell. */
    public static final long BURST_BYTES = 1L << 20;

    private final long perSecond;
    private final long burst;
    // { balance, lastNanos } per viewer
    private final Map<V, long[]> viewers = new HashMap<>();

    public SubtitleAllowance() {
        this(BYTES_PER_SECOND, BURST_BYTES);
    }

    public SubtitleAllowance(long perSecond, long burst) {
        this.perSecond = perSecond;
        this.burst = burst;
    }

    public synchronized boolean affords(V viewer, long bytes, long now) {
        return refilled(viewer, now)[0] >= bytes;
    }

    /** Charges the bytes; the balance may go negative. */
    public synchronized void spend(V viewer, long bytes, long now) {
        refilled(viewer, now)[0] -= bytes;
    }

    /** Drops the viewer's bucket. */
    public synchronized void forget(V viewer) {
        viewers.remove(viewer);
    }

    private long[] refilled(V viewer, long now) {
        long[] bucket = viewers.computeIfAbsent(viewer, key -> new long[] {burst, now});
        // A clock that went backwards counts as no time passed.
        long elapsed = Math.max(0, now - bucket[1]);
        if (elapsed > 0) {
            // A span long enough to refill the whole burst grants it outright, so the multiply can't overflow.
            long grant = elapsed >= 1_000_000_000L * (burst / Math.max(1, perSecond) + 1)
                    ? burst : elapsed * perSecond / 1_000_000_000L;
            // lastNanos only moves when something was granted, so short gaps that each round to
            // zero still add up.
            if (grant > 0) {
                bucket[0] = Math.min(burst, bucket[0] + grant);
                bucket[1] = now;
            }
        }
        return bucket;
    }
}
