/*
 * Hooks page windows into client events: when the player leaves, every window closes, and each
 * frame runs frameStart at its start and renderAll at its end.
 */
package dev.calbevel.armalib.ui.weave;

import dev.calbevel.armalib.platform.client.event.ClientFrameEvents;
import dev.calbevel.armalib.platform.client.event.ClientLifecycleEvents;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;

/// Client event wiring for page windows.
public final class WeaveEngine {

    private WeaveEngine() {}

    /// Registers the client event hooks.
    public static void initClient() {
        ClientPlayerEvents.LEAVE.register(player -> SurfacePopout.closeAll());
        ClientFrameEvents.END.register(client -> SurfacePopout.renderAll());
        ClientFrameEvents.START.register(client -> SurfacePopout.frameStart());
        // On shutdown every page closes, then frameStart runs once more.
        ClientLifecycleEvents.STOPPING.register(client -> {
            SurfacePopout.closeAll();
            SurfacePopout.frameStart();
        });
    }

}
