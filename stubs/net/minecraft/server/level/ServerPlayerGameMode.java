// Stand-in for the game's handling of one player's block use and block breaking on the server.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * A right click on a block: the block's use with the item, then (main hand, when the block lets it)
     * its use with an empty hand, then the item's own use on the block.
     */
    public InteractionResult useItemOn(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean skipBlock = user.isSecondaryUseActive() && !user.getMainHandItem().isEmpty();
        if (!skipBlock) {
            InteractionResult withItem = state.useItemOn(stack, level, user, hand, hit);
            if (withItem.consumesAction()) return withItem;
            if (withItem == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level, user, hit);
                if (empty.consumesAction()) return empty;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(level, user, hand, stack, hit));
    }

    /** A right click in the air. */
    public InteractionResult useItem(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand) {
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(level, user, hand);
    }

    /**
     * Breaks a block as this player: the loader's before-break listeners may refuse, then the block
     * hears of it, is removed and (out of creative) drops its items, then the after-break listeners run.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (state.isAir() || !PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) {
            return false;
        }
        BlockState destroyed = state.getBlock().playerWillDestroy(level, pos, state, player);
        LootParams.Builder drops = new LootParams.Builder(level).withParameter(LootContextParams.BLOCK_ENTITY, blockEntity)
                .withParameter(LootContextParams.BLOCK_STATE, destroyed).withParameter(LootContextParams.THIS_ENTITY, player);
        if (!level.removeBlock(pos, false)) return false;
        destroyed.getBlock().destroy(level, pos, destroyed);
        if (!player.isCreative()) {
            for (ItemStack stack : destroyed.getDrops(drops)) Block.popResource(level, pos, stack);
        }
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, destroyed, blockEntity);
        return true;
    }
}
