// Stand-in for the game's growing byte buffer that vertex builders write into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    /** Room for {@code bytes} more bytes, growing when needed; the returned buffer is positioned at the end. */
    ByteBuffer reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, buffer.position() + bytes))
                    .order(ByteOrder.nativeOrder());
            grown.put(buffer.flip());
            buffer = grown;
        }
        return buffer;
    }

    /** The bytes written since {@code from}, copied out, and the builder emptied. */
    ByteBuffer take(int from) {
        ByteBuffer out = ByteBuffer.allocateDirect(buffer.position() - from).order(ByteOrder.nativeOrder());
        out.put(buffer.duplicate().flip().position(from)).flip();
        buffer.clear();
        return out;
    }

    @Override
    public void close() {
        buffer.clear();
    }
}
