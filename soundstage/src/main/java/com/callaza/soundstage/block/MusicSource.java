/*
 * Decides whether a block counts as a music source, through the jukebox or a data tag, and how far
 * around a position music is heard.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerDance;
import com.callaza.soundstage.util.WorldAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Shared predicate for "a block that can be playing something": jukeboxes and blocks tagged as music sources. */
public final class MusicSource {
    private MusicSource() {}

    /**
     * Members of this tag are set by data, so any block can be added without code changes.
     */
    public static final TagKey<Block> MUSIC_SOURCES = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("soundstage", "music_source"));

    public static boolean isMusicSource(BlockState state) {
        // The jukebox is checked by identity, so it counts even if the tag leaves it out.
        return state.is(Blocks.JUKEBOX) || state.is(MUSIC_SOURCES);
    }

    /**
     * The radius around {@code pos} within which music counts as heard: the vanilla radius,
     * widened to a loaded speaker's dance range ({@link SpeakerDance#danceRange}).
     */
    public static double danceRadius(Level level, BlockPos pos, double vanillaRadius) {
        // The radius never shrinks below the vanilla value; for example, a vanilla 3.0 with a
        // speaker dance range of 8.0 gives 8.0, and without a loaded speaker it stays 3.0.
        return WorldAccess.blockEntityIfLoaded(level, pos) instanceof SpeakerBlockEntity speaker
                ? Math.max(vanillaRadius, SpeakerDance.danceRange(level, speaker))
                : vanillaRadius;
    }
}
