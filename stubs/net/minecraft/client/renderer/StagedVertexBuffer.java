// Stand-in for the game's staged vertex buffer: draws are built on the CPU, then uploaded into one in-memory buffer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class StagedVertexBuffer implements AutoCloseable {
    private final Supplier<String> label;
    private final int initialBytes;
    private final List<Draw> draws = new ArrayList<>();
    private final Map<Draw, ExecuteInfo> uploaded = new IdentityHashMap<>();

    public StagedVertexBuffer(Supplier<String> label, int initialBytes) {
        this.label = label;
        this.initialBytes = initialBytes;
    }

    public Draw appendDraw(VertexFormat format, PrimitiveTopology topology) {
        ByteBufferBuilder memory = new ByteBufferBuilder(initialBytes);
        Draw draw = new Draw(memory, new BufferBuilder(memory, topology, format));
        draws.add(draw);
        return draw;
    }

    public VertexConsumer getVertexBuilder(Draw draw) {
        return draw.builder;
    }

    /** Copies every draw's vertices into one buffer; a draw with no vertices gets no execute info. */
    public void upload() {
        for (Draw draw : draws) {
            try (MeshData mesh = draw.builder.build()) {
                if (mesh == null) continue;
                GpuBuffer buffer = RenderSystem.getDevice().createBuffer(label, 32, mesh.vertexBuffer());
                uploaded.put(draw, new ExecuteInfo(buffer.slice(), mesh.drawState().vertexCount()));
            }
        }
    }

    public ExecuteInfo getExecuteInfo(Draw draw) {
        return uploaded.get(draw);
    }

    public void endFrame() {
        uploaded.values().forEach(info -> info.vertices().buffer().close());
        uploaded.clear();
        draws.forEach(draw -> draw.memory.close());
        draws.clear();
    }

    @Override
    public void close() {
        endFrame();
    }

    public static final class Draw {
        private final ByteBufferBuilder memory;
        private final BufferBuilder builder;

        private Draw(ByteBufferBuilder memory, BufferBuilder builder) {
            this.memory = memory;
            this.builder = builder;
        }
    }

    public record ExecuteInfo(GpuBufferSlice vertices, int vertexCount) {
    }
}
