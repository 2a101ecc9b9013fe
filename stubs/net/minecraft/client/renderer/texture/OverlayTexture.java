// Stand-in for the game's overlay texture (hurt and flash tints): a small texture and the packed "no overlay" value.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class OverlayTexture {
    public static final int NO_OVERLAY = 0;

    private final GpuTextureView view = RenderSystem.getDevice().createTextureView(
            RenderSystem.getDevice().createTexture(() -> "overlay", 0, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1));

    public GpuTextureView getTextureView() {
        return view;
    }
}
