// Stand-in for the game's GPU API command encoder: buffer writes land in memory, other commands are accepted and do nothing.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;

public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colour, Optional<Vector4f> clearColour) {
        return createRenderPass(label, colour, clearColour, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colour, Optional<Vector4f> clearColour,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        if (colour == null || colour.isClosed()) throw new IllegalStateException("A render pass needs an open colour target");
        return new RenderPass();
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (data.remaining() > slice.length()) throw new IllegalArgumentException("Data larger than the slice");
        slice.map(false, true).data().put(data.duplicate());
    }

    public void writeToTexture(GpuTexture texture, ByteBuffer pixels, int mipLevel, int layer,
                               int x, int y, int width, int height) {
        if (x + width > texture.getWidth(mipLevel) || y + height > texture.getHeight(mipLevel)) {
            throw new IllegalArgumentException("Write outside the texture");
        }
    }

    public void copyBufferToTexture(GpuBufferSlice source, int sourceOffset, int sourceRowOffset, int rowLength, int rows,
                                    GpuTexture target, int x, int y, int width, int height, int mipLevel, int layer) {
    }

    public void clearColorTexture(GpuTexture texture, Vector4f colour) {
    }

    public GpuFence createFence() {
        return new GpuFence();
    }
}
