/*
 * Tracks the current keyframe group's pictures in order, with a byte count for this group and a
 * count shared across groups; add, trim and clear keep both in step. Pictures are added as they
 * arrive, keepFrom trims the front as playback moves, and pictures() hands out a copy for replay.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the pictures of the current keyframe group, starting at its keyframe, so playback can be
 * replayed from there.
 */
public final class KeptGroup {

    /** Over this the group is dropped. */
    public static final long MOST_BYTES = 24L << 20;
    /** When the newest kept picture is further than this behind the position, the group is dropped. */
    public static final long STALE_MILLIS = 2_000;

    public record Picture(long ptsMillis, boolean keyframe, byte[] data) {}

    private final ArrayDeque<Picture> pictures = new ArrayDeque<>();
    private long bytes;
    /**
     * True once a keyframe has started the group. It is false after any drop, and pictures() then
     * returns nothing.
     */
    private boolean valid;
    /** The shared count of kept bytes this group adds to. */
    private final AtomicLong held;
    private final long mostHeld;

    /**
     * @param held the shared count a group's bytes raise
     * @param mostHeld the share's ceiling in bytes
     */
    public KeptGroup(AtomicLong held, long mostHeld) {
        this.held = held;
        this.mostHeld = mostHeld;
    }

    public KeptGroup() {
        this(new AtomicLong(), Long.MAX_VALUE);
    }

    /**
     * Adds a picture. A group is kept only from its keyframe on; a picture after a gap, or one without a
     * keyframe before it, drops the group. Returns false when the picture would exceed a byte limit, in
     * which case the group is dropped.
     */
    public boolean add(long ptsMillis, boolean keyframe, boolean afterGap, byte[] data) {
        // A keyframe in a valid group is appended rather than starting a new group, so the group
        // can span several keyframes until keepFrom trims it.
        if (keyframe) {
            if (!valid)
                clear();
            valid = true;
        } else if (afterGap || !valid) {
            // The picture is skipped without error; true here means no byte limit was hit.
            clear();
            return true;
        }
        // The limits are 24 MiB (25,165,824 bytes) for this group and mostHeld for the shared
        // count.
        if (bytes + data.length > MOST_BYTES
                || held.get() + data.length > mostHeld) {
            clear();
            return false;
        }
        pictures.addLast(new Picture(ptsMillis, keyframe, data));
        bytes += data.length;
        held.addAndGet(data.length);
        return true;
    }

    /**
     * Drops the pictures before the newest keyframe that lies at least {@code behindMillis} behind the
     * position, or the whole group when it is stale.
     */
    public void keepFrom(long positionMillis, long behindMillis) {
        Picture last = pictures.peekLast();
        // With the newest picture at 1000 and the position at 3500, the newest picture is more
        // than 2000 behind, so the whole group is dropped.
        if (last != null && last.ptsMillis() < positionMillis - STALE_MILLIS) {
            clear();
            return;
        }
        int newest = -1;
        int index = 0;
        for (Picture picture : pictures) {
            // The first picture is never chosen. With keyframes at 0, 2000 and 4000, position 5000
            // and behindMillis 1000, the threshold is 4000, so everything before the 4000 keyframe
            // is dropped.
            if (index > 0 && picture.keyframe() && picture.ptsMillis() <= positionMillis - behindMillis)
                newest = index;
            index++;
        }
        for (int i = 0; i < newest; i++) {
            long length = pictures.pollFirst().data().length;
            bytes -= length;
            held.addAndGet(-length);
        }
    }

    /** Whether a keyframe earlier than the newest fed picture starts a replay. */
    public static boolean replayStarts(long ptsMillis, boolean keyframe, long newestFedMillis) {
        return keyframe && ptsMillis < newestFedMillis;
    }

    /** Queued bytes and group bytes are counted once, as the larger of the two. */
    public static long heldOnce(long queuedBytes, long groupBytes) {
        return Math.max(queuedBytes, groupBytes);
    }

    public void clear() {
        pictures.clear();
        // Returns this group's bytes to the shared count before zeroing them.
        held.addAndGet(-bytes);
        bytes = 0;
        valid = false;
    }

    public List<Picture> pictures() {
        return valid ? new ArrayList<>(pictures) : List.of();
    }

    public long bytes() {
        return bytes;
    }
}
