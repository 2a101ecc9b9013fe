/*
 * Keeps mod ids in concurrent registries and resolves a settings screen for a mod from them.
 * create prefers a factory given to register and otherwise asks SettingsPages for a page built
 * from the mod's own settings. fromModList instead walks the mod-menu entrypoints through Fabric's
 * loader. offer only records ids into a set that offered copies out, and create does not consult
 * that set.
 */
package dev.calbevel.armalib.config.client;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

/**
 * Opens the settings page for a mod: a page the mod registered itself ({@link #register}), or
 * otherwise a page built from the mod's configuration. {@link #fromModList} looks up a page declared
 * through the mod-menu entrypoint.
 */
public final class ConfigScreens {

    private ConfigScreens() {
    }

    private static final Set<String> OFFERED = ConcurrentHashMap.newKeySet();
    private static final Map<String, Function<Screen, Screen>> FACTORIES = new ConcurrentHashMap<>();

    /**
     * Claims the page the mod itself will build for {@code modId}.
     *
     * @param factory creates the root page around the parent screen it must return to on close
     */
    public static void register(String modId, Function<Screen, Screen> factory) {
        // A later call for the same id replaces the earlier factory.
        FACTORIES.put(modId, factory);
    }

    /**
     * A snapshot of the mod ids claimed through {@link #offer}.
     */
    public static Set<String> offered() {
        // Set.copyOf returns an unmodifiable copy, so callers hold a fixed view while other
        // threads keep offering ids.
        return Set.copyOf(OFFERED);
    }

    /**
     * Claims {@code modId} for a settings screen; claiming the same id again does nothing.
     */
    public static void offer(String modId) {
        if (!OFFERED.add(modId)) return;
    }

    /**
     * The settings page for {@code modId}: its own page when it has one registered with
     * {@link #register}, or else one built from its declared settings.
     *
     * @param parent the screen to return to on close
     */
    public static Screen create(String modId, Screen parent) {
        var own = FACTORIES.get(modId);
        // The factory receives parent so its page can return there on close.
        return own != null ? own.apply(parent) : SettingsPages.local(modId, parent);
    }

    /**
     * The page for {@code modId} as declared in a mod-menu entrypoint, or {@code null} when mod menu is
     * not loaded or no entrypoint declares one.
     */
    public static Screen fromModList(String modId, Screen parent) {
        if (!net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("modmenu")) return null;
        for (var container : net.fabricmc.loader.api.FabricLoader.getInstance()
                .<ModMenuApi>getEntrypointContainers("modmenu", ModMenuApi.class)) {
            var api = container.getEntrypoint();
            // Provided factories are keyed by mod id, so one entrypoint can supply screens for
            // other mods, and they win over the owner's own factory.
            var factory = api.getProvidedConfigScreenFactories().get(modId);
            // The entrypoint's own screen counts only when the entrypoint belongs to modId itself;
            // the first entrypoint yielding a factory wins.
            if (factory == null && container.getProvider().getMetadata().getId().equals(modId))
                factory = api.getModConfigScreenFactory();
            if (factory != null) return factory.create(parent);
        }
        return null;
    }

    public static String modName(String modId) {
        // Falls back to the bare id when no mod with that id is loaded.
        return net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getName()).orElse(modId);
    }
}
