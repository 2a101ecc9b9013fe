// Stand-in for the game's RenderSystem: no GPU; one in-memory device, and every pipeline compiles to a plain object.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.DynamicGpuData;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicGpuData DYNAMIC_UNIFORMS = new DynamicGpuData();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new ConcurrentHashMap<>();
    private static final ScissorState SCISSOR = new ScissorState();
    private static Thread renderThread;

    private RenderSystem() {}

    /** Makes the calling thread the render thread; the stand-in client calls it when it starts. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Render calls must run on the render thread");
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static GpuDevice tryGetDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return COMPILED.computeIfAbsent(pipeline, CompiledRenderPipeline::new);
    }

    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return getCompiledPipeline(pipeline);
    }

    /**
     * Binds nothing here; the game's version attaches its default uniform buffers to the pass.
     */
    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static DynamicGpuData getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static GpuBufferSlice getShaderLights() {
        // Always null here, where the game returns the buffer slice holding the current light
        // directions.
        return null;
    }

    public static ScissorState getScissorStateForRenderTypeDraws() {
        return SCISSOR;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        // A new buffer on every call; the game keeps one per topology, grown as needed.
        return new AutoStorageIndexBuffer(topology);
    }

    /** Index buffers that draw vertices in order: quads are split into two triangles each. */
    public record AutoStorageIndexBuffer(PrimitiveTopology topology) {
        public GpuBuffer getBuffer(int indexCount) {
            GpuBuffer buffer = new GpuBuffer(indexCount * 4L);
            var ints = buffer.data().asIntBuffer();
            int[] quad = {0, 1, 2, 2, 3, 0};
            for (int i = 0; i < indexCount; i++) {
                ints.put(topology == PrimitiveTopology.QUADS ? i / 6 * 4 + quad[i % 6] : i);
            }
            return buffer;
        }

        /**
         * Always INT here; the game's sequential buffers use SHORT indices while the largest index
         * fits in 16 bits.
         */
        public IndexType type() {
            return IndexType.INT;
        }
    }

    /** Samplers by filter, wrap and mipmapping. */
    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) {
            return getClampToEdge(filter, false);
        }

        public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) {
            return new GpuSampler(filter, false, mipmaps);
        }

        public GpuSampler getRepeat(FilterMode filter) {
            return new GpuSampler(filter, true, false);
        }
    }
}
