/*
 * Holds the registry of config specs: each spec is indexed by name, by owning mod and by owner.
 * Registering a spec loads its file when the scope fits the current side and, for SERVER scope,
 * hands it to ConfigSync. reload and save accept only the exact registered instance. Every file
 * path is resolved through AonFileStorage under the platform config directory. The registry
 * accessors lock the class and return copies.
 */
package dev.calbevel.armalib.config;

import dev.calbevel.armalib.config.client.ConfigScreens;
import dev.calbevel.armalib.core.config.AonFileStorage;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.platform.Platform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Lists every registered {@link ConfigSpec}, by the mod that registered it, and loads and saves
 * their files.
 */
public final class Configs {

    /** The registered specs, in registration order, per mod. */
    private static final Map<String, List<ConfigSpec>> BY_MOD = new LinkedHashMap<>();

    /** The registered specs by name. */
    private static final Map<String, ConfigSpec> BY_NAME = new LinkedHashMap<>();

    /** Which mod registered each spec. */
    private static final Map<ConfigSpec, String> OWNER = new LinkedHashMap<>();

    private Configs() {}

    /**
     * Adds a config to the registry and loads it. A {@link Scope#CLIENT} config is only loaded on a
     * client. A {@link Scope#SERVER} config is also synced to players.
     *
     * @throws IllegalStateException if a config of the same name is already registered
     */
    public static synchronized ConfigSpec register(String modId, ConfigSpec spec) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(spec, "spec");
        // Names are unique across all mods. The error names the mod holding the name, found
        // through the spec stored under it in BY_NAME.
        if (BY_NAME.containsKey(spec.name())) {
            throw new IllegalStateException("a config named '" + spec.name() + "' is already registered, by "
                    + OWNER.get(BY_NAME.get(spec.name())));
        }
        // All three maps are filled before the load, so if the load throws, the spec still stays
        // registered.
        BY_NAME.put(spec.name(), spec);
        OWNER.put(spec, modId);
        BY_MOD.computeIfAbsent(modId, k -> new ArrayList<>()).add(spec);
        // A CLIENT spec loads only on a client, while every other scope loads on both sides. For
        // example, a dedicated server loads a SERVER spec but leaves a CLIENT spec unloaded.
        if (spec.scope() != Scope.CLIENT || Platform.isClient()) {
            load(spec);
        }
        // Only SERVER specs are watched, so only they are sent to joining players and pushed after
        // a save.
        if (spec.scope() == Scope.SERVER) {
            ConfigSync.watch(spec);
        }
        return spec;
    }

    /**
     * Offers a config screen for a mod's configs. Does nothing off the client.
     */
    public static void offerScreen(String modId) {
        Objects.requireNonNull(modId, "modId");
        if (Platform.isClient()) {
            ConfigScreens.offer(modId);
        }
    }

    /**
     * Reads a config from its file, again. Use it when the file changed while the game ran.
     */
    public static ConfigSpec.LoadReport reload(ConfigSpec spec) {
        requireRegistered(spec);
        return load(spec);
    }

    private static ConfigSpec.LoadReport load(ConfigSpec spec) {
        // Problems found while reading go to the logger's warn level. The report says whether the
        // file was newly created and lists the older settings that were migrated.
        ConfigSpec.LoadReport report = spec.load(storage(spec), ArmaConfig.LOGGER::warn);
        if (report.created()) {
            ArmaConfig.LOGGER.info("Created config {} with its defaults", file(spec));
        }
        if (!report.migrated().isEmpty()) {
            // The migrated entries are joined with commas into a single log line; an empty list
            // logs nothing.
            ArmaConfig.LOGGER.info(
                    "Config {}: read from older settings, {}", file(spec), String.join(", ", report.migrated()));
        }
        return report;
    }

    /**
     * Writes a config to its file. Saving a config that nothing registered is refused. A
     * {@link Scope#SERVER} config also pushes its synced values to every connected player.
     *
     * @throws IOException if the file cannot be written
     */
    public static void save(ConfigSpec spec) throws IOException {
        requireRegistered(spec);
        // If the write throws, the method exits before the sync, so players are only sent values
        // that reached the file.
        spec.save(storage(spec));
        if (spec.scope() == Scope.SERVER) {
            ConfigSync.sendToAll(spec);
        }
    }

    /**
     * Where a config is read from and written to.
     */
    public static Path file(ConfigSpec spec) {
        return storage(spec).file();
    }

    private static AonFileStorage storage(ConfigSpec spec) {
        // A new storage is built on every call with the same arguments, so file, load and save all
        // resolve the same path.
        return AonFileStorage.in(Platform.configDirectory(), spec);
    }

    /**
     * The configs a mod registered, in registration order.
     */
    public static synchronized List<ConfigSpec> specs(String modId) {
        // The copy keeps callers from mutating the registry and from seeing later registrations. A
        // mod with no configs yields an empty list.
        return List.copyOf(BY_MOD.getOrDefault(modId, List.of()));
    }

    /**
     * The mods that have registered at least one config.
     */
    public static synchronized Set<String> mods() {
        // Set.copyOf gives no iteration order, so the registration order kept by the LinkedHashMap
        // is not preserved here.
        return Set.copyOf(BY_MOD.keySet());
    }

    /**
     * The config registered under a name, or {@code null}.
     */
    public static synchronized ConfigSpec byName(String name) {
        return BY_NAME.get(name);
    }

    /**
     * Every registered config, in registration order.
     */
    public static synchronized List<ConfigSpec> all() {
        // Name order equals registration order, because BY_NAME is a LinkedHashMap and names are
        // never replaced.
        return List.copyOf(BY_NAME.values());
    }

    /**
     * The ID of the mod that registered a config, or {@code null} when it was never registered.
     */
    public static synchronized String owner(ConfigSpec spec) {
        return OWNER.get(spec);
    }

    private static synchronized void requireRegistered(ConfigSpec spec) {
        // The check compares identity, not just the name, so a different spec object that shares a
        // registered name is refused too. Only this check holds the class lock; the load and save
        // that follow run outside it.
        if (BY_NAME.get(spec.name()) != spec) {
            throw new IllegalStateException(spec.name() + " is not registered; call Configs.register first");
        }
    }
}
