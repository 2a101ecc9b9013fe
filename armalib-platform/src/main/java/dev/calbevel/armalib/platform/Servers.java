/*
 * Two one-line passthroughs to MinecraftServer, for its pause state and its run directory, kept in
 * a holder that cannot be instantiated.
 */
package dev.calbevel.armalib.platform;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** Small server-state reads with no wider home. */
public final class Servers {

    private Servers() {}

    /** Whether the server is paused. */
    public static boolean isPaused(MinecraftServer server) {
        return server.isPaused();
    }

    /** The server's run directory. */
    public static Path directory(MinecraftServer server) {
        return server.getServerDirectory();
    }
}
