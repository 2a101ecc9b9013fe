// Stand-in for the game's chunk sections of a frame.
package net.minecraft.client.renderer.chunk;

public class ChunkSectionsToRender {
}
