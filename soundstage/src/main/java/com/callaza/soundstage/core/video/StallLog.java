/*
 * Logs playback waits. waited drops those under 250 ms, and note asks a shared QuietLog, keyed by
 * the stage name with a ten-second interval, whether to log. A negative answer drops the line; any
 * other answer is the count of held-back stalls added to the message.
 */
package com.callaza.soundstage.core.video;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs playback stalls, rate-limited per stage, with a count of the stalls that were held back.
 */
public final class StallLog {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** Waits shorter than this are not logged as stalls. */
    public static final long MIN_MILLIS = 250L;

    /**
     * Ten seconds in nanoseconds; the message in note says "10 s", so the two must change
     * together.
     */
    static final long INTERVAL_NANOS = 10_000_000_000L;

    private static final QuietLog<String> QUIET = new QuietLog<>(INTERVAL_NANOS);

    private StallLog() {
    }

    public static void note(String what, String who, String where, long millis) {
        // The clock is read here and handed to QuietLog.
        long suppressed = QUIET.tryLog(what, System.nanoTime());
        if (suppressed < 0) {
            return;
        }
        LOGGER.info("Soundstage: {} for {} stalled for {} ms at {}{}.",
                what, who, millis, where,
                suppressed > 0 ? " (" + suppressed + " more stalls in the last 10 s were not logged)" : "");
    }

    /** Logs a finished wait only when it is long enough to have been a stall. */
    public static void waited(String what, String who, String where, long millis) {
        if (millis >= MIN_MILLIS) {
            note(what, who, where, millis);
        }
    }
}
