/*
 * With the queue looping, a track that leaves the player goes back on the end of the queue for the
 * next round, whether it finished, was skipped or was replaced by a play-now; a track that failed
 * is not looped again.
 */
package com.callaza.soundstage.core;

/** When the current track goes back on a looping queue. */
public final class QueueLoopPolicy {

    /** How a track left the player. */
    public enum Transition {
        FINISHED,
        SKIPPED,
        PLAY_NOW,
        FAILED
    }

    private QueueLoopPolicy() {
    }

    public static boolean shouldRequeue(boolean queueLoops, Transition transition) {
        return queueLoops && transition != Transition.FAILED;
    }
}
