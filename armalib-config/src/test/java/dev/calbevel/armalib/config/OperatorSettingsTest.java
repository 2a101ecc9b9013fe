/*
 * Drives the operator settings flow for a SERVER config whose one setting needs level 2 to edit. A
 * level 0 player asks for the page and gets a refused State. After the server raises the player to
 * level 2, a second request returns the page with its single row, and a Change for that row is
 * applied and saved. Every answer arrives through the SettingsPages listener into a queue, so each
 * step waits for its own State before the next request is sent.
 */
package dev.calbevel.armalib.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.config.client.SettingsPages;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.IntSetting;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.platform.client.ClientNetwork;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator settings page over the stand-in's payloads: level 0 is refused, level 2 changes and saves a value. */
class OperatorSettingsTest {

    @Test
    void anOperatorOfLevelTwoChangesAServerSettingAndALevelZeroPlayerIsRefused(@TempDir Path dir) throws Exception {
        try (TestGame game = new TestGame(dir, EnvType.CLIENT)) {
            ConfigSpec.Builder builder = ConfigSpec.builder("armalib-optest", Scope.SERVER);
            IntSetting reach = builder.defineInRange("reach", 64, 0, 1024, "How far sound carries.");
            // Level 2 is the edit threshold here, which the later setPermissionLevel(2) meets
            // exactly.
            reach.editable(2);
            ConfigSpec spec = Configs.register("armalib_optest", builder.build());
            BlockingQueue<SettingsPayloads.State> states = new LinkedBlockingQueue<>();
            SettingsPages.listen("armalib_optest", states::add);
            Minecraft client = game.client;
            ServerPlayer player = game.join(0, false);
            client.execute(() -> ClientNetwork.sendToServer(new SettingsPayloads.Request("armalib_optest", true)));
            // poll returns null if no State arrives within 10 seconds, which assertNotNull then
            // reports.
            SettingsPayloads.State refused = states.poll(10, TimeUnit.SECONDS);
            assertNotNull(refused);
            assertFalse(refused.allowed());
            assertEquals(OperatorSettings.OPERATORS_ONLY, refused.problem());

            // The level is changed on the server's thread, and join() waits for it, so the next
            // request is checked against level 2.
            game.server.submit(() -> {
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
            // Resetting the value in memory and then reloading from disk shows that the Change was
            // written to the file, not only set.
            reach.set(64);
            Configs.reload(spec);
            assertEquals(300, reach.get(), "the change was saved");
        }
    }
}
