package dev.calbevel.armalib.platform.impl.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.event.TickEvents;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArmaLibFabricTest {

    @Test
    void theServersLifecycleTicksJoinsAndLeavesReachTheLibrarysListeners(@TempDir Path dir) throws Exception {
        new ArmaLibFabric().onInitialize();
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
        server.submit(() -> {
            player.connection.disconnect(Component.literal("bye"));
            return null;
        }).join();
        server.halt(true);

        for (String event : List.of("starting", "started", "join Alex", "leave Alex", "stopping", "stopped")) {
            assertTrue(seen.contains(event), () -> event + " in " + seen);
        }
        assertTrue(seen.indexOf("started") < seen.indexOf("join Alex") && seen.indexOf("leave Alex") < seen.indexOf("stopped"));
    }
}
