/*
 * Wraps every HUD layer draw in one visibility check. draw asks hidden, which reads the HUD's own
 * hidden state from the game instance, and calls the layer only when the HUD is not hidden.
 */
package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.platform.client.HudLayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The loader-neutral HUD-layer invocation, so the hide check lives here once.
 */
public final class HudLayers {

    private HudLayers() {
    }

    /**
     * Draws one layer via the loader-neutral {@link HudLayer}, unless the HUD is {@link #hidden hidden}.
     */
    public static void draw(HudLayer layer, GuiGraphicsExtractor graphics, float partialTick) {
        if (hidden()) {
            return;
        }
        layer.draw(graphics, partialTick);
    }

    /**
     * Whether the HUD is hidden right now, by vanilla's own conditions.
     */
    public static boolean hidden() {
        // The state is read fresh on every call rather than cached, so a toggle takes effect on
        // the next draw.
        return Minecraft.getInstance().gui.hud.isHidden();
    }
}
