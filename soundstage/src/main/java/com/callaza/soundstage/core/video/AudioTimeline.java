/*
 * Keeps a short piecewise-linear map from audio frame sequence numbers to track time. record()
 * takes pairs in arrival order, extends the newest segment or starts a new one, and trims segments
 * behind the retention window. trackMillisAt() reads back through the newest segment that starts
 * at or before the asked sequence. Both are synchronized, so one thread can record while another
 * reads.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;

/**
 * Maps audio frame sequences to track time.
 *
 * <p>Each run of frames whose timecodes advance by one frame per sequence is a
 * segment; a timecode that breaks from its segment's extrapolation starts a new
 * one, and a sequence going backwards discards all segments.</p>
 */
public final class AudioTimeline {
    /** One frame. */
    public static final double FRAME_MILLIS = 20.0;
    private static final int SAMPLE_RATE = 48_000;
    public static final int LOOKAHEAD_SAMPLES = 312;
    /** Subtracted from every mapped time. */
    public static final double CODEC_DELAY_MILLIS = 6.5;

    /** A timecode further than this from its segment's extrapolation starts a new segment. */
    static final long BREAK_TOLERANCE_MILLIS = 30;
    /** How many frames behind the newest one stay queryable. */
    static final long RETAINED_FRAMES = 500;

    private record Segment(long startSequence, long startMillis) {
        double millisAt(final double sequence) {
            return startMillis + (sequence - startSequence) * FRAME_MILLIS;
        }
    }

    private final ArrayDeque<Segment> segments = new ArrayDeque<>();
    private long lastSequence = Long.MIN_VALUE;

    /**
     * Binds a timecode to the frame it belongs to. Negative timecodes and a
     * repeat of the last sequence are ignored.
     */
    public synchronized void record(final long sequence, final long timecodeMillis) {
        if (timecodeMillis < 0) {
            return;
        }
        // Long.MIN_VALUE marks that nothing has been recorded since creation or clear().
        if (lastSequence != Long.MIN_VALUE) {
            if (sequence == lastSequence) {
                return;
            }
            if (sequence < lastSequence) {
                // A regression starts over; the older segments no longer apply.
                segments.clear();
            }
        }
        final var last = segments.peekLast();
        // Example: a segment starting at sequence 100 at 5,000 ms predicts 5,100 ms for sequence
        // 105; 5,120 stays in it, while 5,200 is 100 ms off and starts a new segment.
        if (last == null || Math.abs(last.millisAt(sequence) - timecodeMillis) > BREAK_TOLERANCE_MILLIS) {
            segments.addLast(new Segment(sequence, timecodeMillis));
        }
        lastSequence = sequence;
        // Keep the newest segment covering the cutoff and all later ones.
        long cutoff = sequence - RETAINED_FRAMES;
        // Example: at sequence 1,000 the cutoff is 500; with segments starting at 0, 400 and 700,
        // the one at 0 goes and the one at 400 stays, since it still covers 500.
        while (segments.size() > 1) {
            final var it = segments.iterator();
            it.next();
            if (it.next().startSequence() <= cutoff) {
                segments.removeFirst();
            } else {
                break;
            }
        }
    }

    /**
     * The track time at a frame sequence, or {@code NaN} when no segment covers it.
     */
    public synchronized double trackMillisAt(final double sequence) {
        final var it = segments.descendingIterator();
        while (it.hasNext()) {
            final var segment = it.next();
            // Segments are in ascending start order, so the first hit walking backwards is the
            // newest that applies; sequences before the oldest retained start give NaN.
            if (segment.startSequence() <= sequence) {
                return segment.millisAt(sequence) - CODEC_DELAY_MILLIS;
            }
        }
        return Double.NaN;
    }

    public synchronized void clear() {
        segments.clear();
        lastSequence = Long.MIN_VALUE;
    }
}
