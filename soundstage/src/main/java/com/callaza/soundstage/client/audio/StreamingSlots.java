/*
 * Keeps two separate process-wide values for streaming voices. One is a running count of voice
 * releases, which freed() increments and released() reads. The other is a pool size that
 * voiceSlots() converts into a slot count through the default acoustics data.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.acoustics.data.AcousticsData;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Client-side bookkeeping for the streaming-voice slot pool of
 * {@link AcousticsData#voices()}.
 */
public final class StreamingSlots {

    private StreamingSlots() {}

    /**
     * Atomic, so freed() calls from different threads never lose an increment.
     */
    private static final AtomicLong RELEASED = new AtomicLong();

    /**
     * Cumulative voice releases — one per stopping stream.
     */
    public static long released() {
        return RELEASED.get();
    }

    /** One voice released. */
    public static void freed() {
        RELEASED.incrementAndGet();
    }

    /** The slot pool size for {@link #voiceSlots()}. */
    private static volatile int pool = 32;

    /** Sets the streaming-voice pool size. */
    public static void pool(int streamingSources) {
        // No range check here: the value is passed unchanged to slotsFor on the next voiceSlots()
        // call.
        pool = streamingSources;
    }

    /**
     * The voice slot count for the current pool.
     */
    public static int voiceSlots() {
        return AcousticsData.defaults().voices().slotsFor(pool);
    }
}
