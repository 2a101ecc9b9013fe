/*
 * Builds a mod's settings screens. The local page lists the settings this client keeps. The server
 * page mirrors the settings the server sends. Both pages share one panel builder, which wires a
 * close action back to the parent screen and starts on the first row's group. Server states arrive
 * through received, which records the latest state for mods that something listens to, then passes
 * it to that mod's listeners and to the single open server page for that mod. Server pages
 * register through opened and leave through closed.
 */
package dev.calbevel.armalib.config.client;

import dev.calbevel.armalib.config.ArmaConfig;
import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.config.SettingsPayloads;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.config.Setting;
import dev.calbevel.armalib.core.config.SettingsView;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.UiScreens;
import dev.calbevel.armalib.ui.surface.ModResources;
import dev.calbevel.armalib.ui.surface.PageScreen;
import dev.calbevel.armaweave.widgets.SettingsPanel;
import dev.calbevel.armaweave.widgets.SettingsSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The ArmaWeave surface of the settings screen. The panel itself lives in ArmaWeave (see
 * {@code dev.calbevel.armaweave.widgets.SettingsPanel}); this class chooses its source.
 *
 * Group headers, labels and help text come from translation keys, and the words written here are just
 * their English fallback.
 */
public final class SettingsPages {
    /** The page and its assets, read from this mod's own jar. */
    private static final ModResources RESOURCES = ModResources.ownJar(SettingsPages.class, "assets/armalib_config/ui");

    /** The row that opens the settings the operator may change on the server. */
    static final String SERVER_PAGE = "armalib_config:server";
    /**
     * Holds one open server page per mod id. A later page for the same mod replaces the earlier
     * entry.
     */
    private static final Map<String, ServerSettingsSource> OPEN = new ConcurrentHashMap<>();

    /** The server settings last received per mod. */
    private static final Map<String, SettingsPayloads.State> LATEST = new ConcurrentHashMap<>();

    /** Callbacks for each state the server sends for a mod. */
    private static final Map<String, List<Consumer<SettingsPayloads.State>>> LISTENERS = new ConcurrentHashMap<>();

    private SettingsPages() {}

    // -- Local settings -----------------------------------------------------------------------

    /** The settings this client keeps for a mod, or null when the mod has none. */
    public static Screen local(String modId, Screen parent) {
        // An empty spec list yields null rather than an empty page, so callers must handle null.
        List<ConfigSpec> specs = Configs.specs(modId);
        if (specs.isEmpty()) return null;
        // The panel is stored back on the source so send can push a new state into it. Until then,
        // send skips the refresh because panel is null.
        Local source = new Local(modId, specs);
        Component title = Component.translatable("armalib_config.title", ConfigScreens.modName(modId));
        source.panel = panel(source, parent, title);
        return PageScreen.open(title, RESOURCES, "settings.html", source.panel).returningTo(parent);
    }

    // -- Server settings ----------------------------------------------------------------------

    /** The settings the operator may change on the server the player is playing. */
    public static Screen openServer(String modId, Screen parent) {
        // The one-element array lets the anonymous source compare against a screen that is built
        // afterwards. isShowing stays false until the array slot is filled.
        final Screen[] screen = new Screen[1];
        ServerSettingsSource source = new ServerSettingsSource(modId) {
            @Override protected boolean isShowing() { return UiScreens.current() == screen[0]; }
        };
        Component title = Component.translatable("armalib_config.server_title", ConfigScreens.modName(modId));
        SettingsPanel panel = panel(source, parent, title);
        // The panel is attached and the screen stored before open is called, so both exist once
        // the source starts.
        source.attach(panel);
        screen[0] = PageScreen.open(title, RESOURCES, "settings.html", panel).returningTo(parent);
        source.open();
        // The screen is shown here and also returned, so callers need not show it again.
        UiScreens.show(screen[0]);
        return screen[0];
    }

    /** The server settings most recently received for a mod, null until a server has sent them. */
    public static SettingsPayloads.State latest(String modId) {
        return LATEST.get(modId);
    }

    /** Registers an open server page so the states the server sends reach it. */
    /* package */ static void opened(ServerSettingsSource source) {
        OPEN.put(source.modId(), source);
    }

    /* package */ static void closed(ServerSettingsSource source) {
        // The two-argument remove only drops the entry while it still maps to this source. Closing
        // an older page therefore cannot unregister a newer page for the same mod.
        OPEN.remove(source.modId(), source);
    }

    /** Forgets every open page and every received state. */
    public static void forgetAll() {
        // Listeners are kept, so callers registered through listen keep receiving later states.
        OPEN.clear();
        LATEST.clear();
    }

    private static SettingsPanel panel(SettingsSource source, Screen parent, Component title) {
        // Server sources are closed before returning to the parent, which takes them out of the
        // open set. Local sources just return.
        SettingsPanel panel = new SettingsPanel(source, () -> {
            if (source instanceof ServerSettingsSource remote) remote.close();
            UiScreens.show(parent);
        }, null);
        panel.title = title.getString();
        // state() is read once here only to pick the starting group. The panel gets its rows from
        // the source.
        firstSection(panel, source.state());
        return panel;
    }

    /** Starts the panel on the group of the first row. */
    private static void firstSection(SettingsPanel panel, SettingsSource.State state) {
        // With a null or empty state, section keeps the panel's own default.
        if (state != null && !state.entries().isEmpty()) panel.section = state.entries().get(0).group();
    }

    // -- Listening ------------------------------------------------------------------------------------------

    public static void listen(String modId, Consumer<SettingsPayloads.State> listener) {
        // Listeners are only ever appended here. The copy-on-write list lets a listener be added
        // while a dispatch is iterating the same list.
        LISTENERS.computeIfAbsent(modId, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Dispatches a reply to the listeners of that mod, and to any page of that mod that is open. */
    public static void received(SettingsPayloads.State state) {
        // A state is stored only when a listener or an open page exists for that mod, so latest
        // stays null for mods nobody watches.
        if (LISTENERS.containsKey(state.modId()) || OPEN.containsKey(state.modId())) {
            LATEST.put(state.modId(), state);
        }
        // Listeners run before the open page receives the state.
        for (Consumer<SettingsPayloads.State> listener : LISTENERS.getOrDefault(state.modId(), List.of())) {
            listener.accept(state);
        }
        ServerSettingsSource source = OPEN.get(state.modId());
        if (source != null) source.received(state);
    }

    // -- Text -----------------------------------------------------------------------------------------------

    /** Looks up a translation key, falling back to the given text when it is missing. */
    static String text(String key, String fallback) { return ServerSettingsSource.text(key, fallback); }

    /**
     * Local rows reuse a ServerSettingsSource built with an empty mod id, only for its
     * row-to-entry conversion.
     */
    private static SettingsSource.Entry entry(SettingsView.Row row) { return LOCAL_ROWS.entry(row); }

    /**
     * This instance is never passed to opened, so server states never reach it.
     */
    private static final ServerSettingsSource LOCAL_ROWS = new ServerSettingsSource("");

    /**
     * The settings the player keeps on this client, as one list.
     *
     * Client settings always appear here. Settings of any other scope appear only while the client is not on
     * a remote server; on one they are left out, and if any of them is editable, a row is added that opens
     * the settings the operator may change on that server.
     */
    private static final class Local implements SettingsSource {
        /**
         * Set by local after construction. It stays null while the first state is built.
         */
        SettingsPanel panel;
        private final String modId;
        private final List<ConfigSpec> specs;
        /**
         * Path of the last refused change, or empty when the last change was accepted.
         */
        private String refused = "";

        /** The key a problem is said in, kept so each state translates it again. */
        private String problem = "";
        /**
         * Replaced as a whole on each state() call, so label, unit and groupHelp read one complete
         * set of hints.
         */
        private volatile RowHints hints = new RowHints();

        Local(String modId, List<ConfigSpec> specs) {
            this.modId = modId;
            this.specs = specs;
        }

        private boolean onAnotherServer() { return ConfigClientSync.onRemoteServer(); }

        @Override public State state() {
            List<Entry> entries = new ArrayList<>();
            boolean serverSettings = false;
            RowHints rowHints = new RowHints();
            for (ConfigSpec spec : specs) {
                // A non-client spec is skipped only while on a remote server. Its editable
                // settings still decide whether the server button appears.
                boolean theirs = spec.scope() != Scope.CLIENT && onAnotherServer();
                if (theirs) {
                    serverSettings |= spec.settings().stream().anyMatch(Setting::isEditable);
                    continue;
                }
                for (SettingsView.Row row : SettingsView.local(modId, spec, false)) {
                    Entry e = entry(row);
                    // With several specs, general rows are regrouped under their spec's scope so
                    // they do not merge into one group. For example, a COMMON spec's rows go under
                    // key armalib_config.scope.common, with COMMON as the fallback.
                    if (row.group().equals("armalib_config.group.general") && specs.size() > 1) {
                        String scope = "armalib_config.scope." + spec.scope().name().toLowerCase(Locale.ROOT);
                        // Copies every field of the entry except the group.
                        e = new Entry(e.path(), e.title(), text(scope, spec.scope().name()), e.kind(), e.help(),
                                e.value(), e.min(), e.max(), e.options(), e.ordered(),
                                e.requires(), e.note(), e.pending(), e.checkable(), e.account(), e.accountNote());
                    }
                    entries.add(e);
                    // Hints are keyed by the group the entry ends up in, which may be the renamed
                    // one.
                    rowHints.add(row, e.group());
                }
            }
            hints = rowHints;
            // The server button is added only when the Request payload can be sent.
            if (serverSettings && ClientNetwork.canSend(SettingsPayloads.Request.TYPE)) {
                String group = text("armalib_config.scope.server", "Server");
                entries.add(new Entry(SERVER_PAGE,
                        text("armalib_config.server_settings", "Server settings"), group, Kind.BUTTON,
                        List.of(text("armalib_config.server_settings.help", "This server's settings, which its operators change.")),
                        "", 0, 0, List.of(), false, "", "", false, false, "", ""));
            }
            // problem holds a translation key, translated on every state. A missing translation
            // falls back to the key itself.
            return new State(entries, List.of(), 0, refused, text(problem, problem), null);
        }

        public String label(String path, String value) { return hints.label(path, value); }

        public String unit(String path) { return hints.unit(path); }

        public String groupHelp(String group) { return hints.groupHelp(group); }
        private Setting<?> find(String id) {
            // Searches every spec in order, and the first setting with a matching id wins.
            for (ConfigSpec spec : specs) for (Setting<?> setting : spec.settings()) {
                if (SettingsView.id(setting).equals(id)) return setting;
            }
            return null;
        }

        public void send(String path, Object value) {
            Setting<?> setting = find(path);
            // An unknown path is ignored with no refresh and no error shown.
            if (setting == null) return;
            // A null result means the change was accepted. Otherwise it is a key naming the
            // reason.
            String refusedBy = SettingsView.change(setting, value, 4);
            if (refusedBy == null) {
                try {
                    Configs.save(setting.spec());
                } catch (IOException e) {
                    // The change stays in memory; a failed write is logged and reported on the page.
                    ArmaConfig.LOGGER.warn("Config {} could not be saved: {}", Configs.file(setting.spec()), e.toString());
                    // A failed save is reported on the page the same way as a refusal.
                    refusedBy = "armalib_config.page.not_saved";
                }
            }
            // Success clears both fields, so an earlier error disappears after the next accepted
            // change.
            refused = (refusedBy == null) ? "" : path;
            problem = (refusedBy == null) ? "" : refusedBy;
            // Rebuilds the whole state so the panel shows the new value or the refusal.
            if (panel != null) panel.received(state());
        }

        public void check(String path) {
            // Only the server-settings row reacts. The current screen becomes the parent, so
            // closing the server page returns here.
            if (SERVER_PAGE.equals(path)) SettingsPages.openServer(modId, UiScreens.current());
        }
    }
}
