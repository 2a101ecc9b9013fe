/*
 * Keeps a growable set of staging buffers, each tracked by parallel arrays of state, memory and
 * last-use time, all guarded by the ring's own lock. A preparing side gets a slot from spare or
 * prepare, then attaches memory with ready or hold, or reports failed. A producing side copies
 * frames in with stage or reserves a buffer with take. The uploader claims buffers with send,
 * claim or sent, and returns them with landed. stage and take never wait for memory: a miss raises
 * want or wantBytes so the next prepare allocates; stale lets idle memory go, and close waits for
 * copies still running.
 */
package dev.calbevel.armaweave.gpu;

import dev.calbevel.armaweave.host.VideoFrame;

import java.util.function.LongSupplier;

/**
 * Staging buffers that video frames are copied into before upload, and the state each one is in.
 *
 * A buffer is prepared ({@link #spare}, {@link #prepare}) and then made {@link #READY}. A ready buffer is either filled
 * by {@link #stage} and later claimed for upload by {@link #send} or {@link #claim}, or taken by {@link #take} and then
 * {@link #sent}. Once the upload has {@link #landed}, the buffer is free again.
 */
public final class UploadRing {

    /** Unused; may be picked for preparing. */
    private static final byte FREE = 0;
    /** Handed out to be prepared, until ready, hold or failed. */
    private static final byte PREPARING = 1;
    /** Has staging memory and may be staged into or taken. */
    private static final byte READY = 2;
    /** A stage is copying a frame into it. */
    private static final byte WRITING = 3;
    /** Holds a copied frame not yet claimed. */
    private static final byte STAGED = 4;
    /** Taken or held for a frame, until sent. */
    private static final byte HELD = 5;
    /** Being uploaded, until landed. */
    private static final byte FLIGHT = 6;

    private final LongSupplier clock;
    /**
     * state, memory and used are parallel arrays indexed by buffer; only the first size entries
     * are in use.
     */
    private byte[] state = new byte[0];
    private java.nio.ByteBuffer[] memory = new java.nio.ByteBuffer[0];
    private long[] used = new long[0];
    private int size;
    /** Stages copying right now; close waits for them. */
    private int writers;
    /** How many buffers prepare aims to keep ready or in preparation. */
    private int want;
    /** Bytes a buffer should hold for the frames seen. */
    private int wantBytes;
    /** A missed stage has raised want; cleared by the next prepare. */
    private boolean asked;
    private boolean closed;

    /** A ring timed by {@link System#nanoTime}. */
    public UploadRing() { this(System::nanoTime); }

    /** A ring timed by an injected clock. */
    UploadRing(LongSupplier clock) { this.clock = clock; }

    /** Bytes all of the frame's planes take, each padded to 16 bytes. */
    public static int bytes(VideoFrame f) { return offset(f, VideoShader.planes(f)); }

    /** Where a plane begins in the staging memory. */
    public static int offset(VideoFrame f, int plane) {
        // Each plane is rounded up to a multiple of 16: a 5×3 plane of one-byte texels takes 15
        // bytes, so the next plane starts at 16.
        int at = 0;
        for (int i = 0; i < plane; i++)
            at += (VideoShader.planeWidth(f, i) * VideoShader.planeHeight(f, i) * VideoShader.texelBytes(f, i) + 15) & ~15;
        return at;
    }

    /** Copies a frame's planes into {@code to}, dropping any row padding. */
    public static void write(java.nio.ByteBuffer to, VideoFrame f) {
        // Uses absolute puts, so neither buffer's position moves; each plane is read starting at
        // the source's current position.
        for (int i = 0; i < VideoShader.planes(f); i++) {
            java.nio.ByteBuffer src = f.planes()[i];
            int row = VideoShader.planeWidth(f, i) * VideoShader.texelBytes(f, i);
            int h = VideoShader.planeHeight(f, i), stride = f.strides()[i];
            int at = offset(f, i), from = src.position();
            // Tightly packed rows go over in one copy; padded rows are copied one at a time,
            // skipping stride − row bytes each.
            if (stride == row) to.put(at, src, from, row * h);
            else for (int y = 0; y < h; y++) to.put(at + y * row, src, from + y * stride, row);
        }
    }

    /**
     * Copies a frame into a ready buffer large enough for it and returns it staged, or returns null at once when there
     * is none, noting the miss. The copy runs outside the lock; {@code release}, when given, runs after it, and a stage
     * it throws from is given back.
     */
    public StagedFrame stage(VideoFrame f, Runnable release) {
        int bytes = bytes(f);
        int i;
        java.nio.ByteBuffer to;
        // The buffer is marked WRITING under the lock, so the copy itself can run unlocked.
        synchronized (this) {
            // A closed ring never hands out a buffer, but the miss is still recorded.
            i = closed ? -1 : find(bytes);
            if (i < 0) { missed(bytes); return null; }
            state[i] = WRITING;
            used[i] = clock.getAsLong();
            writers++;
            to = memory[i];
        }
        // Built before the copy, so that a failure in release can give the buffer back through
        // close.
        StagedFrame s = new StagedFrame(this, i, f);
        boolean copied = false;
        // written runs even when the copy throws. It returns the buffer to READY and lowers the
        // writer count that close waits on.
        try { write(to, f); copied = true; } finally { written(i, copied); }
        try {
            if (release != null) release.run();
            return s;
        } catch (RuntimeException | Error e) { s.close(); throw e; }   // give the buffer back before rethrowing
    }

    /** Takes a ready buffer of {@code bytes} or more and holds it, or returns -1; asks prepare to keep at least one. */
    public synchronized int take(int bytes) {
        // The size of each take becomes the size prepare aims for, whether larger or smaller than
        // before.
        wantBytes = bytes;
        want = Math.max(want, 1);
        int i = closed ? -1 : find(bytes);
        if (i < 0) return -1;
        state[i] = HELD;
        used[i] = clock.getAsLong();             // taking counts as use for stale()
        return i;
    }

    /** A buffer to prepare for {@code bytes}: a ready one too small, else a free one, else a new slot; -1 once closed. */
    public synchronized int spare(int bytes) {
        if (closed) return -1;
        // pick may grow the slot arrays; a new slot has no memory until ready or hold supplies it.
        int i = pick(bytes);
        state[i] = PREPARING;
        return i;
    }

    /**
     * A buffer to prepare for {@link #wantBytes} when fewer than {@code want} are in preparation or ready with that many
     * bytes, or -1. Clears the flag a missed stage set.
     */
    public synchronized int prepare() {
        // Cleared even when nothing is returned, so the next missed stage may raise want again.
        asked = false;
        if (closed) return -1;
        // Buffers in preparation count as covered already.
        int good = 0;
        for (int i = 0; i < size; i++)
            if (state[i] == PREPARING || state[i] == READY && memory[i].capacity() >= wantBytes) good++;
        // Example: want 2, with one big-enough READY buffer and one PREPARING, gives good 2, so
        // nothing more is handed out.
        if (good >= want) return -1;
        // A ready buffer that is too small is reused first, so its memory can be regrown to
        // wantBytes.
        int i = pick(wantBytes);
        state[i] = PREPARING;
        return i;
    }

    /** The bytes a prepared buffer should hold. */
    public synchronized int wantBytes() { return wantBytes; }

    /** Number of buffer slots. */
    public synchronized int size() { return size; }

    /** The staging memory of buffer {@code i}. */
    public synchronized java.nio.ByteBuffer memory(int i) { return memory[i]; }

    /** Marks a prepared buffer ready with its staging memory. */
    public synchronized void ready(int i, java.nio.ByteBuffer memory) {
        // Throws unless spare or prepare handed out this index and it has not yet been resolved.
        expect(i, PREPARING);
        // Only new memory restarts the buffer's idle time.
        if (this.memory[i] != memory) used[i] = clock.getAsLong();
        this.memory[i] = memory;
        state[i] = READY;
    }

    /** Gives a prepared buffer its staging memory and holds it at once. */
    public synchronized void hold(int i, java.nio.ByteBuffer memory) {
        expect(i, PREPARING);
        this.memory[i] = memory;
        state[i] = HELD;
        // Holding counts as use, so stale will not reclaim the buffer soon after.
        used[i] = clock.getAsLong();
    }

    /** Frees the first free or ready buffer idle longer than {@link #STALE_NANOS} and returns it so its memory can be released, or -1. */
    public synchronized int stale() {
        // Times are subtracted before comparing, which stays correct when the clock value wraps.
        long now = clock.getAsLong();
        for (int i = 0; i < size; i++)
            if (memory[i] != null && (state[i] == FREE || state[i] == READY) && now - used[i] > STALE_NANOS) {
                // Dropping a ready buffer lowers what prepare keeps.
                if (state[i] == READY) want = Math.max(0, want - 1);
                // Only one buffer is released per call, so a caller frees memory one index at a
                // time and calls again.
                state[i] = FREE;
                memory[i] = null;
                return i;
            }
        return -1;
    }

    /**
     * Ten seconds in nanoseconds.
     */
    private static final long STALE_NANOS = 10_000_000_000L;

    /** Frees a prepared buffer whose preparation failed. */
    public synchronized void failed(int i) {
        expect(i, PREPARING);
        state[i] = FREE;
    }

    /** Moves a held buffer into flight. */
    public synchronized void sent(int i) {
        expect(i, HELD);
        state[i] = FLIGHT;
    }

    /** Claims a staged frame's buffer for upload; throws when the frame is another ring's, was claimed or given back, or the ring is closed. */
    public synchronized int send(StagedFrame s) {
        // Checked before claim, which would only return -1 for a foreign frame.
        if (s.ring != this) throw new IllegalArgumentException("a frame staged for other textures");
        int i = claim(s);
        if (i < 0) throw new IllegalStateException("a staged frame is shown once, and not after close()");
        return i;
    }

    /** As {@link #send}, but returns -1 instead of throwing. */
    public synchronized int claim(StagedFrame s) {
        // done makes the claim once-only and is shared with unstage, so a frame is either sent or
        // given back but not both.
        if (s.ring != this || s.done || closed) return -1;
        s.done = true;
        // There is no HELD step: a claimed staged buffer goes straight into flight, and landed
        // later frees it.
        state[s.buffer] = FLIGHT;
        return s.buffer;
    }

    /** The upload from buffer {@code i} has finished; the buffer is free. */
    public synchronized void landed(int i) { expect(i, FLIGHT); state[i] = FREE; }

    /** Refuses further work and waits until no stage is copying. */
    public synchronized void close() {
        // Set first, so stages that start now find no buffer while those already copying finish.
        closed = true;
        boolean interrupted = false;
        // An interruption is remembered rather than cutting the wait short, and is restored once
        // no copy remains.
        while (writers > 0)
            try { wait(); } catch (InterruptedException e) { interrupted = true; }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /** Gives a staged frame's buffer back as ready, once, unless the ring has closed. */
    synchronized void unstage(StagedFrame s) {
        if (s.done) return;
        s.done = true;
        // After close the buffer is left as it is, so a closed ring hands nothing out again.
        if (!closed) state[s.buffer] = READY;
    }

    /** Ends a copy: the buffer is staged when it completed and ready again when it failed; wakes close() after the last. */
    private synchronized void written(int i, boolean copied) {
        // A failed copy makes the buffer ready again rather than staged, because its StagedFrame
        // is never returned.
        state[i] = copied ? STAGED : READY;
        writers--;
        // Wakes close only when the last writer finishes.
        if (writers == 0 && closed) notifyAll();
    }

    /**
     * Returns the first ready buffer large enough; callers already hold the lock.
     */
    private int find(int bytes) {
        for (int i = 0; i < size; i++)
            if (state[i] == READY && memory[i].capacity() >= bytes) return i;
        return -1;
    }

    /** A stage found no buffer: remember the size, and when no buffer is ready ask for one more, once until the next prepare. */
    private void missed(int bytes) {
        boolean small = false;
        // Any ready buffer here is too small, since find just failed. prepare's pick will then
        // regrow it, so only wantBytes needs raising.
        for (int i = 0; i < size; i++) small |= state[i] == READY;
        wantBytes = Math.max(wantBytes, bytes);
        // Otherwise one more buffer is wanted, at most once between prepare calls, so a burst of
        // misses raises want by one.
        if (small || asked || closed) return;
        want++;
        asked = true;
    }

    /**
     * A ready buffer smaller than {@code bytes}, else a free one, else a new slot, growing the arrays as needed.
     */
    private int pick(int bytes) {
        for (int i = 0; i < size; i++) if (state[i] == READY && memory[i].capacity() < bytes) return i;
        for (int i = 0; i < size; i++) if (state[i] == FREE) return i;
        if (size == state.length) {
            // Grows 0 → 4 → 8 → 16, copying all three arrays together to keep them parallel.
            int n = Math.max(4, size * 2);
            state = java.util.Arrays.copyOf(state, n);
            memory = java.util.Arrays.copyOf(memory, n);
            used = java.util.Arrays.copyOf(used, n);
        }
        return size++;
    }

    private void expect(int i, byte s) {
        // Guards every step that moves a buffer out of a known state.
        if (i < 0 || i >= size || state[i] != s)
            throw new IllegalStateException("upload buffer " + i + " is not in the state this step needs");
    }
}
