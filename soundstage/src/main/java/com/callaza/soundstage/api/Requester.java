/*
 * Identifies who asked for playback. The server is represented by a fixed id rather than by null,
 * and isServer is the only check the shown code makes on that id.
 */
package com.callaza.soundstage.api;

import java.util.UUID;

/**
 * Who a playback request is for. A request no player made belongs to the server, identified by {@link #SERVER};
 * a caller asks {@link #isServer} rather than comparing an id.
 *
 * @param player   the player who made the request, or {@code SERVER}
 * @param name     their name
 * @param operator whether they are an operator
 * @param language their language tag, empty when unknown
 */
public record Requester(UUID player, String name, boolean operator, String language) {

    /** The id of a request no player made. */
    public static final UUID SERVER = new UUID(0L, 0L);

    /**
     * A request no player made.
     */
    public static Requester server() {
        // Uses SERVER as the id, so isServer() is true for the result; the empty language means
        // unknown.
        return new Requester(SERVER, "Server", false, "");
    }

    /**
     * Whether no player made this.
     *
     * @return true if it is the server's own
     */
    public boolean isServer() {
        // SERVER is the receiver, so a null player yields false instead of throwing.
        return SERVER.equals(player);
    }
}
