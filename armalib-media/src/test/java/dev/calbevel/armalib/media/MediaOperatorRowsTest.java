/*
 * Checks the media config's operator page from a level 2 player and then from a level 4 player.
 * The State listener is registered before the game starts and feeds a queue. await drains that
 * queue until a matching State arrives and skips the others. The first Change of the ffmpeg folder
 * is refused for level. After the level is raised on the server thread, the same Change is
 * accepted and ffmpegFolder reads the new path.
 */
package dev.calbevel.armalib.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calbevel.armalib.config.SettingsPayloads;
import dev.calbevel.armalib.config.TestGame;
import dev.calbevel.armalib.config.client.SettingsPages;
import dev.calbevel.armalib.media.impl.fabric.ArmaMediaFabric;
import dev.calbevel.armalib.platform.client.ClientNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's media rows on the operator page: shown locked below the owner level, where a change is refused; the owner sets the FFmpeg folder. */
class MediaOperatorRowsTest {

    private static SettingsPayloads.State await(BlockingQueue<SettingsPayloads.State> states,
            Predicate<SettingsPayloads.State> wanted) throws InterruptedException {
        // Polls in one-second slices for up to 60 seconds and drops each State that does not
        // match; if none matches, it throws.
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; ) {
            SettingsPayloads.State s = states.poll(1, TimeUnit.SECONDS);
            if (s != null && wanted.test(s)) return s;
        }
        throw new AssertionError("no such page state arrived");
    }

    @Test
    void theOwnerSetsTheFfmpegFolderAndALowerOperatorIsRefused(@TempDir Path dir) throws Exception {
        BlockingQueue<SettingsPayloads.State> states = new LinkedBlockingQueue<>();
        SettingsPages.listen(ArmaMedia.MOD_ID, states::add);
        try (TestGame game = new TestGame(dir, EnvType.SERVER, new ArmaMediaFabric())) {
            Minecraft client = game.client;
            ServerPlayer player = game.join(2, false);
            client.execute(() -> ClientNetwork.sendToServer(new SettingsPayloads.Request(ArmaMedia.MOD_ID, true)));
            SettingsPayloads.State page = await(states, s -> s.rows().stream().anyMatch(r -> r.id().equals(ArmaMedia.FFMPEG_FOLDER)));
            assertEquals(true, page.rows().get(0).locked(), "below the owner level the rows are locked");

            // The folder is created under the temporary dir before its path is sent as the new
            // value.
            Path folder = Files.createDirectory(dir.resolve("ffmpeg"));
            client.execute(() -> ClientNetwork.sendToServer(
                    new SettingsPayloads.Change(ArmaMedia.MOD_ID, ArmaMedia.FFMPEG_FOLDER, folder.toString())));
            await(states, s -> s.problem().equals("armalib_config.page.needs_level"));

            game.server.submit(() -> {
                player.setPermissionLevel(4);
                return null;
            }).join();
            client.execute(() -> ClientNetwork.sendToServer(
                    new SettingsPayloads.Change(ArmaMedia.MOD_ID, ArmaMedia.FFMPEG_FOLDER, folder.toString())));
            // The predicate also reads ArmaMedia.ffmpegFolder(), so it matches only once the
            // change is in force.
            await(states, s -> s.refused().isEmpty() && s.problem().isEmpty() && folder.toString().equals(ArmaMedia.ffmpegFolder()));
        } finally {
            // Runs after try-with-resources has closed the game, even when an assert fails.
            ArmaMedia.shutDown();
        }
    }
}
