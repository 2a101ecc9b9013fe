// Stand-in for the game's loot context parameters that block drops read.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LootContextParams {
    public static final Key<BlockEntity> BLOCK_ENTITY = new Key<>("block_entity");
    public static final Key<BlockState> BLOCK_STATE = new Key<>("block_state");
    public static final Key<Entity> THIS_ENTITY = new Key<>("this_entity");

    private LootContextParams() {}

    /**
     * The game keys these parameters with its shared ContextKey type, not a nested record.
     */
    public record Key<T>(String name) {}
}
