/*
 * Keeps a map from layout id to Block, filled by a daemon thread that receives little-endian
 * messages and their native handles over a link, and read by decoding threads through await. Each
 * Memory owns one native handle and gives callers duplicates. A block's handles are closed in four
 * cases: the block is replaced, its decoder is retired while no frame holds it, the last frame of
 * a retired block lets go, or the table closes. Frame counts and retirement are guarded by the
 * table's monitor, while native releases run outside it. A failed receive closes the table, after
 * which the reader closes the link.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.host.GpuImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Frame memory layouts received from a worker over their own link, read by a dedicated reader thread and looked up
 * by id.
 */
final class CardTable {

    /**
     * Shared by every table, so Memory ids are unique across the process, starting at 1.
     */
    private static final AtomicLong IDS = new AtomicLong();

    /** One decoder's output: its layout kind and the memory objects its planes live in. */
    static final class Block {
        final int decoder;
        final int kind;
        final Memory[] objects;

        /** Frames still holding this block; guarded by the table's monitor. */
        private int frames;

        /** Set once the decoder has been retired; the block's memory goes with its last frame. */
        private boolean retired;

        Block(int decoder, int kind, Memory[] objects) {
            this.decoder = decoder;
            this.kind = kind;
            this.objects = objects;
        }
    }

    /**
     * A table entry. The entry owns its handle; {@link #handle()} hands out duplicates, which callers close through
     * {@link #close(long)}.
     */
    static final class Memory implements GpuImage.Memory {

        private final long id = CardTable.IDS.incrementAndGet();
        private final long size;

        /** The owned handle, or -1 once released. */
        private long handle;

        Memory(long size, long handle) {
            this.size = size;
            this.handle = handle;
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public long size() {
            return size;
        }

        @Override
        public synchronized long handle() {
            // Synchronized with release, so no duplicate is made of a handle being closed; after
            // release, callers get -1.
            return handle < 0 ? -1 : HostNative.dup0(handle);
        }

        @Override
        public void close(long layoutHandle) {
            // Closes a duplicate handed out by handle(), not the entry's own handle.
            HostNative.close0(layoutHandle);
        }

        /** Whether the entry still owns its handle. */
        public synchronized boolean live() {
            return handle >= 0;
        }

        /** Closes the table's reference; duplicates handed out stay open until their owners close them. */
        synchronized void release() {
            HostNative.close0(handle);
            handle = -1;
        }
    }

    private final long link;
    private final Map<Long, Block> blocks = new HashMap<>();

    /** Daemon thread reading {@code link}. */
    private final Thread reader;

    /** After {@link #close}, nothing more is added. */
    private boolean closed;

    CardTable(long link, long pid) {
        this.link = link;

        // The reader starts at construction, so blocks may arrive before the caller first uses the
        // table.
        reader = new Thread(this::read, "armaweave-media-cards-" + pid);
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        // Both buffers are reused for every message: one message fits in 256 bytes and carries at
        // most four handles.
        byte[] data = new byte[256];
        long[] handles = new long[4];

        for (;;) {
            int size = HostNative.recv0(link, data, handles);
            // Nothing received or a dead link: the table closes and the reader closes the link.
            if (size <= 0) {
                close();
                HostNative.closeLink0(link);
                return;
            }

            add(ByteBuffer.wrap(data, 0, size).order(ByteOrder.LITTLE_ENDIAN), handles);
        }
    }

    private void add(ByteBuffer b, long[] fds) {
        // Message layout: decoder int, layout id long, kind int, plane count int, then one size
        // long per plane. Example: count 2 builds two entries from handles 0 and 1; count 5 builds
        // four, fails the count check below and is dropped.
        int decoder = b.getInt();
        long id = b.getLong();
        int kind = b.getInt();
        int count = b.getInt();

        // A layout naming more planes than handles arrived for is dropped, and the handles that did arrive closed.
        Memory[] objects = new Memory[Math.max(0, Math.min(count, fds.length))];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new Memory(b.getLong(), fds[i]);
        }

        synchronized (this) {
            // A closed table takes no more blocks; the handles are closed here because nothing
            // else will own them.
            if (closed || objects.length != count) {
                for (Memory object : objects) {
                    object.release();
                }
                return;
            }

            // A block replaced under the same id releases its memory.
            Block old = blocks.put(id, new Block(decoder, kind, objects));
            if (old != null) {
                for (Memory stale : old.objects) {
                    stale.release();
                }
            }
            // Wakes threads waiting in await, each of which rechecks its own id.
            notifyAll();
        }
    }

    /** The layout {@code id} names, waiting at most {@code nanos} for the reader thread to deliver it; null if it does not. */
    synchronized Block await(long id, long nanos) throws InterruptedException {
        long end = System.nanoTime() + nanos;
        Block b;
        // The loop rechecks after each wake, so spurious wakeups and deliveries of other ids only
        // wait out the remaining time. Because close clears the map, a close during the wait
        // returns null.
        while ((b = blocks.get(id)) == null && !closed) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                break;
            }
            // Split into the milliseconds and leftover nanoseconds wait takes.
            wait(left / 1_000_000, (int) (left % 1_000_000));
        }
        return b;
    }

    /** Counts a frame that will keep {@code b}'s memory open until it is let go. */
    synchronized void hold(Block b) {
        // Each hold must be paired with one letGo; the count is what keeps a retired block's
        // memory open.
        b.frames++;
    }

    /** Counts its frame let go, and releases the block if its decoder was retired and this was its last frame. */
    void letGo(Block b) {
        synchronized (this) {
            // A block still counted by frames, or not retired, keeps its memory; only the call
            // that brings a retired block to zero releases it, outside the lock.
            if (--b.frames > 0 || !b.retired) {
                return;
            }
        }
        for (Memory m : b.objects) {
            m.release();
        }
    }

    /** Removes the blocks of {@code decoder}. Blocks still held by frames are released by their last frame. */
    void retire(int decoder) {
        // Removed blocks can no longer be found through await.
        List<Block> gone = new ArrayList<>();
        synchronized (this) {
            Iterator<Block> it = blocks.values().iterator();
            while (it.hasNext()) {
                Block b = it.next();
                if (b.decoder != decoder) {
                    continue;
                }
                it.remove();
                b.retired = true;
                // With frames outstanding, letGo releases it at the last of them.
                if (b.frames == 0) {
                    gone.add(b);
                }
            }
        }
        // Released outside the table lock.
        for (Block b : gone) {
            for (Memory m : b.objects) {
                m.release();
            }
        }
    }

    /** Marks the table closed, shuts down the link, then releases the memory of every block still in the table. */
    void close() {
        List<Block> gone;
        synchronized (this) {
            // Only the first call releases anything; later calls, including the reader's after a
            // failed receive, return at once. notifyAll wakes await callers, which then return
            // null.
            if (closed) {
                return;
            }
            closed = true;
            gone = new ArrayList<>(blocks.values());
            blocks.clear();
            notifyAll();
        }
        // Shut down rather than closed: the reader thread closes the link once its receive fails.
        HostNative.shutdown0(link);

        // Every block left in the map is released here, whether or not frames still hold it.
        for (Block b : gone) {
            for (Memory m : b.objects) {
                m.release();
            }
        }
    }
}
