package com.callaza.soundstage.api.receiver;

import java.util.UUID;

/**
 * Receiver and playback events. Every hook defaults to no-op; override just what you care about.
 */
public interface ReceiverListener {

    /** A receiver loaded. */
    default void loaded(Receiver receiver) { }

    /** A receiver unloaded. */
    default void unloaded(Receiver receiver) { }

    /** A player placed a new receiver. */
    default void placed(Receiver receiver, UUID placedBy) { }

    /** A receiver was removed. */
    default void removed(Receiver receiver) { }

    /** A track joined the queue. */
    default void queued(Receiver receiver, QueuedTrack entry) { }

    /** A track started. */
    default void started(Receiver receiver, Track track, StartCause cause) { }

    /** Playback paused. */
    default void paused(Receiver receiver, Track track) { }

    /** Playback resumed. */
    default void resumed(Receiver receiver, Track track) { }

    /** A track ended. */
    default void ended(Receiver receiver, Track track, EndReason reason) { }
}
