/*
 * Formats track positions as m:ss, or h:mm:ss once the track runs an hour or more.
 */
package com.callaza.soundstage.core;

/** Position and duration text for the panel, the cards and the station page. */
public final class TrackTime {

    private TrackTime() {
    }

    /** {@code position} formatted with as many fields as {@code duration} needs. */
    public static String format(long positionMillis, long durationMillis) {
        return format(positionMillis, Math.max(positionMillis, durationMillis) >= 3_600_000L);
    }

    /** A position on its own, as a live stream shows it. */
    public static String format(long positionMillis) {
        return format(positionMillis, positionMillis >= 3_600_000L);
    }

    private static String format(long millis, boolean hours) {
        long seconds = Math.max(0L, millis) / 1000L;
        long s = seconds % 60, m = seconds / 60 % 60, h = seconds / 3600;
        return hours ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", seconds / 60, s);
    }
}
