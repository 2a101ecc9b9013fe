package dev.calbevel.armalib.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calbevel.armalib.config.SettingsPayloads;
import dev.calbevel.armalib.config.client.SettingsPages;
import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabric;
import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabricClient;
import dev.calbevel.armalib.media.impl.fabric.ArmaMediaFabric;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabric;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabricClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's media rows on the operator page: shown locked below the owner level, where a change is refused; the owner sets the FFmpeg folder. */
class MediaOperatorRowsTest {

    private static SettingsPayloads.State await(BlockingQueue<SettingsPayloads.State> states,
            Predicate<SettingsPayloads.State> wanted) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; ) {
            SettingsPayloads.State s = states.poll(1, TimeUnit.SECONDS);
            if (s != null && wanted.test(s)) return s;
        }
        throw new AssertionError("no such page state arrived");
    }

    @Test
    void theOwnerSetsTheFfmpegFolderAndALowerOperatorIsRefused(@TempDir Path dir) throws Exception {
        FabricLoader.init(EnvType.SERVER, dir);
        new ArmaLibFabric().onInitialize();
        new ArmaConfigFabric().onInitialize();
        new ArmaMediaFabric().onInitialize();
        BlockingQueue<SettingsPayloads.State> states = new LinkedBlockingQueue<>();
        SettingsPages.listen(ArmaMedia.MOD_ID, states::add);
        MinecraftServer server = new MinecraftServer(dir);
        server.start();
        Minecraft client = new Minecraft(dir);
        client.start(() -> {
            new ArmaLibFabricClient().onInitializeClient();
            new ArmaConfigFabricClient().onInitializeClient();
        });
        try {
            ServerPlayer player = server.join(UUID.randomUUID(), "Alex", 2);
            client.join(server, player);
            client.execute(() -> ClientNetwork.sendToServer(new SettingsPayloads.Request(ArmaMedia.MOD_ID, true)));
            SettingsPayloads.State page = await(states, s -> s.rows().stream().anyMatch(r -> r.id().equals(ArmaMedia.FFMPEG_FOLDER)));
            assertEquals(true, page.rows().get(0).locked(), "below the owner level the rows are locked");

            Path folder = Files.createDirectory(dir.resolve("ffmpeg"));
            client.execute(() -> ClientNetwork.sendToServer(
                    new SettingsPayloads.Change(ArmaMedia.MOD_ID, ArmaMedia.FFMPEG_FOLDER, folder.toString())));
            await(states, s -> s.problem().equals("armalib_config.page.needs_level"));

            server.submit(() -> {
                player.setPermissionLevel(4);
                return null;
            }).join();
            client.execute(() -> ClientNetwork.sendToServer(
                    new SettingsPayloads.Change(ArmaMedia.MOD_ID, ArmaMedia.FFMPEG_FOLDER, folder.toString())));
            await(states, s -> s.refused().isEmpty() && s.problem().isEmpty() && folder.toString().equals(ArmaMedia.ffmpegFolder()));
        } finally {
            client.stop();
            server.halt(true);
            ArmaMedia.shutDown();
        }
    }
}
