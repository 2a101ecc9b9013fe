// Stand-in for Fabric API's HUD element registry: the mods' HUD elements, drawn in order after the game's own.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Map.Entry<Identifier, HudElement>> ELEMENTS = new CopyOnWriteArrayList<>();

    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.add(Map.entry(id, element));
    }

    /** Draws every element, as the game's HUD pass would. */
    public static void render(GuiGraphicsExtractor graphics, float partialTick) {
        for (Map.Entry<Identifier, HudElement> element : ELEMENTS) element.getValue().render(graphics, partialTick);
    }

    @FunctionalInterface
    public interface HudElement {
        void render(GuiGraphicsExtractor graphics, float partialTick);
    }
}
