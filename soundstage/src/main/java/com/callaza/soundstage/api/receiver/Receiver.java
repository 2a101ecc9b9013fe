/*
 * Exposes one receiver's state and its transport controls. The state covers identity, ownership,
 * lock and load status, the current track, the queue and current hearers. The controls cover stop,
 * pause, resume, skip, clearing the queue and removing one entry by its QueuedTrack id. Every
 * mutating call except resume takes a reason string alongside the action.
 */
package com.callaza.soundstage.api.receiver;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A live handle to one receiver. Obtained from {@link Receivers#at}.
 */
public interface Receiver {

    /**
     * The same key that where() returns; it identifies this receiver to Receivers.at and
     * Selection.contains.
     */
    ReceiverKey key();

    /** Alias for {@link #key()}. */
    default ReceiverKey where() { return key(); }

    /** Whether this is a party box. */
    boolean partyBox();

    /** {@code true} while the receiver is loaded. */
    boolean loaded();

    /** The owner. */
    UUID owner();

    /** Whether the receiver is locked. */
    boolean locked();

    /** Current transport state. */
    Playback playback();

    /** Playing track. */
    Track playing();

    /** Upcoming tracks, in order. */
    List<QueuedTrack> queue();

    /** Players currently hearing it. */
    Set<UUID> hearers();

    /** The broadcast playing here, if any. */
    Broadcast broadcast();

    void stop(String reason);

    void pause(String reason);

    void resume();

    void skip(String reason);

    void clearQueue(String reason);

    /** Removes a queued track by id; {@code true} when found. */
    boolean remove(long queueId, String reason);
}
