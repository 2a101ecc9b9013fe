/*
 * Three static rules used when audio resumes: due decides whether to rebuild, resumeFloor picks
 * the sequence to rebuild from, and ready counts the parts available from that floor. They share
 * ReceiverContact.FRAME_NANOS as the length of one part.
 */
package com.callaza.soundstage.core;

/// Deciding whether a receiver can start again at the part now arriving, kept apart from the
/// sockets so the rule can be tested.
public final class ReceiverRestart {

    /// A starvation long enough to rebuild regardless of the lead.
    public static final long REBUILD_STARVED_MILLIS = 1_000;

    /// The smallest starvation that may rebuild, when the recommended lead has grown enough.
    public static final long MIN_STARVED_MILLIS = 60;

    /// How far the recommended lead must exceed the current one before a short starvation
    /// rebuilds.
    public static final int MIN_LEAD_GROWTH_FRAMES = 5;

    private ReceiverRestart() {}

    /// Whether a receiver should be rebuilt from `leadFrames` before the part that has just arrived
    /// after a `sinceLastNanos` silence.
    public static boolean due(boolean resumedAfterGap, long sinceLastNanos, int leadFrames, long starvedMillis, int recommendedLead) {
        // A silence longer than the whole lead means the buffer has drained. With a lead of 10
        // frames, that is anything over 200 ms.
        if (resumedAfterGap || sinceLastNanos > leadFrames * ReceiverContact.FRAME_NANOS) {
            return true;
        }
        if (starvedMillis >= REBUILD_STARVED_MILLIS) {
            return true;
        }
        // With starvedMillis 80 and leadFrames 10, a recommended lead of 15 rebuilds and one of 14
        // does not.
        return starvedMillis >= MIN_STARVED_MILLIS && recommendedLead >= leadFrames + MIN_LEAD_GROWTH_FRAMES;
    }

    /// The floor to resume from: the played position when it lies above the floor and within the
    /// lead past the highest part, otherwise the floor itself. A zero sequence keeps the floor.
    public static long resumeFloor(long sequence, long played, long floor, long highest, int leadFrames) {
        // With floor 100, highest 120 and lead 10, a played position of 125 is kept, while 131 or
        // 90 falls back to 100.
        return sequence != 0 && played > floor && played <= highest + leadFrames ? played : floor;
    }

    /// How many parts are ready: those from the floor to the highest when the floor is at or above
    /// the lowest held, otherwise everything held.
    public static long ready(long floor, long lowest, long highest, int held) {
        // With lowest 90, floor 100 and highest 120, this counts 21 parts. A floor of 80, below
        // what is held, answers held instead.
        return floor >= lowest ? highest - floor + 1 : held;
    }
}
