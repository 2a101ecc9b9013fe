// Stand-in for the game's item: what a stack holds, with its use hooks and tooltip.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike, Registry.Registered {
    private final DataComponentMap components;
    private final String descriptionPrefix;
    private Identifier id;

    public Item(Properties properties) {
        this.components = properties.components.build();
        this.descriptionPrefix = properties.blockPrefix ? "block" : "item";
        // Without an id the item is named item.unregistered; the game's Item throws when the id is
        // unset.
        if (properties.id != null) id = properties.id.identifier();
    }

    @Override
    public void registered(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public DataComponentMap components() {
        return components;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip,
            TooltipFlag flag) {}

    public String getDescriptionId() {
        return id == null ? descriptionPrefix + ".unregistered" : id.toLanguageKey(descriptionPrefix);
    }

    public Component getName(ItemStack stack) {
        // Ignores the stack; the game reads its item name component.
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return "Item{" + id + "}";
    }

    /** Where a tooltip is being built (the stand-in keeps no registries or map data for it). */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private boolean blockPrefix;
        /**
         * Starts empty, so no max stack size unless stacksTo sets one; the game starts from
         * defaults such as 64.
         */
        private final DataComponentMap.Builder components = DataComponentMap.builder();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        public Properties stacksTo(int max) {
            components.set(DataComponents.MAX_STACK_SIZE, max);
            return this;
        }

        public <T> Properties component(net.minecraft.core.component.DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }
}
