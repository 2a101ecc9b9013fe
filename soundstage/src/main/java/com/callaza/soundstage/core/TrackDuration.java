/*
 * Lavaplayer reports an unknown length (live streams) as Long.MAX_VALUE. The panel and the packets
 * carry 0 for an unknown length instead.
 */
package com.callaza.soundstage.core;

/** The duration a track reports, with unknown lengths as 0. */
public final class TrackDuration {

    private TrackDuration() {
    }

    /** Whether {@code millis} is a real length. */
    public static boolean isKnown(long millis) {
        return millis > 0 && millis != Long.MAX_VALUE;
    }

    /** {@code millis} when known, else 0. */
    public static long reported(long millis) {
        return isKnown(millis) ? millis : 0L;
    }
}
