/*
 * Handles payloads whose catalog entry asks for its receiver to run on the network thread,
 * dispatching them straight away. The boolean result tells the caller whether the payload was
 * taken here; false means no matching NETWORK entry, and nothing was dispatched.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.network.Network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Routes packets whose receiver the catalog declared to run on the
 * {@link HandlerThread#NETWORK network thread}.
 */
public final class NetworkThreadPayloads {

    private NetworkThreadPayloads() {}

    /** Dispatches {@code payload} to ArmaLib only when its receiver declared {@code NETWORK}. */
    public static boolean toServer(CustomPacketPayload payload, ServerPlayer player) {
        // A null entry means this payload is not a server-bound NETWORK one, so nothing is
        // dispatched.
        final PayloadCatalog.Entry entry = networkEntry(payload, PayloadDirection.TO_SERVER);
        if (entry == null) {
            return false;
        }
        Network.dispatchToServer(entry, payload, player);
        return true;
    }

    /** Client-side counterpart. */
    public static boolean toClient(CustomPacketPayload payload) {
        final PayloadCatalog.Entry entry = networkEntry(payload, PayloadDirection.TO_CLIENT);
        if (entry == null) {
            return false;
        }
        ClientNetwork.dispatch(entry, payload);
        return true;
    }

    /** @return the declared entry only when both its thread and direction match the receiver. */
    private static PayloadCatalog.Entry networkEntry(
            CustomPacketPayload payload, PayloadDirection direction) {
        // The catalog is searched by the payload's own type.
        final PayloadCatalog.Entry entry = Network.catalog().findByType(payload.type());
        // All four checks must pass. For example, a TO_CLIENT entry seen by toServer yields null
        // and toServer returns false. The last check requires the catalog's type to be the same
        // object as the payload's type, not merely equal.
        if (entry == null || entry.thread() != HandlerThread.NETWORK
                || entry.direction() != direction || entry.type() != payload.type()) {
            return null;
        }
        return entry;
    }
}
