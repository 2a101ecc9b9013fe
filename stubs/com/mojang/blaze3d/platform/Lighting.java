// Stand-in for the game's lighting uniforms: the size of its uniform block and which lighting is selected.
package com.mojang.blaze3d.platform;

public class Lighting {
    /** Two vec3 light directions, each padded to 16 bytes. */
    public static final int UBO_SIZE = 32;

    public enum Entry {
        LEVEL
    }
}
