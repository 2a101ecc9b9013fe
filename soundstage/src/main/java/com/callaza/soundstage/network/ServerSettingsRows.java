/*
 * Supplies Soundstage's rows, cards and actions to the operator settings page owned by
 * OperatorSettings. init registers one instance under MOD, and the page then calls back into it
 * while a viewer has the page open. The rows are built in two steps: rows lists the decoder button
 * and the add-on rows, and row then adjusts single rows by exact id. Add-on value changes are
 * checked at once but applied asynchronously, with the outcome sent back through
 * OperatorSettings.answer. YouTube, decoder and reload work ends by calling refresh so open pages
 * redraw.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.addon.AddonSettings;
import com.callaza.soundstage.api.SettingRow;
import com.callaza.soundstage.audio.YoutubeAccount;
import com.callaza.soundstage.audio.media.MediaFolder;
import com.callaza.soundstage.command.SoundstageCommand;
import com.callaza.soundstage.config.SettingChecks;
import com.callaza.soundstage.config.SettingIds;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.config.SoundstageConfigSpec;
import com.callaza.soundstage.core.AudioSourceRegistry;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.core.video.VideoStatusLines;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.config.OperatorSettings;
import dev.calbevel.armalib.config.SettingsPayloads;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.SettingsView;
import dev.calbevel.armalib.media.ArmaMedia;
import dev.calbevel.armalib.platform.Players;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Soundstage's rows on the server settings page: the video decoders, YouTube sign-in, the media folder and every
/// add-on's rows, together with the actions behind them. The page itself belongs to [OperatorSettings]; this class
/// supplies only the rows and their behaviour.
public final class ServerSettingsRows implements OperatorSettings.Rows {
    /**
     * Private, so the instance that init registers is the only one this class creates.
     */
    private ServerSettingsRows() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * Mod id used to register, refresh and answer on the page, and the prefix of DECODERS.
     */
    public static final String MOD = "soundstage";
    public static final String YOUTUBE = SettingIds.id("sources.enableYoutube");
    public static final String YOUTUBE_CLIENTS = SettingIds.id("general.youtubeClients");
    public static final String MEDIA_FOLDER = SettingIds.id("sources.enableMediaFolder");
    public static final String MAX_UPLOAD = SettingIds.id("video.maxUploadKbps");
    /**
     * Unlike the keys around it, this one is not produced by SettingIds.id; it names the page's
     * own decoder button row.
     */
    public static final String DECODERS = MOD + "/decoders";
    public static final String SOFTWARE_ENCODERS_OFF = SettingIds.id("video.softwareEncodersOff");
    /**
     * Shared action key: the decoder row offers it, and so does the media folder row for the host.
     */
    public static final String OPEN = "open";
    /// Re-probe the host, after an install added a decoder the page was opened too early to see.
    public static final String CHECK_VIDEO = "check";

    /// `open` opens the folder natively (host only) and `copy` puts the location on the clipboard.
    public static final String COPY = "copy";

    /**
     * Translation key prefixes; a status or card name is appended to them, for example STATUS +
     * "checking".
     */
    private static final String STATUS = "gui.soundstage.server_settings.status.";
    private static final String CARD = "gui.soundstage.server_settings.card.";
    private static final String VIDEO_GROUP = "gui.soundstage.server_settings.group.video";

    /**
     * Registers a fresh instance with OperatorSettings under MOD; the page reaches every
     * overridden method below through it.
     */
    public static void init() {
        OperatorSettings.rows(MOD, new ServerSettingsRows());
    }

    /// Cancel a player's pending YouTube sign-in.
    public static void forget(UUID player) {
        // Same effect as the cancel_sign_in action, but keyed by a bare UUID rather than by a
        // ServerPlayer.
        YoutubeAccount.cancelSignIn(player);
    }

    public static void refresh() {
        // Redraws the pages shown for MOD; passed as the completion callback to the YouTube,
        // add-on and decoder work below.
        OperatorSettings.refresh(MOD);
    }

    @Override
    public void opened(ServerPlayer viewer) {
        // Each time the page opens, an account check starts with false, where the explicit
        // re-check action passes true; the page is refreshed once it completes.
        YoutubeAccount.check(false, ServerSettingsRows::refresh);
    }

    @Override
    public List<SettingsView.Row> rows(ServerPlayer viewer) {
        // The decoder button comes first, and the add-on rows follow in the order AddonSettings
        // returns them.
        List<SettingsView.Row> rows = new ArrayList<>();
        rows.add(SettingsView.Row.builder(DECODERS, SettingsView.Kind.BUTTON)
                .title("gui.soundstage.page.server.decoders_title", "Video Decoders")
                .help("gui.soundstage.page.server.decoders_help", "")
                .group(VIDEO_GROUP, "Video")
                .actions(List.of(new SettingsView.Action(OPEN, "gui.soundstage.page.server.decoders_open")))
                .build());
        rows.addAll(AddonSettings.rows());
        return rows;
    }

    @Override
    public SettingsView.Row row(ServerPlayer viewer, SettingsView.Row row) {
        // Offer only the client names the audio source registry knows.
        if (row.id().equals(YOUTUBE_CLIENTS)) {
            // Example: choices [a, b, c] with only a known to the registry leave the row offering
            // just [a].
            return row.withChoices(
                    row.choices().stream().filter(AudioSourceRegistry::isClientName).toList());
        }
        if (row.id().equals(YOUTUBE)) {
            // The account state and note are read again on every draw, so a refresh shows the
            // latest sign-in state.
            return row.toBuilder().checkable(true).account(YoutubeAccount.state(), YoutubeAccount.note()).build();
        }
        if (row.id().equals(MEDIA_FOLDER)) {
            Path folder = MediaFolder.folder();
            // With no folder, the row keeps its plain form: no note and no actions.
            if (folder == null) return row;
            List<SettingsView.Action> actions = new ArrayList<>();
            // Only the host can open the folder on their own machine; anyone can copy its location.
            if (Players.isHost(viewer)) actions.add(new SettingsView.Action(OPEN, "gui.soundstage.page.server.open_folder"));
            actions.add(new SettingsView.Action(COPY, "gui.soundstage.page.server.copy_location"));
            // The note is STATUS + "media_folder" with the folder path as its argument, encoded as
            // PlayerText.
            return row.toBuilder().note(PlayerText.of(STATUS + "media_folder", folder).encode()).actions(actions).build();
        }
        // The upload cap always carries its warning.
        if (row.id().equals(MAX_UPLOAD)) {
            return row.withNote("gui.soundstage.server_settings.max_upload_kbps.warning", SettingsView.NoteKind.WARNING);
        }
        return row;
    }

    @Override
    public String change(ServerPlayer viewer, String key, Object value) {
        // Only add-on values change through here; any other key is answered with not_a_value.
        if (!AddonSettings.isAddonId(key)) return "armalib_config.page.not_a_value";
        AddonSettings.Listed row = AddonSettings.find(key);
        if (row == null) return SettingChecks.problem("addon_gone");          // unloaded between draw and change
        // check may convert the value; answer.value(), not the raw value, is what gets applied and
        // logged.
        AddonSettings.Answer answer = AddonSettings.check(row, value);
        if (!answer.accepted()) return answer.problem();
        // The name is read now, on the calling thread, before the change goes asynchronous.
        String name = viewer.getScoreboardName();
        // The callback runs whenever the add-on completes the change, which may be after change
        // has already returned.
        AddonSettings.change(row, answer.value()).thenAccept(outcome -> {
            if (outcome.applied()) {
                // A secret's value does not belong in the log.
                LOGGER.info("Soundstage: {} set {} of the add-on {}{}", name, row.key(), row.addonId(),
                        row.kind() == SettingRow.Kind.SECRET ? "" : " to " + shownInLog(answer.value()));
            }
            // Tell the viewer how the change ended: no problem when applied, the add-on's problem otherwise.
            OperatorSettings.answer(viewer, MOD, key, outcome.applied() ? null : outcome.problem());
        });
        // The add-on applies the change asynchronously and answers above once it is done.
        return "\0later";
    }

    @Override
    public void changed(ServerPlayer viewer, String key) {
        // Push the change to the open stats monitors at once.
        if (key.equals(SOFTWARE_ENCODERS_OFF)) {
            VideoStatsViewers.pushNow(Players.level(viewer).getServer());
        }
    }

    @Override
    public String act(ServerPlayer viewer, String key, String action) {
        // The viewer's server is needed by the YouTube sign-in and by the decoder check's return
        // to the server thread.
        MinecraftServer running = Players.level(viewer).getServer();

        // The two page-owned keys are matched before the add-on test.
        if (key.equals(YOUTUBE)) return youtube(viewer, running, action);
        if (key.equals(DECODERS)) return decoders(viewer, running, action);

        if (AddonSettings.isAddonId(key)) {
            // The add-on may have been unloaded since the page was drawn.
            AddonSettings.Listed row = AddonSettings.find(key);
            // Logged only when the press went through.
            if (row != null && AddonSettings.press(row, ServerSettingsRows::refresh)) {
                LOGGER.info("Soundstage: {} pressed {} of the add-on {}", viewer.getScoreboardName(), row.key(), row.addonId());
            }
            // null is returned even when the row has gone, so a press on an unloaded add-on does
            // nothing and reports no problem.
            return null;
        }
        return "armalib_config.page.not_a_value";
    }

    /**
     * Maps an action string to an account operation; a null result means no problem, anything else
     * is a problem key shown to the viewer.
     */
    private static String youtube(ServerPlayer viewer, MinecraftServer running, String action) {
        return switch (action) {
            // Re-check the account and refresh the page when done.
            case "" -> { YoutubeAccount.check(true, ServerSettingsRows::refresh); yield null; }
            // Start a sign-in for this viewer; later answers go back to them on the page.
            case "sign_in" -> {
                // The listener redraws the page on refresh and forwards each key it is handed to
                // this viewer, as an answer on the YOUTUBE row.
                String problem = YoutubeAccount.startSignIn(viewer.getUUID(), running,
                        YoutubeAccount.SignInListener.of(
                                ServerSettingsRows::refresh,
                                key -> OperatorSettings.answer(viewer, MOD, YOUTUBE, key)));
                // A problem from startSignIn is passed back unchanged and nothing is logged.
                if (problem != null) yield problem;
                LOGGER.info("Soundstage: {} started a YouTube sign-in from Server settings", viewer.getScoreboardName());
                yield null;
            }
            // Cancels only the viewer's own sign-in.
            case "cancel_sign_in" -> { YoutubeAccount.cancelSignIn(viewer.getUUID()); yield null; }
            // The log line is written before the sign-out call is made.
            case "sign_out" -> { LOGGER.info("Soundstage: {} signed the server out of YouTube", viewer.getScoreboardName());
                YoutubeAccount.signOut(running, ServerSettingsRows::refresh); yield null; }
            default -> "armalib_config.page.not_a_value";
        };
    }

    private static String decoders(ServerPlayer viewer, MinecraftServer running, String action) {
        // Only CHECK_VIDEO is handled; null is returned as soon as the probe starts, before it
        // finishes.
        if (!action.equals(CHECK_VIDEO)) return "armalib_config.page.not_a_value";
        // Re-probe the host's decoders, then redraw on the server thread.
        ArmaMedia.host().check().whenComplete((report, failure) -> running.execute(() -> {
            refresh();                            // the page
            VideoStatsViewers.pushNow(running);   // the open stats monitors
        }));
        return null;
    }

    @Override
    public SettingsPayloads.SignIn signIn(ServerPlayer viewer)
    {
        YoutubeAccount.SignIn running = YoutubeAccount.signIn();
        return running != null && running.player().equals(viewer.getUUID())
                ? new SettingsPayloads.SignIn(YOUTUBE, running.code(), running.address())
                : null;
    }

    @Override
    public List<SettingsPayloads.Card> cards(ServerPlayer viewer) {
        // Card order is fixed: decoders, then the YouTube account, then the video status cards.
        List<SettingsPayloads.Card> cards = new ArrayList<>();
        // A null capabilities string means no report yet and shows the checking status key;
        // otherwise the text is shown literally.
        String decoding = ArmaMedia.host().capabilities();
        cards.add(new SettingsPayloads.Card(CARD + "decoders",
                decoding == null ? STATUS + "checking" : PlayerText.literal(decoding).encode(), "plain", ""));
        // Signed in when a refresh token is stored.
        String token = SoundstageConfig.settings().oauthRefreshToken();
        // A null or empty stored token counts as signed out; this card reads the config, not
        // YoutubeAccount.state().
        boolean signedIn = token != null && !token.isEmpty();
        // Signed in gives CARD + "signed_in" with kind "good"; otherwise CARD + "signed_out" with
        // kind "plain".
        cards.add(new SettingsPayloads.Card(CARD + "youtube", CARD + (signedIn ? "signed_in" : "signed_out"),
                signedIn ? "good" : "plain", ""));
        // The video status cards follow the decoders and the account.
        for (VideoStatusLines.Card card : SoundstageCommand.videoCards()) {
            cards.add(new SettingsPayloads.Card(card.label(), card.value(), card.kind(), card.detail()));
        }
        return cards;
    }

    // Cut long values so a log line stays readable.
    private static String shownInLog(Object value) {
        // String.valueOf turns null into "null". Example: a 250-character value is logged as its
        // first 200 characters plus "...", 203 in all.
        String text = String.valueOf(value);
        return text.length() <= 200 ? text : text.substring(0, 200) + "...";
    }

    /// `/soundstage reload`: re-read the config file and report what was read and what was refused.
    public static List<PlayerText> reloadFile(MinecraftServer running, String by) {
        ConfigSpec spec = SoundstageConfigSpec.SPEC;
        // A non-null unreadable() picks the unreadable line; each refused entry then adds a line
        // of its own, so an unreadable file with two refused entries gives three lines.
        ConfigSpec.LoadReport report = Configs.reload(spec);
        List<PlayerText> lines = new ArrayList<>();
        lines.add(PlayerText.of(report.unreadable() != null ? "chat.soundstage.reload.unreadable" : "chat.soundstage.reload.read"));
        for (String refused : report.refused()) lines.add(PlayerText.of("chat.soundstage.reload.refused", refused));
        // by is only written to the log, next to the config file's path.
        LOGGER.info("Soundstage: {} reloaded {}", by, Configs.file(spec));
        // Open pages redraw with the reloaded values.
        refresh();
        return lines;
    }
}
