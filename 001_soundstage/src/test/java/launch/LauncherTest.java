package launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    /** The start: every built main and client entry point of the mods runs, the server starts, takes a line and stops. */
    @Test
    void startsTheModsAndStopsOnStop(@TempDir Path gameDir) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Launcher launcher = Launcher.start(gameDir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        List<String> built = new ArrayList<>();
        for (String kind : List.of("main", "client")) {
            for (Map.Entry<ModContainer, String> entry : FabricLoader.getInstance().getEntrypointNames(kind)) {
                try {
                    Class.forName(entry.getValue());
                    built.add(entry.getValue());
                } catch (ClassNotFoundException | NoClassDefFoundError notBuilt) {
                    // not built yet: the launcher skips it
                }
            }
        }
        assertTrue(FabricLoader.getInstance().isModLoaded("soundstage"));
        assertEquals(built, launcher.called());
        assertTrue(launcher.server().isRunning());
        assertTrue(launcher.line("/no_such_command"));
        assertFalse(launcher.line("stop"));
        launcher.stop();
        assertFalse(launcher.server().isRunning());
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("[launch] stopped"));
    }
}
