package dev.calbevel.armalib.config;

import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.PageViewers;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.config.Setting;
import dev.calbevel.armalib.core.config.SettingsView;
import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.RequestBudget;
import dev.calbevel.armalib.platform.Operators;
import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.platform.network.PlayerBudgets;
import dev.calbevel.armalib.platform.network.ServerPayloadContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Serves each mod's settings page to the operators editing it, and takes their changes back.
 *
 * <p>A page shows the editable values of the mod's non-client configs, followed by any rows the mod
 * registered with {@link #rows}. A screen opens with one request and is answered with the page
 * state; every change or action is answered too, and a successful one resends the page to everyone
 * reading it.
 *
 * <p>Every inbound payload first spends from a per-player budget (see {@link RequestBudget}); a
 * payload over the budget is ignored without an answer.
 */
public final class OperatorSettings {

    /** The reason for a page the viewer may not read, as they are no operator. */
    public static final String OPERATORS_ONLY = "armalib_config.page.operators_only";

    /** The reason for a page of a mod with nothing to edit. */
    public static final String NO_SETTINGS = "armalib_config.page.no_settings";

    /** The reason for a value that could not be written to the file. */
    public static final String NOT_SAVED = "armalib_config.page.not_saved";

    /**
     * What {@link Rows#change} and {@link Rows#act} return when they answer later themselves, by
     * calling {@link #answer}. It holds a character no real reason does.
     */
    public static final String LATER = "\u0000later";

    /** Pages with more lines than this are reported in the log. */
    private static final int ROW_CAP = 512;

    private static final Map<String, Rows> ROWS = new ConcurrentHashMap<>();

    private static final PageViewers<UUID> VIEWERS = new PageViewers<>();

    /** The per-player budget every inbound payload spends from. */
    private static final RequestBudget<UUID> BUDGET = PlayerBudgets.budget(16, 4.0);

    /**
     * The value each setting of a non-client config had when the server started, by setting
     * identity. Rebuilt on every server start; {@link #pending} compares against it.
     */
    private static final Map<Setting<?>, Object> STARTED = new IdentityHashMap<>();

    /**
     * Writes changed configs off the server thread, so a disk stall never reaches a tick; answers
     * are queued back to the server thread.
     */
    private static final ExecutorService SAVER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ArmaLib config writer");
        t.setDaemon(true);
        return t;
    });

    /** The running server, or {@code null} while none runs. */
    private static volatile MinecraftServer server;

    private OperatorSettings() {}

    /**
     * Registers the extra rows of a mod's page. When the mod also has configs, their values come
     * first. Calling it again with the same id replaces the previous rows.
     */
    public static void rows(String modId, Rows rows) {
        ROWS.put(Objects.requireNonNull(modId, "modId"), Objects.requireNonNull(rows, "rows"));
    }

    /**
     * Resends the page of a mod to the operators reading it right now, on the server thread. Does
     * nothing while no server is running.
     */
    public static void refresh(String modId) {
        MinecraftServer running = server;
        if (running != null) {
            running.execute(() -> sendAll(modId, "", ""));
        }
    }

    /**
     * Answers a change or action that returned {@link #LATER}, on the server thread. A problem goes
     * back to the viewer; {@code null} resends the page to every reader. Does nothing while no
     * server is running.
     */
    public static void answer(ServerPlayer viewer, String modId, String id, String problem) {
        MinecraftServer running = server;
        if (running == null) {
            return;
        }
        running.execute(() -> {
            if (problem != null) {
                send(viewer, modId, id, problem);
            } else {
                sendAll(modId, "", "");
            }
        });
    }

    static void init() {
        Network.playToServer(SettingsPayloads.Request.TYPE, SettingsPayloads.Request.STREAM_CODEC, HandlerThread.MAIN,
                (SettingsPayloads.Request payload, ServerPayloadContext context) -> request(
                        context.player(), payload));
        Network.playToServer(SettingsPayloads.Change.TYPE, SettingsPayloads.Change.STREAM_CODEC, HandlerThread.MAIN,
                (SettingsPayloads.Change payload, ServerPayloadContext context) -> change(context.player(), payload));
        Network.playToServer(SettingsPayloads.Action.TYPE, SettingsPayloads.Action.STREAM_CODEC, HandlerThread.MAIN,
                (SettingsPayloads.Action payload, ServerPayloadContext context) -> action(context.player(), payload));
        Network.playToClient(SettingsPayloads.State.TYPE, SettingsPayloads.State.STREAM_CODEC, HandlerThread.MAIN);
        Network.playToClient(
                SettingsPayloads.LabelledState.TYPE, SettingsPayloads.LabelledState.STREAM_CODEC, HandlerThread.MAIN);
        LifecycleEvents.SERVER_STARTED.register(s -> {
            server = s;
            synchronized (STARTED) {
                STARTED.clear();
                for (ConfigSpec spec : Configs.all()) {
                    // Client configs are never on a server page.
                    if (spec.scope() == Scope.CLIENT) {
                        continue;
                    }
                    for (Setting<?> setting : spec.settings()) {
                        STARTED.put(setting, setting.get());
                    }
                }
            }
        });
        LifecycleEvents.SERVER_STOPPED.register(s -> {
            if (server == s) {
                server = null;
            }
            VIEWERS.clear();
        });
        PlayerEvents.LEAVE.register(player -> VIEWERS.removeEverywhere(player.getUUID()));
    }

    /**
     * The operator level of a player.
     */
    private static int level(ServerPlayer player) {
        return Operators.level(player);
    }

    /**
     * Who may read and edit pages: level 2 and above.
     */
    private static boolean operator(ServerPlayer player) {
        return level(player) >= 2;
    }

    private static boolean offered(String modId) {
        return ROWS.containsKey(modId) || !specs(modId).isEmpty();
    }

    /**
     * The non-client configs of a mod that have at least one editable setting.
     */
    static List<ConfigSpec> specs(String modId) {
        List<ConfigSpec> out = new ArrayList<>();
        for (ConfigSpec spec : Configs.specs(modId)) {
            if (spec.scope() == Scope.CLIENT) {
                continue;
            }
            if (spec.settings().stream().anyMatch(Setting::isEditable)) {
                out.add(spec);
            }
        }
        return out;
    }

    private static void request(ServerPlayer player, SettingsPayloads.Request payload) {
        if (!BUDGET.take(player.getUUID())) {
            return;
        }
        if (!payload.open()) {
            VIEWERS.remove(payload.modId(), player.getUUID());
            return;
        }
        // A refused opening is answered too, so the screen can show the reason.
        if (offered(payload.modId()) && operator(player)) {
            VIEWERS.add(payload.modId(), player.getUUID());
            Rows rows = ROWS.get(payload.modId());
            // The rows hear of the opening before the page state is built.
            if (rows != null) {
                rows.opened(player);
            }
        }
        send(player, payload.modId(), "", "");
    }

    private static void change(ServerPlayer player, SettingsPayloads.Change payload) {
        if (!BUDGET.take(player.getUUID())) {
            return;
        }
        String modId = payload.modId();
        if (offered(modId) && operator(player)) {
            // Settings first; an id naming none is left to the registered rows.
            Setting<?> setting = find(modId, payload.id());
            String problem;
            if (setting != null) {
                // An accepted setting change is answered once it has been saved.
                Object before = setting.get();
                problem = SettingsView.change(setting, payload.value(), level(player));
                if (problem == null) {
                    saveLater(player, modId, payload.id(), setting, before);
                    return;
                }
            } else {
                Rows rows = ROWS.get(modId);
                problem = rows == null ? "armalib_config.page.not_a_value" : rows.change(player, payload.id(),
                        payload.value());
            }
            // The rows answer later themselves, through answer.
            if (LATER.equals(problem)) {
                return;
            }
            finish(player, modId, payload.id(), problem, false);
            return;
        }
        send(player, modId, "", "");
    }

    /**
     * Saves an accepted setting change off the server thread and answers once the write is done. A
     * failed write puts the old value back, unless the setting changed again meanwhile, and says why.
     */
    private static void saveLater(ServerPlayer player, String modId, String id, Setting<?> setting, Object before) {
        MinecraftServer running = server;
        if (running == null) {
            return;
        }
        Object after = setting.get();
        SAVER.execute(() -> {
            boolean saved = true;
            try {
                Configs.save(setting.spec());
            } catch (IOException e) {
                ArmaConfig.LOGGER.warn("Config {} could not be saved: {}", Configs.file(setting.spec()), e.toString());
                saved = false;
            }
            boolean ok = saved;
            running.execute(() -> {
                if (!ok && Objects.equals(setting.get(), after)) {
                    restore(setting, before);
                }
                finish(player, modId, id, ok ? null : NOT_SAVED, true);
            });
        });
    }

    /**
     * Puts back what the failed change had replaced. The raw cast holds, because the value came from
     * that setting.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void restore(Setting<T> setting, Object value) {
        ((Setting) setting).set(value);
    }

    private static void finish(ServerPlayer player, String modId, String id, String problem, boolean ownSetting) {
        // Only an accepted setting change is passed on to the rows.
        Rows rows = ROWS.get(modId);
        if (problem == null && ownSetting && rows != null) {
            rows.changed(player, id);
        }
        if (problem == null) {
            ArmaConfig.LOGGER.info(
                    "{} changed {} {}", Players.name(player), modId, loggable(player, modId, id, ownSetting));
            sendAll(modId, "", "");
            return;
        }
        // A failed save may have put the old value back, so every reader gets the page again.
        if (ownSetting) {
            sendAll(modId, "", "");
        }
        send(player, modId, id, problem);
    }

    /**
     * The id as it goes to the log: a setting's id, or a row id the viewer's rows contain; any other
     * id is logged only by its length.
     */
    private static String loggable(ServerPlayer player, String modId, String id, boolean ownSetting) {
        if (ownSetting) {
            return id;
        }
        Rows rows = ROWS.get(modId);
        if (rows != null) {
            for (SettingsView.Row row : rows.rows(player)) {
                if (row.id().equals(id)) {
                    return id;
                }
            }
        }
        return "(a line name of " + id.length() + " characters)";
    }

    private static void action(ServerPlayer player, SettingsPayloads.Action payload) {
        if (!BUDGET.take(player.getUUID())) {
            return;
        }
        String modId = payload.modId();
        Rows rows = ROWS.get(modId);
        if (rows != null && operator(player)) {
            String problem = rows.act(player, payload.id(), payload.action());
            // The rows answer later themselves, through answer.
            if (LATER.equals(problem)) {
                return;
            }
            if (problem != null) {
                send(player, modId, payload.id(), problem);
            } else {
                sendAll(modId, "", "");
            }
            return;
        }
        send(player, modId, "", "");
    }

    /**
     * The editable setting with this id among the mod's page configs, or {@code null}.
     */
    private static Setting<?> find(String modId, String id) {
        for (ConfigSpec spec : specs(modId)) {
            for (Setting<?> setting : spec.settings()) {
                if (setting.isEditable() && SettingsView.id(setting).equals(id)) {
                    return setting;
                }
            }
        }
        return null;
    }

    /**
     * True while a setting that does not apply at once differs from its value at server start. One
     * that needs a restart only to enable counts only while it is now on.
     */
    private static boolean pending(Setting<?> setting) {
        if (setting.applies() == Setting.Applies.NOW) {
            return false;
        }
        Object started;
        synchronized (STARTED) {
            // Absent means the server has not started (or this is a client config): no claim.
            if (!STARTED.containsKey(setting)) {
                return false;
            }
            started = STARTED.get(setting);
        }
        Object now = setting.get();
        if (Objects.equals(started, now)) {
            return false;
        }
        return setting.applies() != Setting.Applies.AFTER_RESTART_TO_ENABLE || Boolean.TRUE.equals(now);
    }

    /**
     * Builds a viewer's page state. A mod with nothing to offer, or a viewer who is no operator, gets
     * an empty page with the reason.
     */
    static SettingsPayloads.State state(ServerPlayer viewer, String modId, String refused, String problem) {
        if (!offered(modId)) {
            return new SettingsPayloads.State(
                    modId, false, List.of(), List.of(), 0, "", NO_SETTINGS, null);
        }
        if (!operator(viewer)) {
            return new SettingsPayloads.State(
                    modId, false, List.of(), List.of(), 0, "", OPERATORS_ONLY, null);
        }
        int level = level(viewer);
        Rows own = ROWS.get(modId);
        List<SettingsView.Row> rows = new ArrayList<>();
        int pending = 0;
        for (ConfigSpec spec : specs(modId)) {
            for (SettingsView.Row row : SettingsView.rows(modId, spec, level, OperatorSettings::pending)) {
                // The rows may restyle a setting's row per viewer, but its value, secret, lock and
                // pending state stay the library's.
                SettingsView.Row shown = own == null ? row : own.row(viewer, row);
                rows.add(shown == null ? row : shown.toBuilder().value(row.value())
                        .secretSet(row.secretSet())
                        .locked(row.locked())
                        .pending(row.pending())
                        .build());
                if (row.pending()) {
                    pending++;
                }
            }
        }
        List<SettingsPayloads.Card> cards = List.of();
        SettingsPayloads.SignIn signIn = null;
        if (own != null) {
            rows.addAll(own.rows(viewer));
            cards = own.cards(viewer);
            signIn = own.signIn(viewer);
        }
        // Only reported here; the rows are passed on whole.
        if (rows.size() > ROW_CAP) {
            ArmaConfig.LOGGER.warn("The page of {} has {} lines; only the first {} are sent", modId,
                    rows.size(), ROW_CAP);
        }
        return new SettingsPayloads.State(
                modId, true, rows, cards, pending, refused, problem == null ? "" : problem, signIn);
    }

    /**
     * Sends a player their page state, labelled when their client can receive the labelled form and
     * plain otherwise.
     */
    private static void send(ServerPlayer player, String modId, String refused, String problem) {
        SettingsPayloads.State state = state(player, modId, refused, problem);
        if (Network.canSend(player, SettingsPayloads.LabelledState.TYPE)) {
            Network.sendToPlayer(player, new SettingsPayloads.LabelledState(state));
        } else {
            Network.sendToPlayer(player, state);
        }
    }

    private static void sendAll(String modId, String refused, String problem) {
        MinecraftServer running = server;
        if (running == null) {
            return;
        }
        for (UUID id : VIEWERS.of(modId)) {
            ServerPlayer player = running.getPlayerList().getPlayer(id);
            // A viewer who left or lost operator rights stops viewing; one still online gets the
            // page once more, which then tells them why.
            if (player == null || !operator(player)) {
                VIEWERS.remove(modId, id);
            }
            if (player != null) {
                send(player, modId, refused, problem);
            }
        }
    }

    /**
     * The extra content a mod adds to its page beside its config settings.
     */
    public interface Rows {

        /** The extra lines of the page for this viewer. */
        List<SettingsView.Row> rows(ServerPlayer viewer);

        /**
         * Called when an operator opens the page, before its state is built.
         */
        default void opened(ServerPlayer viewer) {}

        /**
         * Changes one of these rows: a problem to show the viewer, {@code null} for success, or
         * {@link #LATER} to answer later through {@link OperatorSettings#answer}.
         */
        default String change(ServerPlayer viewer, String id, Object value) {
            return "armalib_config.page.not_a_value";
        }

        /**
         * Runs a row's action. Same answers as {@link #change}.
         */
        default String act(ServerPlayer viewer, String id, String action) {
            return null;
        }

        /**
         * The cards the page shows this viewer.
         */
        default List<SettingsPayloads.Card> cards(ServerPlayer viewer) {
            return List.of();
        }

        /**
         * Adjusts a setting's row for this viewer; {@code null} keeps it as it is. Its value, secret,
         * lock and pending state are taken from the original row either way.
         */
        default SettingsView.Row row(ServerPlayer viewer, SettingsView.Row row) {
            return row;
        }

        /**
         * Called after a change to one of the mod's settings was saved.
         */
        default void changed(ServerPlayer viewer, String id) {}

        /**
         * The sign-in the page offers this viewer, or {@code null} for none.
         */
        default SettingsPayloads.SignIn signIn(ServerPlayer viewer) {
            return null;
        }
    }
}
