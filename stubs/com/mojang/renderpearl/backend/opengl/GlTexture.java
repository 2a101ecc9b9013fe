// Stand-in for the game's OpenGL texture: no GL object is made, so its id is 0.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    public GlTexture(String label, GpuFormat format, int width, int height, int mipLevels) {
        super(label, format, width, height, mipLevels);
    }

    public int glId() {
        return 0;
    }
}
