/*
 * Bridges the backend-neutral buffer type to a raw OpenGL name for code that issues GL calls
 * directly.
 */
package dev.calbevel.armalib.render;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

/**
 * Reads a GPU buffer's GL handle for raw-GL passes.
 */
public final class GlBuffers {
    private GlBuffers() {}

    /**
     * Returns {@code buffer}'s GL name, or {@code 0} when it is not an open {@link GlBuffer}.
     * @param buffer the buffer to read
     * @return the GL name, or {@code 0}
     */
    public static int name(GpuBuffer buffer) {
        // A buffer from another backend and a closed GL buffer both yield 0.
        return buffer instanceof GlBuffer gl && !gl.isClosed() ? gl.handle() : 0;
    }
}
