/*
 * Rebuilds access units from offset-numbered fragments into a buffer sized by the first fragment's
 * total. accept is the only way in: offset 0 opens a unit, later fragments must continue it
 * exactly, and the last one hands back the buffer as a Unit and resets. Any mismatch clears the
 * buffer, so a broken unit is never returned partly filled.
 */
package com.callaza.soundstage.core.video;

import java.util.function.LongPredicate;

/**
 * Assembly of access units sent in fragments: one unit at a time, capped at the
 * largest size allowed, and dropped whole when a fragment arrives out of sequence
 * or with stamps that differ from the unit's.
 *
 * <p>NOT thread-safe: the caller owns the lock around it.
 */
public final class UnitAssembler {
    /** A complete unit. */
    public record Unit(long ptsMillis, boolean keyframe, byte[] data) {}

    /**
     * A total above this is refused at the opening fragment, which bounds every buffer allocated
     * here.
     */
    private final int maxUnit;
    /** The unit under assembly; null when none is open. */
    private byte[] open;
    /** Bytes of it received so far. */
    private int received;
    /** The generation it was opened in; none may span one. */
    private int generation;
    /** Its stamps, which may not change mid-unit. */
    private long ptsMillis;
    private boolean keyframe;

    /**
     * @param maxUnit the largest unit accepted
     */
    public UnitAssembler(int maxUnit) {
        this.maxUnit = maxUnit;
    }

    /** The size of the unit under assembly, or 0 when none is open. */
    public long pendingBytes() {
        return open == null ? 0 : open.length;
    }

    /** Abandon any unit under assembly. */
    public void clear() {
        open = null;
        received = 0;
    }

    /**
     * Take in a fragment. Offset 0 opens a new unit when its size is within the cap
     * and {@code mayHold} allows it; a fragment out of sequence drops the unit whole.
     *
     * @param mayHold asked whether a unit of this size may be held at all
     * @return the complete unit when this fragment finished one, else null
     */
    public Unit accept(int generation, long ptsMillis, boolean keyframe, int total, int offset,
            byte[] payload, LongPredicate mayHold) {
        if (offset == 0) {
            // An offset of 0 always discards any unit still open, even one not yet complete.
            clear();
            if (total <= 0 || total > maxUnit || payload.length > total) return null;
            if (!mayHold.test(total)) return null;
            open = new byte[total];
            this.generation = generation;
            this.ptsMillis = ptsMillis;
            this.keyframe = keyframe;
        } else if (open == null || generation != this.generation || ptsMillis != this.ptsMillis
                || keyframe != this.keyframe || total != open.length
                || offset != received) {
            // For example, with total 10, offset 0 with 4 bytes and then offset 4 with 6 bytes
            // completes the unit; offset 5 or a changed stamp drops it instead.
            clear();
            return null;
        }
        if (payload.length > open.length - received) {
            clear();
            return null;
        }
        System.arraycopy(payload, 0, open, received, payload.length);
        received += payload.length;
        if (received < open.length) return null;
        // The buffer is handed over, not copied; clear only drops this reference, so the returned
        // array is never written again here.
        Unit whole = new Unit(this.ptsMillis, this.keyframe, open);
        clear();
        return whole;
    }
}
