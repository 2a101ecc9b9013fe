/*
 * A growable ring queue of keyframe pts in milliseconds; take assumes times were added in
 * non-decreasing order.
 */
package dev.calbevel.armaweave.media.play;

/** Keyframe presentation times, looked up in step with the drained frames. */
final class KeyTimes {
    private long[] times = new long[8];
    private int head;
    private int size;

    void add(long ptsMillis) {
        if (size == times.length) grow();
        times[(head + size++) % times.length] = ptsMillis;
    }

    /** whether this pts has a queued keyframe, consuming it and any strays before it. */
    boolean take(long ptsMillis) {
        boolean key = false;
        // With the queue [10, 20, 30], take(20) consumes 10 and 20 and returns true; take(25) then
        // leaves 30 queued and returns false.
        while (size > 0 && times[head] <= ptsMillis) {
            key |= times[head] == ptsMillis;
            head = (head + 1) % times.length;
            size--;
        }
        return key;
    }

    void clear() {
        size = 0;
        head = 0;
    }

    private void grow() {
        long[] bigger = new long[times.length * 2];
        // Copies the entries in order starting at head, so the new array begins at index 0.
        for (int i = 0; i < size; i++) bigger[i] = times[(head + i) % times.length];
        times = bigger;
        head = 0;
    }
}
