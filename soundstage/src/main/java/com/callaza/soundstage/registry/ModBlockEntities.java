/*
 * Declares every block entity type through one Registrar. Speaker types are queued per SpeakerKind
 * in a static block, the receiver and screen types as static fields, and init commits them all.
 * Each type is built in a supplier that runs later, so it can look up its block from ModBlocks
 * and, for speakers, its own type from SPEAKERS. typed recasts a stored speaker entry to a
 * subtype, which gives the Party Box and Portable Mini their own entity classes.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.PortableMiniBlockEntity;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockSpec;
import com.callaza.soundstage.block.speaker.SpeakerKind;

import dev.calbevel.armalib.platform.registry.BlockEntityTypes;
import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Every block entity type, each registered for the block it attaches to.
 */
public class ModBlockEntities {

    public static final Registrar<BlockEntityType<?>> BLOCK_ENTITIES =
        Registrar.create("soundstage", Registries.BLOCK_ENTITY_TYPE);

    // One block entity type per speaker kind, plus a lookup from the namespaced id back to its kind.
    // Both follow the same two tab groups.
    private static final Map<SpeakerKind, RegistryEntry<BlockEntityType<SpeakerBlockEntity>>> SPEAKERS
        = new EnumMap<>(SpeakerKind.class);

    /**
     * The key is "soundstage:" followed by the kind id, so a kind with id "x" is found under
     * "soundstage:x".
     */
    private static final Map<String, SpeakerKind> SPEAKER_KINDS = new HashMap<>();

    static {
        // Static initializers run in source order, so every speaker type is queued before the
        // receiver and screen fields below.
        registerSpeakers(SpeakerBlockSpec.TabGroup.SPEAKERS);
        registerSpeakers(SpeakerBlockSpec.TabGroup.PLAYERS);
    }

    private static void registerSpeakers(SpeakerBlockSpec.TabGroup group) {
        for (SpeakerKind kind : SpeakerKind.inTabGroup(group)) {
            // Keyed on the namespaced id.
            SPEAKER_KINDS.put("soundstage" + ":" + kind.id(), kind);

            // Narrowed once here so `typed` can hand out the subtype entries.
            @SuppressWarnings("unchecked")
            var entry = (RegistryEntry<BlockEntityType<SpeakerBlockEntity>>) (RegistryEntry<?>)
                BLOCK_ENTITIES.register(kind.id(), () ->
                    BlockEntityTypes.create(
                        (pos, state) -> kind.spec().newBlockEntity(SPEAKERS.get(kind).get(), pos, state),
                        true,
                        ModBlocks.speaker(kind).get()));

            // This must be stored before any block entity of this kind is constructed, because the
            // factory above reads the type back from this map on each construction.
            SPEAKERS.put(kind, entry);
        }
    }

    /** The block entity type of a speaker kind. */
    public static RegistryEntry<BlockEntityType<SpeakerBlockEntity>> speaker(SpeakerKind kind) {
        return typed(kind);
    }

    /** The block entity type of the Party Box. */
    public static RegistryEntry<BlockEntityType<PartyBoxBlockEntity>> partyBox() {
        // The cast in typed is not checked, so this relies on the PARTY_BOX spec producing
        // PartyBoxBlockEntity instances.
        return typed(SpeakerKind.PARTY_BOX);
    }

    /** The block entity type of the Portable Mini. */
    public static RegistryEntry<BlockEntityType<PortableMiniBlockEntity>> portableMini() {
        return typed(SpeakerKind.PORTABLE_MINI);
    }

    /**
     * This is an unchecked cast through a wildcard, so T is never verified at runtime. A kind that
     * is in neither tab group returns null from the EnumMap.
     */
    @SuppressWarnings("unchecked")
    private static <T extends SpeakerBlockEntity> RegistryEntry<BlockEntityType<T>> typed(SpeakerKind kind) {
        return (RegistryEntry<BlockEntityType<T>>) (RegistryEntry<?>) SPEAKERS.get(kind);
    }

    public static final RegistryEntry<BlockEntityType<ReceiverBlockEntity>> RECEIVER_BLOCK_ENTITY = BLOCK_ENTITIES.register("receiver",
        () -> BlockEntityTypes.create(ReceiverBlockEntity::new, true, ModBlocks.RECEIVER_BLOCK.get()));

    public static final RegistryEntry<BlockEntityType<ScreenBlockEntity>> SCREEN_BLOCK_ENTITY = BLOCK_ENTITIES.register("screen",
        () -> BlockEntityTypes.create(ScreenBlockEntity::new, true, ModBlocks.SCREEN_BLOCK.get()));

    /**
     * Calling a static method loads the class first, which runs the static blocks and field
     * initializers. Every entry is therefore queued before commit.
     */
    public static void init() {
        BLOCK_ENTITIES.commit();
    }

    /** The speaker kind registered under a namespaced id, or null for one that is not a speaker. */
    public static @Nullable SpeakerKind speakerKind(String id) {
        // Only kinds from the SPEAKERS and PLAYERS tab groups are in this map.
        return SPEAKER_KINDS.get(id);
    }
}
