// Stand-in for the game's tag: a named set of registry entries. The game's own tags are filled by the
// stand-in; a mod's come from data/NAMESPACE/tags/KIND/PATH.json on the class path ("values", "#tag" links).
package net.minecraft.tags;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The game's tags are fixed here, and a mod's tag is read once and cached, never reloaded with
 * data as in the game.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Identifier>> CONTENTS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Gives a tag of the game its members. */
    static <T> TagKey<T> builtIn(ResourceKey<? extends Registry<T>> registry, String path, Set<Identifier> members) {
        TagKey<T> tag = create(registry, Identifier.withDefaultNamespace(path));
        CONTENTS.put(tag, members);
        return tag;
    }

    @SuppressWarnings("unchecked")
    public boolean contains(T value) {
        Registry<T> lookup = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(registry.identifier());
        Identifier id = lookup == null ? null : lookup.getKey(value);
        return id != null && members().contains(id);
    }

    private Set<Identifier> members() {
        return CONTENTS.computeIfAbsent(this, TagKey::read);
    }

    private static Set<Identifier> read(TagKey<?> tag) {
        String kind = tag.registry.identifier().getPath();
        String file = "data/" + tag.location.getNamespace() + "/tags/" + kind + "/" + tag.location.getPath() + ".json";
        Set<Identifier> out = new HashSet<>();
        // Reads only the first such file on the class path, where the game merges that tag's files
        // from every pack.
        try (InputStream in = TagKey.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) return out;
            for (JsonElement value : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("values")) {
                // Object entries are always added, whether or not they are marked required.
                String text = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                if (text.startsWith("#")) out.addAll(create(tag.registry, Identifier.parse(text.substring(1))).members());
                else out.add(Identifier.parse(text));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Could not read tag " + file, e);
        }
        return out;
    }
}
