/*
 * The loader-neutral channel fired as the client stops.
 */
package dev.calbevel.armalib.platform.client.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.client.Minecraft;

/**
 * Client lifecycle events.
 */
public final class ClientLifecycleEvents {

    /** When the client begins to stop. */
    public static final Event<Client> STOPPING = Event.create("client stopping");

    private ClientLifecycleEvents() {
    }

    /** A client lifecycle listener. */
    @FunctionalInterface
    public interface Client {
        void on(Minecraft client);
    }
}
