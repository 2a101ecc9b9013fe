// Stand-in for the game's GPU API buffer: no GPU, its bytes are kept in memory.
package com.mojang.renderpearl.api.buffers;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.nio.ByteBuffer;

public class GpuBuffer implements UncheckedAutoCloseable {
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(long size) {
        this.data = ByteBuffer.allocateDirect((int) size);
    }

    public long size() {
        return data.capacity();
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size()) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside a buffer of " + size());
        }
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return slice().map(read, write);
    }

    /** The bytes this buffer holds. */
    public ByteBuffer data() {
        return data.duplicate().clear();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
