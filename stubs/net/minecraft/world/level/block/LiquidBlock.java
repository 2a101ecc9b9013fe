// Stand-in for the game's Liquid block kind (only its type is asked for).
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock(Properties properties) {
        super(properties);
    }
}
