// Stand-in for the game's OpenGL buffer: no GL object is made, so its handle is 0.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

public class GlBuffer extends GpuBuffer {
    public GlBuffer(long size) {
        super(size);
    }

    public int handle() {
        return 0;
    }
}
