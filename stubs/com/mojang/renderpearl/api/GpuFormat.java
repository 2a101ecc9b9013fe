// Stand-in for the game's GPU API texel and attribute formats (with their size in bytes).
package com.mojang.renderpearl.api;

public enum GpuFormat {
    R8_UNORM(1),
    RGBA8_UNORM(4),
    RG32_FLOAT(8),
    RGBA32_FLOAT(16);

    private final int size;

    GpuFormat(int size) {
        this.size = size;
    }

    public int size() {
        return size;
    }
}
