/*
 * Declares the game side that page models call into. It covers translated texts and language,
 * server settings and sign-in, the receivers, speakers and screens addressed by PagePos, and
 * video, caption and statistics data. The only code defined here is the default title key and the
 * Choice helper that builds deduplicated, numbered option lists; everything else is left to the
 * implementation.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.SpeakerEndpoint;
import com.callaza.soundstage.block.speaker.SpeakerMount;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.client.video.ClientDisplayInfo;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.video.CaptionStyle;
import com.callaza.soundstage.core.video.DecodeMetrics;
import com.callaza.soundstage.core.video.backend.ReceiverStats;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Everything the embedded pages read from or do in the game.
 */
public interface PageWorld {

    String text(String key, Object... args);

    /** The current language. */
    Object language();

    /** Whether a text exists for this key. */
    boolean hasText(String key);

    String decoded(String text);

    void send(Object message);

    /** Changes one server setting. */
    void serverSetting(String key, Object value);

    /** Runs a server setting's action. */
    void serverSettingAction(String key, String action);

    Object serverSettingsState();

    /** Why a server setting cannot be changed. */
    String serverSettingRefusal(String key);

    boolean acceptsSignIn(String key);

    void signInClicked();

    /** Puts this text on the clipboard. */
    void copy(String text);

    boolean localServer();

    void closeScreen();

    void execute(Runnable task);

    Object dimension();

    String dimensionId();

    IAudioReceiver receiver(PagePos pos);

    PagePos aimedReceiver();

    PartyBoxBlockEntity partyBox(PagePos pos);

    SpeakerEndpoint speaker(PagePos pos);

    ScreenBlockEntity screen(PagePos pos);

    PagePos posOf(Object blockEntity);

    PagePos receiverOf(SpeakerEndpoint speaker);

    PagePos receiverOf(ScreenBlockEntity screen);

    boolean isPartyBox(Object blockEntity);

    /** The translation key of a receiver's title. */
    default String receiverTitleKey(PagePos pos, boolean partyBox) {
        // pos is not used here; only the party-box flag picks the key.
        return partyBox ? "block.soundstage.party_box" : "block.soundstage.receiver";
    }

    boolean mayControl(IAudioReceiver receiver);

    boolean operator();

    UUID self();

    String memberTitle(String name);

    boolean subwooferKind(String kind);

    String title(SpeakerEndpoint speaker);

    ChannelMode[] channelModes(SpeakerEndpoint speaker);

    boolean grille(SpeakerEndpoint speaker);

    boolean subwoofer(SpeakerEndpoint speaker);

    SpeakerMount[] allowedMounts(SpeakerEndpoint speaker);

    boolean supportsTilt(SpeakerEndpoint speaker);

    float maxPitch(SpeakerEndpoint speaker);

    float pitchStep(SpeakerEndpoint speaker);

    boolean supportsMirror(SpeakerEndpoint speaker);

    String profileNote(SpeakerEndpoint speaker);

    Display displayOf(ScreenBlockEntity screen);

    /**
     * PageSpectrum treats a null result as no audio at this position and clears its bars.
     */
    ClientAudioReceiver audio(PagePos pos);

    boolean pictureStopped(PagePos pos);

    boolean needsSetup(PagePos pos);

    String decoderName(PagePos pos);

    ClientDisplayInfo.Info displayInfo(PagePos pos);

    String artwork(String path);

    String card(PagePos pos, String kind, int ninth, long shuffle, int quality);

    Set<String> drawnCards();

    void holdCards(PagePos pos);

    void releaseCards(PagePos pos);

    void showCaptionSample(PagePos pos);

    void hideCaptionSample(PagePos pos);

    Caption caption(String line, int styleIndex, CaptionStyle style);

    int fontLineHeight();

    /**
     * Choice lists are read by PageText.labelOf and offers, which match on key.
     */
    List<Choice> visualizers();

    List<Choice> subtitleTracks(PagePos pos);

    boolean subtitlesOffered(PagePos pos);

    /** The chosen subtitle track for {@code pos}. */
    String chosenSubtitleTrack(PagePos pos);

    void rememberSubtitleTrack(PagePos pos, String track);

    List<Choice> subtitleLanguages();

    String captionLook(CaptionStyle style);

    void openServerStats(PagePos pos);

    void closeServerStats();

    ServerVideoStats serverStats();

    ReceiverStats receiverStats(PagePos pos);

    DecodeMetrics.Snapshot decodeMetrics();

    String decoderTitle(String codec);

    /** One choice: the key actions use, and the label shown. */
    record Choice(String key, String label) {
        /** Appends a choice unless its key is already present; a repeated label is numbered, as "label (2)". */
        static void add(List<Choice> rows, String key, String label) {
            // Counts rows whose label is this label, or this label with a number. It returns at
            // once if the key is already there, so a duplicate key never changes the list, even
            // with a new label.
            int same = 0;
            for (Choice row : rows) {
                if (row.key().equals(key)) return;
                if (row.label().equals(label) || counted(row.label(), label)) same++;
            }
            // With rows labelled English and English (2), adding English under a new key gives
            // English (3); the first English stays unnumbered.
            String shown = same == 0 ? label : label + " (" + (same + 1) + ")";
            rows.add(new Choice(key, shown));
        }

        /** Whether {@code shown} is {@code label} followed by a number in parentheses. */
        private static boolean counted(String shown, String label) {
            // open is the index just after the opening parenthesis; the length check demands at
            // least one character before the closing one.
            int open = label.length() + 2;
            if (!shown.startsWith(label + " (") || !shown.endsWith(")") || shown.length() <= open + 1) return false;
            // For label Eng, Eng (12) passes since 1 and 2 are digits, while Eng () fails the
            // length check and Eng (x) fails here.
            for (int i = open; i < shown.length() - 1; i++) if (!Character.isDigit(shown.charAt(i))) return false;
            return true;
        }
    }

    /**
     * A plain value carrier returned by caption; nothing in it is computed here.
     */
    record Caption(String src, float lines, float widthUnits, float heightUnits, float footUnits) {}

    /**
     * Describes a screen as displayOf returns it, anchored at a PagePos.
     */
    record Display(PagePos anchor, int width, int height, String facing, boolean fill) {}
}
