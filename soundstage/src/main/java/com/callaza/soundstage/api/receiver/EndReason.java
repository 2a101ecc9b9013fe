package com.callaza.soundstage.api.receiver;

/** Why a track stopped on a receiver. */
public enum EndReason {
    /** Ran to its end. */
    FINISHED,
    /** Skipped past. */
    SKIPPED,
    /** Stopped without a replacement. */
    STOPPED,
    /** Swapped out for another track. */
    REPLACED,
    /** Failed. */
    FAILED,
    /** The receiver unloaded. */
    UNLOADED
}
