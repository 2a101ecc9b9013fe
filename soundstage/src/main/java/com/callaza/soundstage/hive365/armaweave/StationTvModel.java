/*
 * Holds everything the listening-room page renders, as plain fields that callers refresh by
 * calling the update methods with fresh data. set folds in a now-playing snapshot, and the other
 * updaters fold in votes, form drafts, feeds and the palette. playing, notice and time return true
 * only when a rendered value changed, so a caller can skip redraws. time reads the timed flag that
 * set last wrote, so set must run before time for a track's clock to show. The request and
 * shoutout checks combine the live flag from set with the draft and busy state from drafts and
 * sends.
 */
package com.callaza.soundstage.hive365.armaweave;

import com.callaza.soundstage.core.TrackTime;
import com.callaza.soundstage.core.hive365.HiveNames;
import com.callaza.soundstage.core.hive365.HivePictures;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.hive365.StationPalette;
import com.callaza.soundstage.core.hive365.TextRequest;
import com.callaza.soundstage.core.hive365.VoteBook;

import dev.calbevel.armaweave.bind.Live;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import lombok.Getter;

/**
 * Page-local model for the listening room. Art URLs become {@code mc:art:} tokens
 * once the art is ready.
 */
public final class StationTvModel {

    @Getter
    private String page = "listen";
    @Getter
    private final HiveListsModel lists = new HiveListsModel();
    @Getter
    private String station = "";
    @Getter
    private String onAir = "";
    /** The on-air DJ's initial. */
    @Getter
    private String djInitial = "";
    @Getter
    private String show = "";
    @Getter
    private boolean live;
    @Getter
    private String title = "";
    @Getter
    private String artist = "";
    @Getter
    private String art = "";
    /** Cover art, or the DJ's photo when there is no ready cover art. */
    @Getter
    private String cover = "";
    @Getter
    private String djArt = "";
    @Getter
    private String bee = "";
    @Getter
    private boolean timed;
    /**
     * Written only by time and read by the elapsedLive lambda, so the view always returns the
     * latest string.
     */
    private volatile String elapsed = "";
    /** Live view of the elapsed time string. */
    @Getter
    private final Live<String> elapsedLive = () -> elapsed;
    @Getter
    private String total = "";
    @Getter
    private Tile played;
    @Getter
    private Tile next;
    @Getter
    private String justPlayed = "";
    @Getter
    private String upNext = "";
    /** The station's palette as inline CSS variables. */
    @Getter
    private String colours = "";
    /** Vote node states: sending, voted, locked, or empty. */
    @Getter
    private String choon = "";
    @Getter
    private String poon = "";
    @Getter
    private String djftw = "";

    @Getter
    private boolean playing;
    @Getter
    private String notice = "";
    @Getter
    private boolean noticeRefused;

    @Getter
    private String voteName = "";
    /** The name's initials. */
    @Getter
    private String initials = "";
    @Getter
    private boolean keyed;
    @Getter
    private boolean matchArtwork = true;
    @Getter
    private int choons;
    @Getter
    private int poons;
    @Getter
    private List<Vote> recent = List.of();
    @Getter
    private boolean requestsOpen;
    @Getter
    private String artistDraft = "";
    @Getter
    private String titleDraft = "";
    @Getter
    private String messageDraft = "";
    /** The cleaned message's length in codepoints over the maximum. */
    @Getter
    private String messageCount = "0 / 255";
    @Getter
    private String requestSend = "";
    @Getter
    private String shoutoutSend = "";
    @Getter
    private boolean requestBusy;
    @Getter
    private boolean shoutoutBusy;
    @Getter
    private List<News> news = List.of();
    /** The latest two posts. */
    @Getter
    private List<News> news2 = List.of();
    @Getter
    private News latest;
    @Getter
    private int newsIndex;
    @Getter
    private News newsShown;
    @Getter
    private List<Row> top40 = List.of();
    @Getter
    private List<Row> top3 = List.of();

    public record News(String author, String initial, String avatar, String date, String title, String text, String link, List<Line> lines) {
    }

    public record Line(String kind, String text) {
    }

    public record Vote(String title, String artist, String art, String icon) {
    }

    public record Row(String rank, String title, String artist, String art) {
    }

    public record Tile(String title, String artist, String art) {
    }

    /**
     * Folds one now-playing snapshot in: art shows only once ready, and the cover
     * falls back to the DJ's picture when there is no cover art.
     */
    public void set(StationNowPlaying np, String stationName, String justPlayedLabel, String upNextLabel, Locale locale, Predicate<String> artReady) {
        station = stationName;
        onAir = np.onAirName();
        show = np.show();
        live = np.live();
        title = np.title();
        artist = np.artist();
        // A placeholder cover is hidden even when it is ready; otherwise art gives a token only
        // for a non-empty URL whose art is ready.
        art = np.placeholderArt() ? "" : art(np.art(), artReady);
        djArt = art(np.djArt(), artReady);
        // djArt can be empty too, in which case cover is empty.
        cover = art.isEmpty() ? djArt : art;
        // A zero or negative duration means no clock: total stays empty, and time keeps elapsed
        // empty.
        timed = np.durationMillis() > 0;
        // The duration is passed both as position and as length, so total shows the full track
        // length.
        total = timed ? TrackTime.format(np.durationMillis(), np.durationMillis()) : "";
        djInitial = initial(np.onAirName());
        // The first history entry is taken as the last played track; with no history, played is
        // null.
        StationNowPlaying.Played last = np.history().isEmpty() ? null : np.history().get(0);
        played = last == null ? null : new Tile(last.title(), last.artist(), tile(last.art(), artReady));
        // While live, or with no next title, the next tile repeats played, which may be null, and
        // the up-next label becomes the just-played label.
        boolean upNextShown = !np.live() && !np.nextTitle().isEmpty();
        next = upNextShown ? new Tile(np.nextTitle(), np.nextArtist(), tile(np.nextArt(), artReady)) : played;
        justPlayed = justPlayedLabel.toUpperCase(locale);
        upNext = (upNextShown ? upNextLabel : justPlayedLabel).toUpperCase(locale);
        // Requests and shoutouts open only while the station is live.
        requestsOpen = np.live();
    }

    /** True when the playing state changed. */
    public boolean playing(boolean now) {
        // An unchanged state returns false without a write, so the caller can skip a redraw.
        if (now == playing) {
            return false;
        }
        playing = now;
        return true;
    }

    public boolean notice(String text, boolean refused) {
        // Only a change in either the text or the refused flag counts as a new notice.
        if (text.equals(notice) && refused == noticeRefused) {
            return false;
        }
        notice = text;
        noticeRefused = refused;
        return true;
    }

    public void bee(String name) {
        bee = name;
    }

    public void page(String page) {
        this.page = page;
    }

    /** The vote states as plain words. */
    public void votes(VoteBook.State choonState, VoteBook.State poonState, VoteBook.State djftwState) {
        choon = look(choonState);
        poon = look(poonState);
        djftw = look(djftwState);
    }

    /** Folds the identity, the vote counts and the latest twenty votes in. */
    public void you(String name, boolean keyedServer, boolean match, int choonCount, int poonCount, List<Vote> votes) {
        voteName = name;
        initials = initials(name);
        keyed = keyedServer;
        matchArtwork = match;
        choons = choonCount;
        poons = poonCount;
        // Keeps at most the first twenty votes as an unmodifiable copy; for example, 35 votes keep
        // the first 20, and an empty list stays empty.
        recent = List.copyOf(votes.subList(0, Math.min(20, votes.size())));
    }

    /** Mirrors the form drafts and the message's cleaned length. */
    public void drafts(String artistText, String titleText, String messageText, int messageMax) {
        artistDraft = artistText;
        titleDraft = titleText;
        messageDraft = messageText;
        String cleaned = TextRequest.clean(messageText, messageMax);
        // Counts codepoints of the cleaned text, so a character outside the BMP counts once; "hi"
        // with a maximum of 255 gives "2 / 255".
        messageCount = cleaned.codePointCount(0, cleaned.length()) + " / " + messageMax;
    }

    public void sends(String requestLabel, boolean requestWaits, String shoutoutLabel, boolean shoutoutWaits) {
        requestSend = requestLabel;
        requestBusy = requestWaits;
        shoutoutSend = shoutoutLabel;
        shoutoutBusy = shoutoutWaits;
    }

    /** Lands the news feed and picks the shown post, clamped to the list. */
    public void news(List<News> posts, int shown) {
        news = List.copyOf(posts);
        // Both news2 and latest come from the unmodifiable copy, so they stay consistent with
        // news.
        news2 = news.subList(0, Math.min(2, news.size()));
        latest = news.isEmpty() ? null : news.get(0);
        // Clamps into range: with 5 posts, shown 9 becomes 4 and shown -1 becomes 0; an empty feed
        // gives 0 and a null newsShown.
        newsIndex = news.isEmpty() ? 0 : Math.max(0, Math.min(shown, news.size() - 1));
        newsShown = news.isEmpty() ? null : news.get(newsIndex);
    }

    /** Chart rows, plus the first three of them. */
    public void top40(List<Row> rows) {
        top40 = List.copyOf(rows);
        // Fewer than three rows give a shorter top3, down to empty.
        top3 = top40.subList(0, Math.min(3, top40.size()));
    }

    /**
     * These flags are computed from the current lists, not stored, so they cannot lag behind them.
     */
    public boolean isHasNews() {
        return !news.isEmpty();
    }

    public boolean isHasTop40() {
        return !top40.isEmpty();
    }

    public boolean isHasRecent() {
        return !recent.isEmpty();
    }

    /** Live, idle, and both fields carry real text. */
    public boolean isCanRequest() {
        // Artist and title are each cleaned with a limit of 120 and must be non-empty afterwards;
        // the raw drafts stay unchanged.
        return requestsOpen && !requestBusy
                && !TextRequest.clean(artistDraft, 120).isEmpty()
                && !TextRequest.clean(titleDraft, 120).isEmpty();
    }

    /** Live, idle, and the message non-blank once cleaned. */
    public boolean isCanShoutout() {
        return requestsOpen && !shoutoutBusy
                && !TextRequest.clean(messageDraft, 255).isEmpty();
    }

    /** A DJ's first letter, upper-cased; empty for a blank name. */
    public static String initial(String name) {
        String trimmed = name.strip();
        // Works on codepoints, so a leading surrogate pair stays whole; " anna " gives "A".
        return trimmed.isEmpty() ? "" : new String(Character.toChars(Character.toUpperCase(trimmed.codePointAt(0))));
    }

    /** The name's initials. */
    static String initials(String name) {
        return HiveNames.initials(name);
    }

    private static String look(VoteBook.State state) {
        // Any other state falls to default and renders as empty, which is the idle look.
        return switch (state) {
            case SENDING -> "sending";
            case VOTED -> "voted";
            case LOCKED -> "locked";
            default -> "";
        };
    }

    /** True only when the rendered time changed. */
    public boolean time(long positionMillis, long durationMillis) {
        // Uses the timed flag from the last set call; an untimed track compares against an empty
        // string, so it reports a change only once.
        String now = timed ? TrackTime.format(positionMillis, durationMillis) : "";
        if (now.equals(elapsed)) {
            return false;
        }
        elapsed = now;
        return true;
    }

    /**
     * Returns the same view as getElapsedLive, so a binding to elapsed gets the live value rather
     * than a one-off string.
     */
    public Live<String> getElapsed() {
        return elapsedLive;
    }

    public void palette(StationPalette.Tokens t) {
        colours = colours(t);
    }

    /** The palette as a CSS variable block. */
    public static String colours(StationPalette.Tokens t) {
        // Each palette colour becomes a hex variable in a fixed order; railTint is the accent at
        // 0.14 alpha.
        return "--bg: " + hex(t.background()) + "; --text: " + hex(t.text()) + "; --text2: " + hex(t.textSecondary())
                + "; --text3: " + hex(t.textTertiary()) + "; --card: " + hex(t.card()) + "; --tonal: " + hex(t.tonal())
                + "; --accent: " + hex(t.accent()) + "; --onAccent: " + hex(t.onAccent())
                + "; --onAir: " + hex(t.onAirCard()) + "; --chip: " + hex(t.chip()) + "; --nav: " + hex(t.nav())
                + "; --navBorder: " + hex(t.navBorder()) + "; --outline: " + hex(t.outline()) + "; --outlineStrong: " + hex(t.outlineStrong())
                + "; --accentBox: " + hex(t.accentContainer()) + "; --live: " + hex(t.live())
                + "; --railTint: " + rgba(t.accent(), 0.14);
    }

    /** The art token for a URL. */
    public static String artName(String url) {
        return "mc:art:" + url;
    }

    /** The shown image's token, or empty when none is shown. */
    private static String tile(String url, Predicate<String> ready) {
        String shown = HivePictures.shown(url, ready);
        // HivePictures decides which URL is shown; an empty result means no token.
        return shown.isEmpty() ? "" : artName(shown);
    }

    private static String art(String url, Predicate<String> ready) {
        // The predicate is never consulted for an empty URL, because the emptiness test
        // short-circuits first.
        return !url.isEmpty() && ready.test(url) ? artName(url) : "";
    }

    /** An RGB colour as a CSS {@code rgba(r, g, b, a)} value. */
    static String rgba(int rgb, double alpha) {
        // Splits the channels out of the low 24 bits: 0x3366CC with alpha 0.14 gives "rgba(51,
        // 102, 204, 0.14)", and Locale.ROOT keeps the decimal point a dot.
        return String.format(Locale.ROOT, "rgba(%d, %d, %d, %.2f)", (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha);
    }

    static String hex(int rgb) {
        // Masks off the top byte and pads to six lowercase digits: 0xFF gives "#0000ff" and
        // 0x12ABCDEF gives "#abcdef".
        return String.format(Locale.ROOT, "#%06x", rgb & 0xFFFFFF);
    }
}
