/*
 * Block-entity reads that never load a chunk: a position in an unloaded chunk reads as empty, so a
 * lookup from a packet or a member list can't pull chunks in. A null level or position reads as
 * empty too.
 */
package com.callaza.soundstage.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Block-entity lookups that leave unloaded chunks alone. */
public final class WorldAccess {

    private WorldAccess() {
    }

    /** The block entity at {@code pos}, or null when there is none or its chunk isn't loaded. */
    public static @Nullable BlockEntity blockEntityIfLoaded(@Nullable Level level, @Nullable BlockPos pos) {
        if (level == null || pos == null || !level.isLoaded(pos)) return null;
        return level.getBlockEntity(pos);
    }

    /**
     * The block entity already standing at {@code pos}; as {@link #blockEntityIfLoaded}, kept apart
     * for the placement checks that probe many neighbours.
     */
    public static @Nullable BlockEntity existingBlockEntity(@Nullable Level level, @Nullable BlockPos pos) {
        return blockEntityIfLoaded(level, pos);
    }
}
