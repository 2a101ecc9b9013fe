/*
 * Answers whether a player may build or break at a position. The world's own checks on the player
 * and the position run first. A replaceable loader check then gets its say, and it allows
 * everything until one is installed. Also reads the block-drops game rule.
 */
package com.callaza.soundstage.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Whether a player may build or break at a block: the world's own checks first, then the
 * loader's.
 */
public final class BlockBreaks {

    /** The loader's own say on whether the block may be broken. */
    @FunctionalInterface
    public interface LoaderCheck {
        boolean allows(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state,
                BlockEntity entity);
    }

    /**
     * Volatile so that a check installed on one thread is seen by calls on any other; the initial
     * lambda allows every block.
     */
    private static volatile LoaderCheck loader = (player, level, pos, state, entity) -> true;

    private BlockBreaks() {}

    /** Sets the loader's check; by default everything is allowed. */
    public static void loader(LoaderCheck check) {
        loader = check;
    }

    /**
     * Whether the player may build here and the loader allows it.
     *
     * @param entity the block entity at {@code pos}
     */
    public static boolean allowed(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state,
            BlockEntity entity) {
        // Short-circuits, so the loader check is consulted only after the world already permits
        // building here.
        return mayBuildHere(player, level, pos) && loader.allows(player, level, pos, state, entity);
    }

    /** The world's own answer to whether the player may build and interact at {@code pos}. */
    public static boolean mayBuildHere(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Both the player-wide build permission and the level's per-position interaction check
        // must pass.
        return player.mayBuild() && level.mayInteract(player, pos);
    }

    /** Whether the block-drops game rule is on. */
    public static boolean dropsItems(ServerLevel level) {
        // Reads the rule from the given level's own game rules.
        return level.getGameRules().get(GameRules.BLOCK_DROPS);
    }
}
