/*
 * Loader-neutral server lifecycle channels. The loader glue fires them as the server starts,
 * has started, is stopping and has stopped; each listener receives the server.
 */
package dev.calbevel.armalib.platform.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.server.MinecraftServer;

/**
 * Server lifecycle events.
 */
public final class LifecycleEvents {

    /** Before the server loads its levels. */
    public static final Event<Server> SERVER_STARTING = Event.create("server starting");
    /** Once the server runs. */
    public static final Event<Server> SERVER_STARTED = Event.create("server started");
    /** When the server begins to stop. */
    public static final Event<Server> SERVER_STOPPING = Event.create("server stopping");
    /** Once the server has stopped. */
    public static final Event<Server> SERVER_STOPPED = Event.create("server stopped");

    private LifecycleEvents() {
    }

    /** A lifecycle listener. */
    @FunctionalInterface
    public interface Server {
        void on(MinecraftServer server);
    }
}
