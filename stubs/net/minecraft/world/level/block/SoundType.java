// Stand-in for the game's block sound set.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public record SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent placeSound) {
    public static final SoundType STONE = new SoundType(1, 1, SoundEvents.STONE_BREAK, SoundEvents.STONE_PLACE);
    public static final SoundType WOOD = new SoundType(1, 1, SoundEvents.WOOD_BREAK, SoundEvents.WOOD_PLACE);
    public static final SoundType WOOL = new SoundType(1, 1, SoundEvents.WOOL_BREAK, SoundEvents.WOOL_PLACE);
    public static final SoundType METAL = new SoundType(1, 1.5f, SoundEvents.METAL_BREAK, SoundEvents.METAL_PLACE);

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
