package dev.calbevel.armalib.config.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabric;
import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabricClient;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.media.impl.fabric.ArmaMediaFabric;
import dev.calbevel.armalib.platform.client.event.ClientFrameEvents;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabricClient;
import dev.calbevel.armalib.render.impl.fabric.ArmaRenderFabric;
import dev.calbevel.armalib.ui.UiScreens;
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

/** The client settings screen opens settings.html in a PageScreen and lays out a row per setting. */
class SettingsPagesTest {

    @Test
    void theLocalSettingsPageShowsTheRows(@TempDir Path dir) throws Exception {
        FabricLoader.init(EnvType.CLIENT, dir);
        new ArmaConfigFabric().onInitialize();
        new ArmaMediaFabric().onInitialize();
        ConfigSpec.Builder builder = ConfigSpec.builder("armalib-pagetest", Scope.CLIENT);
        builder.define("loud", false, "Plays louder.");
        builder.defineInRange("reach", 64, 0, 1024, "How far sound carries.");
        Configs.register("armalib_pagetest", builder.build());
        Minecraft client = new Minecraft(dir);
        client.start(() -> {
            new ArmaLibFabricClient().onInitializeClient();
            new ArmaRenderFabric().onInitializeClient();
            new ArmaUiFabricClient().onInitializeClient();
            new ArmaConfigFabricClient().onInitializeClient();
        });
        try {
            PageScreen screen = CompletableFuture.supplyAsync(() -> {
                var s = (PageScreen) SettingsPages.local("armalib_pagetest", null);
                UiScreens.show(s);
                return s;
            }, client).get(30, TimeUnit.SECONDS);
            ElementBox[] rows = null;
            for (long end = System.nanoTime() + 30_000_000_000L; rows == null && System.nanoTime() < end; ) {
                rows = CompletableFuture.supplyAsync(() -> {
                    // what the game renderer's mixin does around each frame
                    ClientFrameEvents.START.invoke(listener -> listener.on(client));
                    ElementBox loud = screen.view().elementBox("armalib-pagetest/loud");
                    ElementBox reach = screen.view().elementBox("armalib-pagetest/reach");
                    return loud == null || reach == null ? null : new ElementBox[] {loud, reach};
                }, client).get(30, TimeUnit.SECONDS);
            }
            assertNotNull(rows, "the switch and the number rows are on the page");
        } finally {
            client.stop();
        }
    }
}
