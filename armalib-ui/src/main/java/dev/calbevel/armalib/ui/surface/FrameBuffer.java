/*
 * Hands out aligned byte ranges from a growing per-frame GPU buffer. begin() must run at the start
 * of each frame, and callers must fetch buffer() after every take() because a take can switch
 * buffers.
 */
package dev.calbevel.armalib.ui.surface;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A per-frame buffer that passes write their blocks into at aligned offsets. When a block does
 * not fit, the current buffer is retired until the next frame (a slice recorded earlier still
 * reads it) and a new one is made.
 */
final class FrameBuffer {
    private static final long MIN_BYTES = 1 << 16;

    private final String label;
    private final int usage;
    private final List<GpuBuffer> retired = new ArrayList<>();
    private GpuBuffer buffer;
    private long size, used;

    FrameBuffer(String label, int usage) {
        this.label = label;
        this.usage = usage;
    }

    /** Start of a frame: retired buffers from any earlier overflows are released. */
    void begin() {
        // Only the offset resets; the current buffer stays and is filled again from zero.
        used = 0;
        for (GpuBuffer b : retired) {
            b.close();
        }
        retired.clear();
    }

    /**
     * Reserves {@code bytes} at an {@code align}-aligned offset of the current buffer, making a new
     * buffer when they do not fit, and returns the offset.
     */
    long take(long bytes, long align) {
        // Rounds used up to the next multiple of align; for example, used 100 and align 256 give
        // 256.
        long at = (used + align - 1) / align * align;
        if (buffer == null || at + bytes > size) {
            if (buffer != null) {
                retired.add(buffer); // a slice recorded this frame still reads it
            }
            // The new size is the smallest power of two that holds bytes, but at least 64 KiB:
            // 100000 bytes give 131072, and 768 bytes give 65536.
            size = Math.max(MIN_BYTES, Long.highestOneBit(Math.max(1, bytes) - 1) << 1);
            buffer = RenderSystem.getDevice().createBuffer(() -> label, usage, size);
            at = 0;
        }
        used = at + bytes;
        return at;
    }

    GpuBuffer buffer() {
        return buffer;
    }

    /** Releases the buffers. */
    void close() {
        // begin() releases the retired buffers first, and then the current one is closed.
        begin();
        if (buffer != null) {
            buffer.close();
        }
        buffer = null;
        size = 0;
    }
}
