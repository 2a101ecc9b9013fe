package com.callaza.soundstage.api.receiver;

/**
 * What started a track on a receiver.
 */
public enum StartCause {
    /** A player started it. */
    PLAYER,
    /** Started what was next in the queue. */
    NEXT,
    /** Restored. */
    RESTORE,
    /** Shared. */
    SHARE,
    /** Started by a broadcast. */
    BROADCAST,
    /** Started by an add-on. */
    ADDON
}
