// Stand-in for the game's model table: no models are baked, so every block state's model is empty.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final BlockStateModelSet blockStateModels = state -> (random, parts) -> {};

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }

    /** The model of each block state. */
    @FunctionalInterface
    public interface BlockStateModelSet {
        BlockStateModel get(BlockState state);
    }
}
