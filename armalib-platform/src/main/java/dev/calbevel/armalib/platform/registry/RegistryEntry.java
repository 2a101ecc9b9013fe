/*
 * A handle to something registered through a Registrar. It names its entry at once; its value and
 * holder exist only once the registrar has committed.
 */
package dev.calbevel.armalib.platform.registry;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A registered entry, bound at commit.
 */
public interface RegistryEntry<T> extends Supplier<T> {

    /** The entry's id. */
    Identifier id();

    /** The entry's key in its registry. */
    ResourceKey<T> key();

    /** Whether commit has bound the value. */
    boolean isBound();

    /** The registry holder; refused before commit. */
    Holder<T> holder();

    /** The value; refused before commit. */
    @Override
    T get();
}
