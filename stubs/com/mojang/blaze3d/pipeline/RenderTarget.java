// Stand-in for the game's render target: no GPU; a colour and an optional depth texture of a size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {
    private final GpuTextureView colour;
    private final GpuTextureView depth;

    public RenderTarget(String label, int width, int height, boolean useDepth) {
        var device = RenderSystem.getDevice();
        colour = device.createTextureView(device.createTexture(() -> label + " colour", 0, GpuFormat.RGBA8_UNORM, width, height, 1, 1));
        // Depth is made as an R8 texture here; the game's depth texture uses a 32-bit depth
        // format.
        depth = useDepth ? device.createTextureView(device.createTexture(() -> label + " depth", 0, GpuFormat.R8_UNORM, width, height, 1, 1)) : null;
    }

    public GpuTextureView getColorTextureView() {
        return colour;
    }

    public boolean hasDepth() {
        return depth != null;
    }

    public GpuTextureView getDepthTextureView() {
        return depth;
    }
}
