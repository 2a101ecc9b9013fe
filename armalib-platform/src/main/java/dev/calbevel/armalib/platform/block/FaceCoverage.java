/*
 * Classifies the face that a neighbouring block turns towards a position as full, partial, empty
 * or unknown, judged from the neighbour's collision shape. The out-of-world and unloaded checks
 * come first, so no block state is read outside the world or from an unloaded chunk.
 */
package dev.calbevel.armalib.platform.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * How wholly a neighbouring block's collision shape fills the face it turns towards a position.
 */
public enum FaceCoverage {
    /** The face is entirely solid. */
    FULL,
    /** The face carries some material but not all of it. */
    PARTIAL,
    /** Nothing covers the face, or the neighbour is outside the world. */
    NONE,
    /** The neighbour's chunk is not loaded, so the face cannot be inspected. */
    UNKNOWN;

    /**
     * The coverage of the neighbour on {@code side} of {@code pos}, read from the neighbour's face
     * opposite {@code side}.
     */
    public static FaceCoverage of(Level level, BlockPos pos, Direction side) {
        BlockPos neighbour = pos.relative(side);
        if (!level.isInWorldBounds(neighbour)) {
            return NONE;
        }
        if (!level.isLoaded(neighbour)) {
            return UNKNOWN;
        }
        VoxelShape shape = level.getBlockState(neighbour).getCollisionShape(level, neighbour);
        // The touching face of the neighbour points back the opposite way. For side UP, the block
        // above is read on its DOWN face.
        Direction facing = side.getOpposite();
        if (Block.isFaceFull(shape, facing)) {
            return FULL;
        }
        // A face that is not full is PARTIAL when any of its projected shape remains, and NONE
        // when that shape is empty, as it is for air.
        return shape.getFaceShape(facing).isEmpty() ? NONE : PARTIAL;
    }
}
