/*
 * Tracks the slots across the segments of shared memory the host hands over, each mapped here.
 * Slot numbers are global: a segment covers first to first + count - 1, and the free and
 * generation arrays grow to fit. The session thread calls acquire, which takes a free slot from a
 * segment large enough, or asks the host once for that size and waits on the monitor. add,
 * refused, release and closing each notifyAll to wake it, and every method that touches the arrays
 * holds the pool's lock.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.SlotLayout;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The slots this process may write a decoded frame into, across every segment the host has given it.
 * A slot is lent out when a frame is written into it and free again once the host releases it.
 */
final class SlotPool {

    /** One slot segment, here as a mapping. */
    private record Segment(int number, int first, int count, int slotBytes, MappedByteBuffer map) {}

    /** Asks the host for more slots: how large, and how many. */
    interface Asker {
        void ask(int bytes, int count);
    }

    /// The mapped segments; {@code free} and {@code generation} are indexed by slot number across all of them.
    private final List<Segment> segments = new ArrayList<>();
    /**
     * True while a slot can be written; slots of segments not yet added stay false.
     */
    private boolean[] free = new boolean[0];
    private long[] generation = new long[0];
    /**
     * The largest size asked for since the last add or refusal, so waiting for the same or a
     * smaller size does not ask again.
     */
    private int askedBytes;
    /// Set when the host will give no more slots, until one is released.
    private boolean refused;

    private boolean closing;
    /**
     * Slots taken and not yet released; once refused, zero here means acquire gives up.
     */
    private int lent;

    /**
     * The segment is checked before the lock is taken: the file's size must equal segmentBytes,
     * and its little-endian header must be ready with the same count and slot size. The channel
     * may close once mapped, because a mapping stays valid after its channel closes. Under the
     * lock its slots become free, askedBytes is reset so a later larger need asks again, and
     * waiters wake.
     */
    void add(Msg.Slots s) throws IOException {
        MappedByteBuffer m;
        try (var ch = FileChannel.open(Path.of(s.path()), StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            long size = SlotLayout.segmentBytes(s.slotBytes(), s.count());
            if (ch.size() != size) {
                throw new IOException("segment " + s.segment() + " is " + ch.size() + " bytes, not " + size);
            }
            m = ch.map(FileChannel.MapMode.READ_WRITE, 0, size);
        }
        m.order(ByteOrder.LITTLE_ENDIAN);
        if (!SlotLayout.segmentReady(m)
                || m.getInt(SlotLayout.SEG_COUNT) != s.count()
                || m.getInt(SlotLayout.SEG_SLOT_BYTES) != s.slotBytes()) {
            throw new IOException("segment " + s.segment() + " has no valid header");
        }
        synchronized (this) {
            int end = s.firstSlot() + s.count();
            if (end > free.length) {
                free = Arrays.copyOf(free, end);
                generation = Arrays.copyOf(generation, end);
            }
            for (int i = s.firstSlot(); i < end; i++) {
                free[i] = true;
            }
            segments.add(new Segment(s.segment(), s.firstSlot(), s.count(), s.slotBytes(), m));
            askedBytes = 0;
            notifyAll();
        }
    }

    /** The host will give no more slots. */
    synchronized void refused() {
        refused = true;
        askedBytes = 0;
        notifyAll();
    }

    /** Frees a slot the host was holding. */
    synchronized void release(int slot) {
        // Throws for a slot out of range or already free, such as a second release of the same
        // slot.
        if (slot < 0 || slot >= free.length || free[slot]) {
            throw new IllegalStateException("RELEASE of slot " + slot + ", which the host did not hold");
        }
        free[slot] = true;
        lent--;
        refused = false;
        notifyAll();
    }

    /**
     * Takes a free slot big enough, asking the host once for more and waiting for an answer or a release.
     *
     * @return the slot, or `-1` if closing, or if the host refused and no slot is lent out
     */
    synchronized int acquire(int slotBytes, Asker ask) throws InterruptedException {
        // For example, if 8 MB is needed and only 4 MB slots exist, take fails and the host is
        // asked for 8 MB with count max(1, 0) = 1. With three 8 MB slots all lent, it asks with
        // count 3.
        while (!closing) {
            int slot = take(slotBytes);
            if (slot >= 0) {
                return slot;
            }
            if (refused) {
                // Refused with nothing lent out: no slot will ever come back.
                if (lent == 0) {
                    return -1;
                }
            } else if (askedBytes < slotBytes) {
                askedBytes = slotBytes;
                ask.ask(slotBytes, Math.max(1, slotsOf(slotBytes)));
            }
            // wait gives up the monitor; any notifyAll, or a spurious wakeup, reruns the loop.
            wait();
        }
        return -1;
    }

    /**
     * First fit, in the order the segments were added, so a larger segment may serve a smaller
     * picture.
     */
    private int take(int slotBytes) {
        for (var s : segments) {
            if (s.slotBytes < slotBytes) {
                continue;
            }
            for (int i = s.first, end = s.first + s.count; i < end; i++) {
                if (free[i]) {
                    free[i] = false;
                    lent++;
                    return i;
                }
            }
        }
        return -1;
    }

    /** How many slots of at least this size there already are. */
    private int slotsOf(int slotBytes) {
        int n = 0;
        for (var s : segments) {
            if (s.slotBytes >= slotBytes) {
                n += s.count;
            }
        }
        return n;
    }

    synchronized MappedByteBuffer map(int slot) {
        return segmentOf(slot).map;
    }

    /** Where a slot's header starts, inside its segment. */
    synchronized int base(int slot) {
        var s = segmentOf(slot);
        return SlotLayout.slotBase(slot - s.first, s.slotBytes);
    }

    synchronized int slotBytes(int slot) {
        return segmentOf(slot).slotBytes;
    }

    /** Advances the generation the next frame in this slot is written at. */
    synchronized long nextGeneration(int slot) {
        // Generations start at 0, so the first frame written in a slot is generation 1.
        return ++generation[slot];
    }

    synchronized long generation(int slot) {
        return generation[slot];
    }

    private Segment segmentOf(int slot) {
        for (var s : segments) {
            if (slot >= s.first && slot < s.first + s.count) {
                return s;
            }
        }
        // Also thrown for any slot once unmapAll has run.
        throw new IllegalStateException("no segment holds slot " + slot);
    }

    /** The session is closing: a wait for a slot gives up rather than hangs. */
    synchronized void closing() {
        closing = true;
        notifyAll();
    }

    /** Lets an acquire wait for a slot again after closing. */
    synchronized void reopen() {
        // Wakes no one; it only lets the next acquire loop wait.
        closing = false;
    }

    /** Drops the segments' mappings. */
    synchronized void unmapAll() {
        segments.clear();
    }
}
