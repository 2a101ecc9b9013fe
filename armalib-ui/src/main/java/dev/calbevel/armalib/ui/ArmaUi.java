/*
 * Starts the UI module on the client and drops its artwork textures when the player leaves.
 * initClient sets up WeaveEngine, starts the ArmaWeave warm-up on its own thread, registers the
 * game surfaces, and subscribes clearCaches to the leave event. A static flag, read and set under
 * the class lock, lets only the first call do this work.
 */
package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;
import dev.calbevel.armalib.ui.surface.GameSurfaces;
import dev.calbevel.armalib.ui.weave.WeaveEngine;
import dev.calbevel.armaweave.embed.Engine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UI module's entry point.
 *
 * <p>It wires {@link WeaveEngine}, warms the ArmaWeave engine on a background thread, registers the
 * game surfaces, and drops the UI caches when the player leaves.
 */
public final class ArmaUi {

    /** Mod id for the UI module. */
    public static final String MOD_ID = "armalib_ui";

    /**
     * Public so other UI classes can log under this name; TextureStages reports failed buffer
     * allocations through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib UI");

    private static boolean clientInitialised;

    private ArmaUi() {}

    /**
     * Client-side setup. Idempotent: only the first call does anything.
     */
    public static synchronized void initClient() {
        // The flag is set before any setup runs, so a setup step that throws is not retried by a
        // later call.
        if (clientInitialised) return;
        clientInitialised = true;

        WeaveEngine.initClient();

        // A daemon thread, so the game never waits for it, at the lowest priority, so it does not
        // compete with the render thread.
        Thread warm = new Thread(Engine::warmUp, "ArmaWeave warm-up");
        warm.setDaemon(true);
        warm.setPriority(Thread.MIN_PRIORITY);
        warm.start();

        GameSurfaces.register();

        // Drop UI artwork when the player leaves.
        ClientPlayerEvents.LEAVE.register(player -> clearCaches());
    }

    /** Drop every UI artwork texture. */
    public static void clearCaches() {
        // Clears ArtworkCache and UiDraw in turn; it runs on every leave event and can also be
        // called directly.
        ArtworkCache.clear();
        UiDraw.clear();
    }
}
