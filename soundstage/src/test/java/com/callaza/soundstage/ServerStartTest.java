package com.callaza.soundstage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.network.QueueOpC2SPacket;
import com.callaza.soundstage.registry.ModTabs;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.IntSetting;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import launch.Launcher;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Soundstage's start from the launcher: its content and hooks, its settings file, and its operator command. */
class ServerStartTest {

    @Test
    void startsRegistersReadsItsSettingsAndAnswersOperatorsOnly(@TempDir Path dir) throws Exception {
        Launcher launcher = Launcher.start(dir, new PrintStream(new ByteArrayOutputStream(), true));
        try (Played played = new Played(launcher)) {
            // 4 data components, 26 blocks, their items with the link tool and the remote, a block entity type
            // per speaker kind with the receiver's and the screen's, the tab filled, the payloads and the command.
            assertEquals(4, ours(BuiltInRegistries.DATA_COMPONENT_TYPE));
            assertEquals(26, ours(BuiltInRegistries.BLOCK));
            assertEquals(28, ours(BuiltInRegistries.ITEM));
            assertEquals(24, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
            assertEquals(28, ModTabs.SOUNDSTAGE_TAB.get().getDisplayItems().size());
            assertTrue(PayloadTypeRegistry.serverboundPlay().has(QueueOpC2SPacket.PAYLOAD.type().id()));
            assertTrue(Files.isDirectory(dir.resolve("soundstage-media")), "server start hook ran");

            // The settings file in the config folder; the getters read the settings, and a reload reads the file.
            ConfigSpec spec = Configs.byName("soundstage");
            assertEquals(dir.resolve("config/soundstage.aon"), Configs.file(spec));
            IntSetting queue = (IntSetting) spec.find(List.of("limits", "maxQueueSize"));
            queue.set(7);
            Played.setting("enableYoutube", false);
            Configs.save(spec);
            queue.set(9);
            assertEquals(9, SoundstageConfig.maxQueueSize());

            // An operator's status, reload and sign-in; a plain player is refused.
            ServerPlayer op = launcher.player();
            ServerPlayer plain = played.on(() -> launcher.server().join(UUID.randomUUID(), "Alex", 0));
            for (String command : List.of("status", "reload", "oauth")) {
                for (ServerPlayer player : List.of(op, plain)) {
                    played.on(() -> {
                        launcher.server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/soundstage " + command);
                        return null;
                    });
                }
            }
            // the test add-on (test resources) is loaded, so the reload reports its line
            Played.await(() -> said(op).contains("test_addon: reloaded"));
            assertEquals(Set.of("No receiver is playing video.", "Settings reloaded.", "Reloading add-ons...",
                    "YouTube is turned off on this server.", "test_addon: reloaded"), Set.copyOf(said(op)));
            assertEquals(7, SoundstageConfig.maxQueueSize());
            assertEquals(List.of("Unknown command: soundstage status", "Unknown command: soundstage reload",
                    "Unknown command: soundstage oauth"), said(plain));
        } finally {
            launcher.stop();
        }
    }

    private static long ours(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals("soundstage")).count();
    }

    private static List<String> said(ServerPlayer player) {
        return player.messages().stream().map(Component::getString).toList();
    }
}
