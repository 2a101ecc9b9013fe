/*
 * Block for the portable mini Party Box, reusing the Party Box placement, ticking and removal flow
 * with portable steps hooked in. On placement, carried item state is handed to
 * PortableAudioManager. The manager is also told on mining, on removal and on a shift-click scoop.
 * The dropped item carries the block entity's item session id. A plain click opens only the
 * speaker screen, never the config screen. Ticking uses tickPortable, which stops the box's own
 * player while it is linked to another receiver.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.audio.PortableAudioManager;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.util.ItemData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The mini Party Box — a portable Party Box. Shift-use scoops it up, and its session id
 * travels on the dropped item.
 */
public class PortableMiniBlock extends PartyBoxBlock {

    public PortableMiniBlock(BlockBehaviour.Properties properties) {
        super(SpeakerKind.PORTABLE_MINI, properties);
    }

    @Override
    protected void applyCarried(Level level, BlockPos pos, ItemStack stack,
                                PartyBoxBlockEntity speaker, Player placer) {
        // All three type checks must pass, so this runs only with a server player in a server
        // level, matching the server-only guard in setPlacedBy.
        if (speaker instanceof PortableMiniBlockEntity mini
                && placer instanceof ServerPlayer serverPlayer
                && level instanceof ServerLevel serverLevel) {
            PortableAudioManager.onPlaced(serverPlayer, serverLevel, pos, stack, mini);
        }
    }

    @Override
    protected void writeDroppedItem(ItemStack drop, BlockEntity blockEntity) {
        super.writeDroppedItem(drop, blockEntity);
        // itemSessionId prefers a released id over the live session. With neither set, the drop
        // keeps only what the superclass wrote.
        if (blockEntity instanceof PortableMiniBlockEntity mini && mini.itemSessionId() != null) {
            ItemData.setPortableSession(drop, mini.itemSessionId());
        }
    }

    @Override
    protected void breaking(Level level, BlockPos pos, BlockState state, Player player) {
        // The last argument tells the manager whether an item will drop. It is false for creative
        // players, or when BlockBreaks.dropsItems returns false for this level.
        if (player instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof PortableMiniBlockEntity mini) {
            PortableAudioManager.onMined(serverPlayer, mini,
                    !serverPlayer.isCreative() && BlockBreaks.dropsItems(serverLevel));
        }
    }

    @Override
    protected void removed(Level level, BlockPos pos) {
        // The manager is notified before the inherited removal steps and the directory update run.
        if (level.getBlockEntity(pos) instanceof PortableMiniBlockEntity mini) {
            PortableAudioManager.onRemoved(mini);
        }
        super.removed(level, pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // Link tool first (same precedence as PartyBoxBlock.useWithoutItem).
        if (holdsLinkTool(player)) return InteractionResult.PASS;
        if (level.getBlockEntity(pos) instanceof PortableMiniBlockEntity mini) {
            // Shift-use is a scoop attempt here, not the config screen a Party Box opens.
            if (player.isShiftKeyDown()) {
                if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                        && level instanceof ServerLevel serverLevel) {
                    // A scoop is checked like a break; a refused scoop leaves the box in place.
                    if (LinkLock.refusesClick(level, player, pos, mini.playsFor(), mini.receiverLock(),
                            ClickEdit.BREAKS)) {
                        return InteractionResult.CONSUME;
                    }
                    PortableAudioManager.onScoop(serverPlayer, serverLevel, pos, state, mini);
                }
                // Both sides report SUCCESS, but the scoop itself happens only on the server.
                return InteractionResult.SUCCESS;
            }
            if (level.isClientSide()) {
                SoundstageClientInit.openSpeakerScreen(mini);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> blockEntity) {
        // Uses the same type-matched ticker pattern as the Party Box, but the second step is
        // tickPortable, which replaces the plain receiver tick.
        return createTickerHelper(
                blockEntity,
                (BlockEntityType) ModBlockEntities.portableMini().get(),
                (tickLevel, pos, tickState, be) -> {
                    tickSpeaker(tickLevel, pos, (PortableMiniBlockEntity) be);
                    PortableMiniBlockEntity.tickPortable(tickLevel, pos, tickState, (PortableMiniBlockEntity) be);
                });
    }
}
