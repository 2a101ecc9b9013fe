/*
 * Maps an audio device's clock to the system clock at which its output is heard. Each reading pairs
 * a device clock instant with the system time it was read at and the device's reported latency. The
 * difference clock - read time is noisy only by the delay between the two reads, which can only make
 * it smaller, so the largest difference over the recent readings is taken. Sound the device renders at
 * clock c is heard at c - heardOffset; the latency is clamped to 500 ms.
 */
package com.callaza.soundstage.core;

/** Device clock to heard time. */
public final class DeviceClockMap {

    /** Readings kept for the estimate. */
    private static final int WINDOW = 16;
    /** Readings needed before an offset is given. */
    private static final int NEEDED = 3;
    private static final long MAX_LATENCY_NANOS = 500_000_000L;

    private final long[] differences = new long[WINDOW];
    private int count;
    private int next;
    private long latency;

    /** Adds a reading: the device clock, its latency and the system time it was read at. */
    public synchronized void offer(long deviceClockNanos, long latencyNanos, long sampledAtNanos) {
        differences[next] = deviceClockNanos - sampledAtNanos;
        next = (next + 1) % WINDOW;
        count = Math.min(WINDOW, count + 1);
        latency = Math.max(0L, Math.min(MAX_LATENCY_NANOS, latencyNanos));
    }

    /** Clock minus heard time, or Long.MIN_VALUE before enough readings. */
    public synchronized long heardOffsetNanos() {
        if (count < NEEDED) return Long.MIN_VALUE;
        long best = Long.MIN_VALUE;
        for (int i = 0; i < count; i++) best = Math.max(best, differences[i]);
        return best - latency;
    }

    /** The last reported latency, clamped. */
    public synchronized long latencyNanos() {
        return latency;
    }

    public synchronized void reset() {
        count = 0;
        next = 0;
        latency = 0L;
    }
}
