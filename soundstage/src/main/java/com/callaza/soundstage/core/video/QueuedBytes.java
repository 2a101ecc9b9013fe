/*
 * Tracks the total size of queued writes with a growable ring of sizes. The caller reports how
 * many writes remain queued, and the oldest beyond that are subtracted before each answer. It
 * holds no lock.
 */
package com.callaza.soundstage.core.video;

/**
 * How many bytes the queued writes hold.
 *
 * <p>Every write adds its size here; each call is told how many writes are still queued,
 * and the oldest beyond that count are taken back.
 */
public final class QueuedBytes {

    /** The sizes of the queued writes, as a ring starting at {@link #head}. */
    private int[] sizes = new int[64];
    private int head;
    private int count;
    private long bytes;

    /**
     * Count a write as queued.
     *
     * @param size the written bytes
     * @param shown how many writes were still queued before this one
     * @return the bytes now queued
     */
    public long add(int size, int shown) {
        // With writes of 10, 20 and 30 counted and shown 1, the 10 and 20 are dropped and bytes
        // becomes 30; adding 5 then returns 35.
        trim(shown);
        if (count == sizes.length) {
            grow();
        }
        sizes[(head + count) % sizes.length] = size;
        count++;
        bytes += size;
        return bytes;
    }

    /**
     * The bytes still queued.
     *
     * @param shown how many writes are still queued
     * @return the bytes queued
     */
    public long held(int shown) {
        trim(shown);
        return bytes;
    }

    /** Forget every write counted. */
    public void clear() {
        // Old sizes stay in the array but are overwritten before being read, since only the count
        // slots from head on are ever read.
        head = 0;
        count = 0;
        bytes = 0;
    }

    /** Drops the oldest writes until no more than {@code shown} are counted. */
    private void trim(int shown) {
        // A negative count is taken as zero, dropping every write.
        int keep = Math.max(0, shown);
        while (count > keep) {
            bytes -= sizes[head];
            head = (head + 1) % sizes.length;
            count--;
        }
    }

    /** Doubles the ring, keeping the writes in order from the start. */
    private void grow() {
        // Copying from head to index 0 restores order, so the ring can restart at head 0.
        int[] widened = new int[sizes.length * 2];
        for (int i = 0; i < count; i++) {
            widened[i] = sizes[(head + i) % sizes.length];
        }
        sizes = widened;
        head = 0;
    }
}
