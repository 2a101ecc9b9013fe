/*
 * Makes a speaker two blocks tall, with each block carrying a HALF value of LONE, LOWER or UPPER.
 * Placement needs a replaceable block above it; the clicked block becomes LOWER, and setPlacedBy
 * then writes a copy of that state marked UPPER above it. A LONE block is turned into a pair by a
 * one-tick scheduled tick, either through healLater or when the block above changes. Neighbour
 * updates let a half keep its state, copy its partner's state, or become air. All decisions about
 * halves are left to SpeakerHalves, and only the speaker-holding half gets a block entity and
 * drops.
 */
package com.callaza.soundstage.block.speaker;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A speaker occupying two vertical blocks. Only the half that holds the speaker gets a block entity and
 * drops the item. A LONE half heals into a LOWER/UPPER pair when there is room above it.
 */
public class TallSpeakerBlock extends SpeakerBlock {
    /**
     * Defaults to LONE, the unpaired state that tick can heal.
     */
    public static final EnumProperty<SpeakerHalves.Half> HALF = EnumProperty.create("half", SpeakerHalves.Half.class);

    // Pistons pop the block instead of moving it.
    private static final PushReaction BROKEN_BY_PISTON = PushReaction.POPPED;

    TallSpeakerBlock(SpeakerKind kind, BlockBehaviour.Properties properties) {
        // The third argument rebuilds a TallSpeakerBlock of the same kind from given properties,
        // keeping copies tall as well.
        super(kind, properties.pushReaction(BROKEN_BY_PISTON), copy -> new TallSpeakerBlock(kind, copy));

        registerDefaultState(defaultBlockState().setValue(HALF, SpeakerHalves.Half.LONE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(new Property[]{HALF});
    }

    @Override
    protected int part(BlockState state) {
        // Part 0 marks the speaker-holding half and 1 marks the other half.
        return SpeakerHalves.holdsSpeaker(state.getValue(HALF)) ? 0 : 1;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState placed = super.getStateForPlacement(context);
        Level level = context.getLevel();
        BlockPos above = context.getClickedPos().above();
        // The block above must be inside build height and replaceable in this placement context.
        boolean room = !level.isOutsideBuildHeight(above) && level.getBlockState(above).canBeReplaced(context);

        // Returning null cancels the placement, so a speaker never starts without room; a
        // successful placement is always LOWER.
        return placed != null && room ? placed.setValue(HALF, SpeakerHalves.Half.LOWER) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);

        // Runs after super, so the upper copy is written from the state that was just placed.
        placeUpper(level, pos, state);
    }

    /** Places the UPPER half above {@code pos}, copying the lower's state, with full updates (flags 3). */
    public static void placeUpper(Level level, BlockPos pos, BlockState lower) {
        level.setBlock(pos.above(), lower.setValue(HALF, SpeakerHalves.Half.UPPER), 3);
    }

    /** Schedules a {@link #tick} one game tick later for a LONE half. */
    public static void healLater(Level level, BlockPos pos, BlockState state) {
        // States of other blocks are ignored, which lets callers pass any state.
        if (!(state.getBlock() instanceof TallSpeakerBlock tall)) {
            return;
        }
        if (state.getValue(HALF) == SpeakerHalves.Half.LONE) {
            // Only LONE halves get a tick, with a one-tick delay.
            level.scheduleTick(pos, tall, 1);
        }
    }

    /** Turns a healable half into a LOWER/UPPER pair when the space above is free. */
    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos above = pos.above();
        // Unlike placement, this uses the context-free canBeReplaced, because no placement context
        // exists during a tick.
        boolean free = !level.isOutsideBuildHeight(above) && level.getBlockState(above).canBeReplaced();
        if (!SpeakerHalves.heals(state.getValue(HALF), free)) {
            return;
        }

        // become the lower half first, then place the upper
        BlockState lower = state.setValue(HALF, SpeakerHalves.Half.LOWER);
        // placeUpper copies this lower state, so both halves share every property except HALF.
        level.setBlock(pos, lower, 3);
        placeUpper(level, pos, lower);
    }

    @Override
    protected BlockState updateShape(
            BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction changed, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // The heal check and partner handling both use the state that super returns, not the
        // incoming one.
        BlockState updated = super.updateShape(state, level, ticks, pos, changed, neighborPos, neighbor, random);
        if (healsOnce(updated, changed, neighbor)) {
            // heal on the next tick rather than during the shape update
            ticks.scheduleTick(pos, this, 1);
        }
        // This runs even when a heal was scheduled, so the current update still applies this pass.
        return besidePartner(updated, changed, neighbor);
    }

    /** Whether a change above this half leaves room for it to heal into a pair. */
    private static boolean healsOnce(BlockState state, Direction changed, BlockState neighbor) {
        // Only a change directly above can open room for an upper half.
        return changed == Direction.UP
                && SpeakerHalves.heals(state.getValue(HALF), neighbor.canBeReplaced());
    }

    /**
     * Keeps this half, takes the partner's state, or turns into air, depending on the changed
     * neighbour ({@link SpeakerHalves#onNeighbour}).
     */
    private BlockState besidePartner(BlockState state, Direction changed, BlockState neighbor) {
        SpeakerHalves.Half half = state.getValue(HALF);
        return switch (SpeakerHalves.onNeighbour(half, changed, halfOf(neighbor))) {
            case KEEP -> state;
            // Copies every property from the partner but keeps this block's own HALF, so the two
            // halves stay in sync.
            case TAKE_PARTNER -> neighbor.setValue(HALF, half);
            case GONE -> Blocks.AIR.defaultBlockState();
        };
    }

    @Override
    protected BlockPos speakerPos(BlockGetter level, BlockState state, BlockPos pos) {
        // The half of the block below is null when it is not this block, which tells SpeakerHalves
        // it is no partner.
        return SpeakerHalves.speakerPos(state.getValue(HALF), halfOf(level.getBlockState(pos.below())), pos);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(@NotNull BlockPos pos, @NotNull BlockState state) {
        // only the half that holds the speaker gets a block entity
        return SpeakerHalves.holdsSpeaker(state.getValue(HALF)) ? super.newBlockEntity(pos, state) : null;
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // one item per speaker: only the speaker-holding half drops
        return SpeakerHalves.holdsSpeaker(state.getValue(HALF)) ? super.getDrops(state, params) : List.of();
    }

    @Override
    protected void breaking(Level level, BlockPos pos, BlockState state, Player player) {
        // Only the server removes the half below.
        if (level.isClientSide()) {
            return;
        }
        BlockPos below = pos.below();
        // The result depends on whether the player is in creative mode, this block's half, and the
        // half below.
        if (SpeakerHalves.takesLowerWithoutDrop(
                player.isCreative(), state.getValue(HALF), halfOf(level.getBlockState(below)))) {
            // The false argument turns off drops, so breaking this half does not also drop an item
            // from the one below.
            level.destroyBlock(below, false);
        }
    }

    /** The HALF of {@code other} when it is this block, null for anything else. */
    private @Nullable SpeakerHalves.Half halfOf(BlockState other) {
        // Uses is(this), so a tall speaker of a different block instance does not count as a
        // partner.
        return other.is(this) ? other.getValue(HALF) : null;
    }
}
