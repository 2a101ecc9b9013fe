/*
 * Holds encoded video units in arrival order and hands them to a decoder so that decoding always
 * begins at a keyframe. After creation or clear, offer refuses deltas into an empty queue and next
 * discards leading deltas; once next has reached a keyframe, every unit flows through in order.
 * skipAhead lets a lagging player jump to the newest keyframe the clock has passed, carrying
 * forward any codec configuration from the skipped units. behindMillis reports the lag that
 * skipAhead compares against.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.VideoDecoderConfig;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * The queue of encoded video units waiting for the decoder. Units are plain Java data.
 *
 * <p>A stream recovers only at a keyframe, so {@link #next} never offers a frame until a keyframe has been seen since
 * the queue was created or last cleared.
 */
final class VideoUnitQueue {

    /**
     * A unit's config may be null; dropFirst treats a non-null config as one that must not be lost
     * when its unit is skipped.
     */
    record Unit(long ptsMillis, EncodedChunk chunk, VideoDecoderConfig config) {

        /** Whether this unit starts a decodable run of the stream by itself. */
        boolean keyframe() {
            return chunk.key();
        }
    }

    private final ArrayDeque<Unit> units = new ArrayDeque<>();

    /** No keyframe has reached the head since creation or the last {@link #clear}. */
    private boolean awaitingKeyframe = true;

    /** Queues a frame. While a keyframe is awaited, an empty queue is opened only by a keyframe. */
    void offer(Unit unit) {
        // Until next has reached a keyframe, a delta arriving into an empty queue could never be
        // decoded, so it is dropped; once a unit is queued, later deltas are accepted behind it.
        if (awaitingKeyframe && units.isEmpty() && !unit.keyframe()) {
            return;
        }
        units.addLast(unit);
    }

    /** The next frame the decoder may be given, or null while the queue has nothing decodable. */
    Unit next() {
        // dropUntilKeyframe does work only while a keyframe is awaited; pollFirst returns null on
        // an empty queue.
        dropUntilKeyframe();
        return units.pollFirst();
    }

    /** Empties the queue; the next frame must be a keyframe. */
    void clear() {
        units.clear();
        awaitingKeyframe = true;
    }

    /**
     * Drops every frame older than the latest keyframe the clock has reached. Returns how many were dropped, zero
     * while the oldest frame is no more than {@code behindMillis} behind the clock.
     */
    int skipAhead(double clockMillis, long behindMillis) {
        Unit head = units.peekFirst();
        // Example: with clock 1000 and behindMillis 100, a head at 950 returns 0, while a head at
        // 500 is 500 behind and goes on to the scan.
        if (head == null || clockMillis - head.ptsMillis() <= behindMillis) {
            return 0;
        }

        // The latest keyframe the clock has reached is the frame the decoder can pick up on.
        int target = 0;
        // target stays 0 when no keyframe at or before the clock lies past the head, so nothing is
        // dropped. Example: clock 1000 with pts 500K, 600, 700K, 800, 1200K gives target 2,
        // dropping 500 and 600 and leaving 700 at the head; 1200 is ahead of the clock and does
        // not count.
        int at = 0;
        for (Unit unit : units) {
            if (unit.keyframe() && unit.ptsMillis() <= clockMillis) {
                target = at;
            }
            at++;
        }
        dropFirst(target);
        return target;
    }

    /** Milliseconds the oldest queued frame is behind the clock; zero when empty or not behind. */
    double behindMillis(double clockMillis) {
        Unit head = units.peekFirst();
        return head == null ? 0.0 : Math.max(0.0, clockMillis - head.ptsMillis());
    }

    boolean isEmpty() {
        return units.isEmpty();
    }

    int size() {
        return units.size();
    }

    /**
     * Drops the first {@code count} units. The last codec configuration among them is carried onto the unit the queue
     * now leads with, unless that unit has its own.
     */
    private void dropFirst(int count) {
        // setup keeps the latest non-null config among the dropped units, so the decoder still
        // gets the configuration that applied to frames it skips.
        VideoDecoderConfig setup = null;
        for (int i = 0; i < count; i++) {
            Unit unit = units.pollFirst();
            if (unit.config() != null) {
                setup = unit.config();
            }
        }

        // next is never null while setup is set: count is the index of a queued unit, so that unit
        // is left at the head. Because the record is immutable, the head is replaced by a copy
        // carrying setup.
        Unit next = units.peekFirst();
        if (setup != null && next.config() == null) {
            units.pollFirst();
            units.addFirst(new Unit(next.ptsMillis(), next.chunk(), setup));
        }
    }

    /** Discards leading delta frames until the head is a keyframe, or the queue is empty. */
    private void dropUntilKeyframe() {
        if (!awaitingKeyframe) {
            return;
        }
        while (!units.isEmpty() && !units.peekFirst().keyframe()) {
            units.pollFirst();
        }
        if (!units.isEmpty()) {
            // The keyframe at the head is kept; decoding can start from it.
            awaitingKeyframe = false;
        }
    }
}
