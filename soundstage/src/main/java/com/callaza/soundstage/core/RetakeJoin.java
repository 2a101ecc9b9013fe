/*
 * Decides each part's fate from its timecode against the last one sent, keeping counters across
 * calls: parts behind, parts too far ahead, and parts sent. take answers SEND, DROP, JOINED or
 * JUMP. An instance carries this state between calls, so each instance follows one run of parts.
 */
package com.callaza.soundstage.core;

/// Decides, part by part, whether a fan that took over a retake should send, drop, or jump.
public final class RetakeJoin {

    /// The length of one part.
    static final long FRAME_MILLIS = 20;

    /// How many parts too far ahead are dropped before jumping.
    static final int STRAY_FRAMES = 5;

    /// How many parts are sent before joining, and how many parts behind are dropped before
    /// jumping.
    static final int HELD_FRAMES = 150;

    /// How far past one part a step may reach before it counts as too far ahead.
    private final long jumpMillis;
    private boolean restarted;
    /**
     * Counted over the instance's whole life and never reset by an in-step part.
     */
    private int ahead, behind;
    private int sent;

    /// What a part should do. `JUMP` means give up dropping and let the receiver jump.
    public enum Take { SEND, DROP, JOINED, JUMP }

    public RetakeJoin(long jumpMillis) {
        this.jumpMillis = jumpMillis;
    }

    /// What to do with a part at `timecodeMillis`, given the last one sent at `lastSentMillis`.
    public Take take(long lastSentMillis, long timecodeMillis) {
        long step = timecodeMillis - lastSentMillis;
        if (step <= 0) {
            // A part at or behind what was sent: once seen, sending stops for good.
            restarted = true;
            return ++behind > HELD_FRAMES ? Take.JUMP : Take.DROP;
        }
        // With jumpMillis 40, a step of up to 60 ms is in step. A 61 ms step is dropped, and the
        // sixth such part answers JUMP.
        if (step > RetakeJoin.FRAME_MILLIS + jumpMillis) {
            return ++ahead > STRAY_FRAMES ? Take.JUMP : Take.DROP;
        }
        // The first 150 in-step parts are SEND and later ones JOINED. Once any part has come at or
        // behind, every in-step part is JOINED, and the short-circuit stops sent from counting.
        return !restarted && ++sent <= HELD_FRAMES ? Take.SEND : Take.JOINED;
    }
}
