/*
 * Single-method callback that ClientRegistration.hudLayer registers. draw receives the graphics
 * target and the frame's partial tick.
 */
package dev.calbevel.armalib.platform.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws into a HUD layer each frame.
 */
@FunctionalInterface
public interface HudLayer {

    void draw(GuiGraphicsExtractor graphics, float partialTick);
}
