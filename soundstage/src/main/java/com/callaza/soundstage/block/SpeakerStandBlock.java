/*
 * Defines a plain block with no block entity, whose outline is a floor stand: a wide foot, a
 * column and a top plate a speaker sits on. All boxes are centred on the middle column of the cell.
 */
package com.callaza.soundstage.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

public class SpeakerStandBlock extends Block {

	/** Foot, column and top plate, combined into one shape. */
	private static final VoxelShape SHAPE = Shapes.or(
		Block.box(4, 0, 4, 12, 1, 12),
		Block.box(7, 1, 7, 9, 15, 9),
		Block.box(5, 15, 5, 11, 16, 11));

	public SpeakerStandBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@NotNull
	@Override
	public VoxelShape getShape(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull CollisionContext context) {
		return SHAPE;
	}
}
