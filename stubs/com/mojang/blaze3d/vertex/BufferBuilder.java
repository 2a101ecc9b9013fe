// Stand-in for the game's vertex buffer builder: writes each vertex's elements at their offsets in the format.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder memory;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private ByteBuffer vertex;
    private int vertexStart;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder memory, PrimitiveTopology topology, VertexFormat format) {
        this.memory = memory;
        this.topology = topology;
        this.format = format;
    }

    private VertexConsumer put(String element, Number... values) {
        if (vertex == null) throw new IllegalStateException("No vertex was started");
        VertexFormatElement e = format.getElement(element);
        if (e == null) return this;
        int at = vertexStart + e.offset();
        for (int i = 0; i < values.length && i * 4 < e.format().size(); i++) {
            if (values[i] instanceof Float f) vertex.putFloat(at + i * 4, f);
            else if (e.format().size() == 4) vertex.put(at + i, values[i].byteValue());
            else vertex.putInt(at + i * 4, values[i].intValue());
        }
        return this;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Elements left unset keep whatever bytes the memory already held; the game throws when a
        // vertex ends with an element of its format unset.
        vertex = memory.reserve(format.getVertexSize());
        vertexStart = vertex.position();
        vertex.position(vertexStart + format.getVertexSize());
        vertices++;
        return put("Position", x, y, z, 1f);
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return put("Color", red, green, blue, alpha);
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return put("UV0", u, v);
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return put("UV1", u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return put("UV2", u, v);
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return put("Normal", (int) (x * 127), (int) (y * 127), (int) (z * 127), 0);
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return put("LineWidth", width);
    }

    @Override
    public VertexConsumer setUv3(float u, float v) {
        return put("UV3", u, v);
    }

    /** The mesh written so far, or null when no vertex was written. */
    public MeshData build() {
        if (vertices == 0) return null;
        int indices = topology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
        MeshData mesh = new MeshData(memory.take(0), null,
                new MeshData.DrawState(format, vertices, indices, topology, com.mojang.renderpearl.api.pipeline.IndexType.INT));
        vertices = 0;
        // The builder stays usable after build here, so later vertices start a new mesh; the
        // game's builder throws on any vertex added after build.
        vertex = null;
        return mesh;
    }
}
