// Stand-in for the game's item render state: the special renderer an item's model names, with what it took from the
// stack, submitted where the item is drawn.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;

public class ItemStackRenderState {
    private SpecialModelRenderer<Object> renderer;
    private Object argument;

    @SuppressWarnings("unchecked")
    public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument) {
        this.renderer = (SpecialModelRenderer<Object>) renderer;
        this.argument = argument;
    }

    /** Submits the item's geometry; an item whose model names no special renderer submits nothing. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (renderer != null) renderer.submit(argument, pose, collector, light, overlay, false, outlineColor);
    }
}
