/*
 * Runs the Fabric entry point once, then drives real servers, and in one test a client, in
 * temporary directories to check the library's wiring end to end. Lifecycle, tick and player
 * listeners must see the server's events in order; a channel declared required must refuse a
 * client without a handler for it; a declared permission must follow the player's op level.
 * Listeners and declarations are static, so they stay registered across the tests in this class.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.platform.Permission;
import dev.calbevel.armalib.platform.Permissions;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.event.TickEvents;
import dev.calbevel.armalib.platform.network.Network;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArmaLibFabricTest {

    record Ping() implements CustomPacketPayload {
        /**
         * This namespace is the one the channel test later passes to Network.requireChannels,
         * which makes this payload's channel required.
         */
        static final Type<Ping> TYPE = new Type<>(Identifier.fromNamespaceAndPath("armalib_required", "ping"));

        @Override
        public Type<Ping> type() {
            return TYPE;
        }
    }

    private static Permission kick;

    @BeforeAll
    static void initialize() {
        new ArmaLibFabric().onInitialize();
        // The permission is declared here, before any server starts, because declaring after start
        // throws, as the permission test shows; level 2 separates the level-2 player from the
        // level-0 one.
        kick = Permissions.declare("armalib_test", "admin.kick", "Kick a player.", 2);
    }

    @Test
    void theServersLifecycleTicksJoinsAndLeavesReachTheLibrarysListeners(@TempDir Path dir) throws Exception {
        // Listeners run on the server thread while the test thread reads, so the list is a
        // concurrent one.
        List<String> seen = new CopyOnWriteArrayList<>();
        CountDownLatch ticked = new CountDownLatch(1);
        LifecycleEvents.SERVER_STARTING.register(s -> seen.add("starting"));
        LifecycleEvents.SERVER_STARTED.register(s -> seen.add("started"));
        LifecycleEvents.SERVER_STOPPING.register(s -> seen.add("stopping"));
        LifecycleEvents.SERVER_STOPPED.register(s -> seen.add("stopped"));
        TickEvents.SERVER_POST.register(s -> ticked.countDown());
        PlayerEvents.JOIN.register(p -> seen.add("join " + p.getScoreboardName()));
        PlayerEvents.LEAVE.register(p -> seen.add("leave " + p.getScoreboardName()));

        MinecraftServer server = new MinecraftServer(dir);
        server.start();
        ServerPlayer player = server.join(UUID.randomUUID(), "Alex", 0);
        assertTrue(ticked.await(5, TimeUnit.SECONDS));
        // The disconnect runs on the server thread and join waits for it, so the leave event has
        // fired before the server halts.
        server.submit(() -> {
            player.connection.disconnect(Component.literal("bye"));
            return null;
        }).join();
        server.halt(true);

        for (String event : List.of("starting", "started", "join Alex", "leave Alex", "stopping", "stopped")) {
            assertTrue(seen.contains(event), () -> event + " in " + seen);
        }
        // Presence is checked first because indexOf gives -1 for a missing event, which would make
        // these comparisons pass or fail for the wrong reason.
        assertTrue(seen.indexOf("started") < seen.indexOf("join Alex") && seen.indexOf("leave Alex") < seen.indexOf("stopped"));
    }

    @Test
    void aClientLackingARequiredChannelIsRefusedAndOneHavingItStays(@TempDir Path dir) {
        // A unit codec writes no bytes and decodes to the same Ping, so only the channel itself
        // matters here.
        Network.playToClient(Ping.TYPE, StreamCodec.unit(new Ping()), HandlerThread.MAIN);
        Network.requireChannels("armalib_required");
        MinecraftServer server = new MinecraftServer(dir);
        server.start();
        Minecraft client = new Minecraft(dir);
        client.start(() -> {});
        try {
            ServerPlayer lacking = client.join(server, UUID.randomUUID(), "Alex", 0);
            // The client has no handler for Ping yet, so this join is refused and the reason names
            // the channel's id.
            assertTrue(lacking.connection.disconnectReason().getString().contains("armalib_required:ping"));
            ClientNetwork.handle(Ping.TYPE, (payload, context) -> {});
            ServerPlayer having = client.join(server, UUID.randomUUID(), "Steve", 0);
            assertFalse(having.connection.isClosed());
            // The list holds only the second player, so the refused one was not kept on the
            // server.
            assertEquals(List.of(having), server.getPlayerList().getPlayers());
        } finally {
            client.stop();
            server.halt(true);
        }
    }

    @Test
    void aDeclaredPermissionIsCheckedAgainstTheOpLevelAndDeclaringEndsAsTheServerStarts(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(dir);
        server.start();
        try {
            assertTrue(Permissions.check(server.join(UUID.randomUUID(), "Op", 2), kick));
            assertFalse(Permissions.check(server.join(UUID.randomUUID(), "Alex", 0), kick));
            assertThrows(IllegalStateException.class, () -> Permissions.declare("armalib_test", "late", "Too late.", 0));
        } finally {
            server.halt(true);
        }
    }
}
