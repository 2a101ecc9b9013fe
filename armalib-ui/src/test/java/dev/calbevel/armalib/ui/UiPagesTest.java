/*
 * Starts a client with the platform, render and UI modules initialised, opens the confirm page and
 * shows it. Once the page is laid out, it clicks the centre of the confirm element and waits for
 * the action to run. Every step that touches the client is run on the client thread by passing
 * client as the executor. Frame start events are fired by hand, because nothing else drives frames
 * here.
 */
package dev.calbevel.armalib.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.media.impl.fabric.ArmaMediaFabric;
import dev.calbevel.armalib.platform.client.event.ClientFrameEvents;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabricClient;
import dev.calbevel.armalib.render.impl.fabric.ArmaRenderFabric;
import dev.calbevel.armalib.ui.impl.fabric.ArmaUiFabricClient;
import dev.calbevel.armalib.ui.surface.PageScreen;
import dev.calbevel.armaweave.embed.ElementBox;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** confirm.html opens from the mod's resources in a PageScreen, and a click on its button reaches the page's model. */
class UiPagesTest {

    @Test
    void theConfirmPageShowsAndItsButtonRunsTheAction(@TempDir Path dir) throws Exception {
        FabricLoader.init(EnvType.CLIENT, dir);
        // The media module's initialiser runs before the client exists, while the three client
        // initialisers are handed to start.
        new ArmaMediaFabric().onInitialize();
        Minecraft client = new Minecraft(dir);
        client.start(() -> {
            new ArmaLibFabricClient().onInitializeClient();
            new ArmaRenderFabric().onInitializeClient();
            new ArmaUiFabricClient().onInitializeClient();
        });
        // Only the page's action completes this, so it shows whether the click got through.
        CompletableFuture<Boolean> confirmed = new CompletableFuture<>();
        try {
            PageScreen screen = CompletableFuture.supplyAsync(() -> {
                var s = (PageScreen) UiPages.confirm(Component.literal("Remove"), Component.literal("Remove the speaker?"),
                        Component.literal("Remove"), () -> confirmed.complete(true));
                UiScreens.show(s);
                return s;
            }, client).get(30, TimeUnit.SECONDS);
            ElementBox box = null;
            // Each round fires frame start and then reads the element's box. A box with no
            // positive width counts as not yet laid out, and the loop gives up after 30 seconds.
            for (long end = System.nanoTime() + 30_000_000_000L; box == null && System.nanoTime() < end; ) {
                // what the game renderer's mixin does around each frame
                box = CompletableFuture.supplyAsync(() -> {
                    ClientFrameEvents.START.invoke(listener -> listener.on(client));
                    ElementBox b = screen.view().elementBox("confirm");
                    return b == null || b.width() <= 0 ? null : b;
                }, client).get(30, TimeUnit.SECONDS);
            }
            assertTrue(box != null, "the page was laid out");
            // CSS pixels back to gui coordinates, as PageScreen converts them
            var window = client.getWindow();
            // For a window 1200 pixels high, 1200 / 600 gives 2. If that is larger than READABLE
            // and the gui scale is 2, toGui is 1, so CSS pixels and gui units match.
            double toGui = Math.max(PageScreen.READABLE, window.getHeight() / 600f) / window.getGuiScale();
            // The click aims at the centre of the confirm element.
            double x = (box.x() + box.width() / 2) * toGui, y = (box.y() + box.height() / 2) * toGui;
            client.mouseClicked(new MouseButtonEvent(x, y, 0, 0));
            // Up to 100 more frames, 20 ms apart, give the action time to run, and the loop stops
            // early once it has.
            for (int i = 0; i < 100 && !confirmed.isDone(); i++) {
                CompletableFuture.runAsync(() -> ClientFrameEvents.START.invoke(listener -> listener.on(client)), client)
                        .get(30, TimeUnit.SECONDS);
                Thread.sleep(20);
            }
            // getNow(false) does not wait, and reads false if the action has not run by now.
            assertTrue(confirmed.getNow(false), "Confirm ran the action");
        } finally {
            client.stop();
        }
    }
}
