/*
 * Stores one compressed payload per row index and keeps a running byte total of what is stored.
 * Rows are written with put and read with get. release drops rows from the front, using a
 * MediaTrack's played position and keyframe flags to keep the last played keyframe. rewind moves
 * that played position back to a keyframe, and clear starts over.
 */
package dev.calbevel.armaweave.media.container;

import java.util.Arrays;

/**
 * The compressed side of a {@link MediaTrack}, held by row: the row table grows by
 * doubling, and rows leave from the front under a monotone {@link #released} watermark.
 */
public final class HeldBytes {

    /**
     * The shared empty answer for absent or released rows.
     */
    private static final byte[] NONE = new byte[0];

    /** Replaced wholesale on growth only; readers grab the reference once. */
    private volatile byte[][] data = new byte[256][];

    /** Rows below this are gone and will not come back. */
    private volatile int released;

    /** The held footprint. */
    private long bytes;

    /**
     * The held bytes at {@code row}: the payload, empty once released or out of range.
     *
     * <p>The empty array and not null is the answer, so a caller asking for a row nothing
     * was stored at cannot throw on it.
     */
    public byte[] get(int row) {
        byte[][] d = data;
        return row >= 0 && row < d.length && d[row] != null ? d[row] : NONE;
    }

    /** Stores a row, growing the arrays first if needed. */
    public void put(int row, byte[] b) {
        byte[][] d = data;
        // Storing row 300 into 256 slots grows the table to 600.
        if (row >= d.length) {
            // the doubled length is capped below the largest array a VM will allocate
            d = data = Arrays.copyOf(d, (int) Math.min(Integer.MAX_VALUE - 8L, Math.max(256L, 2L * row)));
        }
        if (d[row] != null) {
            // a re-stored row replaces its bytes - the old payload has to leave the
            // footprint first
            bytes -= d[row].length;
        }
        d[row] = b;
        bytes += b.length;
    }

    /** What the held bytes add up to. */
    public long bytes() {
        return bytes;
    }

    public int released() {
        return released;
    }

    /**
     * Drops played rows that lie before the last keyframe among them, so decoding can
     * still start from that keyframe. If no played row past the watermark is a keyframe,
     * all played rows are dropped.
     *
     * @return true if it released anything
     */
    public boolean release(MediaTrack t) {
        int from = released;
        int n = t.count;
        // end is played capped at count, and never below from, so a played position behind the
        // watermark releases nothing.
        int end = Math.max(from, Math.min(t.played(), n));
        int sync = -1;
        boolean[] key = t.sync;
        // sync ends as the last keyframe index in from up to end, or -1 if there is none.
        for (int i = from; i < end; i++) if (key[i]) sync = i;
        // cut at the last played keyframe; with none among the played rows, cut them all
        int cut = sync > from ? sync : sync < 0 ? end : from;
        // With from 0, played 10 and keyframes at 0, 4 and 7, rows 0 to 6 go and 7 stays. A
        // keyframe only at from gives cut equal to from, so nothing is released.
        if (cut == from) return false;
        byte[][] d = data;
        for (int i = from; i < cut; i++) {
            if (d[i] != null) bytes -= d[i].length;
            d[i] = null;
        }
        // The watermark only moves forward, to cut.
        released = cut;
        return true;
    }

    /**
     * Moves the played position back to just before the keyframe at or before
     * {@code nanos}, if that is behind where it is now.
     */
    public void rewind(MediaTrack t, long nanos) {
        // s is the track's keyframe row for nanos, never below the watermark; played is set to one
        // before it, and only when that moves played back.
        int s = Math.max(t.syncAtOrBefore(nanos), released);
        if (s < t.played()) {
            t.played(s - 1);
        }
    }

    /** Forgets every row and resets the watermark and footprint. */
    public void clear() {
        // A fresh 256-slot table replaces the old one rather than the old one being emptied.
        data = new byte[256][];
        released = 0;
        bytes = 0;
    }
}
