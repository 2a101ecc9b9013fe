/*
 * Carries the result of `LiveAudio.start`: an outcome, plus the share when it started. Refusals
 * always come from `refused`, which leaves the share null.
 */
package com.callaza.soundstage.api;

/**
 * The outcome of trying to start a {@link LiveAudio} share, and the share itself when it worked.
 *
 * @param outcome what happened
 * @param share   the running share when {@code outcome} is {@code STARTED}, otherwise {@code null}
 */
public record LiveStart(Outcome outcome, LiveShare share) {
    /** Why a start did not happen, or that it did. */
    public enum Outcome {
        /** The share started. */
        STARTED,
        /** Live audio is not available. */
        UNAVAILABLE,
        /** The receiver is out of range. */
        OUT_OF_RANGE,
        /** There is no receiver there. */
        NO_RECEIVER,
        /** The receiver is locked. */
        LOCKED,
        /** Another share is already playing on this receiver. */
        BUSY
    }

    /** @return whether a share is running: the outcome started and there is a share to end */
    public boolean started() {
        // Both conditions must hold. For example, STARTED with a null share gives false, so a
        // caller never gets a share it cannot end.
        return outcome == Outcome.STARTED && share != null;
    }

    /**
     * A refusal, for anything that did not start.
     *
     * @param outcome why it did not happen
     */
    public static LiveStart refused(Outcome outcome) {
        // The share is always null here, whatever outcome is given, so `started()` is false even
        // if STARTED is passed.
        return new LiveStart(outcome, null);
    }
}
