package com.callaza.soundstage.api.receiver;

import java.util.UUID;

/**
 * Tells whether one specific player is muted on a receiver.
 */
@FunctionalInterface
public interface ListenerMute {

    /** @return {@code true} when {@code player} is muted on {@code receiver}. */
    boolean muted(ReceiverKey receiver, UUID player);
}
