/*
 * Wraps typed reads and writes of Soundstage's own data components, plus a few vanilla ones, on
 * ItemStacks. Getters return whatever the stack holds, so an unset component yields null. Setters
 * replace the whole component value.
 */
package com.callaza.soundstage.util;

import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerSettings;
import com.callaza.soundstage.registry.ModComponents;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Helpers for reading and writing Soundstage data on item stacks. Prefer these to raw component lookups. */
public final class ItemData {

    /**
     * Holds only static helpers, so construction is blocked.
     */
    private ItemData() {}

    /** The stack's finish, or {@code null} when unset. */
    public static SpeakerFinish finish(ItemStack stack) {
        return stack.get(ModComponents.SPEAKER_FINISH.get());
    }

    public static void setFinish(ItemStack stack, SpeakerFinish finish) {
        stack.set(ModComponents.SPEAKER_FINISH.get(), finish);
    }

    /** The stack's settings, or {@code null} when unset. */
    public static SpeakerSettings settings(ItemStack stack) {
        return stack.get(ModComponents.SPEAKER_SETTINGS.get());
    }

    /** Saves the settings to the stack in their item form. */
    public static void setSettings(ItemStack stack, SpeakerSettings settings) {
        // Stores settings.forItem() rather than the settings as given, so a later settings(stack)
        // returns that item form.
        stack.set(ModComponents.SPEAKER_SETTINGS.get(), settings.forItem());
    }

    /** The remote's linked position, or {@code null} when unlinked. */
    public static GlobalPos remoteLink(ItemStack stack) {
        return stack.get(ModComponents.REMOTE_LINK.get());
    }

    public static void setRemoteLink(ItemStack stack, GlobalPos link) {
        stack.set(ModComponents.REMOTE_LINK.get(), link);
    }

    /** The portable-screen session ID bound to this item, or {@code null}. */
    public static UUID portableSession(ItemStack stack) {
        return stack.get(ModComponents.PORTABLE_SESSION.get());
    }

    /** Whether this item is bound to {@code sessionId}. */
    public static boolean hasPortableSession(ItemStack stack, UUID sessionId) {
        // Calls equals on sessionId, so it must be non-null. A stack with no session component
        // compares against null and gives false.
        return sessionId.equals(stack.get(ModComponents.PORTABLE_SESSION.get()));
    }

    public static void setPortableSession(ItemStack stack, UUID sessionId) {
        stack.set(ModComponents.PORTABLE_SESSION.get(), sessionId);
    }

    /** The stack's vanilla block-state properties applied onto {@code base}, or {@code base}
     *  unchanged when nothing custom is set. */
    public static BlockState blockState(ItemStack stack, BlockState base) {
        // The component holds only property overrides. apply layers them onto base, so properties
        // it does not name keep base's values.
        BlockItemStateProperties overrides = stack.get(DataComponents.BLOCK_STATE);
        return overrides == null ? base : overrides.apply(base);
    }

    /** Sets one boolean block-state property on the stack. */
    public static void setBlockState(ItemStack stack, BooleanProperty property, boolean value) {
        // Starts from the existing overrides, or EMPTY when there are none, and adds this one.
        // Properties set earlier through this method survive, and setting the same property again
        // overwrites its value.
        stack.set(DataComponents.BLOCK_STATE,
                stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                        .with(property, value));
    }

    /** A writable copy of the stack's custom-data tag, or {@code null} when absent. */
    public static CompoundTag customData(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Because the tag is a copy, edits to it reach the stack only after it is passed back
        // through setCustomData.
        return data == null ? null : data.copyTag();
    }

    public static void setCustomData(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
