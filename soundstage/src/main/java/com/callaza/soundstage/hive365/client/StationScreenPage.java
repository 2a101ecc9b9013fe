/*
 * Drives an in-world TV page that is composited onto a WorldSurface texture. The constructor
 * builds a StationTvModel and the surface. update copies now-playing data, votes, drafts, request
 * timers, the palette and list-cache content into the model, and publishes only the parts that
 * changed. draw fits the surface to the card and, on each new composite, does deferred scroll work
 * and republishes the overlay boxes. Presses arrive as element ids from button, and pressed splits
 * each id into a kind and an item number. Deferred scrolls wait for a surface version newer than
 * the one recorded when they were requested, and release must run to stop the artwork listener.
 */
package com.callaza.soundstage.hive365.client;

import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.client.video.ClientVideoReceivers;
import com.callaza.soundstage.client.video.GpuCompose;
import com.callaza.soundstage.client.video.SubtitleLanguage;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.PlayState;
import com.callaza.soundstage.core.hive365.FeaturedStations;
import com.callaza.soundstage.core.hive365.HiveLists;
import com.callaza.soundstage.core.hive365.HiveLocale;
import com.callaza.soundstage.core.hive365.HiveNewsText;
import com.callaza.soundstage.core.hive365.HivePictures;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.hive365.StationPalette;
import com.callaza.soundstage.core.hive365.StationTvSize;
import com.callaza.soundstage.core.hive365.StationVote;
import com.callaza.soundstage.core.hive365.VoteRequest;
import com.callaza.soundstage.hive365.armaweave.HiveTextModel;
import com.callaza.soundstage.hive365.armaweave.StationTvModel;

import dev.calbevel.armalib.ui.ArtworkCache;
import dev.calbevel.armalib.ui.StreamingTexture;
import dev.calbevel.armalib.ui.surface.ModResources;
import dev.calbevel.armalib.ui.surface.WorldSurface;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.ElementBox;
import dev.calbevel.armaweave.embed.ElementHit;
import dev.calbevel.armaweave.embed.ScrollIntoViewOptions;
import dev.calbevel.armaweave.embed.ScrollOffset;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Hive365 TV: the {@code tv.html} page composited by ArmaWeave's {@link WorldSurface}.
 * This class holds the page's model, routes presses by element id, keeps the lists' scroll
 * seats, and pushes the live station data into the model.
 *
 * <p>Click ids follow a {@code <kind>-<number>} scheme ({@code day-1}, {@code news-row-3}):
 * the kind picks the action and the trailing number, when there is one, picks the item.
 */
public final class StationScreenPage {

    static final String PAGE = "tv.html";
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** The mod-owned TV page. */
    public static final ModResources RESOURCES = ModResources.ownJar(
            StationScreenPage.class,
            "assets/soundstage/ui/hive365");

    /**
     * The elements whose drawn boxes are published after every compose, for the overlays
     * to read.
     */
    private static final String[] BOXES = {"bars"};

    /** The scrollers put back at their top whenever the listen page is shown again. */
    private static final String[] LISTEN_SCROLLED = {"now", "card-upnext", "card-news", "card-top40"};

    /** How many top-40 rows carry art on the listen page. */
    private static final int LISTEN_TOP = 3;
    /**
     * Scrolls only as far as needed to bring an element fully into its scroller, with no
     * animation.
     */
    private static final ScrollIntoViewOptions INTO_VIEW = ScrollIntoViewOptions.DEFAULT
            .withBlock(ScrollIntoViewOptions.Position.NEAREST)
            .withBehavior(ScrollIntoViewOptions.Behavior.INSTANT);
    /**
     * Aligns an element with the top of its scroller, with no animation; used to put the agenda's
     * current row first.
     */
    private static final ScrollIntoViewOptions AT_TOP = ScrollIntoViewOptions.DEFAULT
            .withBlock(ScrollIntoViewOptions.Position.START)
            .withBehavior(ScrollIntoViewOptions.Behavior.INSTANT);

    private final BlockPos receiverPos;
    /**
     * The page's bound model; every setter on it is followed by publish or repaint before the
     * surface sees the change.
     */
    private final StationTvModel model = new StationTvModel();
    private final WorldSurface page;
    /**
     * The composite count last handled by draw; -1 so the first composite always counts as new.
     */
    private long composed = -1;
    /**
     * The surface version shown when a return to listen was requested, or -1 when no scroll-to-top
     * is pending.
     */
    private long listenAfter = -1;
    /**
     * The surface version shown when the schedule opened or a day was picked, or -1 when no agenda
     * scroll is pending.
     */
    private long scheduleAfter = -1;
    /**
     * How many new composites have tried the agenda scroll without finding the row; the scroll is
     * abandoned past 30.
     */
    private int scheduleTries;
    private int listenTries;
    /**
     * The now-playing snapshot the model was last built from, compared by identity and then by
     * sameLook.
     */
    private StationNowPlaying shown;
    private StationPalette.Tokens tokens;
    /** The card art state last built into the model; -1 while art is off. */
    private int art = -1;
    /**
     * The last whole playback second pushed to the clock; reset when the card is rebuilt so the
     * same update sets the time again.
     */
    private long second = Long.MIN_VALUE;
    /**
     * The vote stamp last built into the model; Long.MIN_VALUE so the first update always builds
     * it.
     */
    private long votes = Long.MIN_VALUE;
    /**
     * The HiveTvState version whose drafts were last pushed; Long.MIN_VALUE forces the first push.
     */
    private long drafts = Long.MIN_VALUE;
    /** The lists-cache stamp the posts and the top-40 rows were last built from. */
    private long lists = Long.MIN_VALUE;
    /**
     * The art switch the lists were last built with, so turning art on or off rebuilds them even
     * without a new cache stamp.
     */
    private boolean listsArt;
    /**
     * The name, keyed flag and match-artwork setting the you page was last built with; a change in
     * any of them rebuilds it.
     */
    private String youName;
    private boolean youKeyed;
    private boolean youMatch;
    /**
     * The card size in pixels; 0 until the first draw with a real size.
     */
    private int width;
    private int height;

    /** Named regions for overlays; published by draw(). */
    private volatile Map<String, int[]> boxes;
    /** Whether a compose has been drawn since the last resize. */
    private boolean drawnOnce;
    /** Where BACK returns to. */
    private String backTo = "listen";
    /** The news post on screen. */
    private int newsIndex;
    /**
     * The schedule, history and top-40 list pages, updated on every update call and invalidated
     * when a list press reports a change.
     */
    private final HiveListsView listPages = new HiveListsView();
    /** An artwork fetch landed since the last update. */
    private boolean artArrived;
    /**
     * Unregisters the artwork-arrival listener; only release runs it.
     */
    private final Runnable stopArrivals;
    /** How many of the listen page's art tiles the cache holds. */
    private int listenHeld;
    /**
     * How many recent votes had their art cached at the last arrival check.
     */
    private int youHeld;
    /**
     * The request version and wall-clock second the send labels were last computed for.
     */
    private long sendsVersion = Long.MIN_VALUE;
    private long sendsSecond = Long.MIN_VALUE;
    /**
     * The request and shoutout labels last pushed, joined as "request|shoutout", so unchanged text
     * is not republished.
     */
    private String sendsLabels = "";
    /**
     * The news list instance and game language the posts were built from; the list is compared by
     * identity, not by content.
     */
    private List<HiveLists.News> newsFrom;
    private String newsIn;

    public StationScreenPage(final BlockPos receiverPos) {
        // Keeps an immutable copy so the receiver key cannot change under this page if the caller
        // reuses a mutable position.
        this.receiverPos = receiverPos.immutable();
        // The night palette stands in until update receives the station's tokens.
        this.model.palette(StationPalette.HIVE_NIGHT);
        // The page shown is restored from HiveTvState, which is stored per receiver, so a fresh
        // instance reopens where the last one was.
        this.model.page(HiveTvState.page(this.receiverPos));
        // Starts at a 960 by 540 logical size at scale 1; draw resizes it to the real card.
        this.page = new WorldSurface(RESOURCES, PAGE, this.model, 960f, 540f, 1f);
        // The returned Runnable unregisters this callback; any arrival only raises a flag that
        // update reads.
        this.stopArrivals = ArtworkCache.onArrival(url -> this.artArrived = true);
        prebuild();
    }

    /**
     * Warms the typing dialog's page with a throwaway model, so its first real open does
     * not pay for the build.
     */
    private void prebuild() {
        // Warming is optional, so a failure is logged at debug level and the constructor carries
        // on.
        try {
            // The sample model's save callback does nothing, so the warm-up build cannot alter the
            // drafts.
            final HiveTextModel sample = new HiveTextModel(t("request.title"),
                    t("request.song_title"), "", "icon:music", "", 120,
                    StationPalette.HIVE_NIGHT, value -> {});
            this.page.view().prebuild(AppPage.of(RESOURCES.address("text.html"), sample));
        } catch (final RuntimeException e) {
            LOGGER.debug("The TV's typing dialog was not warmed", e);
        }
    }

    /** Whether the page is enabled and ArmaWeave can compose at all. */
    public static boolean wanted() {
        return SoundstageAppearance.stationPage() && GpuCompose.available();
    }

    public WorldSurface page() {
        return this.page;
    }

    /** Whether a scrolling page is on screen right now. */
    private boolean onShow() {
        // A page that is open but has no scroll offset yet is treated as not shown, so inView and
        // scrollY answer null and NaN.
        return !this.page.view().closed() && this.page.view().scrollOffset() != null;
    }

    /**
     * A rendered box by element id, {@code x, y, width, height}, for the overlays that must
     * line up with a region of the page; null while the page is closed or has no such element.
     */
    public float @Nullable [] box(final String id) {
        // This is the laid-out box, not the part clipped by a scroller; shownBox gives that.
        final ElementBox b = this.page.view().closed() ? null : this.page.view().elementBox(id);
        return b == null ? null : new float[] {b.x(), b.y(), b.width(), b.height()};
    }

    /** The version of the surface currently shown. */
    private long shownVersion() {
        return this.page.view().surface().version();
    }

    public BlockPos receiverPos() {
        return this.receiverPos;
    }

    /**
     * The id of the topmost element with the press class under the point, or null when
     * there is none or it has no id.
     */
    public @Nullable String button(final float x, final float y) {
        if (this.page.view().closed()) {
            return null;
        }
        // The first hit with the press class decides. If that hit has a missing or empty id, the
        // result is null and no element below it is tried.
        for (final ElementHit hit : this.page.view().elementsFromPoint(x, y)) {
            if (hit.hasClass("press")) {
                return hit.id() != null && !hit.id().isEmpty() ? hit.id() : null;
            }
        }
        return null;
    }

    /** Whether the point is over a list that can scroll. */
    public boolean scrollable(final float x, final float y) {
        // The zero deltas ask for the scroller under the point without a scroll direction; a list
        // whose maxY is 0 cannot move, so it does not count.
        final ElementHit list = this.page.view().closed() ? null
                : this.page.view().scrollerAt(x, y, 0f, 0f);
        return list != null && list.scroll().maxY() > 0f;
    }

    /**
     * Which rows {@code <rows>-0, <rows>-1, ...} are shown on screen; null while no page is
     * shown or when the first row does not exist.
     */
    public @Nullable BitSet inView(final String rows) {
        // Rows are probed as "rows-0", "rows-1" and onward until an id has no layout box. Row i is
        // set when its clipped box has height. For example, if rows 0 and 1 are scrolled off, 2 to
        // 5 are shown and 6 is clipped, bits 2 to 5 are set and the loop stops at row 6. When rows
        // exist but none is shown, the result is an empty set rather than null.
        if (!onShow()) {
            return null;
        }
        BitSet out = null;
        for (int i = 0; ; i++) {
            final String id = rows + "-" + i;
            if (this.page.view().elementBox(id) == null) {
                return out;
            }
            if (out == null) {
                out = new BitSet();
            }
            final ElementBox shown = this.page.view().shownBox(id);
            if (shown != null && shown.height() > 0f) {
                out.set(i);
            } else if (!out.isEmpty()) {
                // The first hidden row after a shown run ends the visible range.
                return out;
            }
        }
    }

    /** The scroll of the scroller holding the element, or NaN when there is none. */
    private float scrollY(final String id) {
        // NaN marks "no scroller" so callers can tell it apart from a real offset of 0.
        final ScrollOffset at = onShow() ? this.page.view().scrollOffset(id) : null;
        return at == null ? Float.NaN : at.y();
    }

    /**
     * The item number off the end of an id ({@code day-1} is 1), or -1 when the id does not
     * end in a dash and up to five digits.
     */
    static int place(final String id) {
        // Accepts one to five digits after the last dash, so the result is at most 99999 and
        // cannot overflow. "day-1" gives 1. "card-news" gives -1 because "news" is not digits.
        // "row-123456" gives -1 because the six digits put the dash seven places from the end.
        final int dash = id.lastIndexOf('-');
        int n = 0;
        if (dash < 0 || dash + 1 == id.length() || id.length() - dash > 6) {
            return -1;
        }
        for (int i = dash + 1; i < id.length(); i++) {
            final char c = id.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            n = n * 10 + (c - '0');
        }
        return n;
    }

    /**
     * When the pressed element is only partly shown inside its scroller, scrolls it into
     * view instead of pressing it. Returns whether it did.
     */
    private boolean revealed(final String id) {
        // elementBox is the full layout and shownBox is the part visible inside the scroller, so
        // the two differ when the element is clipped.
        final ElementBox box = this.page.view().elementBox(id);
        final ElementBox shown = this.page.view().shownBox(id);
        final ScrollOffset list = this.page.view().scrollOffset(id);
        if (box == null || shown == null || list == null || box.equals(shown)) {
            return false;
        }
        // "up" means the top is clipped and the list can still scroll up, and "down" is the same
        // for the bottom. The 0.5 pixel margins absorb rounding. Clipping that no scroll can undo
        // does not block the press.
        final boolean up = shown.y() > box.y() + 0.5f && list.y() > 0.5f;
        final boolean down = shown.y() + shown.height() < box.y() + box.height() - 0.5f
                && list.y() < list.maxY() - 0.5f;
        if (!up && !down) {
            return false;
        }
        // The press is used up by the reveal, so the element is pressed only by the next tap, once
        // it is fully shown.
        this.page.view().scrollIntoView(id, INTO_VIEW);
        return true;
    }

    private void toTop(final String id) {
        // Scroll the list back up by its current offset, from a point inside its shown box.
        final ElementBox at = this.page.view().shownBox(id);
        final ScrollOffset list = at == null ? null : this.page.view().scrollOffset(id);
        if (list == null || list.y() <= 0f) {
            return;
        }
        // Scrolls like a wheel at a point just inside the list's visible top edge, 4 pixels down
        // or half the height if smaller, by minus the current offset. This lands the list at
        // offset 0.
        this.page.scrollBy(at.x() + at.width() / 2f, at.y() + Math.min(4f, at.height() / 2f),
                0f, -list.y());
    }

    /**
     * A press by element id: the part before the trailing number picks the action, the
     * number picks the item.
     */
    public void pressed(final String id) {
        if (revealed(id)) {
            return;
        }
        final int place = place(id);
        // Ids without a number use item 0, and the kind is then the whole id. For example,
        // "news-row-3" gives kind "news-row" and item 3, while "card-news" gives kind "card-news"
        // and item 0.
        final int o = Math.max(0, place);
        final String kind = place < 0 ? id : id.substring(0, id.lastIndexOf('-'));
        switch (kind) {
            case "nav-listen", "mini" -> show("listen");
            case "nav-schedule" -> {
                // The schedule list is opened before the version is recorded, so draw acts only on
                // a compose made after this change.
                this.model.getLists().openSchedule();
                this.scheduleAfter = shownVersion();
                this.scheduleTries = 0;
                show("schedule");
            }
            case "nav-requests" -> show("requests");
            case "nav-you" -> show("you");
            case "nav-more" -> show("more");
            // The vote buttons get the whole id, not just the kind.
            case "choon", "poon", "djftw" -> StationButtons.press(this.receiverPos, id);
            case "play", "mini-play" -> StationButtons.play(this.receiverPos);
            case "card-upnext" -> {
                this.model.getLists().openHistory(false);
                open("history", "listen");
            }
            case "card-top40" -> {
                this.model.getLists().openHistory(true);
                open("top40", "listen");
            }
            case "day" -> {
                // A day press reports whether the lists changed; the agenda scroll is re-armed
                // either way, so the new day starts at its first current row.
                if (this.model.getLists().press(kind, o)) {
                    this.listPages.invalidate();
                }
                this.scheduleAfter = shownVersion();
                this.scheduleTries = 0;
            }
            case "recent-row", "top-row", "agenda-row", "coming-row" -> {
                if (this.model.getLists().press(kind, o)) {
                    this.listPages.invalidate();
                }
            }
            case "card-news" -> openNews(0, "listen");
            case "news-all" -> openNews(0, "more");
            case "news-row" -> openNews(o, "more");
            // Switches the post inside the news page without changing page or BACK target.
            case "news-item" -> {
                this.newsIndex = o;
                this.model.news(this.model.getNews(), this.newsIndex);
                this.page.publish();
            }
            case "news-link" -> {
                if (this.model.getNewsShown() != null) {
                    HiveLinks.openPost(this.model.getNewsShown().link());
                }
            }
            case "back" -> show(this.backTo);
            case "edit-name", "change-name", "set-name" -> {
                // A keyed name comes from the vote server; otherwise the settings set it.
                if (!this.model.isKeyed()) {
                    StationButtons.openSettings(this.receiverPos);
                }
            }
            // Only flips the setting; the next update notices the new value through youMatch and
            // rebuilds the you page.
            case "set-match" -> SoundstageAppearance.setStationMatchArtwork(
                    !SoundstageAppearance.stationMatchArtwork());
            // Each field opens the typing dialog with the current draft, and the dialog writes
            // back through the HiveTvState setter. Artist and title allow 120 characters and the
            // message allows 255.
            case "field-artist" -> type("request.title", "request.artist", "", "icon:music", HiveTvState.artist(), 120, HiveTvState::artist);
            case "field-title" -> type("request.title", "request.song_title", "", "icon:music", HiveTvState.title(), 120, HiveTvState::title);
            case "field-message" -> type("shoutout.title", "shoutout.message", "shoutout.placeholder", "icon:message-square", HiveTvState.message(), 255, HiveTvState::message);
            case "send-request" -> {
                // Sending is refused silently unless the model says the send is allowed; the
                // drafts are stripped of surrounding whitespace first.
                if (this.model.isCanRequest()) {
                    HiveRequests.send(this.receiverPos, HiveRequests.Kind.REQUEST, HiveTvState.artist().strip(), HiveTvState.title().strip());
                }
            }
            case "send-shoutout" -> {
                if (this.model.isCanShoutout()) {
                    HiveRequests.send(this.receiverPos, HiveRequests.Kind.SHOUTOUT, HiveTvState.message().strip(), "");
                }
            }
            default -> {
                // Any other id may be a link the page registered.
                if (HiveLinks.has(id)) {
                    HiveLinks.open(id);
                }
            }
        }
    }

    private void show(final String name) {
        // Only a move from another page to listen re-arms the scroll-to-top; pressing listen while
        // already on it leaves the lists as they are.
        if (name.equals("listen") && !this.model.getPage().equals("listen")) {
            // Coming back to listen: its lists are put back at the top once it has composed.
            this.listenAfter = shownVersion();
            this.listenTries = 0;
        }
        // The page is saved per receiver before the model changes, so a rebuilt page for this
        // receiver opens on it.
        HiveTvState.page(this.receiverPos, name);
        this.model.page(name);
        this.page.publish();
    }

    /** Shows a page and remembers where BACK goes to. */
    private void open(final String name, final String from) {
        // BACK returns to this page; it stays "listen" until some page is opened through here.
        this.backTo = from;
        show(name);
    }

    private void openNews(final int index, final String from) {
        this.newsIndex = index;
        // The index is not range-checked here; it is handed to the model together with its current
        // posts.
        this.model.news(this.model.getNews(), index);
        open("news", from);
    }

    /** Opens the typing dialog for a single field; the value is handed to {@code saved}. */
    private void type(final String title, final String label, final String placeholder,
            final String icon, final String text, final int max, final Consumer<String> saved) {
        final HiveTextModel popup = new HiveTextModel(
                t(title), t(label),
                placeholder.isEmpty() ? "" : t(placeholder),
                icon, text, max, this.tokens, saved);
        ArmaWeaveScreens.show(t(title), RESOURCES, "text.html", popup, null);
    }

    /** A localized page label. */
    private static String t(final String key) {
        // Prefixes the key, so t("request.title") looks up "gui.soundstage.hive.request.title" in
        // the client's current language.
        return Component.translatable("gui.soundstage.hive." + key).getString();
    }

    public StreamingTexture texture() {
        return this.page.texture();
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    public float scale() {
        // Derived from the card size by StationTvSize; draw divides the card size by it to get the
        // page's logical size.
        return StationTvSize.scale(this.width, this.height);
    }

    /** Named boxes as drawn, in texture pixels: left, top, right, bottom. */
    public Map<String, int[]> boxes() {
        return this.boxes;
    }

    /**
     * Pushes the station's current state into the model; each part publishes the page
     * only when it changed.
     */
    public void update(final StationNowPlaying np, final StationPalette.Tokens tk, final long positionMillis) {
        final boolean showArt = SoundstageAppearance.trackChangeToastArtwork();
        // -1 while art is off, otherwise the card's held-art state. Any change to this value
        // rebuilds the card below.
        final int artNow = showArt
                ? HivePictures.cardHeld(np, url -> ArtworkCache.get(url) != null, ArtworkCache::failed)
                : -1;
        final long now = System.currentTimeMillis();
        final long voted = StationVotes.stamp(now);
        boolean newLook = false;
        // A new snapshot with the same look is adopted quietly without a rebuild. A snapshot with
        // a different look, or a first snapshot, sets newLook, and shown is updated in the card
        // rebuild below.
        if (np != this.shown) {
            newLook = this.shown == null || !np.sameLook(this.shown);
            if (!newLook) {
                this.shown = np;
            }
        }
        // A new look also refreshes the votes, because the vote looks are computed against the
        // snapshot.
        if (newLook || voted != this.votes) {
            this.votes = voted;
            this.model.votes(StationVotes.look(np, StationVote.CHOON, now),
                    StationVotes.look(np, StationVote.POON, now),
                    StationVotes.look(np, StationVote.DJFTW, now));
            you(showArt);
            this.page.publish();
        }
        if (newLook || artNow != this.art) {
            this.shown = np;
            this.art = artNow;
            this.model.set(np,
                    FeaturedStations.HIVE365.name(),
                    Component.translatable("gui.soundstage.card.station.just_played").getString(),
                    Component.translatable("gui.soundstage.card.station.up_next").getString(),
                    HiveLocale.forGameLanguage(SubtitleLanguage.gameLanguage()),
                    url -> showArt && ArtworkCache.holds(url));
            this.model.bee(HiveArt.bee());
            // Clearing the second makes the clock block below push the time into the rebuilt card
            // in this same call.
            this.second = Long.MIN_VALUE;
            this.page.publish();
        }
        final StationButtons.Notice notice = StationButtons.notice(this.receiverPos, System.nanoTime());
        // Both setters return whether their value changed, so the two checks share one publish.
        final boolean playChanged = this.model.playing(ClientVideoReceivers.playShown(this.receiverPos) == PlayState.PLAYING);
        final boolean noticeChanged = this.model.notice(notice == null ? "" : notice.text(),
                notice != null && notice.refused());
        if (playChanged || noticeChanged) {
            this.page.publish();
        }

        final String name = name();
        // Keyed means a vote server is set; name() then attributes the account name to it.
        final boolean keyed = !StationVotes.voteServer().isEmpty();
        final boolean match = SoundstageAppearance.stationMatchArtwork();
        if (!name.equals(this.youName) || keyed != this.youKeyed || match != this.youMatch) {
            this.youName = name;
            this.youKeyed = keyed;
            this.youMatch = match;
            you(showArt);
            this.page.publish();
        }
        // The flag is read and cleared before the list work. An arrival flagged after this read,
        // including during the work below, is handled by the next update.
        final boolean arrived = this.artArrived;
        this.artArrived = false;
        // The list pages receive the arrival flag and the inView and scrollY callbacks, and
        // publish only when they report a change.
        if (this.listPages.update(this.model, showArt, this.newsIndex, this::inView, arrived, this::scrollY)) {
            this.page.publish();
        }
        if (arrived) {
            // Rebuild only when a landed fetch changes what the art tiles can show.
            final int held = listenHeld(HiveListsClient.get(np.stationId()), showArt);
            if (held != this.listenHeld) {
                this.listenHeld = held;
                this.lists = Long.MIN_VALUE;
            }
            // This local holds the held-art count of the recent votes, not the vote stamp field.
            final int votes = youHeld(showArt);
            if (votes != this.youHeld) {
                this.youHeld = votes;
                you(showArt);
                this.page.publish();
            }
        }
        // The posts and the top-40 rows are rebuilt only when the cache has something new.
        if (HiveListsClient.stamp() != this.lists || showArt != this.listsArt) {
            // The stamp is read twice; a new stamp between the check and this line is stored
            // without a second rebuild.
            this.lists = HiveListsClient.stamp();
            this.listsArt = showArt;
            lists(HiveListsClient.get(np.stationId()), showArt);
            this.page.publish();
        }

        // The send labels are recomputed once a second or when a request changes, and
        // pushed only when their text changed.
        final long sendSecond = now / 1000L;
        if (HiveRequests.version() != this.sendsVersion || sendSecond != this.sendsSecond) {
            this.sendsVersion = HiveRequests.version();
            this.sendsSecond = sendSecond;
            final String request = send(HiveRequests.Kind.REQUEST, now);
            final String shoutout = send(HiveRequests.Kind.SHOUTOUT, now);
            if (!(request + "|" + shoutout).equals(this.sendsLabels)) {
                this.sendsLabels = request + "|" + shoutout;
                // The busy flags are computed fresh but are only pushed when the label text
                // changes.
                this.model.sends(request, busy(HiveRequests.Kind.REQUEST, now),
                        shoutout, busy(HiveRequests.Kind.SHOUTOUT, now));
                this.page.publish();
            }
        }

        if (HiveTvState.version() != this.drafts) {
            this.drafts = HiveTvState.version();
            // The draft limit pushed here is 255 for all three fields, while the typing dialog
            // caps artist and title at 120.
            this.model.drafts(HiveTvState.artist(), HiveTvState.title(), HiveTvState.message(), 255);
            this.page.publish();
        }

        // Tokens are compared by identity. A null palette is ignored and the previous one kept,
        // and new tokens are also stored in HiveTvState for later dialogs.
        if (tk != null && tk != this.tokens) {
            this.tokens = tk;
            HiveTvState.tokens(tk);
            this.model.palette(tk);
            this.page.publish();
        }

        // Playback position in whole seconds, so 125999 ms gives 125. time reports whether the
        // clock changed, and a repaint is enough for it rather than a publish.
        final long s = positionMillis / 1000L;
        if (s != this.second) {
            this.second = s;
            // The clock repaints only on the listen page, which shows it.
            if (this.model.time(positionMillis, np.durationMillis()) && "listen".equals(this.model.getPage())) {
                this.page.repaint();
            }
        }

    }

    /**
     * The last built news posts, reused while the source list instance and language stay the same.
     */
    private List<StationTvModel.News> posts = List.of();
    /**
     * The account, vote server and saved name that nameShown was computed from; they start null,
     * so the first name() call always computes.
     */
    private String nameAccount;
    private String nameServer;
    private String nameSaved;

    /** Builds the news posts and the top-40 rows into the model. */
    private void lists(final HiveLists l, final boolean showArt) {
        final String language = SubtitleLanguage.gameLanguage();
        // Dates are formatted in the game language, so a language change rebuilds the posts even
        // when the news list is the same.
        if (l.news() != this.newsFrom || !language.equals(this.newsIn)) {
            this.newsFrom = l.news();
            this.newsIn = language;
            this.posts = news(l.news());
        }
        // The posts go into the model on every lists call, with the current news index.
        this.model.news(this.posts, this.newsIndex);
        final List<StationTvModel.Row> rows = new ArrayList<>();
        final List<HiveLists.Top40> top = l.top40();
        for (int i = 0; i < top.size(); i++) {
            final HiveLists.Top40 t = top.get(i);
            // Only the first three rows carry art.
            final String art = i < LISTEN_TOP ? tileHeld(t.art(), showArt) : "";
            // The chart place becomes the row's label text.
            rows.add(new StationTvModel.Row(Integer.toString(t.place()), t.title(), t.artist(), art));
        }
        this.model.top40(rows);
    }

    private static List<StationTvModel.News> news(final List<HiveLists.News> news) {
        final List<StationTvModel.News> out = new ArrayList<>();
        for (final HiveLists.News n : news) {
            // The preview comes from the cleaned content and the lines from the raw content; the
            // first link is also taken from the raw content.
            final HiveNewsText.Preview preview = HiveNewsText.previewOf(HiveNewsText.clean(n.content()));
            final List<StationTvModel.Line> lines = new ArrayList<>();
            for (final HiveNewsText.Block b : HiveNewsText.parse(n.content())) {
                // A heading becomes "h" plus its level, so level 2 gives "h2". Bullets become "li"
                // and everything else "p".
                final String kind = switch (b.kind()) {
                    case HEADING -> "h" + b.level();
                    case BULLET -> "li";
                    default -> "p";
                };
                // Bullet lines get a bullet character and two spaces in front of their plain text.
                final String bullet = b.kind() == HiveNewsText.Kind.BULLET ? "\u2022  " : "";
                lines.add(new StationTvModel.Line(kind, bullet + b.plain()));
            }
            // No author picture: the author's initial stands in for it.
            final String avatar = "";
            // A missing or zero time gives an empty date; otherwise the date is formatted in the
            // system time zone with the game-language locale.
            final String date = n.timeMillis() <= 0 ? ""
                    : HiveLocale.newsDate(n.timeMillis(), ZoneId.systemDefault(),
                    HiveLocale.forGameLanguage(SubtitleLanguage.gameLanguage()));
            out.add(new StationTvModel.News(n.author(), StationTvModel.initial(n.author()), avatar,
                    date, preview.title(), preview.body(), HiveNewsText.firstLink(n.content()), lines));
        }
        return out;
    }

    /** How many recent votes have their art held. */
    private static int youHeld(final boolean showArt) {
        // Counted the same way the you page builds its art, so a change in the count means the
        // recent votes would show different art.
        int n = 0;
        for (final StationTvModel.Vote v : StationVotes.recent()) {
            if (!held(v.art(), showArt).isEmpty()) {
                n++;
            }
        }
        return n;
    }

    private static int listenHeld(final HiveLists l, final boolean showArt) {
        // The count is 0 while art is off, so turning art off cannot itself trigger an arrival
        // rebuild.
        return showArt ? HivePictures.tilesShown(l.top40(), LISTEN_TOP, ArtworkCache::holds) : 0;
    }

    /** The art name a top-40 tile shows, or empty when none is held. */
    private static String tileHeld(final String url, final boolean showArt) {
        // HivePictures decides what is shown for the URL using cache membership. An empty answer,
        // or art switched off, gives an empty art name.
        final String shown = showArt ? HivePictures.shown(url, ArtworkCache::holds) : "";
        return shown.isEmpty() ? "" : StationTvModel.artName(shown);
    }

    /** The art name for a picture once it is in the cache, else empty. */
    private static String held(final String art, final boolean showArt) {
        // Needs the picture actually fetched, via get, rather than only known to the cache.
        return showArt && art != null && !art.isEmpty() && ArtworkCache.get(art) != null
                ? StationTvModel.artName(art) : "";
    }

    /** A send button's label: sending, ready, or the wait left as minutes and seconds. */
    private static String send(final HiveRequests.Kind kind, final long now) {
        final String form = kind == HiveRequests.Kind.SHOUTOUT ? "shoutout" : "request";
        // A send in flight takes priority over any wait.
        if (HiveRequests.sending(kind, now)) {
            return t("requests.sending");
        }
        final long wait = HiveRequests.waitMillis(kind, now);
        if (wait <= 0) {
            return t(form + ".send");
        }
        // Rounds the wait up to whole seconds, so 61001 ms shows "1:02" and 1 ms shows "0:01";
        // "0:00" never appears while waiting.
        final long s = (wait + 999L) / 1000L;
        return Component.translatable("gui.soundstage.hive." + form + ".next_in",
                String.format(Locale.ROOT, "%d:%02d", s / 60L, s % 60L)).getString();
    }

    private static boolean busy(final HiveRequests.Kind kind, final long now) {
        // A send button counts as busy while sending or while any wait is left.
        return HiveRequests.sending(kind, now) || HiveRequests.waitMillis(kind, now) > 0L;
    }

    /** Builds the you page: the vote name, the counts and the recent votes. */
    private void you(final boolean showArt) {
        final List<StationTvModel.Vote> recent = new ArrayList<>();
        // Each recent vote is copied with an art name only once its picture is in the cache;
        // otherwise the art is empty and the row shows its icon.
        for (final StationTvModel.Vote v : StationVotes.recent()) {
            final String a = showArt && !v.art().isEmpty() && ArtworkCache.get(v.art()) != null
                    ? StationTvModel.artName(v.art()) : "";
            recent.add(new StationTvModel.Vote(v.title(), v.artist(), a, v.icon()));
        }
        this.model.you(name(), !StationVotes.voteServer().isEmpty(), SoundstageAppearance.stationMatchArtwork(),
                StationVotes.choons(), StationVotes.poons(), recent);
    }

    /** The name votes go in as, cached until the account, server or saved name changes. */
    private String nameShown = "";

    private String name() {
        final Minecraft mc = Minecraft.getInstance();
        // The account name is empty while there is no player.
        final String account = mc.player == null ? "" : mc.player.getScoreboardName();
        final String server = StationVotes.voteServer();
        final String saved = SoundstageAppearance.stationVoteName();
        // Returns the cached name while none of the three inputs changed, so VoteRequest is not
        // asked again each update.
        if (account.equals(this.nameAccount) && server.equals(this.nameServer) && saved.equals(this.nameSaved)) {
            return this.nameShown;
        }
        this.nameAccount = account;
        this.nameServer = server;
        this.nameSaved = saved;
        final String chosen = VoteRequest.name(saved);
        // On a vote server the account name is attributed to it; otherwise the saved
        // name, falling back to the account name.
        this.nameShown = !server.isEmpty() ? VoteRequest.attributed(account, server)
                : (chosen.isEmpty() ? VoteRequest.name(account) : chosen);
        return this.nameShown;
    }

    /**
     * Resizes the page to the card and, when a new compose is shown, does the pending
     * scroll work and republishes the boxes. Returns whether a new compose was shown.
     */
    public boolean draw(final int cardWidth, final int cardHeight) {
        // A closed page neither resizes nor counts a composite.
        if (this.page.view().closed()) {
            return false;
        }
        if (cardWidth != this.width || cardHeight != this.height) {
            this.width = cardWidth;
            this.height = cardHeight;
            // The logical size is the card size divided by the scale, drawn at that scale, so the
            // texture matches the card in pixels.
            this.page.view().resize(this.width / scale(), this.height / scale(), scale());
            // A resize clears drawnOnce until the next new composite is handled.
            this.drawnOnce = false;
        }
        // Reports the on-screen area in card pixels to the surface.
        this.page.seen((float) this.width * this.height);
        final long c = this.page.composites();
        // An unchanged composite counter means nothing new was drawn. A composite seen while no
        // page scrolls is not recorded, so it is tried again on the next draw.
        if (c == this.composed || !onShow()) {
            return false;
        }
        this.composed = c;
        final long shown = shownVersion();
        // The strict comparison skips the version that was shown when the request was made, so the
        // scroll runs on a layout that already has the new page.
        if (this.listenAfter >= 0 && shown > this.listenAfter) {
            for (final String id : LISTEN_SCROLLED) {
                toTop(id);
            }
            // Done once the listen page has laid out, or after 30 tries.
            if (this.page.view().elementBox("now") != null || ++this.listenTries > 30) {
                this.listenAfter = -1;
            }
        }
        if (this.scheduleAfter >= 0 && shown > this.scheduleAfter
                && (agendaAtFirst() || ++this.scheduleTries > 30)) {
            this.scheduleAfter = -1;
        }
        this.drawnOnce = true;
        final Map<String, int[]> now = new HashMap<>();
        final float k = scale();
        for (final String id : BOXES) {
            final ElementBox b = this.page.view().elementBox(id);
            // Only boxes shown where they are laid out are published.
            if (b != null && b.equals(this.page.view().shownBox(id))) {
                // Scales logical boxes to texture pixels as left, top, right, bottom. For example,
                // x 10, y 20, width 100, height 30 at scale 2 gives 20, 40, 220, 100.
                now.put(id, new int[] {
                        Math.round(b.x() * k), Math.round(b.y() * k),
                        Math.round((b.x() + b.width()) * k), Math.round((b.y() + b.height()) * k)});
            }
        }
        // The published map is replaced only when its contents change, so readers keep the same
        // instance while the boxes stay put.
        if (this.boxes == null || !same(now, this.boxes)) {
            this.boxes = now;
        }
        return true;
    }

    /**
     * Compares the arrays by content. A key missing from b yields null there, which never equals a
     * present array.
     */
    private static boolean same(final Map<String, int[]> a, final Map<String, int[]> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (final Map.Entry<String, int[]> e : a.entrySet()) {
            if (!Arrays.equals(e.getValue(), b.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scrolls the agenda's first current row to the top; false while that row has not
     * been laid out yet.
     */
    private boolean agendaAtFirst() {
        // A negative first-current index falls back to row 0.
        final String row = "agenda-row-" + Math.max(0, this.model.getLists().firstCurrent());
        if (this.page.view().elementBox(row) == null) {
            return false;
        }
        // Scrolls without animation, so the agenda shows the row at its top on the very next
        // compose.
        this.page.view().scrollIntoView(row, AT_TOP);
        return true;
    }

    /** Whether a compose has been drawn since the page was made or last resized. */
    public boolean drawn() {
        return this.drawnOnce;
    }

    /** Stops listening for artwork and closes the page. */
    public void release() {
        // The listener is stopped before the surface closes, so no arrival flags this page after
        // release.
        this.stopArrivals.run();
        this.page.close();
    }
}
