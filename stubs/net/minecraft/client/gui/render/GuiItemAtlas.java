// Stand-in for the game's GUI item atlas: a texture of item slots, with its depth, that the GUI's items are drawn
// into: an item's render state submits its geometry at full light (built and dropped, as nothing is drawn).
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

public class GuiItemAtlas {
    private static final int SIZE = 512;

    private final GpuTextureView textureView = RenderSystem.getDevice().createTextureView(
            RenderSystem.getDevice().createTexture(() -> "GUI item atlas", 0, GpuFormat.RGBA8_UNORM, SIZE, SIZE, 1, 1));
    private final GpuTextureView depthTextureView = RenderSystem.getDevice().createTextureView(
            RenderSystem.getDevice().createTexture(() -> "GUI item atlas depth", 0, GpuFormat.RGBA8_UNORM, SIZE, SIZE, 1, 1));

    /** Draws an item into the slot at {@code slotX}, {@code slotY} of the atlas, cleared first if asked. */
    public void drawToSlot(int slotX, int slotY, boolean clear, ItemStackRenderState item) {
        if (clear) RenderSystem.getDevice().createCommandEncoder().clearColorTexture(textureView.texture(), new org.joml.Vector4f());
        item.submit(new PoseStack(), new SubmitNodeStorage(), 0xF000F0, OverlayTexture.NO_OVERLAY, 0);
    }
}
