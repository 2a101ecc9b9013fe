package launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
        Process launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "launch.Launcher", gameDir.toString())
                .redirectErrorStream(true).start();
        try (OutputStream console = launcher.getOutputStream()) {
            console.write("/no_such_command\nstop\n".getBytes(StandardCharsets.UTF_8));
        }
        String printed = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), printed);
        assertEquals(0, launcher.exitValue(), printed);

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

    private static boolean built(String className) {
        try {
            Class.forName(className, false, LauncherTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError notBuilt) {
            return false;
        }
    }
}
