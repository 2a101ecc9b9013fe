/*
 * Registers all blocks through one Registrar. Static fields and static blocks run in source order:
 * speakers, then the stand and pole, then player-group speakers, then the receiver and screen.
 * Each block is built inside a supplier, using properties from props that carry the block's own
 * resource key. speaker(kind) reads from the EnumMap, and init commits the registrar.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.block.ReceiverBlock;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.SpeakerStandBlock;
import com.callaza.soundstage.block.SubPoleBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockSpec;
import com.callaza.soundstage.block.speaker.SpeakerKind;

import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public class ModBlocks {
    public static final Registrar<Block> BLOCKS = Registrar.create("soundstage", Registries.BLOCK);

    /**
     * Sets the properties' registry key from the "soundstage" namespace and the same name the
     * block is registered under. Every block below passes its own name.
     */
    private static BlockBehaviour.Properties props(String name) {
        var p = BlockBehaviour.Properties.of();
        p.setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("soundstage", name)));

        return p;
    }

    /**
     * This is declared before the first static block that fills it. Static initialization runs in
     * source order, so a declaration placed after that block would leave the map null when
     * registerSpeakers runs.
     */
    private static final Map<SpeakerKind, RegistryEntry<Block>> SPEAKERS
        = new EnumMap<>(SpeakerKind.class);

    static {
        // Registration order: speakers first, then the stand and pole, then players.
        registerSpeakers(SpeakerBlockSpec.TabGroup.SPEAKERS);
    }

    private static void registerSpeakers(SpeakerBlockSpec.TabGroup group) {
        for (SpeakerKind kind : SpeakerKind.inTabGroup(group)) {
            // noOcclusion is applied to the properties handed to the spec, on top of whatever the
            // spec itself sets.
            SPEAKERS.put(kind, BLOCKS.register(kind.id(), () -> kind.spec().newBlock(kind, props(kind.id()).noOcclusion())));
        }
    }

    /**
     * strength(1.5f, 6.0f) gives a destroy time of 1.5 and an explosion resistance of 6.0, the
     * same values the pole, receiver and screen use.
     */
    public static final RegistryEntry<Block> SPEAKER_STAND_BLOCK = BLOCKS.register("speaker_stand",
        () -> new SpeakerStandBlock(props("speaker_stand")
            .mapColor(MapColor.METAL)
            .sound(SoundType.METAL)
            .strength(1.5f, 6.0f)
            .noOcclusion()));

    public static final RegistryEntry<Block> SUB_POLE_BLOCK = BLOCKS.register("sub_pole",
        () -> new SubPoleBlock(props("sub_pole")
            .mapColor(MapColor.METAL)
            .sound(SoundType.METAL)
            .strength(1.5f, 6.0f)
            .noOcclusion()));

    static {
        // Player-group speakers are registered only after the stand and pole.
        registerSpeakers(SpeakerBlockSpec.TabGroup.PLAYERS);
    }

    public static final RegistryEntry<Block> RECEIVER_BLOCK = BLOCKS.register("receiver",
        () -> new ReceiverBlock(props("receiver")
            .mapColor(MapColor.METAL)
            .sound(SoundType.METAL)
            .strength(1.5f, 6.0f)
            .noOcclusion()));

    /**
     * Differs from the receiver only in its black map color.
     */
    public static final RegistryEntry<Block> SCREEN_BLOCK = BLOCKS.register("screen",
        () -> new ScreenBlock(props("screen")
            .mapColor(MapColor.COLOR_BLACK)
            .sound(SoundType.METAL)
            .strength(1.5f, 6.0f)
            .noOcclusion()));

    /** The registered block of a speaker kind. */
    public static RegistryEntry<Block> speaker(SpeakerKind kind) {
        // Returns null for a kind in neither tab group.
        return SPEAKERS.get(kind);
    }

    public static void init() {
        BLOCKS.commit();
    }
}
