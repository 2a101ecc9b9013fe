// Stand-in for the game's GPU API vertex attribute: its name, format and byte offset.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

public record VertexFormatElement(String name, GpuFormat format, int offset) {
}
