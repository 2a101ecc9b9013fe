/*
 * Reduces a packed light value (block light in bits 4-7, sky light in bits 20-23, as the game packs
 * them) to whole light levels, so lights that differ only below a level share one bake.
 */
package com.callaza.soundstage.core;

/** Packed light keys. */
public final class PackedLight {

    private PackedLight() {
    }

    /** {@code light} with the fractions below a whole level of each part cleared. */
    public static int whole(int light) {
        return light & 0x00F000F0;
    }
}
