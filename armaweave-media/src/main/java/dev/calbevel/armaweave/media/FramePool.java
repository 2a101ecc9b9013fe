/*
 * Pools sets of direct plane buffers keyed by their exact sizes. acquire hands out a free Slot
 * with matching sizes or allocates a new one, frame wraps a slot as a DecodedFrame, and closing
 * that frame calls release to put the slot back on the free list. All bookkeeping is changed only
 * under the pool's lock. A frame must not be read after close, because the next matching acquire
 * may overwrite its planes.
 */
package dev.calbevel.armaweave.media;

import dev.calbevel.armaweave.host.VideoFrame;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/**
 * Recycles the planes of decoded {@link VideoFrame video frames} so each frame does
 * not allocate fresh direct memory.
 *
 * <p>A frame's planes are {@link ByteBuffer direct buffers}. Instead of allocating
 * them per frame, a slot is <em>acquired</em> from here, filled, read, and
 * {@linkplain DecodedFrame#close() released} back for a later frame to overwrite.
 *
 * <p>A slot is handed out exclusively until it is released, so two frames never share
 * planes. A slot only serves requests for exactly its own plane sizes.
 */
public final class FramePool {

    /** One frame's worth of backing planes, reused across frames. */
    public static final class Slot {
        /** The slot's index within the pool, for {@link DecodedFrame#slot()}. */
        final int id;

        /** Each plane's size, which this slot can only serve for. */
        final int[] sizes;

        /** The plane buffers, sized once and cleared before each reuse. */
        public final ByteBuffer[] planes;

        /** Whether the slot is on the pool's free list. */
        boolean free;

        Slot(int id, int[] sizes) {
            this.id = id;
            // Cloned so a caller that reuses its varargs array cannot change which requests this
            // slot matches.
            this.sizes = sizes.clone();
            this.planes = new ByteBuffer[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                this.planes[i] = ByteBuffer.allocateDirect(sizes[i]);
            }
        }

        /** The slot's index within the pool, as {@link DecodedFrame#slot()} reports it. */
        public int id() { return this.id; }
    }

    /**
     * Indexed by slot id. trim replaces entries with null rather than removing them, so the list
     * never shrinks and new ids, taken from its size, never collide with ids still in use.
     */
    private final java.util.List<Slot> all = new java.util.ArrayList<>();
    /** Slots not currently handed out. */
    private final java.util.ArrayDeque<Slot> free = new java.util.ArrayDeque<>();
    /**
     * Counts live slots: it rises for each new slot and falls for each slot that trim drops.
     */
    private int allocated;

    /**
     * Hands out a free slot whose planes are exactly the given sizes, allocating one
     * only when none is free. The returned planes are cleared.
     */
    public synchronized Slot acquire(int... planeSizes) {
        // First fit on an exact size match: a free slot sized {100, 50} is not reused for a
        // request of {100, 25}, which allocates a new slot instead.
        for (Iterator<Slot> it = this.free.iterator(); it.hasNext(); ) {
            Slot s = it.next();
            if (Arrays.equals(s.sizes, planeSizes)) {
                it.remove();
                s.free = false;
                for (ByteBuffer b : s.planes) {
                    // clear resets position and limit only; the old bytes stay until the next
                    // frame writes over them.
                    b.clear();
                }
                return s;
            }
        }
        // A new slot starts with free false, so it is handed out directly and joins the free deque
        // only on its first release.
        Slot s = new Slot(this.all.size(), planeSizes);
        this.all.add(s);
        this.allocated++;
        return s;
    }

    /**
     * Returns a slot to the pool. Releasing a slot that is already free does nothing.
     */
    public synchronized void release(Slot s) {
        // Without this guard a double close would put the slot in the deque twice, and two later
        // acquires could get the same planes.
        if (s.free) return;
        s.free      = true;
        this.free.add(s);
    }

    /** How many slots are currently allocated, so a test can prove recycling. */
    public synchronized int allocated() {
        return this.allocated;
    }

    /** How many slots are free right now. */
    public synchronized int freeCount() {
        return this.free.size();
    }

    /** Drops every free slot, so its planes can be reclaimed once nothing else
     *  references them. */
    public synchronized void trim() {
        for (Slot s : this.free) {
            this.all.set(s.id, null);
            --this.allocated;
        }
        this.free.clear();
    }

    /**
     * Wraps an acquired slot's {@code picture} as a {@link DecodedFrame} that releases the
     * slot on {@link DecodedFrame#close()}.
     *
     * @param s       the leased slot
     * @param picture builds a frame over the slot's planes
     */
    public DecodedFrame frame(Slot s, java.util.function.Function<Slot, VideoFrame> picture) {
        // The picture function runs once, now, and every frame() call returns the frame it built;
        // close can be repeated because each frame releases its slot only on its first close.
        VideoFrame f = picture.apply(s);
        return new DecodedFrame() {
            @Override
            public int slot() {
                return s.id;
            }

            @Override
            public VideoFrame frame() {
                return f;
            }

            /** Whether this frame has already released its slot. */
            private boolean closed;

            @Override
            public void close() {
                synchronized (FramePool.this) {
                    if (this.closed) return;
                    this.closed = true;
                    FramePool.this.release(s);
                }
            }
        };
    }
}
