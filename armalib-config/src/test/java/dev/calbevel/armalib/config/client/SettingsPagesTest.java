/*
 * Registers a CLIENT config with a switch and a number, and a SERVER config with one level-2 row.
 * It then starts a server and a client in this JVM and joins remotely at level 2. The test opens
 * the local page and waits until both rows have element boxes. It then opens the server config's
 * local page, finds the Server settings button by probing points across its row, and clicks the
 * button's centre. Layout advances only as frames run, so every check goes through until, which
 * fires a frame start on the client thread and tests again.
 */
package dev.calbevel.armalib.config.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabric;
import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabricClient;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.media.impl.fabric.ArmaMediaFabric;
import dev.calbevel.armalib.platform.client.event.ClientFrameEvents;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabric;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabricClient;
import dev.calbevel.armalib.render.impl.fabric.ArmaRenderFabric;
import dev.calbevel.armalib.ui.UiScreens;
import dev.calbevel.armalib.ui.impl.fabric.ArmaUiFabricClient;
import dev.calbevel.armalib.ui.surface.PageScreen;
import dev.calbevel.armaweave.embed.ElementBox;
import dev.calbevel.armaweave.embed.ElementHit;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client settings screen opens settings.html in a PageScreen and lays out a row per setting; on a remote
 * server its Server settings button opens the server's page.
 */
class SettingsPagesTest {

    @Test
    void theLocalSettingsPageShowsTheRowsAndOpensTheServerPage(@TempDir Path dir) throws Exception {
        FabricLoader.init(EnvType.CLIENT, dir);
        new ArmaLibFabric().onInitialize();
        new ArmaConfigFabric().onInitialize();
        new ArmaMediaFabric().onInitialize();
        ConfigSpec.Builder builder = ConfigSpec.builder("armalib-pagetest", Scope.CLIENT);
        builder.define("loud", false, "Plays louder.");
        builder.defineInRange("reach", 64, 0, 1024, "How far sound carries.");
        Configs.register("armalib_pagetest", builder.build());
        // A mod whose settings are all the server's
        ConfigSpec.Builder server = ConfigSpec.builder("armalib-pagetest-server", Scope.SERVER);
        server.defineInRange("range", 16, 0, 64, "How far the server lets sound carry.").editable(2);
        Configs.register("armalib_pagetest_server", server.build());
        MinecraftServer game = new MinecraftServer(dir);
        game.start();
        Minecraft client = new Minecraft(dir);
        client.start(() -> {
            new ArmaLibFabricClient().onInitializeClient();
            new ArmaRenderFabric().onInitializeClient();
            new ArmaUiFabricClient().onInitializeClient();
            new ArmaConfigFabricClient().onInitializeClient();
        });
        try {
            client.joinRemote(game, UUID.randomUUID(), "Alex", 2);
            PageScreen local = open(client, "armalib_pagetest");
            // Element ids are the spec builder's name, a slash and the setting key, as in
            // armalib-pagetest/loud.
            until(client, () -> local.view().elementBox("armalib-pagetest/loud") != null
                    && local.view().elementBox("armalib-pagetest/reach") != null, "the switch and the number rows");
            PageScreen screen = open(client, "armalib_pagetest_server");
            // The button on the server settings row, once its place is the same on two frames.
            ElementBox[] before = {null};
            ElementBox button = until(client, () -> {
                ElementBox row = screen.view().elementBox(SettingsPages.SERVER_PAGE), found = null;
                for (float x = 0; row != null && found == null && x < row.width(); x += 4) {
                    for (ElementHit hit : screen.view().elementsFromPoint(row.x() + x, row.y() + 4))
                        if (hit.tag().equals("button")) found = hit.box();
                }
                // before is null on the first run, so at least two frames are needed before a box
                // is returned.
                boolean settled = found != null && found.equals(before[0]);
                before[0] = found;
                return settled ? found : null;
            }, "the Server settings button");
            var window = client.getWindow();
            // CSS pixels to gui coordinates, as PageScreen converts them
            double toGui = Math.max(PageScreen.READABLE, window.getHeight() / 600f) / window.getGuiScale();
            client.mouseClicked(new MouseButtonEvent((button.x() + button.width() / 2) * toGui,
                    (button.y() + button.height() / 2) * toGui, 1, 0));
            // The check passes only on a PageScreen other than the one clicked, so the click must
            // have replaced the screen with a page that lays out the range row.
            until(client, () -> UiScreens.current() instanceof PageScreen page && page != screen && page.view() != null
                    && page.view().elementBox("armalib-pagetest-server/range") != null, "the server's page with its row");
        } finally {
            // Runs even when a wait fails, so the client and server do not outlive the test.
            client.stop();
            game.halt(true);
        }
    }

    /** Shows the mod's local settings page. */
    private static PageScreen open(Minecraft client, String modId) throws Exception {
        // Because supplyAsync uses the client as its executor, the screen is built and shown on
        // the client thread.
        return CompletableFuture.supplyAsync(() -> {
            var s = (PageScreen) SettingsPages.local(modId, null);
            UiScreens.show(s);
            return s;
        }, client).get(30, TimeUnit.SECONDS);
    }

    /** Frames, as the game renderer's mixin does, until the answer is not null (or true), at most 30 seconds. */
    private static <T> T until(Minecraft client, Supplier<T> check, String what) throws Exception {
        // The loop sleeps 20 ms between tries. Each try runs the frame and the check together on
        // the client thread and waits up to 30 seconds for that run.
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            T got = CompletableFuture.supplyAsync(() -> {
                ClientFrameEvents.START.invoke(listener -> listener.on(client));
                return check.get();
            }, client).get(30, TimeUnit.SECONDS);
            // Both null and Boolean.FALSE count as not yet, so the same helper serves boolean
            // checks and lookups.
            if (got != null && !Boolean.FALSE.equals(got)) return got;
        }
        // assertNotNull(null) always fails with the message what, so the return after it is never
        // reached.
        assertNotNull(null, what);
        return null;
    }
}
