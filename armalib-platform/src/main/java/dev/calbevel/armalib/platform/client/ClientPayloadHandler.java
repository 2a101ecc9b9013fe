/*
 * Handles one kind of payload the server sent.
 */
package dev.calbevel.armalib.platform.client;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A client-side payload handler.
 */
@FunctionalInterface
public interface ClientPayloadHandler<T extends CustomPacketPayload> {

    /** Handles {@code payload}, on the thread its declaration named. */
    void handle(T payload, ClientPayloadContext context);
}
