/*
 * Block for the Party Box speaker, built on SpeakerBlock. Placement resets the speaker's aim. On
 * the server only, placement also records the placing player as owner, runs the applyCarried hook
 * that subclasses use to restore item state, and registers the box in ReceiverDirectory. Removal
 * unregisters it. On the client a plain click opens the speaker screen, a shift-click opens the
 * config screen, and a held link tool passes the click on. Each tick runs the shared speaker tick
 * and then the block entity's own tick.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.audio.ReceiverDirectory;
import com.callaza.soundstage.block.speaker.SpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class PartyBoxBlock extends SpeakerBlock {

    public PartyBoxBlock(BlockBehaviour.Properties properties) {
        this(SpeakerKind.PARTY_BOX, properties);
    }

    protected PartyBoxBlock(SpeakerKind kind, BlockBehaviour.Properties properties) {
        super(kind, properties);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Pitch and yaw offset are reset to zero on both logical sides, so client and server start
        // from the same aim.
        if (level.getBlockEntity(pos) instanceof PartyBoxBlockEntity speaker) {
            speaker.setPitch(0.0f);
            speaker.setYawOffset(0.0f);
            // A placer that is not a player, or a client-side call, gets no owner, no carried
            // state and no directory entry.
            if (!level.isClientSide() && placer instanceof Player player) {
                speaker.setOwnerUUID(player.getUUID());
                // The owner is set before the hook runs, so subclass restore code already sees the
                // placing player as owner.
                this.applyCarried(level, pos, stack, speaker, player);
                ReceiverDirectory.placed(level, pos, player.getUUID());
            }
        }
    }

    /**
     * Hook for subclasses restoring carried state from the stack.
     * Runs server-side only, inside the placement path.
     */
    protected void applyCarried(Level level, BlockPos pos, ItemStack stack,
                                PartyBoxBlockEntity speaker, Player placer) {
    }

    @Override
    protected void removed(Level level, BlockPos pos) {
        super.removed(level, pos);
        ReceiverDirectory.removed(level, pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // A link tool in hand passes the click on instead of opening the receiver screen.
        if (holdsLinkTool(player)) {
            return InteractionResult.PASS;
        }
        if (level.getBlockEntity(pos) instanceof PartyBoxBlockEntity speaker) {
            // Screens open only on the client. The server still returns SUCCESS, so the click
            // counts as handled on both sides.
            if (level.isClientSide()) {
                if (player.isShiftKeyDown()) {
                    SoundstageClientInit.openSpeakerConfigScreen(speaker);
                } else {
                    SoundstageClientInit.openSpeakerScreen(speaker);
                }
            }
            return InteractionResult.SUCCESS;
        }
        // Without a Party Box block entity at this position, the click is passed on.
        return InteractionResult.PASS;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> blockEntity) {
        // createTickerHelper yields a ticker only when the requested type is the Party Box type.
        // The raw cast bridges the generic type parameter.
        return createTickerHelper(
                blockEntity,
                (BlockEntityType) ModBlockEntities.partyBox().get(),
                (tickLevel, pos, tickState, be) -> {
                    // The shared speaker tick runs first, then the receiver-state tick, which
                    // itself returns early on the client.
                    tickSpeaker(tickLevel, pos, (PartyBoxBlockEntity) be);
                    PartyBoxBlockEntity.tick(tickLevel, pos, tickState, (PartyBoxBlockEntity) be);
                });
    }
}
