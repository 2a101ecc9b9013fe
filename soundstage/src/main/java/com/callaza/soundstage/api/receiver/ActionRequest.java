/*
 * Holds the immutable context for one ActionGate check: who acts, which action, at which key, and
 * the live receiver if one already exists. The constructor throws NullPointerException for a null
 * player, action or key, but accepts a null receiver.
 */
package com.callaza.soundstage.api.receiver;

import java.util.Objects;
import java.util.UUID;

/** The action context handed to an {@link ActionGate}. */
public final class ActionRequest {

    private final UUID player;
    private final Action action;
    private final ReceiverKey key;
    /** The receiver, or {@code null} when about to be created. */
    private final Receiver receiver;

    public ActionRequest(UUID player, Action action, ReceiverKey key, Receiver receiver) {
        this.player = Objects.requireNonNull(player, "player");
        this.action = Objects.requireNonNull(action, "action");
        this.key = Objects.requireNonNull(key, "key");
        // Left unchecked so a gate can judge an action on a receiver that has not been created
        // yet.
        this.receiver = receiver;
    }

    /** The player asking. */
    public UUID player() { return player; }

    /** What they're trying to do. */
    public Action action() { return action; }

    /** Where. */
    public ReceiverKey key() { return key; }

    /** The receiver in question, or {@code null} if about to be created. */
    public Receiver receiver() { return receiver; }
}
