/*
 * Decides for each picture timestamp whether to skip it, take it or take it as a keyframe,
 * tracking the next allowed slot, the last keyframe time and the last taken time.
 */
package com.callaza.soundstage.core.video;

/**
 * <h2>Which pictures of a stream a copy takes.</h2>
 *
 * <p>Pictures are taken at most once per {@link #SPACING_NANOS}, and a keyframe is asked for about
 * every {@link #KEYFRAME_NANOS}. A timestamp that jumps far backwards restarts the schedule.</p>
 */
public final class CopySchedule {

    /** What to do with a picture. */
    public enum Take { SKIP, PICTURE, KEYFRAME }

    /** The spacing between taken pictures: thirty a second. */
    public static final long SPACING_NANOS = 1_000_000_000L / 30;
    /** How long between keyframes. */
    public static final long KEYFRAME_NANOS = 1_900_000_000L;
    /** How early a picture may arrive and still be taken. */
    static final long TOLERANCE_NANOS = 2_000_000;
    /** How far backwards a timestamp may jump before the schedule restarts. */
    static final long BACKWARDS_NANOS = 1_000_000_000;

    private long slotNanos = Long.MIN_VALUE, keyNanos = Long.MIN_VALUE, lastNanos = Long.MIN_VALUE;

    /** Whether the picture at {@code ptsNanos} is skipped, taken, or taken as a keyframe. */
    public Take take (long ptsNanos) {
        if(lastNanos != Long.MIN_VALUE && ptsNanos < lastNanos - BACKWARDS_NANOS) restart();
        // At 60 pictures a second, the picture at 0 sets the slot to 33.3 ms. The one at 16.7 ms
        // is skipped, since 18.7 ms is still early, and the one at 33.3 ms is taken.
        if (slotNanos != Long.MIN_VALUE && ptsNanos + TOLERANCE_NANOS < slotNanos) return Take.SKIP;
        // Advance by one spacing, or start over from this picture if it fell a whole spacing behind.
        slotNanos = slotNanos == Long.MIN_VALUE || ptsNanos - slotNanos >= SPACING_NANOS
                ? ptsNanos + SPACING_NANOS : slotNanos + SPACING_NANOS;
        lastNanos = ptsNanos;
        // A keyframe is due once 1.9 s less the 2 ms tolerance has passed since the last one; the
        // first picture after a restart is always a keyframe.
        if (keyNanos != Long.MIN_VALUE && ptsNanos - keyNanos + TOLERANCE_NANOS < KEYFRAME_NANOS) {
            return Take.PICTURE;
        }
        keyNanos = ptsNanos;
        return Take.KEYFRAME;
    }

    /** Forgets the schedule; the next picture is taken as a keyframe. */
    public void restart() {
        slotNanos = keyNanos = lastNanos = Long.MIN_VALUE;
    }
}
