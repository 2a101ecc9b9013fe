/*
 * Gives a night value for a level by passing its default clock time to Ambient.nightAt; a null
 * level or a fixed-time dimension gives 0.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.core.acoustics.model.Ambient;

import net.minecraft.world.level.Level;

/** Night at a world's clock; {@code 0} without a level or in a dimension with fixed time. */
public final class WorldNight {

    private WorldNight() {}

    public static double of(Level level) {
        if (level == null || level.dimensionType().hasFixedTime()) return 0;
        return Ambient.nightAt(dayTime(level));
    }

    private static long dayTime(Level level) {
        return level.getDefaultClockTime();
    }

}
