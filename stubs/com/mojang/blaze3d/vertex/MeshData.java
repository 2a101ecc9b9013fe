// Stand-in for the game's built mesh: its vertex bytes, optional index bytes and how to draw them.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final ByteBuffer indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, ByteBuffer indexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public ByteBuffer indexBuffer() {
        return indexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    /**
     * Does nothing here; the game's close releases the vertex and index memory, which must not be
     * read afterwards.
     */
    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology primitiveTopology, IndexType indexType) {
    }
}
