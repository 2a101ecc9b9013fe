/*
 * Loader-neutral client tick channels, fired before and after each client tick.
 */
package dev.calbevel.armalib.platform.client.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.client.Minecraft;

/**
 * Client tick events.
 */
public final class ClientTickEvents {

    /** At the start of each client tick. */
    public static final Event<Tick> PRE = Event.create("client tick start");
    /** At the end of each client tick. */
    public static final Event<Tick> POST = Event.create("client tick end");

    private ClientTickEvents() {
    }

    /** A client tick listener. */
    @FunctionalInterface
    public interface Tick {
        void tick(Minecraft client);
    }
}
