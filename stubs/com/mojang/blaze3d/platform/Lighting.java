// Stand-in for the game's lighting uniforms: the size of its uniform block, the two light directions kept per
// lighting, and which lighting is selected.
package com.mojang.blaze3d.platform;

import java.util.EnumMap;
import java.util.Map;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Lighting {
    /** Two vec3 light directions, each padded to 16 bytes. */
    public static final int UBO_SIZE = 32;
    /** The level's lights: one from the front and above, one from behind and above. */
    private static final Vector3fc LEVEL_LIGHT_0 = new Vector3f(0f, 1f, -1f).normalize();
    private static final Vector3fc LEVEL_LIGHT_1 = new Vector3f(0f, 1f, 1f).normalize();

    private final Map<Entry, Vector3fc[]> lights = new EnumMap<>(Entry.class);
    private Entry selected;

    public enum Entry {
        LEVEL
    }

    /** Sets the level's lights, as a frame begins. */
    public void updateLevel() {
        updateBuffer(Entry.LEVEL, LEVEL_LIGHT_0, LEVEL_LIGHT_1);
    }

    private void updateBuffer(Entry entry, Vector3fc light0, Vector3fc light1) {
        lights.put(entry, new Vector3fc[] {new Vector3f(light0), new Vector3f(light1)});
    }

    public void setupFor(Entry entry) {
        selected = entry;
    }
}
