// Stand-in for the game's built-in blocks that the mods name.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    /**
     * Air gets no item here, so its asItem gives null; in the game, air has its own item.
     */
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().air().replaceable().noCollision(), false);
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY));
    public static final Block QUARTZ_BLOCK = register("quartz_block", BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ));
    public static final Block JUKEBOX = register("jukebox", BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE));
    public static final Block STRIPPED_DARK_OAK_WOOD =
            register("stripped_dark_oak_wood", BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD));
    public static final Colored WOOL = new Colored("wool", SoundType.WOOL);
    public static final Colored CONCRETE = new Colored("concrete", SoundType.STONE);

    private Blocks() {}

    /** Touches the class so the blocks are in the registry. */
    public static void bootstrap() {}

    private static Block register(String name, BlockBehaviour.Properties properties) {
        return register(name, properties, true);
    }

    private static Block register(String name, BlockBehaviour.Properties properties, boolean withItem) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, new Block(properties.setId(key)));
        if (withItem) {
            Registry.register(BuiltInRegistries.ITEM, key.identifier(), new BlockItem(block, new Item.Properties()));
        }
        return block;
    }

    /** One block per dye colour that the mods name. */
    public static final class Colored {
        private final Block white;
        private final Block lightGray;
        private final Block gray;
        private final Block black;

        private Colored(String kind, SoundType sound) {
            white = register("white_" + kind, BlockBehaviour.Properties.of().sound(sound));
            lightGray = register("light_gray_" + kind, BlockBehaviour.Properties.of().sound(sound));
            gray = register("gray_" + kind, BlockBehaviour.Properties.of().sound(sound).mapColor(MapColor.COLOR_GRAY));
            black = register("black_" + kind, BlockBehaviour.Properties.of().sound(sound).mapColor(MapColor.COLOR_BLACK));
        }

        public Block white() {
            return white;
        }

        public Block lightGray() {
            return lightGray;
        }

        public Block gray() {
            return gray;
        }

        public Block black() {
            return black;
        }
    }
}
