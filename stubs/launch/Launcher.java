// Stand-in for the Fabric loader's start: reads every fabric.mod.json on the class path, calls each mod's
// main entry points, starts the stand-in client with the client entry points, starts the stand-in integrated
// server, lets one player join, then takes console lines ("/..." runs as that player's command, "stop" stops).
// As the loader does, it runs inside a MixinClassLoader, so the mixin configs the mods name apply.
package launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Launcher {
    public static final String PLAYER_NAME = "Player";
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));

    private final PrintStream out;
    private final List<String> called = new ArrayList<>();
    private Minecraft client;
    private MinecraftServer server;
    private ServerPlayer player;
    private int shown;

    private Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Throwable {
        if (!(Launcher.class.getClassLoader() instanceof MixinClassLoader)) {
            MixinClassLoader.launch(Launcher.class.getName(), args);
            return;
        }
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Launcher launcher = start(gameDir, System.out);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (!launcher.line(line)) break;
        }
        launcher.stop();
        System.exit(0);
    }

    /** Loads the mods, calls their entry points, starts the client and the server, and joins the player. */
    public static Launcher start(Path gameDir, PrintStream out) {
        Launcher launcher = new Launcher(out);
        FabricLoader loader = FabricLoader.init(EnvType.CLIENT, gameDir);
        if (Launcher.class.getClassLoader() instanceof MixinClassLoader) MixinClassLoader.apply(loader.getMixinConfigs());
        for (ModContainer mod : loader.getAllMods()) out.println("[launch] mod " + mod.getMetadata().getId());
        launcher.run(loader, "main", entry -> ((ModInitializer) entry).onInitialize());
        launcher.client = new Minecraft(gameDir);
        launcher.client.start(() -> launcher.run(loader, "client", entry -> ((ClientModInitializer) entry).onInitializeClient()));
        launcher.server = new MinecraftServer(gameDir);
        launcher.server.start();
        out.println("[launch] server started");
        launcher.player = launcher.client.join(launcher.server, PLAYER_ID, PLAYER_NAME, 4);
        out.println("[launch] " + PLAYER_NAME + " joined");
        return launcher;
    }

    private interface Call {
        void on(Object entrypoint);
    }

    /** Calls each entry point of one kind, one line each; a class not built yet is skipped with a line saying so. */
    private void run(FabricLoader loader, String kind, Call call) {
        for (Map.Entry<ModContainer, String> entry : loader.getEntrypointNames(kind)) {
            String name = entry.getValue();
            String mod = entry.getKey().getMetadata().getId();
            try {
                Object made = loader.entrypoint(name);
                out.println("[launch] " + kind + " " + mod + ": " + name);
                call.on(made);
                called.add(name);
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                out.println("[launch] " + kind + " " + mod + ": " + name + " skipped, not built (" + e.getMessage() + ")");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not make entry point " + name, e);
            }
        }
    }

    /** Takes one console line; false once the line was "stop". */
    public boolean line(String line) {
        String text = line.strip();
        if (text.equals("stop")) return false;
        if (!server.isRunning()) {
            out.println("[launch] the server has stopped");
            return false;
        }
        if (text.startsWith("/")) {
            server.submit(() -> {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text);
                return null;
            }).join();
            List<Component> messages = player.messages();
            while (shown < messages.size()) out.println("[chat] " + messages.get(shown++).getString());
        } else if (!text.isEmpty()) {
            out.println("[launch] lines are /commands or stop");
        }
        return true;
    }

    /** Stops the client and the server (stopping and stopped events fire) and waits for both. */
    public void stop() {
        client.stop();
        server.halt(true);
        out.println("[launch] stopped");
    }

    /** The entry point classes called, in order. */
    public List<String> called() {
        return called;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft client() {
        return client;
    }
}
