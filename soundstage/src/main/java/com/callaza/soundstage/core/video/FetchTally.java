/*
 * Shared budget counters for subtitle fetches, guarded by the instance lock so that parallel
 * fetches can reserve, settle and report without racing. A fetch calls reserve before it runs,
 * then settle with what it actually used; retried only counts retries and remembers the latest
 * reason.
 */
package com.callaza.soundstage.core.video;

/**
 * Running request and byte totals for subtitle fetches, against set limits, plus a count of retries and the last
 * retry's reason.
 *
 * <p>Byte accounting charges each request at its planned size when reserved and settles to the bytes actually
 * used.
 */
public final class FetchTally {

    private final long maxBytes, maxRequests;

    private long bytes, requests;

    private int retries;

    private String lastRetry;

    public FetchTally(long maxBytes, long maxRequests) {
        this.maxBytes = maxBytes;
        this.maxRequests = maxRequests;
    }

    /** Reserves one request's budget, or returns the reason it cannot run. */
    public synchronized String reserve(int plannedBytes) {
        // A null return means the reservation was taken; both checks run before any counter
        // changes, so a refusal charges nothing.
        if (requests >= maxRequests) {
            return "its subtitles have made " + requests + " requests for the film, the most this mod makes";
        }
        if (bytes + plannedBytes > maxBytes) {
            return "its subtitles have fetched " + bytes + " bytes of the film, the most this mod fetches";
        }
        // Charging the planned size up front keeps concurrent reservations from overshooting
        // maxBytes together; e.g. planning 65536 and later settling at 1000 gives back 64536
        // bytes.
        requests++;
        bytes += plannedBytes;
        return null;
    }

    /** Corrects a reservation to the bytes actually used. */
    public synchronized void settle(int plannedBytes, int actualBytes) { bytes -= plannedBytes - actualBytes; }

    public synchronized void retried(String reason) { retries++; lastRetry = reason; }

    public synchronized int retries() { return retries; }

    public synchronized String lastRetry() { return lastRetry; }

    public synchronized long bytes() { return bytes; }

    public synchronized long requests() { return requests; }
}
