// Stand-in for the game's randomly sampled float value (used by the client's sound definitions).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public interface SampledFloat {
    float sample(RandomSource random);
}
