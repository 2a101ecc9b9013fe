// Stand-in for the game's GPU API buffer slice.
package com.mojang.renderpearl.api.buffers;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public MappedView map(boolean read, boolean write) {
        return new MappedView(buffer.data().position((int) offset).limit((int) (offset + length)).slice());
    }

    public record MappedView(ByteBuffer data) implements UncheckedAutoCloseable {
        @Override
        public void close() {
        }
    }
}
