/*
 * Common base for the mod's block-entity blocks: rendering is left to the block entity, and
 * holdsLinkTool lets subclasses step aside when the player carries the link tool.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.item.SpeakerLinkItem;

import dev.calbevel.armalib.platform.block.ArmaEntityBlock;

import java.util.function.Function;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Base for Soundstage blocks with a block entity; they are drawn by their block entity.
 */
public abstract class SoundstageEntityBlock extends ArmaEntityBlock {
	protected SoundstageEntityBlock(BlockBehaviour.Properties properties, Function<BlockBehaviour.Properties, ? extends BaseEntityBlock> copy) {
		super(properties, copy);
	}
	
	@Override
	public RenderShape getRenderShape(BlockState state) {
		return DRAWN_BY_BLOCK_ENTITY;
	}
	
	/** Whether the player holds the speaker-pairing link tool in either hand. */
	protected static boolean holdsLinkTool(Player player) {
		// Either hand counts, so holding the tool in the off hand also makes ScreenBlock pass the
		// click.
		return player.getMainHandItem().getItem() instanceof SpeakerLinkItem || player.getOffhandItem().getItem() instanceof SpeakerLinkItem;
	}
}
