/*
 * Registers mod payloads on the server and sends them to players. A declaration is checked against
 * the platform, recorded in one shared catalog and then announced to the platform. Every send
 * first checks the catalog for a TO_CLIENT declaration, then asks the platform whether the
 * player's client has the channel. A refused send is logged only once per payload and peer, and
 * that memory is capped. Inbound server-bound payloads are passed to the handler recorded at
 * declaration, together with a context tied to the server thread.
 */
package dev.calbevel.armalib.platform.network;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.ArmaLib;
import dev.calbevel.armalib.platform.impl.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side network entry points.
 *
 * <p>Declare through {@link #playToServer}/{@link #playToClient}; send through {@link #sendToPlayer}. Each declaration records the payload's codec and the thread that handles it.
 */
public final class Network {

    /**
     * This single static catalog is shared by declaration, the send checks, the required-channel
     * scan and dispatch.
     */
    private static final PayloadCatalog CATALOG = new PayloadCatalog();

    /** Cap on remembered skipped sends, so a stream of churning clients cannot grow the set without bound. */
    private static final int MAX_SKIPPED = 1024;

    /** Payload/peer pairs already logged, so a skipped send logs once rather than on every send. */
    private static final Set<String> SKIPPED = ConcurrentHashMap.newKeySet();

    private Network() {
    }

    /** Declare a payload the client sends to this mod's server, with its handler and the thread it is handled on. */
    public static <T extends CustomPacketPayload> void playToServer(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            HandlerThread thread,
            ServerPayloadHandler<T> handler
    ) {
        // Only server-bound declarations carry a handler. The client-bound path stores null in its
        // place.
        Objects.requireNonNull(handler, "handler");
        declare(type, codec, thread, PayloadDirection.TO_SERVER, handler);
    }

    /** Declare a client-to-server payload by struct. */
    public static <T extends CustomPacketPayload> void playToServer(
            Payload<? super RegistryFriendlyByteBuf, T> payload,
            HandlerThread thread,
            ServerPayloadHandler<T> handler
    ) {
        playToServer(payload.type(), payload.codec(), thread, handler);
    }

    /** Declare a server-to-client payload by struct. */
    public static <T extends CustomPacketPayload> void playToClient(
            Payload<? super RegistryFriendlyByteBuf, T> payload,
            HandlerThread thread
    ) {
        playToClient(payload.type(), payload.codec(), thread);
    }

    /** Declare a payload this mod sends to the client, with the thread its receiver should be pointed at. */
    public static <T extends CustomPacketPayload> void playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            HandlerThread thread
    ) {
        // The server never handles client-bound payloads, so no handler is recorded for them.
        declare(type, codec, thread, PayloadDirection.TO_CLIENT, null);
    }

    /** Record a payload in the catalog and hand the entry to the platform. Refuses a payload that names no thread. */
    private static void declare(
            CustomPacketPayload.Type<?> type,
            StreamCodec<?, ?> codec,
            HandlerThread thread,
            PayloadDirection direction,
            Object handler
    ) {
        // The null checks and the platform's thread check all run before anything is recorded. A
        // refused declaration therefore leaves the catalog untouched.
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(thread, "thread: every payload says which thread handles it");
        Services.PLATFORM.checkHandlerThread(type.id().toString(), thread);

        // The id's string form names the entry. The same string is reported by missingRequired and
        // used in skip logs.
        PayloadCatalog.Entry entry = CATALOG.declare(type.id().toString(), direction, thread, type, codec, handler);
        Services.PLATFORM.payloadDeclared(entry);
    }

    /** Mark every channel in {@code namespace} as required. */
    public static void requireChannels(String namespace) {
        CATALOG.requireNamespace(namespace);
    }

    /** Whether {@code player} can be sent {@code type} right now. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // The catalog check comes before the platform query, so only types declared as TO_CLIENT
        // reach the platform.
        CATALOG.requireByType(type, PayloadDirection.TO_CLIENT);
        return Services.PLATFORM.canSendToPlayer(player, type);
    }

    /** Send; a payload the client has no channel for is skipped. Returns whether it was sent. */
    public static boolean sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CATALOG.requireByType(payload.type(), PayloadDirection.TO_CLIENT);
        return send(player, payload);
    }

    /** Send to each of {@code players}; returns how many actually received it. */
    public static int sendToPlayers(Iterable<ServerPlayer> players, CustomPacketPayload payload) {
        CATALOG.requireByType(payload.type(), PayloadDirection.TO_CLIENT);
        // Only successful sends are counted. With five players, two of whom lack the channel, the
        // result is 3 and at most two skip messages are logged.
        int sent = 0;
        for (ServerPlayer player : players) {
            if (send(player, payload)) {
                sent++;
            }
        }
        return sent;
    }

    private static boolean send(ServerPlayer player, CustomPacketPayload payload) {
        // Sending to a client without the channel is avoided: the send is recorded as skipped and
        // false is returned.
        if (!Services.PLATFORM.canSendToPlayer(player, payload.type())) {
            // The peer text contains the scoreboard name, so repeat skips are recognised per
            // player name.
            skipped(payload.type().id().toString(), "the client of " + player.getScoreboardName());
            return false;
        }
        Services.PLATFORM.sendToPlayer(player, payload);
        return true;
    }

    /** Record that payload {@code id} was not sent to {@code peer}, logging the first time per pair only. */
    public static void skipped(String id, String peer) {
        // When full, the whole set is emptied rather than trimmed. Pairs that were already logged
        // may then log once more.
        if (SKIPPED.size() >= MAX_SKIPPED) {
            SKIPPED.clear();
        }
        // Set.add returns true only for a key not seen before, which is what limits logging to the
        // first skip.
        if (SKIPPED.add(id + "/" + peer)) {
            ArmaLib.LOGGER.info(
                    "Not sending payload {}: {} does not have that channel (the mod is missing there). "
                            + "Further skips of it for the same peer are not logged.", id, peer
            );
        }
    }

    /** The ids of required payloads in {@code direction} that {@code canSend} rejects. */
    public static List<String> missingRequired(PayloadDirection direction, Predicate<CustomPacketPayload.Type<?>> canSend) {
        List<String> missing = new ArrayList<>();
        for (PayloadCatalog.Entry entry : CATALOG.required()) {
            // Entries are filtered by direction first. The type is cast to the wildcard form the
            // predicate accepts.
            if (entry.direction() == direction && !canSend.test((CustomPacketPayload.Type<?>) entry.type())) {
                missing.add(entry.id());
            }
        }
        return missing;
    }

    /** All declared channels. */
    public static PayloadCatalog catalog() {
        return CATALOG;
    }

    /** Hand a decoded server-bound payload to the handler declared for it. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void dispatchToServer(
            PayloadCatalog.Entry entry, T payload, ServerPlayer player) {
        // The server is taken from the player's level, so dispatch needs nothing beyond the
        // player.
        MinecraftServer server = player.level().getServer();
        // The context carries the thread recorded in the catalog entry, not one chosen by the
        // caller.
        ServerPayloadContext context = new ServerContext(player, server, entry.thread());
        // The handler is stored as Object. The unchecked cast below relies on declare having
        // recorded a ServerPayloadHandler for this payload's type, which only TO_SERVER entries
        // carry.
        ((ServerPayloadHandler<T>) entry.handler()).handle(payload, context);
    }

    /** Handler context whose queued tasks run on the server thread. */
    private record ServerContext(ServerPlayer player, MinecraftServer server, HandlerThread thread)
            implements ServerPayloadContext {
        @Override
        public void queue(Runnable task) {
            // On the server thread the task runs immediately and in line. From any other thread it
            // is handed to server.execute to run later.
            if (server.isSameThread()) {
                task.run();
            } else {
                server.execute(task);
            }
        }
    }
}
