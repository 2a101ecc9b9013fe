/*
 * The Portable Mini in the hand. Used on a block it places the speaker like any block item; used in
 * the air the server hands the carried session to PortableAudioManager: an ordinary use toggles
 * play and pause, a sneak-use opens the speaker's controls.
 */
package com.callaza.soundstage.item;

import com.callaza.soundstage.audio.PortableAudioManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/// A Portable Mini that plays while it is carried.
public class PortableMiniItem extends DescribedBlockItem {

    public PortableMiniItem(Block block, Item.Properties properties) {
        super(block, properties, "portable_mini", true);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            PortableAudioManager.onItemUse(serverPlayer, player.getItemInHand(hand), !player.isSecondaryUseActive());
        }
        return InteractionResult.SUCCESS;
    }
}
