package com.callaza.soundstage.api.receiver;

import java.util.List;
import java.util.UUID;

/**
 * Context for an add-on-registered command (see {@link AddonCommand}).
 */
public interface CommandContext {

    /** Args after the command name; empty if none. */
    List<String> args();

    /** Whoever ran it. */
    UUID player();

    /** Sender's display name. */
    String senderName();

    /** Reply to the sender. */
    void reply(String msg);
}
