/*
 * Rate-limits every outgoing frame against one shared byte bucket, whose rate comes from a
 * supplier read on each call. trySend serves viewer frames, which may drive credit negative, and
 * kept frames, which need surplus; tryReplay needs full cover; all three refill first. Alongside
 * the bucket, it records per-sender refusals and reported send rates, which refusedLately and
 * availableBits read back. All state is guarded by the instance lock except the supplier, which is
 * volatile so setting can swap it.
 */
package com.callaza.soundstage.core.video;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;

/**
 * One token bucket shared by every outgoing sender, refilled at the configured
 * kb/s up to {@link #BURST_NANOS} worth of it.
 *
 * <p>A frame is admitted whole when the bucket has any credit left, and charged
 * whole, so the bucket may run into debt that later credit pays off. Kept frames
 * are only sent out of surplus above a reserve, and not at all shortly after a
 * viewer's frame was refused.
 */
public final class UploadCap {
    /** A cap whose setting is always 0: it never refuses. */
    public static final UploadCap SERVER = new UploadCap(() -> 0);
    /** How long a sender's refusal counts for {@link #refusedLately}. */
    public static final long REFUSED_WINDOW_NANOS = 3_000_000_000L;
    /** No ceiling: every frame is admitted. */
    public static final int NONE = 0;
    /** The bucket's depth: this long at the cap. */
    static final long BURST_NANOS = 1_000_000_000L;
    /** What a kept frame must leave in the bucket: this long at the cap. */
    static final long KEPT_RESERVE_NANOS = 250_000_000L;
    /** How long kept frames yield after a viewer's frame was refused. */
    static final long KEPT_YIELD_NANOS = 1_000_000_000L;
    private static final long NEVER = Long.MIN_VALUE;

    private volatile IntSupplier kbps;
    /** Credit in bytes; below zero while a frame's charge is paid off. */
    private double tokens;
    /**
     * NEVER means no refill yet, so the next refill fills the bucket.
     */
    private long refilledNanos = NEVER;
    /** The cap the bucket was last refilled under; a cap that moved starts a bucket of its own, full. */
    private int lastKbps = -1;
    /** What each sender reports moving, for {@link #availableBits}. */
    private final Map<Object, Long> sending = new HashMap<>();
    /** When each sender last met a refusal. */
    private final Map<Object, Long> refusedAt = new HashMap<>();
    private long refused;
    /** When a viewer's frame was last refused; kept frames yield for {@link #KEPT_YIELD_NANOS} after it. */
    private long viewerRefusedNanos = NEVER;

    public UploadCap(IntSupplier kbps) {
        this.kbps = kbps;
    }

    /** The panel's setting, read fresh on every use. */
    public void setting(IntSupplier kbps) {
        this.kbps = kbps;
    }

    /** The ceiling now in force, in kb/s; 0 for none. */
    public int kbps() {
        // A negative setting reads as 0, that is, no ceiling.
        return Math.max(0, kbps.getAsInt());
    }

    /** The ceiling in bytes a second. */
    public long bytesPerSecond() {
        // For example, 800 kb/s is 100,000 bytes a second.
        return kbps() * 1000L / 8L;
    }

    /**
     * Draw one frame from the shared bucket, charged whole.
     *
     * @param sender the sender asking, for the refusal it is owed
     * @param bytes  what the frame will carry
     * @param kept   whether this is a kept frame, sent only out of surplus
     * @return true when the frame may be sent
     */
    public synchronized boolean trySend(Object sender, long bytes, long nowNanos, boolean kept) {
        int cap = kbps();
        // With no ceiling nothing is charged. Recording the cap means a later positive cap will
        // differ from it and so start a full bucket.
        if (cap <= NONE) {
            lastKbps = cap;
            return true;
        }
        refillTo(cap, nowNanos);
        if (kept) {
            // Only surplus above the reserve, and not while viewers were refused lately.
            double reserve = cap * 1000.0 / 8.0 * KEPT_RESERVE_NANOS / 1e9;
            boolean yielding = viewerRefusedNanos != NEVER
                    && nowNanos - viewerRefusedNanos < KEPT_YIELD_NANOS;
            if (yielding || tokens - bytes < reserve) return false;
            tokens -= bytes;
            return true;
        }
        // Any positive credit admits the whole frame: with 1 byte left, a 50,000-byte frame leaves
        // -49,999, and further viewer frames are refused until refills bring credit back above 0.
        if (tokens > 0) {
            tokens -= bytes;
            return true;
        }
        // Only viewer refusals are counted and stamped; refused kept frames and replays leave no
        // trace.
        refused++;
        refusedAt.put(sender, nowNanos);
        viewerRefusedNanos = nowNanos;
        return false;
    }

    /** Draw a replayed frame, only when the bucket covers it whole. */
    public synchronized boolean tryReplay(Object sender, long bytes, long nowNanos) {
        int cap = kbps();
        if (cap <= NONE) {
            lastKbps = cap;
            return true;
        }
        refillTo(cap, nowNanos);
        // Unlike trySend, a replay never takes the bucket into debt.
        if (tokens < bytes) return false;
        tokens -= bytes;
        return true;
    }

    private void refillTo(int cap, long nowNanos) {
        // For example, 800 kb/s is 0.0001 bytes a nanosecond, so the full depth is 100,000 bytes.
        double perNano = cap * 1000.0 / 8.0 / 1e9;
        double most = perNano * BURST_NANOS;
        if (refilledNanos == NEVER || cap != lastKbps) {
            // A first refill, or a cap that just changed, starts a full bucket.
            tokens = most;
            refilledNanos = nowNanos;
            lastKbps = cap;
            return;
        }
        long elapsed = nowNanos - refilledNanos;
        if (elapsed <= 0) return; // a reading no newer than the last refill adds nothing
        // Credit above the depth is discarded, and debt is repaid at the same rate.
        tokens = Math.min(most, tokens + elapsed * perNano);
        refilledNanos = nowNanos;
    }

    /** Whether the sender met a refusal within {@link #REFUSED_WINDOW_NANOS}. */
    public synchronized boolean refusedLately(Object sender, long nowNanos) {
        Long at = refusedAt.get(sender);
        return at != null && nowNanos - at < REFUSED_WINDOW_NANOS;
    }

    /** The refusals since the last reset. */
    public synchronized long refusedFrames() {
        return refused;
    }

    /** What a sender is sending right now, in bits a second; 0 or less removes it. */
    public synchronized void sending(Object sender, long bitsPerSecond) {
        if (bitsPerSecond <= 0) sending.remove(sender);
        else sending.put(sender, bitsPerSecond);
    }

    /** The sender went away. */
    public synchronized void forget(Object sender) {
        sending.remove(sender);
        refusedAt.remove(sender);
    }

    /**
     * The ceiling in bits a second less what every other sender reports sending.
     *
     * @return the bits available, or -1 when no ceiling is set
     */
    public synchronized long availableBits(Object sender) {
        // The cap in kb/s times 1000 gives bits a second, the unit senders report in.
        int cap = kbps();
        if (cap <= NONE) return -1;
        long others = 0;
        for (Map.Entry<Object, Long> entry : sending.entrySet()) {
            // Keys are compared by identity, so the asking sender's own report is left out.
            if (entry.getKey() != sender) others += entry.getValue();
        }
        // For example, a 2,000 kb/s cap with others reporting 1,500,000 b/s leaves 500,000; if
        // others report more than the cap, the result is 0, never negative.
        return Math.max(0, cap * 1000L - others);
    }

    /** Forget everything: the bucket, the senders and the refusals. */
    public synchronized void reset() {
        // The setting is kept; because refilledNanos returns to NEVER, the next draw refills and
        // starts with a full bucket.
        tokens = 0;
        refilledNanos = NEVER;
        lastKbps = -1;
        sending.clear();
        refusedAt.clear();
        refused = 0;
        viewerRefusedNanos = NEVER;
    }
}
