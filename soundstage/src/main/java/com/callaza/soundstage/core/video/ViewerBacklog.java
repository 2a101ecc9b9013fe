/*
 * Tracks, for one viewer, how many bytes were handed to the socket against how many the viewer is
 * known to have read, and the send rate. sent adds to the total and updates a rate averaged over
 * windows of at least one second. mark casts random markers into a ring buffer, each recording the
 * sent total at that moment. echoed moves the taken total up to the matched marker's count and
 * discards that marker and every older one. All methods are synchronized, so sending and echo
 * handling can run on different threads.
 */
package com.callaza.soundstage.core.video;

import java.util.random.RandomGenerator;

/**
 * The bytes sent to a viewer that it has not yet been seen to read, and how fast they are being sent.
 *
 * <p>Reading is measured with markers: a random marker goes out with the stream, and when the viewer echoes it
 * back, everything sent up to that marker counts as taken.
 */
public final class ViewerBacklog {
    /** Least time between two markers. */
    public static final long MARK_INTERVAL_NANOS = 250_000_000L;
    /** How long a marker goes unanswered, with bytes outstanding, before another is sent even without new bytes. */
    public static final long REMARK_NANOS = 2_000_000_000L;

    /** The value meaning no marker. */
    public static final long NO_MARK = 0L;
    /** Most markers kept outstanding. */
    static final int MARKS = 32;
    /** How long bytes are counted before a rate reading is taken. */
    static final long RATE_WINDOW_NANOS = 1_000_000_000L;

    /**
     * Parallel ring buffers: the live slots run from oldest for out entries, wrapping modulo
     * MARKS.
     */
    private final long[] markers = new long[MARKS];
    private final long[] sentAtMark = new long[MARKS];
    private int oldest;
    private int out;
    private long sent;
    private long taken;
    /** Bytes sent when the last marker was cast, so nothing is re-marked while nothing new was sent */
    private long markedSent;
    /**
     * Long.MIN_VALUE means no marker cast yet, or for rateSince, no rate window started.
     */
    private long markedAt = Long.MIN_VALUE;
    private long rateBytes;
    private long rateSince = Long.MIN_VALUE;
    /** Bytes per second, averaged with the reading before so one bursty window neither pins it nor forgets it */
    private long bytesPerSecond;

    /** Bytes handed to the socket for this viewer */
    public synchronized void sent(long bytes, long nowNanos) {
        // Zero or negative counts change neither the totals nor the rate.
        if (bytes <= 0) return;
        sent += bytes;
        if (this.rateSince == Long.MIN_VALUE) this.rateSince = nowNanos;
        this.rateBytes += bytes;
        long elapsed = nowNanos - this.rateSince;
        if (elapsed < RATE_WINDOW_NANOS) return;
        // Example: 3,000,000 bytes over 1.5 seconds reads 2,000,000 bytes per second, and with a
        // previous average of 1,000,000 the new average is 1,500,000.
        long reading = Math.round(this.rateBytes * 1e9 / elapsed);
        // The first reading is taken as is, since zero means no average yet.
        this.bytesPerSecond = this.bytesPerSecond == 0 ? reading : (this.bytesPerSecond + reading) / 2;
        this.rateBytes = 0;
        this.rateSince = nowNanos;
    }

    /**
     * The marker to write with the current piece, or {@link #NO_MARK} when none is due.
     *
     * <p>One is due when bytes were sent since the last marker, or when bytes are outstanding and the last marker
     * has gone {@link #REMARK_NANOS} unanswered; never sooner than {@link #MARK_INTERVAL_NANOS} after the last one.
     */
    public synchronized long mark(long nowNanos, RandomGenerator random) {
        // Bytes are outstanding and the last marker has gone unanswered too long.
        boolean stale = this.sent > this.taken
                && this.markedAt != Long.MIN_VALUE && nowNanos - this.markedAt >= REMARK_NANOS;
        // No new bytes since the last marker and nothing stale means no marker.
        if (this.sent == this.markedSent && !stale) return NO_MARK;
        // Even when one is due, markers are spaced at least MARK_INTERVAL_NANOS apart.
        if (this.markedAt != Long.MIN_VALUE && nowNanos - this.markedAt < MARK_INTERVAL_NANOS) return NO_MARK;
        long marker;
        do {
            marker = random.nextLong(); // zero is NO_MARK
        } while (marker == 0);
        // With MARKS outstanding, out is lowered first so the newest outstanding slot is
        // overwritten and the oldest markers are kept.
        if (this.out == MARKS) this.out--;
        int at = (this.oldest + this.out) % MARKS;
        this.markers[at] = marker;
        // Records the total at casting time; this is the amount an echo of this marker will
        // confirm.
        this.sentAtMark[at] = this.sent;
        this.out++;
        this.markedSent = this.sent;
        this.markedAt = nowNanos;
        return marker;
    }

    /** The client read {@code marker}, so it had read everything sent up to it */
    public synchronized void echoed(long marker) {
        if (marker == NO_MARK) return;
        // Scans from oldest to newest; on a match, every older unanswered marker is dropped as
        // well.
        for (int i = 0; i < this.out; i++) {
            int at = (this.oldest + i) % MARKS;
            if (this.markers[at] != marker) continue;
            // Only the bytes sent when the marker was cast are known to be read, not everything sent since.
            this.taken = Math.max(this.taken, this.sentAtMark[at]);
            this.oldest = (at + 1) % MARKS;
            // Example: a match at i = 2 removes three markers, and oldest moves past the matched
            // slot.
            this.out -= i + 1;
            return;
        }
        // An unknown marker is ignored.
    }

    /** Bytes sent and not yet reached by any marker the client has echoed back */
    public synchronized long waiting() {
        // Never negative, since taken only grows to a count that sent had already reached.
        return this.sent - this.taken;
    }

    /** The averaged send rate */
    public synchronized long bytesPerSecond() {
        return this.bytesPerSecond;
    }
}
