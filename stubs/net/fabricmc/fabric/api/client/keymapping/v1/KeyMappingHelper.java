// Stand-in for Fabric API's key mapping registration: the mods' key mappings and their categories, in order.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();
    private static final List<KeyMapping.Category> CATEGORIES = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        MAPPINGS.add(mapping);
        return mapping;
    }

    public static KeyMapping.Category registerCategory(KeyMapping.Category category) {
        CATEGORIES.add(category);
        return category;
    }

    /** The registered key mappings, in order. */
    public static List<KeyMapping> mappings() {
        return List.copyOf(MAPPINGS);
    }
}
