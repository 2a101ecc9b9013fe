/*
 * Holds a speaker's cosmetic finish as two block ids, a casing and a grille, along with the blocks
 * they resolve to. Every path that builds a finish goes through the two-id constructor, which does
 * the registry lookup: the disk codec, the network stream codec, the with-methods and the tag
 * load. Because of this, the block fields always match the ids at the time of building. save and
 * load use the same keys as the codec's field names, and load falls back field by field to a given
 * finish.
 */
package com.callaza.soundstage.block.speaker;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.calbevel.armalib.platform.block.SaveView;
import dev.calbevel.armalib.platform.registry.RegistryLookups;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * The dressed look of a {@link SpeakerBlock}: which block clads the box, and which covers the grille.
 *
 * Both are stored as block ids and resolved to blocks once, when the record is built.
 * The casing is limited to the {@link #CASING_MATERIALS} tag and the grille to wool.
 */
public record SpeakerFinish(Identifier casing, Identifier grille, Block casingBlock, Block grilleBlock) {

    /**
     * Blocks are resolved once, here. An unknown id, or one naming air, becomes stripped dark oak
     * for the casing or gray wool for the grille, while the stored id is kept as given.
     */
    public SpeakerFinish(Identifier casing, Identifier grille) {
        this(casing, grille,
                resolve(casing, Blocks.STRIPPED_DARK_OAK_WOOD),
                resolve(grille, Blocks.WOOL.gray()));
    }

    /** Stripped dark oak casing with a gray wool grille. */
    public static final SpeakerFinish DEFAULT = new SpeakerFinish(
            BuiltInRegistries.BLOCK.getKey(Blocks.STRIPPED_DARK_OAK_WOOD),
            BuiltInRegistries.BLOCK.getKey(Blocks.WOOL.gray()));

    /**
     * Only the two ids are encoded, and decoding runs the two-id constructor, so the blocks are
     * resolved again on the reading side.
     */
    public static final Codec<SpeakerFinish> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("casing").forGetter(SpeakerFinish::casing),
            Identifier.CODEC.fieldOf("grille").forGetter(SpeakerFinish::grille)
    ).apply(i, SpeakerFinish::new));

    public static final StreamCodec<ByteBuf, SpeakerFinish> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, SpeakerFinish::casing,
            Identifier.STREAM_CODEC, SpeakerFinish::grille,
            SpeakerFinish::new
    );

    public static final TagKey<Block> CASING_MATERIALS =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("soundstage", "speaker_casing"));

    static final String CASING_KEY = "casing";
    static final String GRILLE_KEY = "grille";

    /** Whether this block may clad the speaker's casing. */
    public static boolean isCasingMaterial(Block block) {
        return block.builtInRegistryHolder().is(CASING_MATERIALS);
    }

    /** Whether this block may cover the grille: any wool. */
    public static boolean isGrilleMaterial(Block block) {
        return block.builtInRegistryHolder().is(BlockTags.WOOL);
    }

    /**
     * Records are immutable: this returns a new finish that keeps the grille and resolves the new
     * casing's id.
     */
    public SpeakerFinish withCasing(Block block) {
        return new SpeakerFinish(BuiltInRegistries.BLOCK.getKey(block), grille);
    }

    public SpeakerFinish withGrille(Block block) {
        return new SpeakerFinish(casing, BuiltInRegistries.BLOCK.getKey(block));
    }

    /** True when the casing block does not occlude. */
    public boolean isTransparent() {
        // Only the casing's default state is checked, so any block-state properties of the placed
        // casing are not considered.
        return !casingBlock().defaultBlockState().canOcclude();
    }

    /** Looks up the block for an id; an id with no block behind it resolves to the fallback. */
    private static Block resolve(Identifier id, Block fallback) {
        Block block = RegistryLookups.value(BuiltInRegistries.BLOCK, id);
        return block == Blocks.AIR ? fallback : block;
    }

    public void save(SaveView.Writer tag) {
        tag.putString(CASING_KEY, casing.toString());
        tag.putString(GRILLE_KEY, grille.toString());
    }

    /** Reads the finish from a tag, field by field; a missing or malformed field keeps the fallback's id. */
    public static SpeakerFinish load(SaveView.Reader tag, SpeakerFinish fallback) {
        return new SpeakerFinish(
                parse(tag, CASING_KEY, fallback.casing),
                parse(tag, GRILLE_KEY, fallback.grille));
    }

    private static Identifier parse(SaveView.Reader tag, String key, Identifier fallback) {
        // A missing key yields null from getStringOrNull, and a string that isn't a valid id
        // yields null from tryParse; either way, the fallback id is used.
        @Nullable Identifier parsed = tag.getStringOrNull(key) instanceof String stored
                ? Identifier.tryParse(stored)
                : null;
        return parsed == null ? fallback : parsed;
    }
}
