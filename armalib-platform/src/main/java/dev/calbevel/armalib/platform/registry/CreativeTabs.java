/*
 * Creative tabs through the loader: a new tab with a title and icon, and items appended to a tab
 * in the order given, resolved when the tab is filled.
 */
package dev.calbevel.armalib.platform.registry;

import dev.calbevel.armalib.platform.impl.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Creative tab construction.
 */
public final class CreativeTabs {

    private CreativeTabs() {
    }

    /** A tab titled {@code title} showing {@code icon}. */
    public static CreativeModeTab create(Component title, Supplier<ItemStack> icon) {
        return Services.PLATFORM.creativeTabBuilder().title(title).icon(icon).build();
    }

    /** Appends {@code items}, in order, to {@code tab}. */
    public static void append(RegistryEntry<CreativeModeTab> tab, RegistryEntry<?>... items) {
        List<Supplier<? extends ItemLike>> suppliers = new ArrayList<>();
        for (RegistryEntry<?> item : items) {
            suppliers.add(() -> (ItemLike) item.get());
        }
        Services.PLATFORM.appendToCreativeTab(tab.key(), suppliers);
    }
}
