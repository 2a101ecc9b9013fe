/*
 * Measures how long each packet takes to come back from the codec by pairing a decoded result with
 * the packet that has the same PTS, or with the nearest earlier one. sent records or refreshes a
 * send time, and took finds the match, returns the elapsed nanoseconds and prunes the entries that
 * are now settled. Both share parallel pts and at arrays whose first size slots are live, and
 * every public method is synchronized on the instance.
 */
package dev.calbevel.armaweave.media.child;

import java.util.Arrays;

/**
 * Packet-to-result latency — the span between handing a packet to the codec
 * and taking its output back — paired by PTS rather than by order.
 */
final class WorkClock {
    /**
     * When true, an exact match also retires every packet with a PTS at or below it. When false,
     * it retires only that one packet.
     */
    private final boolean inOrder;
    /**
     * Parallel to at: slot i holds a packet's PTS and at[i] holds its send time. Only the first
     * size slots mean anything, and their order is not kept.
     */
    private long[] pts;
    private long[] at;
    private int size;

    WorkClock(boolean inOrder) {
        pts = new long[16];
        at = new long[16];
        this.inOrder = inOrder;
    }

    /** A packet was handed to the decoder at {@code pts}. */
    synchronized void sent(long pts, long now) {
        // A PTS that is already pending keeps its slot and only takes the newer time, so the same
        // PTS never appears twice.
        int found = indexOf(pts);

        if (found < 0) {
            // Capacity doubles when full, for example 16 to 32, and both arrays grow together so
            // their indices stay paired.
            if (size == this.pts.length) {
                this.pts = Arrays.copyOf(this.pts, size * 2);
                at = Arrays.copyOf(at, size * 2);
            }

            found = size++;
            this.pts[found] = pts;
        }

        at[found] = now;
    }

    /**
     * A result came out at {@code pts}, matched to its packet if one is
     * known, else to the latest earlier one. Returns the span in nanoseconds,
     * or a negative number if there is nothing earlier.
     */
    synchronized long took(long pts, long now) {
        int found = indexOf(pts);

        if (found < 0) {
            // Linear scan for the largest pending PTS below the result's. With 100, 200 and 300
            // pending, a result at 250 picks 200.
            for (int i = 0; i < size; i++) {
                if (this.pts[i] < pts && (found < 0 || this.pts[i] > this.pts[found])) {
                    found = i;
                }
            }
        }

        if (found < 0) {
            return -1L;
        }

        // Clamped so that a clock stepping backwards reports 0 rather than a negative span, which
        // callers read as no match.
        long span = Math.max(0, now - at[found]);

        // An exact match out of order removes only itself; in order, everything
        // up to and including it goes; a nearest earlier match drops what lies before it.
        if (indexOf(pts) >= 0 && !inOrder) {
            remove(indexOf(pts));
        } else if (indexOf(pts) >= 0) {
            dropThrough(this.pts[found]);
        } else {
            dropBefore(this.pts[found]);
        }

        return span;
    }

    /** Packets handed over that nothing has matched yet. */
    synchronized int pending() {
        return size;
    }

    /**
     * Capacity is kept; only the live count resets.
     */
    synchronized void clear() {
        size = 0;
    }

    /**
     * The last live entry moves into the hole, which is O(1) and reorders entries. Nothing depends
     * on their order because every lookup is linear.
     */
    private void remove(int index) {
        size--;
        pts[index] = pts[size];
        at[index] = at[size];
    }

    /**
     * Keeps only entries strictly above keep. With 100, 200 and 300 pending, dropThrough(200)
     * leaves 300.
     */
    private void dropThrough(long keep) {
        int out = 0;

        for (int i = 0; i < size; i++) {
            if (pts[i] > keep) {
                pts[out] = pts[i];
                at[out++] = at[i];
            }
        }

        size = out;
    }

    /**
     * Keeps the matched entry itself. With 100, 200 and 300 pending, dropBefore(200) leaves 200
     * and 300, so a later exact result for 200 can still find it.
     */
    private void dropBefore(long keep) {
        int out = 0;

        for (int i = 0; i < size; i++) {
            if (pts[i] >= keep) {
                pts[out] = pts[i];
                at[out++] = at[i];
            }
        }

        size = out;
    }

    private int indexOf(long pts) {
        for (int i = 0; i < size; i++) {
            if (this.pts[i] == pts) {
                return i;
            }
        }

        return -1;
    }
}
