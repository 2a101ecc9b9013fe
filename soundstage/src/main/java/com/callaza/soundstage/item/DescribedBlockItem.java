/*
 * Builds a block item's tooltip from translation keys derived once from an id: a gray role line, a
 * dark aqua spec line, and a dark gray tip line only when the item was built with one. Every hover
 * replays the keys fixed at construction.
 */
package com.callaza.soundstage.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** A block item whose tooltip carries a role, spec line, and optional tip. */
public class DescribedBlockItem extends BlockItem {

    private static final String PREFIX = "tooltip.soundstage.block.";

    private final String roleKey;
    private final String specKey;
    private final String tipKey;

    public DescribedBlockItem(Block block, Item.Properties properties, String id, boolean hasTip) {
        super(block, properties);
        // Keys follow PREFIX + id + suffix, so for an id "amp" the role key is
        // "tooltip.soundstage.block.amp.role".
        this.roleKey = PREFIX + id + ".role";
        this.specKey = PREFIX + id + ".spec";
        // Null marks that there is no tip, and describe checks for it so no tip line is added.
        this.tipKey = hasTip ? PREFIX + id + ".tip" : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        describe(tooltip);
    }

    private void describe(Consumer<Component> tooltip) {
        tooltip.accept(Component.translatable(roleKey).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(specKey).withStyle(ChatFormatting.DARK_AQUA));
        if (tipKey != null) {
            tooltip.accept(Component.translatable(tipKey).withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
