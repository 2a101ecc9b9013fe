package dev.calbevel.armalib.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabric;
import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabricClient;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.IntSetting;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabric;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabricClient;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A SERVER config's values reach a client joined from another process and are held there until it leaves. Server and
 * client share this JVM, so the client's own value is set after the server's has been sent.
 */
class ConfigSyncTest {

    @Test
    void aServerConfigsValuesReachAJoiningClientAndAreDroppedOnLeaving(@TempDir Path dir) throws Exception {
        FabricLoader.init(EnvType.CLIENT, dir);
        new ArmaLibFabric().onInitialize();
        new ArmaConfigFabric().onInitialize();
        ConfigSpec.Builder builder = ConfigSpec.builder("armalib-synctest", Scope.SERVER);
        IntSetting reach = builder.defineInRange("reach", 64, 0, 1024, "How far sound carries.");
        ConfigSpec spec = Configs.register("armalib_synctest", builder.build());
        reach.set(300);

        MinecraftServer server = new MinecraftServer(dir);
        server.start();
        Minecraft client = new Minecraft(dir);
        client.start(() -> {
            new ArmaLibFabricClient().onInitializeClient();
            new ArmaConfigFabricClient().onInitializeClient();
        });
        try {
            ServerPlayer player = server.join(UUID.randomUUID(), "Alex", 0);
            client.joinRemote(server, player);
            CompletableFuture.runAsync(() -> { }, client).get(10, TimeUnit.SECONDS);
            // the stand-in drops what the server sends before the client is attached, so the values go out on a save
            Configs.save(spec);
            server.submit(() -> null).get(10, TimeUnit.SECONDS);
            int held = CompletableFuture.supplyAsync(() -> {
                reach.set(5);
                return reach.get();
            }, client).get(10, TimeUnit.SECONDS);
            assertEquals(300, held, "the server's value is in force on the client");
            int own = CompletableFuture.supplyAsync(() -> {
                client.disconnect();
                return reach.get();
            }, client).get(10, TimeUnit.SECONDS);
            assertEquals(5, own, "leaving drops the server's value");
        } finally {
            client.stop();
            server.halt(true);
        }
    }
}
