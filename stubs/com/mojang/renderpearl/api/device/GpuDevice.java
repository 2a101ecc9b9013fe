// Stand-in for the game's GPU API device: no GPU; it makes in-memory buffers, sized textures and pipeline objects.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public class GpuDevice {
    private static final DeviceInfo INFO = new DeviceInfo("Stand-in", "none");

    public DeviceInfo getDeviceInfo() {
        return INFO;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(data.remaining());
        buffer.data().put(data.duplicate());
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format,
                                    int width, int height, int layers, int mipLevels) {
        return new GpuTexture(label.get(), format, width, height, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return createTextureView(texture, 0, texture.getMipLevels());
    }

    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }

    public GpuSurface createSurface(long window, BooleanSupplier iconified) {
        return new GpuSurface();
    }

    public CompletableFuture<CompiledRenderPipeline> compilePipeline(RenderPipeline pipeline, ShaderSource source, Executor executor) {
        return CompletableFuture.supplyAsync(() -> new CompiledRenderPipeline.Pending(pipeline), executor);
    }

    /** What the device is: its backend's name and its renderer. */
    public record DeviceInfo(String backendName, String renderer) {
    }
}
