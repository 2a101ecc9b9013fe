// Stand-in for the game's biome (only its weather is asked): the stand-in world is one temperate biome.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    public static final Biome PLAINS = new Biome(Precipitation.RAIN);

    private final Precipitation precipitation;

    private Biome(Precipitation precipitation) {
        this.precipitation = precipitation;
    }

    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        return precipitation;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
