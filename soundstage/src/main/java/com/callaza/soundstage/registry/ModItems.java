/*
 * Registers every Soundstage item with one Registrar, relying on Java running static initializers
 * in source order so that registration order doubles as creative-tab order. Speaker items come
 * from the SpeakerKind catalogue in two batches, split by tab group, placed around the stand and
 * sub pole. They are also kept in a kind-keyed map for lookup. Each item's supplier defers its
 * ModBlocks lookup until the Registrar calls it. Calling init first forces this class to
 * initialize, which performs every register call, and then commits the Registrar.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.block.speaker.SpeakerBlockSpec;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.item.DescribedBlockItem;
import com.callaza.soundstage.item.RemoteItem;
import com.callaza.soundstage.item.SpeakerLinkItem;

import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** All Soundstage items, in inventory tab order. */
public class ModItems {

    public static final Registrar<Item> ITEMS = Registrar.create("soundstage", Registries.ITEM);

    /**
     * Stamps the item's registry key as soundstage:path, so callers must pass the same path they
     * register the item under.
     */
    private static Item.Properties itemProps(String path) {
        var props = new Item.Properties();
        props.setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("soundstage", path)));
        return props;
    }

    private static Item.Properties blockItemProps(String path) {
        return itemProps(path).useBlockDescriptionPrefix(); // uses the block's translation key
    }

    // Speaker items, looked up by kind.
    private static final Map<SpeakerKind, RegistryEntry<Item>> SPEAKERS =
            new EnumMap<>(SpeakerKind.class);

    static {
        // The SPEAKERS map is declared above this block on purpose: if it were moved below, it
        // would still be null when registerSpeakers runs.
        registerSpeakers(SpeakerBlockSpec.TabGroup.SPEAKERS); // speakers tab, then stand + sub pole
    }
    public static final RegistryEntry<Item> SPEAKER_STAND_ITEM = ITEMS.register("speaker_stand",
            () -> new DescribedBlockItem(ModBlocks.SPEAKER_STAND_BLOCK.get(), blockItemProps("speaker_stand"), "speaker_stand", false));
    public static final RegistryEntry<Item> SUB_POLE_ITEM = ITEMS.register("sub_pole",
            () -> new DescribedBlockItem(ModBlocks.SUB_POLE_BLOCK.get(), blockItemProps("sub_pole"), "sub_pole", false));
    static {
        registerSpeakers(SpeakerBlockSpec.TabGroup.PLAYERS); // player-group speakers
    }
    public static final RegistryEntry<Item> RECEIVER_ITEM = ITEMS.register("receiver",
            () -> new DescribedBlockItem(ModBlocks.RECEIVER_BLOCK.get(), blockItemProps("receiver"), "receiver", false));
    public static final RegistryEntry<Item> SCREEN_ITEM = ITEMS.register("screen",
            () -> new DescribedBlockItem(ModBlocks.SCREEN_BLOCK.get(), blockItemProps("screen"), "screen", true));
    public static final RegistryEntry<Item> SPEAKER_LINK = ITEMS.register("speaker_link",
            () -> new SpeakerLinkItem(itemProps("speaker_link").stacksTo(1)));
    public static final RegistryEntry<Item> REMOTE = ITEMS.register("remote",
            () -> new RemoteItem(itemProps("remote").stacksTo(1)));

    /**
     * Registers each kind of the group in the order inTabGroup yields and records its entry. A
     * kind never passed through here is absent from the map, so speaker returns null for it.
     */
    private static void registerSpeakers(SpeakerBlockSpec.TabGroup group) {
        for (SpeakerKind kind : SpeakerKind.inTabGroup(group)) {
            SPEAKERS.put(kind, ITEMS.register(kind.id(), () ->
                    kind.spec().newItem(kind, ModBlocks.speaker(kind).get(), blockItemProps(kind.id()))));
        }
    }

    /** The item registered for {@code kind}. */
    public static RegistryEntry<Item> speaker(SpeakerKind kind) {
        return SPEAKERS.get(kind);
    }

    /** Items in registration order, which is the tab order. */
    public static List<RegistryEntry<? extends Item>> inTabOrder() {
        return ITEMS.entries();
    }

    public static void init() {
        ITEMS.commit();
    }
}
