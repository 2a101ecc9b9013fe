/*
 * A ring of the last frames of a speaker's trace (cone excursion or level), each frame 16
 * sub-samples of one 20 ms sequence. The writer records whole frames; readers (the renderer) read
 * without a lock, so each slot holds its sequence with its values and a slot overwritten by a newer
 * sequence reads as missing. sample reads a fractional sequence position, interpolating between
 * sub-samples and across into the next frame; peak is the largest value over the last frames.
 */
package com.callaza.soundstage.core;

import java.util.concurrent.atomic.AtomicReferenceArray;

/** The recent frames of one trace. */
public final class TraceBuffer {

    /** Sub-samples in one frame. */
    public static final int PER_FRAME = 16;

    private record Slot(long sequence, float[] values) {}

    private final AtomicReferenceArray<Slot> slots;
    private volatile long highest = -1;
    private volatile long first = 0;

    /** A buffer that keeps the last {@code frames} frames. */
    public TraceBuffer(int frames) {
        slots = new AtomicReferenceArray<>(Math.max(1, frames));
    }

    /** Records the frame of {@code sequence} (its first PER_FRAME values). */
    public synchronized void record(long sequence, float[] values) {
        if (sequence < 0) return;
        float[] copy = new float[PER_FRAME];
        System.arraycopy(values, 0, copy, 0, Math.min(PER_FRAME, values.length));
        if (highest < 0) first = sequence;
        slots.set(Math.floorMod(sequence, slots.length()), new Slot(sequence, copy));
        if (sequence > highest) highest = sequence;
        if (sequence < first) first = sequence;
    }

    /** The frame of {@code sequence}, or null when it is not held. */
    public float[] frame(long sequence) {
        if (sequence < 0) return null;
        Slot slot = slots.get(Math.floorMod(sequence, slots.length()));
        return slot != null && slot.sequence == sequence ? slot.values : null;
    }

    /** The newest sequence recorded, -1 while empty. */
    public long highestSequence() {
        return highest;
    }

    /** The oldest sequence still held. */
    public long lowestSequence() {
        return Math.max(first, highest - slots.length() + 1);
    }

    /** The value at fractional sequence {@code position}; 0 where nothing is held. */
    public float sample(double position) {
        if (!(position >= 0)) return 0f;
        long sequence = (long) Math.floor(position);
        float[] at = frame(sequence);
        if (at == null) return 0f;
        double within = (position - sequence) * PER_FRAME;
        int index = Math.min(PER_FRAME - 1, (int) Math.floor(within));
        double blend = within - index;
        float[] after = index + 1 < PER_FRAME ? at : frame(sequence + 1);
        if (after == null) return at[index];
        float b = after[index + 1 < PER_FRAME ? index + 1 : 0];
        return (float) (at[index] + (b - at[index]) * blend);
    }

    /** The largest value over the {@code framesBack} frames ending at {@code position}; 0 where nothing is held. */
    public float peak(double position, int framesBack) {
        if (!(position >= 0)) return 0f;
        long last = (long) Math.floor(position);
        float peak = 0f;
        for (long s = last - Math.max(1, framesBack) + 1; s <= last; s++) {
            float[] values = frame(s);
            if (values == null) continue;
            for (float v : values) peak = Math.max(peak, v);
        }
        return peak;
    }

    /** Forgets every frame. */
    public synchronized void clear() {
        for (int i = 0; i < slots.length(); i++) slots.set(i, null);
        highest = -1;
        first = 0;
    }
}
