/*
 * Keeps clients in step with the server's SERVER-scope configs. Each watched spec's synced tree is
 * encoded as an AON tag inside a custom payload. It is sent to each player who joins, and to every
 * online player after a save through sendToAll. The running server is tracked from lifecycle
 * events, so sends can be queued onto its thread and skipped while none runs.
 */
package dev.calbevel.armalib.config;

import dev.calbevel.aon.AON;
import dev.calbevel.aon.AonLimits;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.armalib.core.config.AonTrees;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.network.Network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Pushes each {@code SERVER} config to the players: on join and whenever it is saved.
 */
public final class ConfigSync {

    /**
     * Maximum length given to writeUtf and readUtf for the spec name, so a longer name fails on
     * either side of the codec.
     */
    private static final int MAX_NAME = 128;

    /** Caps a synced config on the read: it rides a packet from the server. */
    static final AonLimits LIMITS = new AonLimits(65536, 1048576, 32);

    /** Carries one SERVER config's values to a client, as the AON the config is stored as. */
    public record ValuesPayload(String spec, DataTag values) implements CustomPacketPayload {

        public static final Type<ValuesPayload> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath(ArmaConfig.MOD_ID, "values"));

        /**
         * The encoder writes the spec name and then the tag, and the decoder reads them in that
         * same order. IOExceptions from AON are wrapped in Netty's unchecked EncoderException or
         * DecoderException, because the codec lambdas cannot throw checked exceptions.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ValuesPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUtf(payload.spec, MAX_NAME);
                    try {
                        AON.writeTag(buf, payload.values, false, true);
                    } catch (IOException e) {
                        throw new EncoderException("config " + payload.spec + " could not be written as AON", e);
                    }
                },
                buf -> {
                    String spec = buf.readUtf(MAX_NAME);
                    try {
                        // The decoder requires the top-level tag to be a DataTag and applies
                        // LIMITS while reading it.
                        return new ValuesPayload(spec, AON.readTag(buf, false, DataTag.class, LIMITS));
                    } catch (IOException e) {
                        throw new DecoderException("config " + spec + " from the server is not readable AON", e);
                    }
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Every SERVER config registered here. Add-only. */
    private static final Set<ConfigSpec> WATCHED = ConcurrentHashMap.newKeySet();

    /**
     * Volatile because sendToAll reads it on whatever thread saved the config, while the lifecycle
     * events write it.
     */
    private static volatile MinecraftServer server;

    private ConfigSync() {}

    static void init() {
        Network.playToClient(ValuesPayload.TYPE, ValuesPayload.STREAM_CODEC, HandlerThread.MAIN);
        LifecycleEvents.SERVER_STARTED.register(s -> server = s);
        // The field is cleared only when the stopping server is the one recorded, so a stop event
        // for one server cannot wipe a server recorded after it.
        LifecycleEvents.SERVER_STOPPED.register(s -> {
            if (server == s) {
                server = null;
            }
        });
        // WATCHED is a concurrent set, so iterating it here does not throw if another thread
        // registers a spec at the same moment.
        PlayerEvents.JOIN.register(player -> {
            for (ConfigSpec spec : WATCHED) {
                send(player, spec);
            }
        });
    }

    /** Adds a SERVER config to the synced set. Called once, when it is registered. */
    static void watch(ConfigSpec spec) {
        // The set ignores duplicates, so watching the same spec twice still sends it only once per
        // player.
        WATCHED.add(spec);
    }

    /** The packet carrying a SERVER config's current values. */
    public static ValuesPayload payload(ConfigSpec spec) {
        // The tree is read at call time, so the payload holds the values as they are when it is
        // built.
        return new ValuesPayload(spec.name(), AonTrees.toTag(spec.syncedTree()));
    }

    /** Sends one SERVER config, so the client adopts it. A config with nothing synced is skipped. */
    private static void send(ServerPlayer player, ConfigSpec spec) {
        if (spec.syncedTree().isEmpty()) {
            return;
        }
        Network.sendToPlayer(player, payload(spec));
    }

    /**
     * Sends one SERVER config to every player. Safe from any thread; the sending happens on the
     * server thread and is skipped while no server is running. Called after {@code Configs.save}.
     */
    static void sendToAll(ConfigSpec spec) {
        MinecraftServer running = server;
        // The volatile field is read once into a local, so the null check and the later execute
        // use the same server even if it stops meanwhile.
        if (running == null || spec.syncedTree().isEmpty()) {
            return;
        }
        // The work is queued onto the server thread, where the player list is read. The payload is
        // built there too, so it carries the values current at send time, not at save time.
        running.execute(() -> {
            List<ServerPlayer> players = running.getPlayerList().getPlayers();
            if (!players.isEmpty()) {
                Network.sendToPlayers(players, payload(spec));
            }
        });
    }
}
