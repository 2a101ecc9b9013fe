/*
 * What a server-side payload handler is given: the sender, the server, the thread it runs on, and
 * a way to run work on the server thread.
 */
package dev.calbevel.armalib.platform.network;

import dev.calbevel.armalib.core.network.HandlerThread;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The context of a received payload on the server.
 */
public interface ServerPayloadContext {

    /** The player who sent it. */
    ServerPlayer player();

    /** The server. */
    MinecraftServer server();

    /** The thread the handler runs on. */
    HandlerThread thread();

    /** Runs {@code task} on the server thread: at once when already there. */
    void queue(Runnable task);
}
