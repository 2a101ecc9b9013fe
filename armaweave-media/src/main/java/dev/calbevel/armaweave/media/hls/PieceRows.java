/*
 * Holds one piece's samples as parallel arrays, one row per sample. Each row's offset and size
 * locate that sample's bytes in store. Rows are appended in call order; count says how many are
 * valid, and the arrays may be longer.
 */
package dev.calbevel.armaweave.media.hls;

import java.util.Arrays;

/**
 * One piece's reading as rows in track units: track index, dts, composition offset, duration,
 * key flag, and the sample's bytes at {@code offset} in {@link #store}.
 */
final class PieceRows {
    int count;
    /**
     * Every array starts with room for 64 rows and is always resized together, so one index
     * addresses the same sample in all of them.
     */
    int[] track = new int[64];
    long[] dts = new long[64];
    int[] cts = new int[64];
    int[] duration = new int[64];
    boolean[] key = new boolean[64];
    int[] offset = new int[64];
    int[] size = new int[64];
    byte[] store;

    PieceRows(byte[] store) {
        this.store = store;
    }

    void add(int trackIndex, long dtsUnits, int ctsUnits, int durationUnits, boolean keyframe, int at, int bytes) {
        // Doubles capacity when full, for example from 64 to 128 rows, and keeps the rows already
        // written.
        if (count == track.length) grow(count * 2);
        track[count] = trackIndex;
        dts[count] = dtsUnits;
        cts[count] = ctsUnits;
        duration[count] = durationUnits;
        key[count] = keyframe;
        offset[count] = at;
        size[count] = bytes;
        count++;
    }

    private void grow(int to) {
        track = Arrays.copyOf(track, to);
        dts = Arrays.copyOf(dts, to);
        cts = Arrays.copyOf(cts, to);
        duration = Arrays.copyOf(duration, to);
        key = Arrays.copyOf(key, to);
        offset = Arrays.copyOf(offset, to);
        size = Arrays.copyOf(size, to);
    }
}
