/*
 * The block-entity types whose saved data only operators may set from an item, as the game's own
 * command blocks and spawners are.
 */
package dev.calbevel.armalib.platform.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Block-entity types with operator-only data.
 */
public final class OpOnlyBlockEntityTypes {

    private static final Set<BlockEntityType<?>> TYPES = ConcurrentHashMap.newKeySet();

    private OpOnlyBlockEntityTypes() {
    }

    /** Marks {@code type} as having operator-only data. */
    public static void add(BlockEntityType<?> type) {
        TYPES.add(type);
    }

    /** Whether {@code type}'s data is operator-only. */
    public static boolean contains(BlockEntityType<?> type) {
        return TYPES.contains(type);
    }
}
