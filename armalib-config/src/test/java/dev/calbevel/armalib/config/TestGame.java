package dev.calbevel.armalib.config;

import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabric;
import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabricClient;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabric;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabricClient;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * For tests: the stand-in server and client of this process, with the platform and config parts started on both
 * sides and the main entry points of {@code mods}; closing stops both.
 */
public final class TestGame implements AutoCloseable {
    public final MinecraftServer server;
    public final Minecraft client;

    public TestGame(Path dir, EnvType side, ModInitializer... mods) {
        FabricLoader.init(side, dir);
        new ArmaLibFabric().onInitialize();
        new ArmaConfigFabric().onInitialize();
        for (ModInitializer mod : mods) mod.onInitialize();
        server = new MinecraftServer(dir);
        server.start();
        client = new Minecraft(dir);
        client.start(() -> {
            new ArmaLibFabricClient().onInitializeClient();
            new ArmaConfigFabricClient().onInitializeClient();
        });
    }

    /** A player of op {@code level} joins from the client, as from another process when {@code remote}. */
    public ServerPlayer join(int level, boolean remote) {
        return remote ? client.joinRemote(server, UUID.randomUUID(), "Alex", level)
                : client.join(server, UUID.randomUUID(), "Alex", level);
    }

    @Override
    public void close() {
        client.stop();
        server.halt(true);
    }
}
