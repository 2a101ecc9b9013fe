package dev.calbevel.armalib.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.config.client.SettingsPages;
import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabric;
import dev.calbevel.armalib.config.impl.fabric.ArmaConfigFabricClient;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.IntSetting;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabric;
import dev.calbevel.armalib.platform.impl.fabric.ArmaLibFabricClient;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator settings page over the stand-in's payloads: level 0 is refused, level 2 changes and saves a value. */
class OperatorSettingsTest {

    @Test
    void anOperatorOfLevelTwoChangesAServerSettingAndALevelZeroPlayerIsRefused(@TempDir Path dir) throws Exception {
        FabricLoader.init(EnvType.CLIENT, dir);
        new ArmaLibFabric().onInitialize();
        new ArmaConfigFabric().onInitialize();
        ConfigSpec.Builder builder = ConfigSpec.builder("armalib-optest", Scope.SERVER);
        IntSetting reach = builder.defineInRange("reach", 64, 0, 1024, "How far sound carries.");
        reach.editable(2);
        ConfigSpec spec = Configs.register("armalib_optest", builder.build());
        BlockingQueue<SettingsPayloads.State> states = new LinkedBlockingQueue<>();
        SettingsPages.listen("armalib_optest", states::add);

        MinecraftServer server = new MinecraftServer(dir);
        server.start();
        Minecraft client = new Minecraft(dir);
        client.start(() -> {
            new ArmaLibFabricClient().onInitializeClient();
            new ArmaConfigFabricClient().onInitializeClient();
        });
        try {
            ServerPlayer player = server.join(UUID.randomUUID(), "Alex", 0);
            client.join(server, player);
            client.execute(() -> ClientNetwork.sendToServer(new SettingsPayloads.Request("armalib_optest", true)));
            SettingsPayloads.State refused = states.poll(10, TimeUnit.SECONDS);
            assertNotNull(refused);
            assertFalse(refused.allowed());
            assertEquals(OperatorSettings.OPERATORS_ONLY, refused.problem());

            server.submit(() -> {
                player.setPermissionLevel(2);
                return null;
            }).join();
            client.execute(() -> ClientNetwork.sendToServer(new SettingsPayloads.Request("armalib_optest", true)));
            SettingsPayloads.State page = states.poll(10, TimeUnit.SECONDS);
            assertNotNull(page);
            assertTrue(page.allowed());
            assertEquals(1, page.rows().size());
            String id = page.rows().get(0).id();
            client.execute(() -> ClientNetwork.sendToServer(new SettingsPayloads.Change("armalib_optest", id, 300L)));
            SettingsPayloads.State answered = states.poll(10, TimeUnit.SECONDS);
            assertNotNull(answered);
            assertEquals("", answered.problem());
            assertEquals(300, reach.get());
            reach.set(64);
            Configs.reload(spec);
            assertEquals(300, reach.get(), "the change was saved");
        } finally {
            client.stop();
            server.halt(true);
        }
    }
}
