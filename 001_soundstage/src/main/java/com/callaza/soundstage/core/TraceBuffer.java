/*
 * A ring of traced frames, one array of sub-samples per ring sequence, keeping the newest frames up
 * to its capacity. Positions are fractional sequences: sequence 10.5 lies half-way through frame 10.
 */
package com.callaza.soundstage.core;

/** Per-frame traces (cone excursion, level) read at fractional sequences. */
public final class TraceBuffer {

    private final float[][] frames;
    private final long[] sequences;
    private long lowest = Long.MIN_VALUE;
    private long highest = Long.MIN_VALUE;

    public TraceBuffer(int capacity) {
        this.frames = new float[capacity][];
        this.sequences = new long[capacity];
    }

    /** Stores the trace of {@code sequence}, dropping frames that fall out of the ring. */
    public synchronized void record(long sequence, float[] trace) {
        int slot = slot(sequence);
        frames[slot] = trace;
        sequences[slot] = sequence;
        if (highest == Long.MIN_VALUE || sequence > highest) highest = sequence;
        long floor = highest - frames.length + 1;
        if (lowest == Long.MIN_VALUE || sequence < lowest) lowest = sequence;
        if (lowest < floor) lowest = floor;
    }

    /** The trace recorded for {@code sequence}, or null when it is missing or was overwritten. */
    public synchronized float[] frame(long sequence) {
        if (highest == Long.MIN_VALUE || sequence < lowest || sequence > highest) return null;
        int slot = slot(sequence);
        float[] trace = frames[slot];
        return trace != null && sequences[slot] == sequence && trace.length > 0 ? trace : null;
    }

    /** The value at a fractional sequence, interpolated between sub-samples; 0 where nothing is traced. */
    public float sample(double sequence) {
        if (Double.isNaN(sequence)) return 0f;
        long at = (long) Math.floor(sequence);
        float[] trace = frame(at);
        if (trace == null) return 0f;
        double within = (sequence - at) * trace.length;
        int index = Math.min(trace.length - 1, (int) within);
        double blend = within - index;
        float a = trace[index];
        float b;
        if (index + 1 < trace.length) {
            b = trace[index + 1];
        } else {
            float[] next = frame(at + 1);
            b = next != null ? next[0] : a;
        }
        return (float) (a + (b - a) * blend);
    }

    /** The largest value over the {@code framesBack} frames ending at {@code sequence}. */
    public float peak(double sequence, int framesBack) {
        long last = (long) Math.floor(sequence);
        float peak = 0f;
        for (long s = last - Math.max(0, framesBack - 1); s <= last; s++) {
            float[] trace = frame(s);
            if (trace == null) continue;
            for (float v : trace) peak = Math.max(peak, v);
        }
        return peak;
    }

    /** The oldest sequence still held, or Long.MIN_VALUE when empty. */
    public synchronized long lowestSequence() {
        return lowest;
    }

    /** The newest sequence recorded, or Long.MIN_VALUE when empty. */
    public synchronized long highestSequence() {
        return highest;
    }

    public synchronized void clear() {
        java.util.Arrays.fill(frames, null);
        lowest = Long.MIN_VALUE;
        highest = Long.MIN_VALUE;
    }

    private int slot(long sequence) {
        return (int) Math.floorMod(sequence, (long) frames.length);
    }
}
