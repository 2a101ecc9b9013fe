// Stand-in for the game's GPU API sampler: its filter and whether it repeats.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean repeat, boolean mipmaps) {
}
