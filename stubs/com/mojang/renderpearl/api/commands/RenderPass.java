// Stand-in for the game's GPU API render pass: checks and keeps what is bound, draws nothing.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class RenderPass implements UncheckedAutoCloseable {
    private final Map<String, Object> uniforms = new HashMap<>();
    private CompiledRenderPipeline pipeline;
    private boolean closed;
    private int debugGroups;

    private void open() {
        if (closed) throw new IllegalStateException("The render pass is closed");
    }

    public void pushDebugGroup(Supplier<String> label) {
        open();
        debugGroups++;
    }

    public void popDebugGroup() {
        if (--debugGroups < 0) throw new IllegalStateException("No debug group to pop");
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        open();
        if (pipeline.isClosed()) throw new IllegalStateException("The pipeline is closed");
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer);
    }

    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        if (view.isClosed()) throw new IllegalStateException("Texture view for " + name + " is closed");
        uniforms.put(name, view);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        open();
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        open();
    }

    public void enableScissor(int x, int y, int width, int height) {
    }

    public void disableScissor() {
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        drawn();
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        drawn();
    }

    private void drawn() {
        open();
        if (pipeline == null) throw new IllegalStateException("Draw without a pipeline");
    }

    @Override
    public void close() {
        closed = true;
    }
}
