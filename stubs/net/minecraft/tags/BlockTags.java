// Stand-in for the game's block tags that the mods test.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Wool lists just four wools, and leaves and carpets are empty, unlike the game's tag data.
 */
public final class BlockTags {
    public static final TagKey<Block> WOOL = TagKey.builtIn(Registries.BLOCK, "wool", Set.of(
            Identifier.withDefaultNamespace("white_wool"), Identifier.withDefaultNamespace("light_gray_wool"),
            Identifier.withDefaultNamespace("gray_wool"), Identifier.withDefaultNamespace("black_wool")));
    public static final TagKey<Block> LEAVES = TagKey.builtIn(Registries.BLOCK, "leaves", Set.of());
    public static final TagKey<Block> WOOL_CARPETS = TagKey.builtIn(Registries.BLOCK, "wool_carpets", Set.of());

    private BlockTags() {}
}
