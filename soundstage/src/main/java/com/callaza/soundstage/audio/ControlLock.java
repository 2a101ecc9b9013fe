/*
 * Maps each speaker control packet action to the receiver right that a lock checks for it. Queuing
 * needs ADD, toggling the lock needs LOCK, sync requests need no right, and every other action
 * needs CONTROL; applies is true exactly when some right is needed.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.api.receiver.Action;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

/**
 * Which right a lock checks for each speaker control action.
 */
public final class ControlLock {

    private ControlLock() {
    }

    public static boolean applies(SpeakerControlC2SPacket.Action action) {
        return action(action) != null;
    }

    /**
     * The right an action needs, or {@code null} for the actions a lock never
     * applies to.
     */
    public static Action action(SpeakerControlC2SPacket.Action action) {
        return switch (action) {
            case QUEUE, QUEUE_FOUND -> Action.ADD;
            case TOGGLE_LOCK -> Action.LOCK;
            case REQUEST_SYNC, CLOSE_SYNC -> null;
            // Because this is the default branch, any action not named above falls under CONTROL.
            default -> Action.CONTROL;
        };
    }
}
