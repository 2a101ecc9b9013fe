/*
 * Starts the config and media modules, seeds an installed pack with its recorded agreement, and
 * then starts the client. It then opens the media page and checks that the decoder host runs and
 * reports its capabilities. Layout advances only when frame start events fire. The test therefore
 * fires them on the client thread until the close element has a box, and again until the page's
 * text search completes. It expects exactly one match of the agreement text.
 */
package dev.calbevel.armalib.media.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabric;
import dev.calbevel.armalib.media.ArmaMedia;
import dev.calbevel.armalib.media.MediaStore;
import dev.calbevel.armalib.media.impl.fabric.ArmaMediaFabric;
import dev.calbevel.armalib.media.impl.fabric.ArmaMediaFabricClient;
import dev.calbevel.armalib.platform.client.event.ClientFrameEvents;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabricClient;
import dev.calbevel.armalib.render.impl.fabric.ArmaRenderFabric;
import dev.calbevel.armalib.ui.impl.fabric.ArmaUiFabricClient;
import dev.calbevel.armalib.ui.surface.PageScreen;
import dev.calbevel.armaweave.embed.ElementBox;
import dev.calbevel.armaweave.embed.FindOptions;
import dev.calbevel.armaweave.media.settings.Pack;
import dev.calbevel.armaweave.media.settings.Packs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ArmaMedia starts the decoder process and reports what it decodes; the media page then opens on the panel, an
 * installed pack with its agreement.
 */
class MediaPagesTest {

    @Test
    void theRuntimeStartsAndTheMediaPageOpens(@TempDir Path dir) throws Exception {
        FabricLoader.init(EnvType.CLIENT, dir);
        new ArmaConfigFabric().onInitialize();
        new ArmaMediaFabric().onInitialize();
        // OpenH264 as an earlier start adopted it from another mod's download, with the agreement carried over
        Pack h264 = Packs.openh264();
        // The pack folder is laid out as armalib-media/packs/<id>/<version> and created empty
        // before the client starts.
        Files.createDirectories(dir.resolve("armalib-media/packs").resolve(h264.id()).resolve(h264.version()));
        // The consent entry holds three fields separated by |: the terms version, 0 and a note.
        // The later find expects the page to render text built from them.
        MediaStore.entries(Configs.specs(ArmaMedia.MOD_ID).get(0)).set(List.of("media.pack.openh264=" + h264.version(),
                "media.pack.openh264.consent=" + h264.termsVersion() + "|0|carried over from Soundstage"));
        Minecraft client = new Minecraft(dir);
        client.start(() -> {
            new ArmaLibFabricClient().onInitializeClient();
            new ArmaRenderFabric().onInitializeClient();
            new ArmaUiFabricClient().onInitializeClient();
            new ArmaMediaFabricClient().onInitializeClient();
        });
        try {
            PageScreen page = (PageScreen) MediaPages.open(null).get(60, TimeUnit.SECONDS);
            assertTrue(ArmaMedia.host().running());
            assertTrue(ArmaMedia.host().capabilities().startsWith("Video decoding here"), ArmaMedia.host().capabilities());
            ElementBox done = null;
            // Each try fires a frame start and reads the close box on the client thread. The loop
            // ends when the box exists or after 30 seconds.
            for (long end = System.nanoTime() + 30_000_000_000L; done == null && System.nanoTime() < end; ) {
                done = CompletableFuture.supplyAsync(() -> {
                    // what the game renderer's mixin does around each frame
                    ClientFrameEvents.START.invoke(listener -> listener.on(client));
                    return page.view().elementBox("close");
                }, client).get(30, TimeUnit.SECONDS);
            }
            assertNotNull(done, "the page was laid out");
            // the installed pack says what its agreement came with
            var agreement = CompletableFuture.supplyAsync(() -> page.view().find("Agreed via Soundstage's download, 1970-01-01.",
                    FindOptions.DEFAULT), client).get(30, TimeUnit.SECONDS);
            // Frames are fired until the search finishes; if it is still pending after 30 seconds,
            // the get below times out.
            for (long end = System.nanoTime() + 30_000_000_000L; !agreement.isDone() && System.nanoTime() < end; ) {
                CompletableFuture.runAsync(() -> ClientFrameEvents.START.invoke(listener -> listener.on(client)), client)
                        .get(30, TimeUnit.SECONDS);
            }
            // count is the number of matches, and exactly one is expected.
            assertEquals(1, agreement.get(1, TimeUnit.SECONDS).count());
        } finally {
            client.stop();
            ArmaMedia.shutDown();
        }
    }
}
