/*
 * Throttles the receivers sending to one viewer. sent records each receiver's recent bytes in a
 * two-window counter. maySend is the gate consulted before each send: when the viewer's backlog
 * stays above the behind threshold without shrinking for SLOW_HOLD_NANOS, the heaviest playing
 * receiver is held. A held receiver only gets through maySend by way of resume, which lets out one
 * due receiver per SLOW_HOLD_NANOS once the backlog is down to the caught-up level. Receiver
 * entries are created lazily by sent and maySend and dropped by forget; serverBehind combines the
 * slow state of many viewers' links.
 */
package com.callaza.soundstage.core.video;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Decides, per viewer, which receivers may keep sending to it when its backlog stays behind: the receiver that has
 * cost the viewer the most bytes lately is held, and held receivers are let go again one at a time once the viewer
 * has caught up and their retry time has passed.
 */
public final class ViewerLink<K> {
    /** How long a backlog must stay behind without shrinking before a receiver is held, and the least time
     * between two resumes. */
    public static final long SLOW_HOLD_NANOS = 3_000_000_000L;
    /** How long a first hold lasts before the receiver may be retried. */
    public static final long FIRST_RETRY_NANOS = 10_000_000_000L;
    /** The longest a hold's wait can grow to by doubling. */
    public static final long LONGEST_RETRY_NANOS = 120_000_000_000L;
    /** How long a resumed receiver must keep up before its wait resets and before it may be replayed to. */
    public static final long FORGIVE_NANOS = 60_000_000_000L;
    /** Least backlog counted as behind. */
    public static final long BEHIND_FLOOR_BYTES = 1024 * 1024;
    /**
     * Seconds of the stream a backlog must exceed to count as behind.
     */
    public static final double BEHIND_SECONDS = 2;
    /**
     * Least backlog still counted as caught up.
     */
    public static final long CAUGHT_UP_BYTES = 256 * 1024;
    /** Seconds of the stream a backlog may hold and still count as caught up. */
    public static final double CAUGHT_UP_SECONDS = 0.5;
    /** Length of a cost window used with RecentBytes */
    static final long COST_WINDOW_NANOS = 1_000_000_000L;

    /**
     * behindSince and leastBehind are the behind timer shared by all receivers of this viewer;
     * resumedAt spaces out resumes across them.
     */
    private final Map<K, Receiver> receivers = new HashMap<>();
    private long behindSince = Long.MIN_VALUE;
    private long leastBehind;
    private long resumedAt = Long.MIN_VALUE;

    /**
     * {@code true} when every watching player with a link is holding some receiver and there are at least two of
     * them, so the server rather than one network is behind.
     */
    public static <P> boolean serverBehind(Collection<? extends Collection<P>> watchedByReceiver,
                                           Function<? super P, ? extends ViewerLink<?>> linkOf) {
        // The set makes a player watching several receivers count once; players whose link is null
        // are skipped entirely.
        Set<P> players = new HashSet<>();
        for (Collection<P> watched : watchedByReceiver) players.addAll(watched);
        int slow = 0;
        for (P id : players) {
            ViewerLink<?> link = linkOf.apply(id);
            if (link == null) continue; // no link, nothing to judge
            if (!link.slow()) return false; // one keeping up ends it
            slow++;
        }
        // A single slow player, or none, gives false.
        return slow >= 2;
    }

    /**
     * The backlog above which a viewer is behind: {@link #BEHIND_SECONDS} of the stream, never less than
     * {@link #BEHIND_FLOOR_BYTES}.
     */
    public static long behindBytes(long picturesBytesPerSecond) {
        // Example: 1,000,000 bytes per second gives 2,000,000; 100,000 gives the floor of
        // 1,048,576. Negative rates count as zero.
        return Math.max(BEHIND_FLOOR_BYTES, Math.round(Math.max(0, picturesBytesPerSecond) * BEHIND_SECONDS));
    }

    /** The backlog at or below which a viewer has caught up: {@link #CAUGHT_UP_SECONDS} of the stream, never less
     * than {@link #CAUGHT_UP_BYTES} */
    public static long caughtUpBytes(long picturesBytesPerSecond) {
        // Example: 1,000,000 bytes per second gives 500,000; 100,000 gives the floor of 262,144.
        return Math.max(CAUGHT_UP_BYTES, Math.round(Math.max(0, picturesBytesPerSecond) * CAUGHT_UP_SECONDS));
    }

    public synchronized void sent(K receiver, long bytes, long nowNanos) {
        // The first bytes from an unseen receiver create its entry.
        receiver(receiver).cost.add(bytes, nowNanos);
    }

    /**
     * Whether {@code receiver} may send to this viewer with {@code waitingBytes} outstanding. A held receiver may
     * only send once it is resumed; otherwise, when the viewer has stayed behind, the heaviest playing receiver is
     * held.
     */
    public synchronized boolean maySend(K receiver, long waitingBytes, long picturesBytesPerSecond, long nowNanos) {
        Receiver asking = receiver(receiver);
        // A held receiver never reaches the behind check; its only way out is resume.
        if (asking.held) return resume(asking, waitingBytes, picturesBytesPerSecond, nowNanos);
        // Only a receiver that has kept up for FORGIVE_NANOS since resuming has its doubled wait
        // reset.
        if (asking.keptUpSince != Long.MIN_VALUE && nowNanos - asking.keptUpSince >= FORGIVE_NANOS) {
            // Kept up for a while: the next hold starts from the first wait again.
            asking.wait = FIRST_RETRY_NANOS;
        }
        if (!fallenBehind(waitingBytes, picturesBytesPerSecond, nowNanos)) return true;
        // Hold whichever playing receiver has cost the viewer the most lately, not necessarily the one asking.
        Receiver heaviest = heaviestPlaying(asking, nowNanos);
        // After a hold, the behind timer restarts from the current backlog, so another hold needs
        // another SLOW_HOLD_NANOS without shrinking.
        heaviest.hold(nowNanos);
        this.behindSince = nowNanos;
        this.leastBehind = waitingBytes;
        // The asking receiver may send unless it is the one held.
        return heaviest != asking;
    }

    /** The receiver not held with the most recent bytes, starting from the one asking. */
    private Receiver heaviestPlaying(Receiver asking, long nowNanos) {
        Receiver heaviest = asking;
        // The asking receiver is the starting candidate; it is not held at this point.
        long most = asking.cost.bytes(nowNanos);
        for (Receiver other : this.receivers.values()) {
            if (other.held) continue;
            long cost = other.cost.bytes(nowNanos);
            // Strictly greater, so on a tie the asking receiver is the one held.
            if (cost > most) {heaviest = other; most = cost;}
        }
        return heaviest;
    }

    /** Whether the backlog has stayed behind without shrinking for {@link #SLOW_HOLD_NANOS}. */
    private boolean fallenBehind(long waitingBytes, long picturesBytesPerSecond, long nowNanos) {
        // At or below the threshold, the behind timer is cleared.
        if (waitingBytes <= behindBytes(picturesBytesPerSecond)) {
            this.behindSince = Long.MIN_VALUE;
            return false;
        }
        // First time behind, or a backlog smaller than the least seen, restarts the timer.
        // Example: 3 MB then 2.5 MB restarts it, while 3 MB then 3.2 MB keeps it running.
        if (this.behindSince == Long.MIN_VALUE || waitingBytes < this.leastBehind) {
            this.behindSince = nowNanos;
            this.leastBehind = waitingBytes;
            return false;
        }
        return nowNanos - this.behindSince >= SLOW_HOLD_NANOS;
    }

    /**
     * Resumes one held receiver once the asking one's retry time has passed, the viewer has caught up and no
     * resume happened within {@link #SLOW_HOLD_NANOS}; true only when the one resumed is the one asking.
     */
    private boolean resume(Receiver asking, long waitingBytes, long picturesBytesPerSecond, long nowNanos) {
        // The asking receiver must itself be due and the backlog must be at or below
        // caughtUpBytes. Time is compared by difference, as with System.nanoTime values.
        if (nowNanos - asking.retryAt < 0 || waitingBytes > caughtUpBytes(picturesBytesPerSecond)) return false;
        if (this.resumedAt != Long.MIN_VALUE && nowNanos - this.resumedAt < SLOW_HOLD_NANOS) return false;
        // Resume the due held receiver that cost the least when it was held.
        Receiver lightest = asking;
        for (Receiver other : this.receivers.values()) {
            // Only held receivers that are already due are candidates, and a strictly lower held
            // cost is needed, so ties keep the asking one.
            if (other.held && nowNanos - other.retryAt >= 0 && other.heldCost < lightest.heldCost) {
                lightest = other;
            }
        }
        // Only one receiver is resumed per call, and the behind timer is cleared so holding starts
        // afresh.
        lightest.resume(nowNanos);
        this.resumedAt = nowNanos;
        this.behindSince = Long.MIN_VALUE;
        // When another receiver was resumed, the asking one stays held and gets false.
        return lightest == asking;
    }

    /** Whether any receiver is currently held for this viewer. */
    public synchronized boolean slow() {
        // Receivers this link has never seen do not count.
        for (Receiver receiver : this.receivers.values()) if (receiver.held) return true;
        return false;
    }

    /** Whether this receiver is currently held */
    public synchronized boolean held(K receiver) {
        Receiver known = this.receivers.get(receiver);
        return known != null && known.held;
    }

    /**
     * Whether {@code receiver} may replay to this viewer: not while it is held, nor within {@link #FORGIVE_NANOS}
     * of being resumed.
     */
    public synchronized boolean mayReplay(K receiver, long nowNanos) {
        Receiver known = this.receivers.get(receiver);
        // A receiver this link has never seen may replay.
        if (known == null) return true;
        if (known.held) return false;
        return known.resumedAt == Long.MIN_VALUE || nowNanos - known.resumedAt >= FORGIVE_NANOS;
    }

    /** Drop a receiver that has gone. */
    public synchronized void forget(K receiver) {
        this.receivers.remove(receiver);
    }

    /**
     * Creates the entry on first use; forget is the only removal.
     */
    private Receiver receiver(K key) {
        Receiver known = this.receivers.get(key);
        if (known == null) {
            known = new Receiver();
            this.receivers.put(key, known);
        }
        return known;
    }

    private static final class Receiver {
        final RecentBytes cost = new RecentBytes();
        boolean held;
        /** The receiver's recent bytes when it was held. */
        long heldCost;
        /** When the hold may end */
        long retryAt = Long.MIN_VALUE;
        /** How long the next hold lasts; doubles with each hold up to {@link #LONGEST_RETRY_NANOS} */
        long wait = ViewerLink.FIRST_RETRY_NANOS;
        /**
         * When the receiver was last resumed, or {@link Long#MIN_VALUE} while held or never resumed.
         */
        long keptUpSince = Long.MIN_VALUE;
        /**
         * When the receiver was last resumed, or {@link Long#MIN_VALUE} if never.
         */
        long resumedAt = Long.MIN_VALUE;

        /** Held until {@link #retryAt}, recording what it cost */
        void hold(long nowNanos) {
            this.held = true;
            this.heldCost = this.cost.bytes(nowNanos);
            this.retryAt = nowNanos + this.wait;
            // Waits go 10, 20, 40, 80, then 120 seconds, and stay at 120 until a forgiveness
            // resets them.
            this.wait = Math.min(ViewerLink.LONGEST_RETRY_NANOS, this.wait * 2);
            // Clearing keptUpSince stops maySend's forgiveness check from resetting the wait
            // during or right after a hold.
            this.keptUpSince = Long.MIN_VALUE;
        }

        /** Playing again */
        void resume(long nowNanos) {
            this.held = false;
            // Resuming starts both the forgiveness clock and the replay block.
            this.keptUpSince = nowNanos;
            this.resumedAt = nowNanos;
        }
    }

    /**
     * Bytes sent over the current and the previous cost window.
     */
    private static final class RecentBytes {
        private long windowStart = Long.MIN_VALUE;
        private long current;
        private long previous;

        void add(long bytes, long nowNanos) {
            roll(nowNanos);
            // Negative counts are added as zero.
            this.current += Math.max(0, bytes);
        }

        long bytes(long nowNanos) {
            roll(nowNanos);
            // Covers up to two windows, so a receiver that went quiet still counts for a while.
            return previous + current;
        }

        private void roll(long nowNanos) {
            if (this.windowStart == Long.MIN_VALUE) {
                this.windowStart = nowNanos;
                return;
            }
            // Example: windowStart at 0 and now at 2.5 seconds gives 2 windows, so previous and
            // current both become 0 and windowStart moves to 2 seconds.
            long windows = (nowNanos - this.windowStart) / COST_WINDOW_NANOS;
            // Less than a full window passed, or the clock went backwards, so the counts stay as
            // they are.
            if (windows <= 0) return;
            // More than one window passed: the previous window was empty.
            this.previous = windows == 1 ? this.current : 0;
            this.current = 0;
            this.windowStart += windows * COST_WINDOW_NANOS;
        }
    }
}
