/*
 * Backs the decoders page with two views of one list layout: this client's decoder panel by
 * default, and, for an operator with a receiver, the server's providers and encoders. Every getter
 * checks isServer() first and reads either the client panel or the server stats, so one set of
 * bindings serves both views. Turning the server view on or off opens or closes a stats
 * subscription through the game, and release() must run before the page goes away so the
 * subscription is closed. Switch flips are held locally until the server confirms them, and decode
 * metrics are cached for half a second across all readers.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.client.video.ClientDisplayInfo;
import com.callaza.soundstage.core.video.DecodeMetrics;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;
import com.callaza.soundstage.network.ServerSettingsRows;

import dev.calbevel.armalib.ui.UiLinks;
import dev.calbevel.armaweave.bind.UiAction;
import dev.calbevel.armaweave.media.widgets.MediaPanel;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * The model for the decoders page. By default it shows this client's decoders (the computer's
 * media panel); an operator may switch to the server view, which shows the server's providers and
 * encoders from the stats the server sends while subscribed.
 */
public class DecodersModel {

    /**
     * ARGB colours cycled over server rows; serverLines masks off the alpha byte, so 0xFF4A90E2
     * becomes "#4A90E2", and the fifth provider reuses the first colour.
     */
    private static final int[] COLOURS = {0xFF4A90E2, 0xFFFF9800, 0xFF4CAF50, 0xFF9E9E9E};

    /**
     * The receiver whose decoders are shown; null means the server view is never offered and
     * nothing subscribes.
     */
    private final PagePos receiver;
    private final Runnable back;
    @Setter
    private PageHost host = PageHost.GAME;
    /** True when shown inside the display screen's Decoders tab rather than as its own screen. */
    @Getter
    @Setter(AccessLevel.PACKAGE)
    private boolean embedded;
    /** True when closing should also run the back action after a popped layer. */
    @Setter(AccessLevel.PACKAGE)
    private boolean returnsBack;
    /**
     * The view last attached; attached() paints the chart into it.
     */
    private Shown view;
    private final PageWorld game;

    /** Whether the server view is selected. */
    private boolean serverView;
    /**
     * Tracks whether openServerStats has been called without a matching close, so subscribe and
     * unsubscribe never run twice in a row.
     */
    private boolean subscribed;
    /** The decoder whose detail is open, if any. */
    private String opened;
    private final ComputerDecoders computer = new ComputerDecoders();
    /**
     * The chart pulls its bars through chartBars, so what it draws follows the current view and
     * the cached metrics.
     */
    private final DecodeChart chart = new DecodeChart(this::chartBars);
    /** The last metrics read and when, so they are re-read at most every half second. */
    private DecodeMetrics.Snapshot metrics;
    private long metricsAt;

    public DecodersModel(PageWorld game, PagePos receiver, Runnable back) {
        this.game = game;
        this.receiver = receiver;
        this.back = back;
    }

    /** A model that opens on the server view. */
    public static DecodersModel forServer(PageWorld game, PagePos receiver, Runnable back) {
        // view("server") only takes effect when isServerOffered() is true; otherwise the model
        // stays on the client view.
        DecodersModel model = new DecodersModel(game, receiver, back);
        model.view("server");
        return model;
    }

    /**
     * Returns the model itself.
     */
    public DecodersModel getDec() {
        return this;
    }

    /** The server view is offered only with a receiver and to an operator. */
    public boolean isServerOffered() {
        // Both conditions are checked on every call, so losing operator rights drops the page back
        // to the client view through isServer().
        return receiver != null && game.operator();
    }

    /** Whether the page is showing the server view. */
    public boolean isServer() {
        return serverView && isServerOffered();
    }

    /** Switch which view is shown. Turning the server view on subscribes to the server's stats;
     *  either way the open detail closes. */
    @UiAction
    public void view(String which) {
        // Any other name, or "server" when it is not offered, means the client view.
        boolean server = "server".equals(which) && isServerOffered();
        // Nothing changes when the view is already the requested one, so the open detail stays
        // open.
        if (server == serverView) {
            return;
        }
        serverView = server;
        // The open id belongs to one view's rows, so it is cleared on every switch.
        opened = null;
        if (server) {
            subscribe();
        } else {
            unsubscribe();
        }
    }

    private void subscribe() {
        // A null receiver leaves subscribed false, so a later unsubscribe does nothing.
        if (subscribed || receiver == null) {
            return;
        }
        subscribed = true;
        game.openServerStats(receiver);
    }

    private void unsubscribe() {
        // Guarded so closeServerStats is called only once per subscribe, even when release() and
        // view() both run.
        if (!subscribed) {
            return;
        }
        subscribed = false;
        game.closeServerStats();
    }

    /** The server's stats, while the server view is on. */
    public ServerVideoStats getStats() {
        // Null in the client view even if stats are still held, which makes every server-side
        // getter fall back to its empty value.
        return isServer() ? game.serverStats() : null;
    }

    /** The decode metrics, shared by the chart, the now row and the rows; cached for half a second. */
    private DecodeMetrics.Snapshot metrics() {
        long now = System.nanoTime();
        // Re-reads when nothing is cached or more than 500,000,000 ns have passed; a read at 0.3 s
        // reuses the value from 0 s, and a read at 0.6 s fetches a fresh one.
        if (metrics == null || now - metricsAt > 500_000_000L) {
            metrics = game.decodeMetrics();
            metricsAt = now;
        }
        return metrics;
    }

    // --- the client computer's view ---

    /** Why this client has no decoder panel, shown instead of the chart. */
    public String getProblem() {
        // Empty in the server view, when a panel exists, or when no problem is reported.
        return !isServer() && computer.panel() == null && computer.problem() != null ? computer.problem() : "";
    }

    public boolean isChartShown() {
        return !isServer() && computer.panel() != null;
    }

    private List<MediaPanel.Line> providers() {
        // The server view yields an empty list even when a client panel exists.
        MediaPanel panel = isServer() ? null : computer.panel();
        return panel == null ? List.of() : panel.getProviders();
    }

    /** What the chart draws; nothing in the server view. */
    private DecodeChart.Bars chartBars() {
        // Bars.NONE in the server view; otherwise the computer bars are built from the cached
        // metrics and the panel's providers.
        return isServer() ? DecodeChart.Bars.NONE : DecodeChart.computer(metrics(), providers());
    }

    /** The now row's text: which decoder is playing, or why none is. */
    public String getNowLine() {
        // Each now() state maps to its own text; only IN_USE reads the provider from the metrics.
        ComputerDecoders.Now now = now();
        return switch (now) {
            case OFF -> t("chart_off");
            case NONE_YET -> t("now_none");
            case IN_USE -> game.decoderTitle(metrics().provider());
        };
    }

    private ComputerDecoders.Now now() {
        MediaPanel panel = isServer() ? null : computer.panel();
        // Without a panel, or in the server view, the state is NONE_YET rather than OFF.
        return panel == null ? ComputerDecoders.Now.NONE_YET
                : ComputerDecoders.now(panel.getProviders(), metrics());
    }

    public boolean isNowInUse() {
        return now() == ComputerDecoders.Now.IN_USE;
    }

    /** The now row's dot colour; empty unless a decoder is in use. */
    public String getNowColour() {
        // The colour is looked up from the provider in the metrics among the panel's providers.
        return isNowInUse() ? ComputerDecoders.hex(providers(), metrics().provider()) : "";
    }

    private ComputerDecoders.Health health() {
        // Health is judged only while a decoder is in use; otherwise it is NONE, whose empty key
        // gives empty text.
        return isNowInUse() ? ComputerDecoders.health(metrics()) : ComputerDecoders.Health.NONE;
    }

    /** How the picture is going, in words; empty when there is nothing to say. */
    public String getHealth() {
        ComputerDecoders.Health health = health();
        // An empty key means nothing to say, so no translation is looked up.
        return health.key.isEmpty() ? "" : t(health.key);
    }

    public String getHealthKind() {
        return health().kind;
    }

    public String getPassLine() {
        // Shown only in the server view.
        return isServer() ? t("pass_short") : "";
    }

    /** Where the server reads its libraries from, for the server view. */
    public String getFolderLine() {
        ServerVideoStats stats = isServer() ? getStats() : null;
        if (stats == null) {
            return "";
        }
        // An empty folder means the server uses system libraries; otherwise the folder is put into
        // the folder_set text.
        return stats.folder().isEmpty() ? t("folder_system")
                : game.text("gui.soundstage.page.decoders.folder_set", stats.folder());
    }

    // --- packs: only on the client computer ---

    public boolean isPacksOffered() {
        // False in the server view or without a panel, which hides the packs section.
        MediaPanel panel = isServer() ? null : computer.panel();
        return panel != null && panel.isPacksOffered();
    }

    public List<ComputerDecoders.Pack> getPacks() {
        MediaPanel panel = isServer() ? null : computer.panel();
        return panel == null ? List.of() : ComputerDecoders.packs(panel.getPacks());
    }

    public MediaPanel.Licence getLicence() {
        MediaPanel panel = isServer() ? null : computer.panel();
        return panel == null ? null : panel.getLicence();
    }

    @UiAction
    public void downloadPack(String id) {
        // Pack actions reach the panel only in the client view and only when a panel exists.
        MediaPanel panel = computer.panel();
        if (panel != null && !isServer()) {
            panel.download(id);
        }
    }

    @UiAction
    public void updatePack(String id) {
        MediaPanel panel = computer.panel();
        if (panel != null && !isServer()) {
            panel.update(id);
        }
    }

    @UiAction
    public void removePack(String id) {
        MediaPanel panel = computer.panel();
        if (panel != null && !isServer()) {
            panel.remove(id);
        }
    }

    @UiAction
    public void showLicence(String id) {
        MediaPanel panel = computer.panel();
        if (panel != null && !isServer()) {
            panel.showLicence(id);
        }
    }

    /**
     * Closes the licence view whenever a panel exists, in either view.
     */
    @UiAction
    public void closeLicence() {
        MediaPanel panel = computer.panel();
        if (panel != null) {
            panel.closeLicence();
        }
    }

    /** Open a library's release page; only https addresses, and only after the player confirms. */
    @UiAction
    public void release(String url) {
        if (url != null && url.startsWith("https://")) {
            ArmaWeaveScreens.ask(() -> UiLinks.confirm(URI.create(url)));
        }
    }

    /** Ask whether this one library has a newer release. */
    @UiAction
    public void checkLine(String id) {
        // Asks the panel to check this one line, only in the client view.
        MediaPanel panel = computer.panel();
        if (panel != null && !isServer()) {
            panel.check(id);
        }
    }

    public String getIntro() {
        if (!isServer()) {
            MediaPanel panel = computer.panel();
            if (panel == null) {
                return "";
            }
            // The client intro changes with whether any provider is listed; no panel gives no
            // intro.
            return panel.getProviders().isEmpty() ? t("intro_none") : t("intro_order");
        }
        // In the server view the intro waits until the first stats arrive.
        return getStats() == null ? t("server_waiting") : t("intro_server_line");
    }

    /** How long a flipped switch keeps showing its new value while the server has not confirmed it. */
    private static final long HOLD_NANOS = 4_000_000_000L;

    /** Switches flipped but not yet confirmed, held at the flipped value. */
    private final Map<String, Held> held = new HashMap<>();

    /**
     * The shown value and the nanoTime deadline after which the server's value is trusted again.
     */
    private record Held(boolean value, long untilNanos) {
    }

    /** The value to show for a switch whose real value is {@code actual}: the flipped value while the
     *  hold lasts and the real value still differs, else the real value (and the hold is dropped). */
    private boolean held(String key, boolean actual) {
        Held was = held.get(key);
        if (was == null) {
            return actual;
        }
        // Example: flipped off at t with the server still reporting on; until t+4 s the row shows
        // off, after that the server's on wins.
        if (was.value() != actual && System.nanoTime() <= was.untilNanos()) {
            return was.value();
        }
        // Reached once the server agrees or the hold runs out, so a confirmed flip is dropped on
        // the next read.
        held.remove(key);
        return actual;
    }

    // --- lists (one shape for both views) ---

    /** The decoder rows; the detail of the open one is in {@link #getDetails()}. */
    public List<Decoder> getDecoders() {
        if (!isServer()) {
            MediaPanel panel = computer.panel();
            // Client rows come from the panel's providers with the cached metrics and the open id.
            return panel == null ? List.of() : ComputerDecoders.lines(panel.getProviders(), metrics(), opened, this::t);
        }
        ServerVideoStats stats = getStats();
        // Server rows are built without waiting for the server stats to be complete; no stats
        // means no rows.
        return stats == null ? List.of() : serverLines(stats.providers(), opened, keyWords);
    }

    /** The server's provider rows, with their words looked up through {@code words}. */
    public static List<Decoder> serverLines(List<ServerVideoStats.Provider> providers, String opened,
                                            Function<String, String> words) {
        List<Decoder> out = new ArrayList<>();
        int k = 0;
        for (ServerVideoStats.Provider p : providers) {
            // k counts every provider, so colours follow list order and repeat every four rows.
            String colour = String.format(Locale.ROOT, "#%06X", COLOURS[k++ % COLOURS.length] & 0xFFFFFF);
            // A system library switched off shows as off; otherwise the state decides.
            Chip chip = !p.pack() && !p.on() ? Chip.OFF : Chip.of(p.state());
            // A fetched library's row shows its agreement.
            String line = p.pack() ? agreed(p.agreement(), words) : "";
            // Server rows are never switchable and have rank 0, so moveTo never finds a server
            // row.
            out.add(new Decoder(p.id(), p.title(), line, colour, p.on(), false, 0,
                    words.apply(chip.key), chip.kind, p.id().equals(opened)));
        }
        return out;
    }

    /**
     * Prefix for every translation key this page looks up through t().
     */
    private static final String KEY = "gui.soundstage.page.decoders.";

    /** The agreement line for a fetched library. The agreement arrives as '|'-separated fields:
     *  who agreed, the second field shown with it, and who carried it, if anyone. */
    static String agreed(String agreement, Function<String, String> words) {
        // The -1 limit keeps trailing empty fields, so "a|b|" splits into three parts with an
        // empty carrier.
        String[] parts = agreement.split("\\|", -1);
        // Fewer than three fields, or an empty first field, counts as not agreed; "a|b" gives
        // not_agreed.
        if (parts.length >= 3 && !parts[0].isEmpty()) {
            if (!parts[2].isEmpty()) {
                // With a carrier, the text is given the carrier and the second field; the first
                // field is not used.
                return String.format(Locale.ROOT, words.apply("agreed_carried"), parts[2], parts[1]);
            }
            return String.format(Locale.ROOT, words.apply("agreed_by"), parts[0], parts[1]);
        }
        return words.apply("not_agreed");
    }

    /**
     * One row in either view; rank orders client rows, and open marks the row whose detail is
     * shown.
     */
    public record Decoder(String id, String label, String codecs, String colour, boolean enabled,
                          boolean switchable, int rank, String status, String statusKind, boolean open) {
    }

    /** One decoder's detail, in separate columns. */
    public record Details(String decodes, String speed, String skipped, String skippedWhy, String problem,
                          String stopped, String caughtUp, String copy, String reopened,
                          List<ComputerDecoders.Figure> figures) {
    }

    /** The detail of the open decoder, or null when none is open. */
    public Details getDetails() {
        // The client view reads its detail from the panel.
        if (!isServer()) {
            return computerDetails();
        }
        ServerVideoStats stats = getStats();
        if (stats == null || opened == null) {
            return null;
        }
        // Scans for the open id; an id no longer in the stats gives null, which closes the detail.
        for (ServerVideoStats.Provider p : stats.providers()) {
            if (!p.id().equals(opened)) {
                continue;
            }
            // The state names the failure after the "failed:" prefix.
            String problem = p.state().startsWith("failed:") ? p.state().substring("failed:".length()) : "";
            // Libraries fetched as packs show no decode list in the detail.
            String decodes = p.pack() ? "" : ComputerDecoders.codecs(p.decodes());
            return new Details(decodes, "", "", "", problem, "", "", "", "", List.of());
        }
        return null;
    }

    private Details computerDetails() {
        MediaPanel panel = computer.panel();
        // No panel or nothing open gives no detail.
        if (panel == null || opened == null) {
            return null;
        }
        MediaPanel.Line line = ComputerDecoders.line(panel.getProviders(), opened);
        // An open id the panel no longer lists gives null instead of a stale detail.
        return line == null ? null : ComputerDecoders.details(panel.getProviders(), line, metrics(), keyWords);
    }

    // --- ordering: only on the client computer ---

    public int getRanked() {
        // Rank count is the client provider count; the server view has no ranking.
        if (!isServer()) {
            MediaPanel panel = computer.panel();
            return panel == null ? 0 : panel.getProviders().size();
        }
        return 0;
    }

    /** The server's encoders, each showing its held value while a flip is unconfirmed. */
    public List<Encoder> getEncoders() {
        // Empty outside the server view or before stats arrive.
        ServerVideoStats stats = isServer() ? getStats() : null;
        if (stats == null) {
            return List.of();
        }
        List<Encoder> out = new ArrayList<>();
        for (ServerVideoStats.Encoder e : stats.encoders()) {
            // Each encoder shows its held value under the "encoder:" key, which the flip action
            // also uses.
            out.add(encoder(e, held("encoder:" + e.id(), e.on()), keyWords));
        }
        return out;
    }

    /** One encoder, phrased for the page; {@code on} is the value to show. */
    public static Encoder encoder(ServerVideoStats.Encoder e, boolean on, Function<String, String> words) {
        String key;
        String kind;
        switch (e.state()) {
            case READY -> {
                key = on ? "chip_in_use" : "chip_off";
                kind = on ? "accent" : "muted";
            }
            case NEEDS_AGREEMENT -> {
                key = "chip_needs_agreement";
                kind = "muted";
            }
            case SWITCHED_OFF -> {
                key = "chip_off";
                kind = "muted";
            }
            default -> {
                key = "chip_failed";
                kind = "warn";
            }
        }
        ServerVideoStats.EncoderState state = e.state();
        // Only READY and FAILED encoders can be switched; those needing agreement or switched off
        // cannot.
        boolean acts = state == ServerVideoStats.EncoderState.READY || state == ServerVideoStats.EncoderState.FAILED;
        // The reason is only shown for a failure.
        String reason = e.state() == ServerVideoStats.EncoderState.FAILED ? e.reason() : "";
        // The label says only whether the encoder comes from a pack or the system.
        return new Encoder(e.id(), words.apply(e.pack() ? "encoder_pack" : "encoder_system"), e.codecs(),
                reason, words.apply(key), kind, on, acts);
    }

    /** A line about the pack encoder, shown only while no pack encoder is past needing agreement. */
    public String getPackLine() {
        ServerVideoStats stats = isServer() ? getStats() : null;
        if (stats == null) {
            return "";
        }
        // Any pack encoder past needing agreement hides the line.
        for (ServerVideoStats.Encoder e : stats.encoders()) {
            if (e.pack() && e.state() != ServerVideoStats.EncoderState.NEEDS_AGREEMENT) {
                return "";
            }
        }
        return t("encoder_pack_line");
    }

    /** Flip one encoder by sending the server the full list of encoders to switch off: this one's
     *  new value and every other one's shown value. */
    @UiAction
    public void encoder(String id, boolean on) {
        ServerVideoStats stats = isServer() ? getStats() : null;
        if (stats == null) {
            return;
        }
        // The server gets the whole off list, not a single change, so the other encoders must keep
        // their shown values.
        List<String> off = new ArrayList<>();
        for (ServerVideoStats.Encoder e : stats.encoders()) {
            // Example: encoders a, b and c with b held off; flipping a off sends [a, b], and c
            // stays on.
            boolean shownOn = e.id().equals(id) ? on : held("encoder:" + e.id(), e.on());
            if (!shownOn) {
                off.add(e.id());
            }
        }
        // The hold is stored after the list is built, so it covers only this encoder until the
        // server reports the new value.
        held.put("encoder:" + id, new Held(on, System.nanoTime() + HOLD_NANOS));
        // Sent as the software-encoders-off server setting.
        game.serverSetting(ServerSettingsRows.SOFTWARE_ENCODERS_OFF, off);
    }

    public String getNotice() {
        ServerVideoStats stats = isServer() ? getStats() : null;
        // Only the first notice is shown, passed through game.decoded.
        return stats == null || stats.notices().isEmpty() ? "" : game.decoded(stats.notices().get(0));
    }

    /** Whether this receiver's picture is stopped. */
    public boolean isStopped() {
        // Always false in the server view.
        return !isServer() && game.pictureStopped(receiver);
    }

    /** Why there is no video on this receiver, if that is the case: nothing is playing, or the
     *  picture is switched off or not expected. */
    public String getNoVideo() {
        // The server view, a null receiver, or no receiver block at the position gives no message.
        IAudioReceiver block = !isServer() && receiver != null ? game.receiver(receiver) : null;
        if (block == null) {
            return "";
        }
        if (!block.isPlaying()) {
            return t("no_video_nothing_playing");
        }
        ClientDisplayInfo.Info info = game.displayInfo(receiver);
        // Only a ReceiverBlockEntity can say its picture is off; other receivers count as
        // producing a picture.
        boolean producesNone = block instanceof ReceiverBlockEntity b && !b.isPictureEnabled();
        // A missing display info counts as picture expected, so only an explicit not-expected or a
        // disabled picture shows the message.
        return !producesNone && (info == null || info.pictureExpected()) ? "" : t("no_video_no_picture");
    }

    // --- click handlers ---

    /** Open one decoder's detail, or close it when clicked again. */
    @UiAction
    public void open(String id) {
        // Clicking the open row, or passing null, closes the detail; any other id opens that one.
        opened = id == null || id.equals(opened) ? null : id;
    }

    @UiAction
    public void enable(String id, boolean on) {
        if (isServer()) {
            return;
        }
        MediaPanel panel = computer.panel();
        MediaPanel.Line line = panel == null ? null : ComputerDecoders.line(panel.getProviders(), id);
        // The panel only toggles, so it is called only when the current state differs from the
        // requested one.
        if (line != null && line.enabled() != on) panel.toggle(id);
    }

    @UiAction
    public void move(String id, int by) {
        if (isServer()) {
            return;
        }
        MediaPanel panel = computer.panel();
        // Negative steps move up and positive move down, one at a time; by = -2 calls up twice,
        // and 0 does nothing.
        for (int i = 0; panel != null && i < Math.abs(by); i++) {
            if (by < 0) {
                panel.up(id);
            } else {
                panel.down(id);
            }
        }
    }

    /** Move the decoder at {@code fromRank} to {@code toRank} by single steps. */
    @UiAction
    public void moveTo(int fromRank, int toRank) {
        // Ranks start at 1; zero, negative or equal ranks do nothing.
        if (fromRank <= 0 || toRank <= 0 || fromRank == toRank) {
            return;
        }
        // Example: moveTo(4, 2) finds the rank-4 row and calls move(id, -2); server rows have rank
        // 0 and never match.
        for (Decoder d : getDecoders()) {
            if (d.rank() == fromRank) {
                move(d.id(), toRank - fromRank);
                return;
            }
        }
    }

    @UiAction
    public void check() {
        if (isServer()) {
            // In the server view the check is sent as a server action; in the client view every
            // line is checked.
            action("check");
        } else {
            MediaPanel panel = computer.panel();
            if (panel != null) {
                panel.checkAll();
            }
        }
    }

    private void action(String action) {
        // Every server action goes through the "soundstage/decoders" setting.
        game.serverSettingAction("soundstage/decoders", action);
    }

    // --- statistics (server view only) ---

    public boolean isStatsOffered() {
        return isServer();
    }

    /** Leave this page and open the receiver's stats tab. */
    @UiAction
    public void openStats() {
        if (!isServerOffered()) {
            return;
        }
        // The receiver is kept in a local before the page is left, so the stats tab opens for the
        // same position.
        PagePos pos = receiver;
        // Closes the stats subscription before leaving, since this model is not told later.
        release();
        host.leave(null);
        ArmaWeaveScreens.openReceiverTab(pos, "stats");
    }

    /** Switch back to the client view and stop the server stats subscription, without navigating. */
    public void release() {
        serverView = false;
        unsubscribe();
    }

    @UiAction
    public void close() {
        release();
        // Read before leave() so it reflects whether a layer was popped off this page.
        boolean layer = host.popped();
        // Run the back action ourselves when the host left without calling us.
        boolean[] went = {false};
        // A one-element array lets the lambda record that the host ran the callback; without a
        // back action the screen closes.
        host.leave(() -> {
            went[0] = true;
            if (back != null) {
                back.run();
            } else {
                game.closeScreen();
            }
        });
        // When a layer was popped, the model is set to return back, and the host did not run the
        // callback, the back action runs here so the caller still returns.
        if (layer && returnsBack && back != null && !went[0]) {
            back.run();
        }
    }

    /** The page is on screen: hand the chart to the view. */
    public void attached(Shown view) {
        // Kept so the chart can be handed to the view; attaching again replaces it.
        this.view = view;
        view.paint("decodechart", chart);
    }

    private String t(String key) {
        // Every short key is looked up under the decoders page prefix.
        return game.text(KEY + key);
    }

    /** The page's translation lookup, passed to the static row builders. */
    private final Function<String, String> keyWords = this::t;

    /** A provider state as a chip: its translation key and how it is drawn. */
    enum Chip {
        /**
         * Each chip pairs a translation key with a style kind for the row's status.
         */
        READY("chip_ready", "good"), DOWNLOADING("chip_downloading", "muted"),
        NOT_DOWNLOADED("chip_not_downloaded", "muted"), UNAVAILABLE("chip_unavailable", "muted"),
        OFF("chip_off", "muted"), FAILED("chip_failed", "danger"), UNKNOWN("chip_not_found", "warn");

        final String key;
        final String kind;

        Chip(String key, String kind) {
            this.key = key;
            this.kind = kind;
        }

        static Chip of(String state) {
            // Any "failed:" state counts as failed whatever follows the prefix, so this check runs
            // before the exact-match switch.
            if (state.startsWith("failed:")) {
                return FAILED;
            }
            return switch (state) {
                case "ready" -> READY;
                case "downloading" -> DOWNLOADING;
                case "not_installed" -> NOT_DOWNLOADED;
                case "unavailable" -> UNAVAILABLE;
                case "off" -> OFF;
                // Unrecognised states, including the empty string, show as not found.
                default -> UNKNOWN;
            };
        }
    }

    /** One encoder row. The {@link #reason} is only set for a failed encoder. */
    public record Encoder(String id, String label, String codecs, String reason,
                          String status, String statusKind, boolean on, boolean switchable) {
    }
}
