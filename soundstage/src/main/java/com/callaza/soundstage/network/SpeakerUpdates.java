/*
 * Holds one static, shared queue of pending level and position pairs: request adds to it, flush
 * empties it and sends the updates, and forgetAll empties it without sending. When flush runs is
 * left to the caller.
 */
package com.callaza.soundstage.network;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/// Batches block update broadcasts: callers mark a block pending and a later flush sends one update per distinct
/// block, so repeated requests for the same block collapse into one. Blocks that are no longer loaded are skipped.
public final class SpeakerUpdates {
    private SpeakerUpdates() {}

    /**
     * The key pairs level and position, so the same position in two levels stays as two entries.
     */
    private record Block(ServerLevel level, BlockPos pos) {}

    private static final Coalescer<Block> PENDING = new Coalescer<>();

    /// Mark the block at `pos` for a block update broadcast on the next flush.
    public static void request(ServerLevel level, BlockPos pos) {
        // immutable() keeps a mutable position that the caller reuses from changing the queued
        // key.
        PENDING.add(new Block(level, pos.immutable()));
    }

    /// Send one block update for every pending, still loaded block.
    public static void flush() {
        for (Block block : PENDING.drain()) {
            if (!block.level().isLoaded(block.pos())) continue;
            BlockState state = block.level().getBlockState(block.pos());
            // 3: notify neighbours and send to clients
            block.level().sendBlockUpdated(block.pos(), state, state, 3);
        }
    }

    /// Drop every pending update.
    public static void forgetAll() {
        PENDING.clear();
    }
}
