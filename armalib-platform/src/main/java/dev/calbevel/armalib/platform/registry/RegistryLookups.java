/*
 * Wraps a registry lookup; value passes the id straight to Registry.getValue without any fallback.
 */
package dev.calbevel.armalib.platform.registry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/**
 * Registry lookup helpers.
 */
public final class RegistryLookups {

    private RegistryLookups() {
    }

    /** Direct value lookup by id. */
    public static <T> T value(Registry<T> registry, Identifier id) {
        return registry.getValue(id);
    }
}
