/*
 * Builds block-entity types through the loader, optionally marking their data as something only
 * operators may set from an item.
 */
package dev.calbevel.armalib.platform.registry;

import dev.calbevel.armalib.platform.impl.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block-entity type construction.
 */
public final class BlockEntityTypes {

    private BlockEntityTypes() {
    }

    /** Makes a block entity at a position for a state. */
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    /** A type whose entities {@code factory} makes, valid for {@code blocks}. */
    public static <T extends BlockEntity> BlockEntityType<T> create(Factory<? extends T> factory, boolean opOnlyData,
                                                                    Block... blocks) {
        return Services.PLATFORM.blockEntityType(factory, opOnlyData, blocks);
    }
}
