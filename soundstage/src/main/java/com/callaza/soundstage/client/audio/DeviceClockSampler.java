/*
 * Polls the OpenAL device clock through the SOFT device-clock extension and feeds each reading,
 * paired with System.nanoTime(), into a DeviceClockMap. The map's heard offset and latency are
 * published as an immutable DeviceTime. Apart from current, all state is plain static, so sample()
 * belongs on one thread while current() may be read from any. A device change wipes the map, and a
 * refused read backs off for RETRY_NANOS and logs once per run of refusals.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.DeviceClockMap;

import java.util.Locale;

import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTDeviceClock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the current OpenAL device's clock and latency and publishes the heard offset and latency from a {@link DeviceClockMap}.
 */
public final class DeviceClockSampler {
    private DeviceClockSampler() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** How long to wait before asking a refusing device again. */
    static final long RETRY_NANOS = 5_000_000_000L;

    public record DeviceTime(long heardOffsetNanos, long latencyNanos) {}

    private static final DeviceClockMap MAP = new DeviceClockMap();
    /**
     * A reused buffer: index 0 receives the device clock and index 1 the latency.
     */
    private static final long[] READING = new long[2];

    private static long device;
    private static boolean described;
    private static long retryAtNanos;
    private static int refusals;
    private static int lastRefusal;
    private static volatile DeviceTime current;

    public static DeviceTime current() {
        return current;
    }

    public static void sample() {
        // Without clock read support nothing is sampled, and current stays as it was.
        if (!JitterAudioStream.probeClockReadSupport()) return;

        long context = ALC10.alcGetCurrentContext();
        long active = context == 0 ? 0 : ALC10.alcGetContextsDevice(context);
        // No current context or device: this call is skipped.
        if (active == 0) return;

        // A different device: start over.
        if (active != device) {
            device = active;
            MAP.reset();
            described = false;
            current = null;
            // Clearing the retry time lets a new device be read at once, even if the old one was
            // backing off.
            retryAtNanos = 0;
            refusals = 0;
        }

        // After a refusal, wait until the retry time.
        if (retryAtNanos != 0 && System.nanoTime() < retryAtNanos) return;

        // Clear any pending error so the check below reports only this read.
        ALC10.alcGetError(active);

        // Reads the device clock and latency together into READING.
        SOFTDeviceClock.alcGetInteger64vSOFT(active, 5634, READING);
        // Taken right after the read so the map pairs the device clock with the nearest host time.
        long now = System.nanoTime();
        int error = ALC10.alcGetError(active);
        if (error != ALC10.ALC_NO_ERROR) {
            // refusals counts the current run of refusals; only the first one warns, and the next
            // successful read logs the recovery and resets the count.
            refusals++;
            lastRefusal = error;
            retryAtNanos = now + RETRY_NANOS;
            if (refusals == 1) LOGGER.warn("Soundstage: the audio device refused its clock and latency (ALC error {}); speaker animation and screens follow the fill estimate until it answers, asked again every {} s", error, RETRY_NANOS / 1_000_000_000L);
            return;
        }
        if (refusals > 0) {
            LOGGER.info("Soundstage: the audio device reports its clock again, after {} refusal(s), the last ALC error {}",
                    refusals, lastRefusal);
            refusals = 0;
        }
        retryAtNanos = 0;

        long reported = READING[1];

        long latency = reported;

        // The device's reported latency is logged once per device.
        if (!described) {
            described = true;
            LOGGER.info("SOUNDSTAGE-CLOCK: device latency — OpenAL reports {} ms; clamped to {} ms",
                    String.format(Locale.ROOT, "%.3f", reported / 1e6),
                    500L);
        }

        MAP.offer(READING[0], latency, now);

        long offset = MAP.heardOffsetNanos();
        // Long.MIN_VALUE means the map has no offset yet, so whatever DeviceTime was published
        // before stays published.
        if (offset != Long.MIN_VALUE) {
            // Publish only when the offset or latency changed.
            long mapLatency = MAP.latencyNanos();
            DeviceTime published = current;
            if (published == null || published.heardOffsetNanos() != offset
                    || published.latencyNanos() != mapLatency) {
                // A new record is made only on change, so readers see the same instance across
                // calls while nothing moves.
                current = new DeviceTime(offset, mapLatency);
            }
        }
    }
}
