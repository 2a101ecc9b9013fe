// Stand-in for the game's dimension type (only whether its time stands still is asked).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean fixedTime) {
    public static final DimensionType OVERWORLD = new DimensionType(false);

    public boolean hasFixedTime() {
        return fixedTime;
    }
}
