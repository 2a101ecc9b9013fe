/*
 * Turns the level and the listener's eye position into one Ambient per call of at(). Night comes
 * from WorldNight, rain and thunder come from the level's weather but only inside raining biomes,
 * and exposure comes from the heightmap. Exposure is the only value that remembers earlier calls,
 * so each listener needs its own instance.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.audio.WorldNight;
import com.callaza.soundstage.core.acoustics.model.Ambient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Samples the listener's surroundings into the ambient scalars: night, rain, thunder and sky exposure, each in {@code [0,1]} and snapped
 * to 1/{@code STEPS}. Exposure eases toward its target on every call and lands on it once within half a step; a new {@link Ambient} is
 * made only when a snapped value changes.
 */
final class ClientAmbient {
    /** Quantisation steps for the ambient scalars. */
    private static final double STEPS = 64.0;

    /** Fraction of the remaining distance the eased exposure moves per call. */
    private static final double EXPOSURE_STEP = 1.0 - Math.exp(-0.05);

    /**
     * Reused for every biome lookup instead of making a new BlockPos per call; because it is
     * instance state, calls to at() must not overlap.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    private Ambient held = Ambient.CLEAR_DAY;
    private double exposureSmooth = 1;
    /**
     * False until the first sample, so the first call jumps straight to its target instead of
     * easing from the initial 1.
     */
    private boolean exposureReady;

    Ambient at(ClientLevel level, double x, double eyeY, double z) {
        // With no level, the last ambient is returned unchanged and the exposure smoothing does
        // not advance.
        if (level == null) return held;
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(eyeY);
        int bz = (int) Math.floor(z);
        cursor.set(bx, by, bz);

        double night = WorldNight.of(level);
        double rain = 0;
        double thunder = 0;
        // Rain and thunder count only where the biome rains, not where it snows or stays dry.
        if (rains(level, cursor)) {
            rain = step(level.getRainLevel(1.0F));
            thunder = step(level.getThunderLevel(1.0F));
        }
        double targetExposure = openToSky(level, bx, by, bz) ? 1 : 0;
        if (!exposureReady) {
            exposureSmooth = targetExposure;
            exposureReady = true;
        } else {
            // EXPOSURE_STEP is about 0.049, so after walking out from under a roof e^(-0.05n) of
            // the gap remains after n calls. That falls below the half-step snap of 0.0078 after
            // about 97 calls, and exposure then lands on 1.
            exposureSmooth += (targetExposure - exposureSmooth) * EXPOSURE_STEP;
            // Within half a step: land on the target.
            if (Math.abs(targetExposure - exposureSmooth) < 0.5 / STEPS) {
                exposureSmooth = targetExposure;
            }
        }
        double exposure = step(exposureSmooth);

        // Rebuilding only on change keeps the same held instance across calls while the snapped
        // values stay put.
        if (night != held.night() || rain != held.rain()
                || thunder != held.thunder() || exposure != held.exposure()) {
            held = new Ambient(night, rain, thunder, exposure);
        }
        return held;
    }

    /**
     * Whether the listener's eye block is at or above the column's motion-blocking height. Dimensions with a ceiling are never open.
     */
    private static boolean openToSky(ClientLevel level, int bx, int eyeBlockY, int bz) {
        if (level.dimensionType().hasCeiling()) return false;
        return eyeBlockY >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
    }

    // Whether the biome at the position gives rain there.
    private static boolean rains(ClientLevel level, BlockPos pos) {
        return level.getBiome(pos).value().getPrecipitationAt(pos, level.getSeaLevel()) == Biome.Precipitation.RAIN;
    }

    private static double step(double value) {
        if (value < 0) value = 0;
        else if (value > 1) value = 1;
        // Clamps, then rounds to the nearest 1/64: 0.3 times 64 is 19.2, which rounds to 19,
        // giving 0.296875.
        return Math.round(value * STEPS) / STEPS;
    }
}
