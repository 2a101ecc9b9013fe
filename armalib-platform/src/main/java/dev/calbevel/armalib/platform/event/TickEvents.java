/*
 * Loader-neutral server tick channels, fired before and after each server tick.
 */
package dev.calbevel.armalib.platform.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.server.MinecraftServer;

/**
 * Server tick events.
 */
public final class TickEvents {

    /** At the start of each server tick. */
    public static final Event<ServerTick> SERVER_PRE = Event.create("server tick start");
    /** At the end of each server tick. */
    public static final Event<ServerTick> SERVER_POST = Event.create("server tick end");

    private TickEvents() {
    }

    /** A server tick listener. */
    @FunctionalInterface
    public interface ServerTick {
        void tick(MinecraftServer server);
    }
}
