// Stand-in for the game's loaded chunk: the block states and block entities of one 16 by 16 column.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    final Map<BlockPos, BlockState> states = new ConcurrentHashMap<>();
    final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(BlockPos at) {
        return states.getOrDefault(at, Blocks.AIR.defaultBlockState());
    }

    /** Sets the state and returns the one before. */
    public BlockState setBlockState(BlockPos at, BlockState state) {
        // This always returns the old state and runs no block or block entity hooks; the game
        // returns null when the state is unchanged.
        BlockState old = state.isAir() ? states.remove(at) : states.put(at.immutable(), state);
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    public BlockEntity getBlockEntity(BlockPos at) {
        return blockEntities.get(at);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public BlockEntity removeBlockEntity(BlockPos at) {
        return blockEntities.remove(at);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public Map<BlockPos, BlockState> states() {
        return states;
    }
}
