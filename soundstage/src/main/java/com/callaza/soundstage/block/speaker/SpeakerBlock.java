/*
 * A speaker block tied to one fixed kind, which supplies its default mount, its shapes and the
 * block entity type it creates. `of` picks the block class from the kind's height, and `part`
 * feeds the shape lookup so a taller subclass can shape each of its blocks.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.registry.ModBlockEntities;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

/**
 * A speaker block of one fixed {@link SpeakerKind}. A kind two blocks tall is a
 * {@code TallSpeakerBlock}.
 *
 * @see AbstractSpeakerBlock
 */
public class SpeakerBlock extends AbstractSpeakerBlock {

    private final SpeakerKind kind;

    public SpeakerBlock(SpeakerKind kind, BlockBehaviour.Properties properties) {
        // The copy function builds another block of the same kind from new properties.
        this(kind, properties, copy -> new SpeakerBlock(kind, copy));
    }

    protected SpeakerBlock(SpeakerKind kind, BlockBehaviour.Properties properties, Function<BlockBehaviour.Properties, ? extends BaseEntityBlock> copy) {
        super(properties, copy);
        this.kind = kind;
        // Each kind picks its default mount.
        registerDefaultState(defaultBlockState().setValue(MOUNT, kind.defaultMount()));
    }

    /**
     * The right block class for a kind: one block tall is a {@link SpeakerBlock}, two is a
     * {@code TallSpeakerBlock}; taller kinds are refused.
     */
    public static SpeakerBlock of(SpeakerKind kind, BlockBehaviour.Properties properties) {
        // Any height other than 1 or 2, including 0 or less, throws.
        return switch (kind.heightBlocks()) {
            case 1 -> new SpeakerBlock(kind, properties);
            case 2 -> new TallSpeakerBlock(kind, properties);
            default -> throw new IllegalArgumentException(kind + " is taller than two blocks");
        };
    }

    /** Which block of the speaker this state is; a single-block speaker only has part 0. */
    protected int part(BlockState state) {
        // Subclasses override this to tell their blocks apart; the value selects the shape for
        // that block.
        return 0;
    }

    @Override
    public SpeakerKind kind() {
        return kind;
    }

    public @NotNull VoxelShape getShape(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull CollisionContext context) {
        // Outline and collision use the same shape, built from rotation, mount and part.
        return kind.shape(state.getValue(ROTATION), state.getValue(MOUNT), part(state));
    }

    public @NotNull VoxelShape getCollisionShape(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return kind.shape(state.getValue(ROTATION), state.getValue(MOUNT), part(state));
    }

    public BlockEntity newBlockEntity(@NotNull BlockPos pos, @NotNull BlockState state) {
        // The block entity type is looked up per kind, so each kind creates its own type of
        // speaker entity.
        return ModBlockEntities.speaker(kind).get().create(pos, state);
    }
}
