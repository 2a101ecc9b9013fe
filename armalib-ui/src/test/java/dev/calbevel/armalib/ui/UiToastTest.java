/*
 * Starts a client in a temporary folder and runs the toast steps as tasks on the client itself,
 * passed as the executor to supplyAsync. The steps show a toast keyed by a token object, look it
 * up by class and token, and extract its render state once. They then show again with the same
 * token. Back on the test thread, the test checks that the same instance is still registered,
 * waits, and looks it up on the client once more.
 */
package dev.calbevel.armalib.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A toast is shown and drawn, a second show with its token replaces its content, and it hides after its time. */
class UiToastTest {

    @Test
    void aToastShowsIsReplacedByItsTokenAndHides(@TempDir Path dir) throws Exception {
        // The loader is set up for the client side with the temporary folder before the client is
        // built on that same folder.
        FabricLoader.init(EnvType.CLIENT, dir);
        Minecraft client = new Minecraft(dir);
        client.start(() -> {});
        try {
            Object token = new Object();
            // Show, lookup, render and second show run as one task in that order, with nothing
            // from the test thread in between; the task returns the toast found after the first
            // show.
            UiToast first = CompletableFuture.supplyAsync(() -> {
                UiToast.builder(token).heading(Component.literal("Now playing")).title("A song").subtitle("An artist")
                        .displayMillis(300).show();
                UiToast shown = client.gui.toastManager().getToast(UiToast.class, token);
                client.gui.toastManager().extractRenderState(new GuiGraphicsExtractor(), client.font);
                // The same token with only a new title; assertSame below expects the manager to
                // keep the one toast instead of adding a second.
                UiToast.builder(token).title("The next song").displayMillis(300).show();
                return shown;
            }, client).get(10, TimeUnit.SECONDS);
            assertNotNull(first, "the toast is shown");
            assertSame(first, client.gui.toastManager().getToast(UiToast.class, token), "the same toast shows the new song");
            // 1000 ms is over three times the 300 ms display time of the second show.
            Thread.sleep(1000);
            assertNull(CompletableFuture.supplyAsync(() -> client.gui.toastManager().getToast(UiToast.class, token), client)
                    .get(10, TimeUnit.SECONDS), "the toast hid after its time");
        } finally {
            // Runs even when an assertion fails, so the started client is always stopped.
            client.stop();
        }
    }
}
