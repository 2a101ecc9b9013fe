package dev.calbevel.armalib.media.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabric;
import dev.calbevel.armalib.media.ArmaMedia;
import dev.calbevel.armalib.media.impl.fabric.ArmaMediaFabric;
import dev.calbevel.armalib.media.impl.fabric.ArmaMediaFabricClient;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ArmaMedia starts the decoder process and reports what it decodes; the media page then opens on the panel. */
class MediaPagesTest {

    @Test
    void theRuntimeStartsAndTheMediaPageOpens(@TempDir Path dir) throws Exception {
        FabricLoader.init(EnvType.CLIENT, dir);
        new ArmaConfigFabric().onInitialize();
        new ArmaMediaFabric().onInitialize();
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
            for (long end = System.nanoTime() + 30_000_000_000L; done == null && System.nanoTime() < end; ) {
                done = CompletableFuture.supplyAsync(() -> {
                    // what the game renderer's mixin does around each frame
                    ClientFrameEvents.START.invoke(listener -> listener.on(client));
                    return page.view().elementBox("close");
                }, client).get(30, TimeUnit.SECONDS);
            }
            assertNotNull(done, "the page was laid out");
        } finally {
            client.stop();
            ArmaMedia.shutDown();
        }
    }
}
