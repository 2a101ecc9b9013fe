package launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dev.calbevel.armalib.platform.client.event.ClientFrameEvents;
import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;
import dev.calbevel.armalib.platform.impl.fabric.FreshLoads;
import dev.calbevel.armalib.render.Pipelines;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    /**
     * The start, as its own program: every built main and client entry point of the mods runs (one
     * line each), the server starts, a player's command line runs, and "stop" stops and exits.
     */
    @Test
    void startsTheModsAndStopsOnStop(@TempDir Path gameDir) throws Exception {
        String printed = run(Launcher.class, gameDir);
        List<String> lines = printed.lines().toList();
        FabricLoader mods = FabricLoader.init(EnvType.CLIENT, gameDir);
        assertTrue(mods.isModLoaded("soundstage"));
        for (String kind : List.of("main", "client")) {
            for (Map.Entry<ModContainer, String> entry : mods.getEntrypointNames(kind)) {
                String called = "[launch] " + kind + " " + entry.getKey().getMetadata().getId() + ": " + entry.getValue();
                assertTrue(lines.contains(called) == built(entry.getValue()), called + "\n" + printed);
            }
        }
        assertTrue(lines.contains("[launch] server started"), printed);
        assertTrue(lines.contains("[chat] Unknown command: no_such_command"), printed);
        assertTrue(lines.contains("[launch] stopped"), printed);
    }

    /**
     * The launcher's class loader applies the mods' mixin configs, each finding its target members: ArmaLib render's static
     * accessor reads the game's snippet, the level carries ArmaLib platform's fresh-load queue, the joined player keeps the language
     * its client reported, ArmaLib platform's frame hook fires, and its respawn hook reports the new player.
     */
    @Test
    void appliesTheModsMixins(@TempDir Path gameDir) throws Exception {
        String printed = run(Applied.class, gameDir);
        assertTrue(printed.lines().toList().contains("[applied] mixins"), printed);
        assertFalse(printed.contains("Mixin apply for mod"), printed);
    }

    public static final class Applied {
        public static void main(String[] args) throws Throwable {
            if (!(Applied.class.getClassLoader() instanceof MixinClassLoader)) {
                // a failure ends the program, whose client and server threads would keep it running
                Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
                    failure.printStackTrace();
                    Runtime.getRuntime().halt(1);
                });
                MixinClassLoader.launch(Applied.class.getName(), args);
                return;
            }
            Launcher launcher = Launcher.start(Path.of(args[0]), System.out);
            CountDownLatch frames = new CountDownLatch(1);
            ClientFrameEvents.START.register(client -> frames.countDown());
            Objects.requireNonNull(Pipelines.entitySnippet());
            Objects.requireNonNull(((FreshLoads.Holder) launcher.server().overworld()).armalib$freshLoads());
            if (!launcher.client().options.languageCode.equals(Players.language(launcher.player()))) throw new AssertionError("no language");
            CountDownLatch respawned = new CountDownLatch(1);
            ClientPlayerEvents.RESPAWN.register((before, after) -> respawned.countDown());
            // once the client has joined, the server respawns its player
            CompletableFuture.runAsync(() -> { }, launcher.client()).get(10, TimeUnit.SECONDS);
            launcher.server().submit(() -> launcher.server().getPlayerList().respawn(launcher.player()));
            // targets no start loads: a sound's source and the GUI's item atlas
            Class.forName("com.mojang.blaze3d.audio.Channel");
            Class.forName("net.minecraft.client.gui.render.GuiItemAtlas");
            if (frames.await(10, TimeUnit.SECONDS) && respawned.await(10, TimeUnit.SECONDS)) System.out.println("[applied] mixins");
            launcher.stop();
            System.exit(0);
        }
    }

    /** Runs a main class as its own program, with "/no_such_command" and "stop" on its console; what it printed. */
    private static String run(Class<?> main, Path gameDir) throws Exception {
        // the error stream is kept apart, so a warning the JVM writes there never splits a printed line
        Path errors = gameDir.resolve("stderr.log");
        Process launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName(), gameDir.toString())
                .redirectError(errors.toFile()).start();
        try (OutputStream console = launcher.getOutputStream()) {
            console.write("/no_such_command\nstop\n".getBytes(StandardCharsets.UTF_8));
        }
        String printed = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), printed);
        printed += Files.readString(errors);
        assertEquals(0, launcher.exitValue(), printed);
        return printed;
    }

    private static boolean built(String className) {
        try {
            Class.forName(className, false, LauncherTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError notBuilt) {
            return false;
        }
    }
}
