/*
 * One speaker's pump over its receiver's ring. The cursor starts at the group's start anchor, and a
 * speaker that must sound later than the group (its delay) first plays that many frames of owed
 * silence, so its line position, the sequence plus the realised delay, follows the group. A change of
 * delay owes more silence or skips frames. A cursor left below the ring is moved up to the ring and
 * counted. A missing frame is padded: the pad takes the frame's slot while packets still arrive (the
 * frame is late or lost), else it waits and the realised delay grows; a feed silent past its grace
 * has ended.
 */
package com.callaza.soundstage.core;

/** Cursor and realised delay of one speaker's feed. */
public final class StreamSyncState {

    /** A pad takes the missing frame's slot when a packet arrived this recently. */
    private static final long FLOWING_MILLIS = 100L;

    /** What a missing frame means. */
    public enum Gap {
        /** Not yet arrived: pad and wait for it. */
        WAITING,
        /** The cursor was behind the designed position and moved up to it. */
        RESYNCED,
        /** The feed stopped: nothing more will come. */
        END_OF_STREAM
    }

    private long next = -1L;
    private int realisedDelay;
    private int owedSilence;
    private long fellOffRing;
    private long lastConsumedMillis;

    /** The next ring sequence to read, or -1 before the first pump. */
    public long nextSequence() {
        return next;
    }

    public int realisedDelayFrames() {
        return realisedDelay;
    }

    /** How many times the cursor fell below the ring and was moved up. */
    public long fellOffRingCount() {
        return fellOffRing;
    }

    /** Whether a frame has not been produced yet: past the ring's highest, or the ring is empty. */
    public static boolean notYetProduced(long sequence, long ringHigh) {
        return ringHigh == -1L || sequence > ringHigh;
    }

    /**
     * Positions the cursor for a read. The first pump starts at the group start (or, without one, at
     * the reference playhead less the delay, or the ring's lowest) and owes the delay in silence.
     */
    public void beginPump(long reference, long groupStart, long ringLow, long ringHigh,
                          int delayFrames, int latenessFrames, long nowMillis) {
        int delay = Math.max(0, delayFrames);
        if (next == -1L) {
            if (groupStart != -1L) {
                next = groupStart;
            } else if (reference != -1L) {
                next = reference - delay;
            } else {
                next = ringLow != -1L ? ringLow : Math.max(0L, ringHigh);
            }
            realisedDelay = delay;
            owedSilence = groupStart != -1L ? delay : 0;
            lastConsumedMillis = nowMillis;
        } else if (delay > realisedDelay) {
            owedSilence += delay - realisedDelay;
            realisedDelay = delay;
        } else if (delay < realisedDelay) {
            int skip = realisedDelay - delay;
            int fromOwed = Math.min(skip, owedSilence);
            owedSilence -= fromOwed;
            next += skip - fromOwed;
            realisedDelay = delay;
        }
        if (ringLow != -1L && next < ringLow) {
            next = ringLow;
            fellOffRing++;
        }
    }

    /** Takes one owed silence frame, if any is owed. */
    public boolean consumeSilenceFrame() {
        if (owedSilence == 0) return false;
        owedSilence--;
        return true;
    }

    /** The frame at the cursor was played. */
    public void frameConsumed(long nowMillis) {
        next++;
        lastConsumedMillis = nowMillis;
    }

    /**
     * The frame at the cursor is missing. A feed whose last packet (or, without one, last played
     * frame) is older than the grace has ended; a cursor behind the designed position moves up to it.
     */
    public Gap frameMissing(long nowMillis, long lastPacketMillis, long resyncTarget, long stallGraceMillis) {
        long heard = Math.max(lastPacketMillis, lastConsumedMillis);
        if (nowMillis - heard > stallGraceMillis) return Gap.END_OF_STREAM;
        if (resyncTarget != -1L && resyncTarget > next) {
            next = resyncTarget;
            return Gap.RESYNCED;
        }
        return Gap.WAITING;
    }

    /**
     * Whether the pad for the missing frame takes its slot (the cursor moves past it) because packets
     * still flow; otherwise the pad waits for the frame and the realised delay grows by a frame.
     */
    public boolean padConsumesSlot(long nowMillis, long lastPacketMillis) {
        if (lastPacketMillis > 0 && nowMillis - lastPacketMillis <= FLOWING_MILLIS) {
            next++;
            return true;
        }
        realisedDelay++;
        return false;
    }
}
