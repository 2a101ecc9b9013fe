/*
 * Hands ModMenu a read-only map from mod id to screen factory. Both the entries and the size are
 * recomputed from ConfigScreens.offered on every call. Each factory defers to ConfigScreens.create
 * with the parent screen ModMenu supplies.
 */
package dev.calbevel.armalib.config.impl.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.calbevel.armalib.config.client.ConfigScreens;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Offers the ArmaLib screen to ModMenu, one factory per offered mod. The map is a live view, read from
 * {@link ConfigScreens#offered()} each time it is iterated.
 */
public final class ModMenuScreens implements ModMenuApi {
    /**
     * Only entrySet is defined, so AbstractMap's lookups such as get walk these entries, and put
     * throws UnsupportedOperationException.
     */
    private static final Map<String, ConfigScreenFactory<?>> OFFERED = new AbstractMap<>() {
        @Override public Set<Entry<String, ConfigScreenFactory<?>>> entrySet() {
            return new AbstractSet<>() {
                @Override public Iterator<Entry<String, ConfigScreenFactory<?>>> iterator() {
                    return ConfigScreens.offered().stream()
                            .<Entry<String, ConfigScreenFactory<?>>>map(modId -> new AbstractMap.SimpleImmutableEntry<>(
                                    modId, parent -> ConfigScreens.create(modId, parent)))
                            .iterator();
                }
                // The size is taken from a fresh call to offered rather than a stored count, like
                // the iterator.
                @Override public int size() { return ConfigScreens.offered().size(); }
            };
        }
    };

    @Override
    public Map<String, ConfigScreenFactory<?>> getProvidedConfigScreenFactories() {
        // The same view is returned every time, yet its contents follow what is offered when it is
        // read.
        return OFFERED;
    }
}
