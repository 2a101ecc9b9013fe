/*
 * What a client-side payload handler is given: the client, its player, the thread it runs on, and
 * a way to run work on the client thread.
 */
package dev.calbevel.armalib.platform.client;

import dev.calbevel.armalib.core.network.HandlerThread;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The context of a received payload on the client.
 */
public interface ClientPayloadContext {

    /** The client. */
    Minecraft client();

    /** The local player, or null when no world is loaded. */
    LocalPlayer player();

    /** The thread the handler runs on. */
    HandlerThread thread();

    /** Runs {@code task} on the client thread: at once when already there. */
    void queue(Runnable task);
}
