// Stand-in for the Fabric loader: the mods whose fabric.mod.json lies on the class path, their entry
// points (made when first asked for), the physical side and the game and config folders.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Reads each fabric.mod.json the class loader finds into a Mod record and makes entry points by
 * reflection, caching one instance per class name.
 */
public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final EnvType side;
    private final Path gameDir;
    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final Map<String, Object> made = new ConcurrentHashMap<>();

    private FabricLoader(EnvType side, Path gameDir) {
        this.side = side;
        this.gameDir = gameDir;
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    Mod mod = Mod.read(JsonParser.parseReader(reader).getAsJsonObject());
                    if (mods.putIfAbsent(mod.id, mod) != null) {
                        throw new IllegalStateException("Mod " + mod.id + " is on the class path twice");
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the mods' fabric.mod.json", e);
        }
    }

    /** Sets up the loader for a side and game folder; the launcher calls this before any mod runs. */
    public static synchronized FabricLoader init(EnvType side, Path gameDir) {
        instance = new FabricLoader(side, gameDir);
        return instance;
    }

    public static FabricLoader getInstance() {
        FabricLoader current = instance;
        // Before init, this stub sets itself up as a client with run as its game folder; the real
        // loader is always set up by its launcher.
        return current != null ? current : init(EnvType.CLIENT, Path.of("run").toAbsolutePath());
    }

    public EnvType getEnvironmentType() {
        return side;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /**
     * Only class-path mods appear here; Fabric's loader also lists built-in mods such as
     * minecraft, java and fabricloader.
     */
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    /** The declared class names of one kind of entry point, with their mods, in class path order. */
    public List<Map.Entry<ModContainer, String>> getEntrypointNames(String key) {
        List<Map.Entry<ModContainer, String>> out = new ArrayList<>();
        for (Mod mod : mods.values()) {
            for (String name : mod.entrypoints.getOrDefault(key, List.of())) out.add(Map.entry(mod, name));
        }
        return out;
    }

    /** Makes (once) the entry point a class name declares; a class that is missing throws ClassNotFoundException. */
    public Object entrypoint(String className) throws ReflectiveOperationException {
        Object found = made.get(className);
        if (found == null) {
            // Only a no-argument constructor is used, and the adapter of object entries is
            // ignored; Fabric's default adapter also takes Class::field and Class::method
            // references.
            found = Class.forName(className).getDeclaredConstructor().newInstance();
            made.put(className, found);
        }
        return found;
    }

    /** The mixin configs the mods name, in class path order. */
    public List<String> getMixinConfigs() {
        List<String> out = new ArrayList<>();
        for (Mod mod : mods.values()) out.addAll(mod.mixins);
        return out;
    }

    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Map.Entry<ModContainer, String> entry : getEntrypointNames(key)) {
            Object value;
            try {
                value = entrypoint(entry.getValue());
            } catch (ReflectiveOperationException e) {
                // Fabric's loader throws EntrypointException here, not IllegalStateException.
                throw new IllegalStateException("Could not make entry point " + entry.getValue(), e);
            }
            T entrypoint = type.cast(value);
            ModContainer provider = entry.getKey();
            out.add(new EntrypointContainer<>() {
                @Override
                public T getEntrypoint() {
                    return entrypoint;
                }

                @Override
                public ModContainer getProvider() {
                    return provider;
                }
            });
        }
        return out;
    }

    private record Mod(String id, String name, String version, Map<String, List<String>> entrypoints, List<String> mixins)
            implements ModContainer, ModMetadata {
        static Mod read(JsonObject json) {
            Map<String, List<String>> entrypoints = new LinkedHashMap<>();
            if (json.has("entrypoints")) {
                for (Map.Entry<String, JsonElement> kind : json.getAsJsonObject("entrypoints").entrySet()) {
                    List<String> names = new ArrayList<>();
                    for (JsonElement e : kind.getValue().getAsJsonArray()) {
                        names.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                    }
                    entrypoints.put(kind.getKey(), List.copyOf(names));
                }
            }
            List<String> mixins = new ArrayList<>();
            if (json.has("mixins")) {
                for (JsonElement e : json.getAsJsonArray("mixins")) {
                    mixins.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
                }
            }
            String id = json.get("id").getAsString();
            // Versions stay raw strings and a missing one becomes "0"; Fabric parses them into
            // Version objects and requires the field.
            return new Mod(id, json.has("name") ? json.get("name").getAsString() : id,
                    json.has("version") ? json.get("version").getAsString() : "0", entrypoints, List.copyOf(mixins));
        }

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }
}
