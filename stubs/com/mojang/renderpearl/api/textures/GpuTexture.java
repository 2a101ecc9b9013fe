// Stand-in for the game's GPU API texture: no GPU, it keeps its size, format and mip count.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public class GpuTexture implements UncheckedAutoCloseable {
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int mipLevels;
    private boolean closed;

    public GpuTexture(String label, GpuFormat format, int width, int height, int mipLevels) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.mipLevels = mipLevels;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getMipLevels() {
        return mipLevels;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closing here only sets the flag, since this stub never allocated GPU memory, while the
     * game's texture frees its GPU object.
     */
    @Override
    public void close() {
        closed = true;
    }
}
