/*
 * A speaker's block position in plain numbers, so code without the game's classes can key on it.
 * fromLong reads the game's packed block position: x in the top 26 bits, z in the next 26, y in the
 * low 12, each two's complement.
 */
package com.callaza.soundstage.core;

/** A speaker's x, y and z. */
public record SpeakerId(int x, int y, int z) {

    /** The position packed in {@code packed} by the game's block-position encoding. */
    public static SpeakerId fromLong(long packed) {
        int x = (int) (packed >> 38);
        int y = (int) (packed << 52 >> 52);
        int z = (int) (packed << 26 >> 38);
        return new SpeakerId(x, y, z);
    }
}
