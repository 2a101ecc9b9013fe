/*
 * Loader-neutral player connection channels: a player whose join was accepted, and the leave of
 * such a player. The loader glue fires them.
 */
package dev.calbevel.armalib.platform.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.server.level.ServerPlayer;

/**
 * Player join and leave events on the server.
 */
public final class PlayerEvents {

    /** A player joined and has every required channel. */
    public static final Event<Connection> JOIN = Event.create("player join");
    /** A player who had joined left. */
    public static final Event<Connection> LEAVE = Event.create("player leave");

    private PlayerEvents() {
    }

    /** A join or leave listener. */
    @FunctionalInterface
    public interface Connection {
        void on(ServerPlayer player);
    }
}
