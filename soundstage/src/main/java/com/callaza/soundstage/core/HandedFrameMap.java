/*
 * Mirrors the buffers a speaker's stream has queued on its sound source, frame by frame: each 960
 * sample frame written into a buffer is recorded with the group frame (line position) it stands at,
 * and each buffer handed to the engine closes the frames written since the last. Offsets that the
 * engine reports within its queue are turned into group samples here, and group samples back into
 * queue offsets; buffers leave the mirror as the engine unqueues them.
 */
package com.callaza.soundstage.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** The frames queued on one source, in queue order. */
public final class HandedFrameMap {

    private static final int FRAME = 960;

    /** One frame in a buffer: its group frame and the delay it was played with. */
    private record Entry(long groupFrame, long delay) {
    }

    private final ArrayDeque<List<Entry>> buffers = new ArrayDeque<>();
    private List<Entry> open = new ArrayList<>();
    private long heldGroupFrame = Long.MIN_VALUE;
    private long heldDelay;
    private long lastGroupFrame = Long.MIN_VALUE;
    private double located = Double.NaN;
    private long locatedDelay;

    /** A rendered frame was taken into the hold, for ring sequence {@code sequence} at {@code groupFrame}. */
    public synchronized void hold(long sequence, long groupFrame) {
        heldGroupFrame = groupFrame;
        heldDelay = groupFrame - sequence;
    }

    /** The held frame was written into the open buffer. */
    public synchronized void produceHeld() {
        add(new Entry(heldGroupFrame, heldDelay));
    }

    /**
     * A filler frame was written at line position {@code line}. One that takes a slot stands for that
     * line's frame; one that waits stands before it.
     */
    public synchronized void produceFiller(long line, boolean consumesSlot) {
        add(new Entry(consumesSlot ? line : line - 1, 0));
    }

    private void add(Entry entry) {
        open.add(entry);
        lastGroupFrame = entry.groupFrame();
    }

    /** A buffer of {@code samples} samples was handed; false when the written frames do not fill it. */
    public synchronized boolean handed(int samples) {
        List<Entry> frames = open;
        open = new ArrayList<>();
        if (samples == 0 && frames.isEmpty()) return true;
        buffers.add(frames);
        return frames.size() * FRAME == samples;
    }

    /** Buffers handed and not yet unqueued. */
    public synchronized int queuedBuffers() {
        return buffers.size();
    }

    /** The engine unqueued {@code count} buffers; false when the mirror holds fewer. */
    public synchronized boolean retired(int count) {
        if (count > buffers.size()) {
            buffers.clear();
            return false;
        }
        for (int i = 0; i < count; i++) buffers.poll();
        return true;
    }

    /** Samples queued after the buffer that is playing. */
    public synchronized long samplesBeyondHead() {
        long samples = 0;
        boolean head = true;
        for (List<Entry> buffer : buffers) {
            if (!head) samples += (long) buffer.size() * FRAME;
            head = false;
        }
        return samples;
    }

    /** Finds the group sample at a sample offset in the queue; false when the offset lies outside. */
    public synchronized boolean locate(double queueOffset) {
        if (!(queueOffset >= 0)) return false;
        long index = (long) Math.floor(queueOffset / FRAME);
        for (List<Entry> buffer : buffers) {
            if (index < buffer.size()) {
                Entry entry = buffer.get((int) index);
                located = entry.groupFrame() * (double) FRAME + (queueOffset - Math.floor(queueOffset / FRAME) * FRAME);
                locatedDelay = entry.delay();
                return true;
            }
            index -= buffer.size();
        }
        return false;
    }

    /** The group sample the last successful locate found. */
    public synchronized double locatedGroupSample() {
        return located;
    }

    /** The delay, in frames, the last located frame was played with. */
    public synchronized long heardDelays() {
        return locatedDelay;
    }

    /** The queue offset at which a group sample plays, or NaN when no queued frame holds it. */
    public synchronized double queueOffsetOf(double groupSample) {
        long offset = 0;
        for (List<Entry> buffer : buffers) {
            for (Entry entry : buffer) {
                double into = groupSample - entry.groupFrame() * (double) FRAME;
                if (into >= 0 && into < FRAME) return offset + into;
                offset += FRAME;
            }
        }
        return Double.NaN;
    }

    /** The group sample just past the last frame written, or NaN before any. */
    public synchronized double handedEndSample() {
        return lastGroupFrame == Long.MIN_VALUE ? Double.NaN : (lastGroupFrame + 1) * (double) FRAME;
    }
}
