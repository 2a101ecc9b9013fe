/*
 * Keeps an unordered list of presentation times, each with the moment it was sent, in arrays that
 * grow by doubling. sent and took bracket one decode: took reports the elapsed time and prunes
 * every entry whose time is not later than the finished frame, so frames the decoder skipped do
 * not linger. pending then counts what is still inside.
 */
package dev.calbevel.armaweave.media.process;

import java.util.Arrays;

/**
 * Pairs the decoder's input with its output so the time a frame took to decode can be reported.
 *
 * <p>Frames are matched by their presentation time; when a frame comes out, its entry and every entry with an
 * earlier presentation time are dropped, while later entries are kept.
 */
final class DecodeClock {

    /** Parallel arrays, compacted in place as frames complete. */
    private long[] pts = new long[16];
    private long[] at = new long[16];
    private int size;

    /** Records the moment a frame entered the decoder. */
    synchronized void sent(long ptsNanos, long nowNanos) {
        // Sending the same presentation time again reuses its entry and overwrites its start time,
        // so only the latest send is measured.
        int i = indexOf(ptsNanos);
        if (i < 0) {
            // Both arrays double together so their indexes stay paired: 16 entries grow to 32,
            // then to 64.
            if (size == pts.length) {
                pts = Arrays.copyOf(pts, size * 2);
                at = Arrays.copyOf(at, size * 2);
            }
            i = size++;
            pts[i] = ptsNanos;
        }
        at[i] = nowNanos;
    }

    /**
     * Removes the frame's entry and every older one, and returns how long the frame took to decode; -1 means the frame
     * was never sent, though older entries are still removed.
     */
    synchronized long took(long ptsNanos, long nowNanos) {
        long sentAt = -1;
        int kept = 0;
        // Example: with entries 10, 20, 30, took(20) reports 20's time, drops 10 and moves 30 to
        // index 0, leaving size 1. took(25) would instead drop 10 and 20, keep 30 and return -1.
        for (int i = 0; i < size; i++) {
            if (pts[i] == ptsNanos) {
                sentAt = at[i];
            } else if (pts[i] > ptsNanos) {
                pts[kept] = pts[i];
                at[kept++] = at[i];
            }
            // An older entry is dropped without being reported.
        }
        size = kept;
        // The elapsed time is clamped to zero when nowNanos is before the send time.
        return sentAt < 0 ? -1 : Math.max(0, nowNanos - sentAt);
    }

    /** How many frames are in the decoder. */
    synchronized int pending() {
        return size;
    }

    /** Drops every entry. */
    synchronized void clear() {
        // Capacity is kept; stale values beyond size are overwritten by later sends.
        size = 0;
    }

    private int indexOf(long ptsNanos) {
        for (int i = 0; i < size; i++) {
            if (pts[i] == ptsNanos) {
                return i;
            }
        }
        return -1;
    }
}
