/*
 * Client-side half of the payload system. It attaches handlers to entries in the shared Network
 * catalog, guards sends to the server and dispatches payloads that arrive. handle must run before
 * payloads of a type arrive, because dispatch with no handler only logs a one-time warning and
 * drops the payload. A send first checks the catalog entry for the TO_SERVER direction, then asks
 * the client service whether the server accepts the type. Handlers get a Context whose queue runs
 * tasks on the client thread.
 */
package dev.calbevel.armalib.platform.client;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.ArmaLib;
import dev.calbevel.armalib.platform.impl.ClientServicesHolder;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.platform.network.Payload;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client-side payload handling and send guarding.
 */
public final class ClientNetwork {

    /** Payload ids already warned about for lacking a client handler, so each is warned once. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private ClientNetwork() {}

    /** Handle arrivals of {@code type}. */
    public static <T extends CustomPacketPayload> void handle(CustomPacketPayload.Type<T> type,
            ClientPayloadHandler<T> handler) {
        Objects.requireNonNull(type, "type");
        String id = type.id().toString();
        Network.catalog().attachClientHandler(id, handler);
        // The client service is given the entry as found after the handler was attached.
        ClientServicesHolder.CLIENT.clientHandlerAttached(Network.catalog().find(id));
    }

    /** {@link #handle} for typed payloads. */
    public static <T extends CustomPacketPayload> void handle(Payload<?, T> payload,
            ClientPayloadHandler<T> handler) {
        handle(payload.type(), handler);
    }

    /** Whether the server can be sent {@code type}. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Network.catalog().requireByType(type, PayloadDirection.TO_SERVER);
        return ClientServicesHolder.CLIENT.canSendToServer(type);
    }

    /** Send to the server when it can receive the payload, and do nothing otherwise. */
    public static boolean sendToServer(CustomPacketPayload payload) {
        Network.catalog().requireByType(payload.type(), PayloadDirection.TO_SERVER);
        // A server that cannot take this payload is not treated as an error. The skip is reported
        // through Network.skipped, and false tells the caller nothing was sent.
        if (!ClientServicesHolder.CLIENT.canSendToServer(payload.type())) {
            Network.skipped(payload.type().id().toString(), "the server");
            return false;
        }
        ClientServicesHolder.CLIENT.sendToServer(payload);
        return true;
    }

    /** Passes an arrived payload to its attached client handler, warning once if none is attached. */
    public static <T extends CustomPacketPayload> void dispatch(PayloadCatalog.Entry entry, T payload) {
        // The unchecked cast depends on handle having attached the handler for this entry's
        // payload type, which ties handler and payload together through T.
        @SuppressWarnings("unchecked")
        ClientPayloadHandler<T> handler = (ClientPayloadHandler<T>) entry.handler();
        if (handler == null) {
            // Set.add returns true only the first time an id is added, and the concurrent set
            // keeps that true when payloads arrive on more than one thread.
            if (WARNED.add(entry.id())) {
                ArmaLib.LOGGER.warn(
                        "Payload {} arrived but no client handler was attached to it; attach one with ClientNetwork.handle during client initialisation",
                        entry.id());
            }
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // The context carries the client, its current player (null when no world is loaded) and
        // the entry's HandlerThread.
        handler.handle(payload, new Context(client, client.player, entry.thread()));
    }

    private record Context(Minecraft client, LocalPlayer player, HandlerThread thread)
            implements ClientPayloadContext {

        @Override
        public void queue(Runnable task) {
            // A task runs inline when already on the client thread, so it is not deferred.
            // Otherwise it is handed to the client's executor.
            if (client.isSameThread()) {
                task.run();
            } else {
                client.execute(task);
            }
        }
    }
}
