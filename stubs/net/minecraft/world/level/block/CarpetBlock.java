// Stand-in for the game's Carpet block kind (only its type is asked for).
package net.minecraft.world.level.block;

public class CarpetBlock extends Block {
    public CarpetBlock(Properties properties) {
        super(properties);
    }
}
