// Stand-in for the game's dimension type (whether its time stands still, whether it has a roof).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean fixedTime, boolean ceiling) {
    public static final DimensionType OVERWORLD = new DimensionType(false, false);

    public boolean hasCeiling() {
        return ceiling;
    }

    public boolean hasFixedTime() {
        return fixedTime;
    }
}
