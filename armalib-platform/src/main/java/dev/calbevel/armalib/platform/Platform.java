/*
 * Loader-neutral answers about the running game: which loader runs it, whether this is a physical
 * client, whether a mod is present, and where the game and config folders are. Each is asked of
 * the loader's platform services.
 */
package dev.calbevel.armalib.platform;

import dev.calbevel.armalib.platform.impl.Services;

import java.nio.file.Path;

/**
 * The running game and its loader.
 */
public final class Platform {

    /** The loaders ArmaLib runs on. */
    public enum Loader { FABRIC }

    private Platform() {
    }

    /** The loader running the game. */
    public static Loader loader() {
        return Services.PLATFORM.loader();
    }

    /** Whether this is a physical client (single player included), not a dedicated server. */
    public static boolean isClient() {
        return Services.PLATFORM.isPhysicalClient();
    }

    /** Whether a mod with {@code modId} is loaded. */
    public static boolean isModLoaded(String modId) {
        return Services.PLATFORM.isModLoaded(modId);
    }

    /** The game's folder. */
    public static Path gameDirectory() {
        return Services.PLATFORM.gameDirectory();
    }

    /** The folder configs are kept in. */
    public static Path configDirectory() {
        return Services.PLATFORM.configDirectory();
    }
}
