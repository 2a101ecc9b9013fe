/*
 * Registers the single Soundstage creative tab with a translated title and an icon showing the
 * MAIN speaker item; init commits it.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.block.speaker.SpeakerKind;

import dev.calbevel.armalib.platform.registry.CreativeTabs;
import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** The Soundstage creative tab. */
public class ModTabs {

    public static final Registrar<CreativeModeTab> TABS = Registrar.create("soundstage", Registries.CREATIVE_MODE_TAB);

    /**
     * The icon supplier reaches into ModItems only when the icon is requested. It assumes MAIN
     * belongs to a registered tab group, since speaker would otherwise return null and get would
     * throw.
     */
    public static final RegistryEntry<CreativeModeTab> SOUNDSTAGE_TAB = TABS.register("soundstage_tab",
            () -> CreativeTabs.create(
                    Component.translatable("itemGroup.soundstage.soundstage_tab"),
                    () -> new ItemStack((ItemLike) ModItems.speaker(SpeakerKind.MAIN).get())));

    public static void init() {
        TABS.commit();
    }
}
