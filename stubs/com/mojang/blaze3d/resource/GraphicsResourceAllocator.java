// Stand-in for the game's frame resource allocator.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
}
