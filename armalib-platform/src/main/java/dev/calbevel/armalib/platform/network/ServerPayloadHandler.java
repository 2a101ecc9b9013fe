/*
 * Handles one kind of payload a client sent.
 */
package dev.calbevel.armalib.platform.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A server-side payload handler.
 */
@FunctionalInterface
public interface ServerPayloadHandler<T extends CustomPacketPayload> {

    /** Handles {@code payload}, on the thread its declaration named. */
    void handle(T payload, ServerPayloadContext context);
}
