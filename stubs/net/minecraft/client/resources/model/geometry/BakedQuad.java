// Stand-in for the game's baked model quad: four corner positions and texture coordinates, and the face it belongs to.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;

public record BakedQuad(float[] positions, float[] uvs, Direction direction) {
}
