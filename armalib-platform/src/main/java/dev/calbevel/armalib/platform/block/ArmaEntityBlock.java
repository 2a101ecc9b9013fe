/*
 * Adapts BaseEntityBlock's interaction, pick-block, neighbour and shape callbacks to simpler hooks
 * for subclasses. Item use goes through useWithItem, and its UseResult is mapped to vanilla's
 * InteractionResult. Middle-click copies pass through cloneItem after vanilla has built the stack.
 * Neighbour updates and shape updates both feed one neighbourChanged hook that runs only on a
 * server level, and the direction argument tells them apart. The removed hook is driven by
 * ArmaBlockEntity's pre-removal callback.
 */
package dev.calbevel.armalib.platform.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A {@link BaseEntityBlock} narrowed to a few hooks.
 */
public abstract class ArmaEntityBlock extends BaseEntityBlock {

    /** {@code INVISIBLE}, named so behaviours state the decision rather than rediscover the constant. */
    protected static final RenderShape DRAWN_BY_BLOCK_ENTITY = RenderShape.INVISIBLE;

    private final Function<BlockBehaviour.Properties, ? extends BaseEntityBlock> copy;

    /**
     * @param copy builds this block from its properties
     */
    protected ArmaEntityBlock(BlockBehaviour.Properties properties,
            Function<BlockBehaviour.Properties, ? extends BaseEntityBlock> copy) {
        super(properties);
        this.copy = copy;
    }

    /**
     * Use of this block with an item in hand. Default {@link UseResult#PASS}, which lets the empty-hand
     * use run.
     */
    protected UseResult useWithItem(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        return UseResult.PASS;
    }

    /** {@inheritDoc} Translates the result of {@link #useWithItem}. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The switch covers every UseResult constant with no default, so adding a constant without
        // a case here fails to compile. PASS becomes TRY_WITH_EMPTY_HAND so that the empty-hand
        // use runs next.
        return switch (useWithItem(stack, state, level, pos, player, hand, hit)) {
            case PASS -> InteractionResult.TRY_WITH_EMPTY_HAND;
            case SUCCESS -> InteractionResult.SUCCESS;
            case CONSUME -> InteractionResult.CONSUME;
        };
    }

    /** Adjust the stack a middle click produces. */
    protected ItemStack cloneItem(ItemStack stack, BlockGetter level, BlockPos pos, BlockState state) {
        return stack;
    }

    /** {@inheritDoc} Thin over {@link #cloneItem}. */
    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state,
            boolean includeData) {
        // Vanilla builds the stack first, with or without data as includeData asks, and cloneItem
        // can only adjust or replace it. The default returns it unchanged.
        return cloneItem(super.getCloneItemStack(level, pos, state, includeData), level, pos, state);
    }

    /** Persist whatever of the entity a player keeps as an item. */
    protected void writeDroppedItem(ItemStack drop, BlockEntity blockEntity) {}

    /**
     * The block was removed from the level; called from {@link ArmaBlockEntity#preRemoveSideEffects}.
     */
    protected void removed(Level level, BlockPos pos) {}

    /**
     * A neighbour changed; server side only. {@code from} is null for a neighbour update and the side
     * of the changed neighbour for a shape update.
     */
    protected void neighbourChanged(ServerLevel level, BlockPos pos, BlockState state, Direction from) {}

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
            Orientation orientation, boolean moving) {
        super.neighborChanged(state, level, pos, block, orientation, moving);
        // neighborChanged also runs on the client. The instanceof check keeps the hook
        // server-only, and the null direction marks a neighbour update rather than a shape update.
        if (level instanceof ServerLevel server) {
            neighbourChanged(server, pos, state, null);
        }
    }

    /** {@inheritDoc} Also reports the change through {@link #neighbourChanged}. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction from, BlockPos changed, BlockState neighbour, RandomSource random) {
        BlockState updated = super.updateShape(state, level, ticks, pos, from, changed, neighbour, random);
        // The hook receives the state from before the update, not the updated one. It is skipped
        // when the reader is not a ServerLevel.
        if (level instanceof ServerLevel server) {
            neighbourChanged(server, pos, state, from);
        }
        // Vanilla's result is returned untouched, so the hook cannot change the resulting state.
        return updated;
    }
}
