package launch;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a test's scenario inside the launcher's class loader, where the mods' mixins apply: the launcher
 * starts, the scenario acts as its player once the client has joined, the launcher stops. Game classes load only
 * after the start.
 */
public final class InLauncher {

    public interface Scenario {
        void run(Launcher launcher) throws Exception;
    }

    private InLauncher() {}

    public static void run(Class<? extends Scenario> scenario, Path gameDir) throws Throwable {
        MixinClassLoader.launch(InLauncher.class.getName(), new String[] {scenario.getName(), gameDir.toString()});
    }

    public static void main(String[] args) throws Throwable {
        Launcher launcher = Launcher.start(Path.of(args[1]), new PrintStream(OutputStream.nullOutputStream()));
        try {
            // the client joins on its own thread: the scenario starts once it has
            CompletableFuture.runAsync(() -> { }, launcher.client()).get(10, TimeUnit.SECONDS);
            var made = Class.forName(args[0]).getDeclaredConstructor();
            made.setAccessible(true);
            ((Scenario) made.newInstance()).run(launcher);
        } finally {
            launcher.stop();
        }
    }
}
