/*
 * Collects one mod's registrations in one registry and hands them to the loader at commit, in the
 * order they were made. A name is registered once; a registration after commit, or a second
 * commit, is refused, since the loader has already built the registry's entries by then.
 */
package dev.calbevel.armalib.platform.registry;

import dev.calbevel.armalib.platform.impl.PlatformServices;
import dev.calbevel.armalib.platform.impl.Services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * One mod's registrations in one registry.
 */
public final class Registrar<T> {

    private final String modId;
    private final PlatformServices.RegistrarBackend<T> backend;
    private final List<RegistryEntry<? extends T>> entries = new ArrayList<>();
    private final Set<String> names = new HashSet<>();
    private boolean committed;

    private Registrar(String modId, PlatformServices.RegistrarBackend<T> backend) {
        this.modId = modId;
        this.backend = backend;
    }

    /** A registrar of {@code modId}'s entries in the registry {@code registry}. */
    public static <T> Registrar<T> create(String modId, ResourceKey<? extends Registry<T>> registry) {
        Objects.requireNonNull(modId, "modId");
        return new Registrar<>(modId, Services.PLATFORM.registrar(modId, Objects.requireNonNull(registry, "registry")));
    }

    /** Registers {@code name}; {@code factory} runs at commit. */
    public synchronized <V extends T> RegistryEntry<V> register(String name, Supplier<? extends V> factory) {
        Objects.requireNonNull(factory, "factory");
        if (committed) {
            throw new IllegalStateException(modId + ":" + name + " is registered after its registrar committed");
        }
        if (!names.add(name)) {
            throw new IllegalStateException(modId + ":" + name + " is registered twice");
        }
        RegistryEntry<V> entry = backend.add(name, factory);
        entries.add(entry);
        return entry;
    }

    /** Hands every registration to the loader, binding the entries. */
    public synchronized void commit() {
        if (committed) {
            throw new IllegalStateException("the registrar of " + modId + " has already committed");
        }
        committed = true;
        backend.commit();
    }

    /** The entries, in registration order. */
    public synchronized List<RegistryEntry<? extends T>> entries() {
        return List.copyOf(entries);
    }
}
