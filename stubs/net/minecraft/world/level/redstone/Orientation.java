// Stand-in for the game's neighbour-update orientation (which side the update came from).
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

public record Orientation(Direction front, Direction up) {}
