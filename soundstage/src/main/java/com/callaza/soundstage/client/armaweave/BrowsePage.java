/*
 * Lets a client browse the media that one receiver block can reach. load registers the page in a
 * shared list and sends a browse request, and the static reply routes the server's answer back to
 * build a Browser over an optional local folder source and the server's libraries. Library sources
 * fetch pages through ask, which numbers each request, keeps a future for it and sends it; the
 * static page completes that future when the answer comes in. tickArt, run periodically, fails
 * requests past the deadline and trims kept artwork to what is on show. release must be called
 * when the page closes, or it keeps receiving replies; browser actions go to the server as speaker
 * control packets through Sink.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.client.armaweave.browse.Browser;
import com.callaza.soundstage.client.armaweave.browse.MediaSource;
import com.callaza.soundstage.core.video.MediaListing;
import com.callaza.soundstage.hive365.StationsLibrary;
import com.callaza.soundstage.network.LibraryBrowseC2SPacket;
import com.callaza.soundstage.network.LibraryPageS2CPacket;
import com.callaza.soundstage.network.MediaBrowseReplyS2CPacket;
import com.callaza.soundstage.network.MediaBrowseRequestC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Client side of media browsing at one receiver: builds a {@link Browser} from
 *  the folder and library tabs the server reports, asks the server for library
 *  pages, and keeps the artwork that is on show. A library request that gets
 *  no answer in time fails. */
public final class BrowsePage {
    /** Every open page, so replies from the server can be routed to it. */
    private static final List<BrowsePage> OPEN = new ArrayList<>();
    /** Request numbers shared by all pages, so an answer finds the one page
     *  waiting on it. */
    private static int request;

    /**
     * Sends every packet for this page and supplies its translated text.
     */
    private final PageWorld game;
    /**
     * Matched against the position in browse replies, and turned into a block position for every
     * outgoing packet.
     */
    private final PagePos receiver;
    /**
     * Non-null only between load and the first reply; reply picks pages by this, so a page is
     * answered at most once.
     */
    private BiConsumer<Browser, Consumer<Shown>> waitingReady;
    /**
     * Null when the server reported the folder disabled, and after release; folderProblem and
     * folderHint then report nothing.
     */
    private Folder folder;
    /**
     * Null until the reply arrives and again after release, which sweep and onFolder check.
     */
    private Browser browser;
    /** The library pages being waited for, by request number. */
    private final Map<Integer, CompletableFuture<MediaSource.Page>> pages = new HashMap<>();
    /** The newest request for each library key; asking again drops the older
     *  one. */
    private final Map<String, Integer> asked = new HashMap<>();
    /** How long a library request may go unanswered. */
    static final long ANSWER_NANOS = 20000000000L;
    /** When each open request was put, for the deadline. */
    private final Map<Integer, Long> askedAt = new HashMap<>();
    /** What to say when a request runs out, by request number. */
    private final Map<Integer, String> silence = new HashMap<>();
    /**
     * Turns art references into sources, keeps the set sweep asks for and reports artwork that
     * arrived.
     */
    private final BrowseArt art = new BrowseArt();
    /** The rows and the entries the artwork was last swept for, so the sweep
     *  only runs when they change. */
    private List<?> keptFor;
    /**
     * Compared by identity, so a new list with the same contents still triggers a sweep.
     */
    private List<?> foundFor;
    /**
     * Empty until showing is called, so sweep then only counts the browser's rows and tabs.
     */
    private Supplier<List<MediaSource.Entry>> found = List::of;
    private final QueuedMarks marks;

    /**
     * Private: only load builds pages, so every page is in OPEN until release.
     */
    private BrowsePage(final PageWorld game, final PagePos receiver, final QueuedMarks marks,
                       final BiConsumer<Browser, Consumer<Shown>> ready) {
        this.marks = marks;
        this.game = game;
        this.receiver = receiver;
        this.waitingReady = ready;
    }

    /** Opens a page for the receiver and asks the server what can be browsed
     *  there; {@code ready} is called once the answer arrives. */
    public static BrowsePage load(final PageWorld game, final PagePos receiver,
            final QueuedMarks marks, final BiConsumer<Browser, Consumer<Shown>> ready) {
        final BrowsePage page = new BrowsePage(game, receiver, marks, ready);
        // Registered before the request goes out, so the reply can be routed to this page.
        OPEN.add(page);
        game.send(new MediaBrowseRequestC2SPacket(PageGame.block(receiver)));
        return page;
    }

    /** Hands the server's browse answer to the first page still waiting at
     *  that receiver. */
    public static void reply(final MediaBrowseReplyS2CPacket packet) {
        final PagePos pos = PageGame.page(packet.pos);
        // The first matching page wins, so with two pages waiting at one receiver the answers are
        // handed out in opening order.
        for (final BrowsePage page : OPEN) {
            if (page.waitingReady != null && page.receiver.equals(pos)) {
                page.replied(packet);
                return;
            }
        }
    }

    /** Hands a library page from the server to the page that asked for it. */
    public static void page(final LibraryPageS2CPacket packet) {
        // Request numbers come from one static counter, so at most one page holds a given number;
        // answers for replaced, expired or released requests find no owner and are ignored.
        for (final BrowsePage page : OPEN) {
            final CompletableFuture<MediaSource.Page> future = page.pages.remove(packet.request);
            if (future != null) {
                page.answered(packet, future);
                return;
            }
        }
    }

    /** Expires late requests, updates the kept artwork of every open page and
     *  returns the artwork that arrived. */
    static Set<String> tickArt() {
        // A linked set keeps arrival order and drops artwork reported by more than one page.
        final Set<String> arrived = new LinkedHashSet<>();
        // One timestamp serves every page on this tick.
        final long now = System.nanoTime();
        for (final BrowsePage page : OPEN) {
            // Expiry runs first, then sweep settles what is kept, then tick collects what arrived.
            page.expire(now);
            page.sweep();
            page.art.tick(arrived);
        }
        return arrived;
    }

    /** Builds the browser from the server's tabs and hands it to the waiting
     *  caller. */
    private void replied(final MediaBrowseReplyS2CPacket packet) {
        // Cleared before the browser is built, so reply no longer counts this page as waiting.
        final BiConsumer<Browser, Consumer<Shown>> ready = waitingReady;
        waitingReady = null;
        final List<MediaSource> sources = new ArrayList<>();
        // The folder tab, when enabled, comes before the libraries, which keep the server's order.
        folder = packet.folderEnabled ? new Folder(packet.names, packet.folderUnreadable) : null;
        if (folder != null) sources.add(folder);
        for (final MediaBrowseReplyS2CPacket.Tab tab : packet.libraries) sources.add(new Library(tab));
        final Sink sink = new Sink();
        browser = new Browser(sink, sources);
        // The caller attaches a view later through this callback; the sink gets the view before
        // connect so entry menus can open in it.
        ready.accept(browser, view -> {
            sink.view = view;
            browser.connect(view, List.of());
        });
    }

    /** Completes the waiting request with the library page, or fails it with
     *  the server's notice. */
    private void answered(final LibraryPageS2CPacket packet, final CompletableFuture<MediaSource.Page> future) {
        // A failed flag or any non-zero status fails the request, with the server's notice if it
        // is non-blank, else the generic no-answer text.
        if (packet.failed || packet.status != 0) {
            future.completeExceptionally(new IllegalStateException(
                    packet.notice != null && !packet.notice.isBlank() ? game.decoded(packet.notice)
                            : game.text("gui.soundstage.page.browse.no_answer")));
            return;
        }
        final List<MediaSource.Entry> entries = new ArrayList<>();
        for (final var row : packet.rows) {
            // Whole seconds, truncated: 125900 ms gives 125, and zero or negative values, -2
            // included, give 0.
            final int seconds = row.durationMillis() <= 0 ? 0 : (int) (row.durationMillis() / 1000);
            // a duration of -2 marks the entry's special flag
            entries.add(new MediaSource.Entry(row.id(), row.folder(), row.title(), row.subtitle(),
                    seconds, row.durationMillis() == -2L, art.src(row.art()),
                    row.description()));
        }
        // The total comes from the server, not from the number of rows in this page.
        future.complete(new MediaSource.Page(packet.title, entries, packet.total));
    }

    /** Fails the requests that ran out of time and forgets the answered ones. */
    void expire(final long now) {
        // Skips the walk when nothing is waiting.
        if (askedAt.isEmpty()) return;
        for (final var it = askedAt.entrySet().iterator(); it.hasNext();) {
            final var entry = it.next();
            final CompletableFuture<MediaSource.Page> waiting = pages.get(entry.getKey());
            // No future means the request was answered, replaced or released; only its deadline
            // and message are left to drop.
            if (waiting == null) {
                it.remove();
                silence.remove(entry.getKey());
                continue;
            }
            // Strictly more than the limit expires: a request exactly 20 seconds old survives this
            // tick.
            if (now - entry.getValue() <= ANSWER_NANOS) continue;
            it.remove();
            pages.remove(entry.getKey());
            // The message key was chosen in ask by library key.
            final String line = game.text(silence.remove(entry.getKey()));
            waiting.completeExceptionally(new IllegalStateException(line));
        }
    }

    /** Further entries whose artwork is on show besides the browser's rows. */
    void showing(final Supplier<List<MediaSource.Entry>> found) {
        // Read on every sweep; a change in the returned list's identity triggers a new sweep.
        this.found = found;
    }

    /** Asks the server for a page of a library and answers when it lands. */
    CompletableFuture<MediaSource.Page> ask(final String key, final String path, final String query, final int offset) {
        // Pre-increment from the shared counter, so the first request is 1.
        final int id = ++request;
        final CompletableFuture<MediaSource.Page> future = new CompletableFuture<>();
        final Integer older = asked.put(key, id);
        // The older future is left uncompleted; expire later drops its deadline entry because its
        // number is gone from pages.
        if (older != null) pages.remove(older); // a newer request replaces the older one
        pages.put(id, future);
        askedAt.put(id, System.nanoTime());
        // Searches get a results-specific timeout message.
        silence.put(id, key.equals("soundstage:search")
                ? "gui.soundstage.page.results.no_answer" : "gui.soundstage.page.browse.no_answer");
        // Nulls are sent as empty strings, and the offset is clamped to 0..100000: -5 sends 0,
        // 250000 sends 100000.
        game.send(new LibraryBrowseC2SPacket(PageGame.block(receiver), id, key, path == null ? "" : path,
                query == null ? "" : query, Math.max(0, Math.min(offset, 100_000))));
        return future;
    }

    /** Keeps only the artwork of the rows, tabs and entries on show; runs only
     *  when those lists change. */
    private void sweep() {
        // No rows while there is no browser.
        final List<?> rows = browser == null ? null : browser.getRows();
        final List<MediaSource.Entry> results = found.get();
        // Identity comparison: skips the sweep when both lists are the same objects as last time.
        if (rows == keptFor && results == foundFor) return;
        keptFor = rows;
        foundFor = results;
        // A set, so art shared by several rows is kept once.
        final Set<String> shown = new LinkedHashSet<>();
        if (browser != null) {
            for (final Browser.Row row : browser.getRows()) {
                if (row.getArt() != null) shown.add(row.getArt());
            }
            for (final Browser.Tab tab : browser.getTabs()) {
                if (tab.icon() != null) shown.add(tab.icon());
            }
        }
        for (final MediaSource.Entry entry : results) {
            if (entry.art() != null) shown.add(entry.art());
        }
        art.keep(shown);
    }

    /** Closes the page and frees its requests and artwork. */
    public void release() {
        // Removed first so no later reply is routed here; clearing pages leaves expire to drop the
        // deadlines.
        OPEN.remove(this);
        waitingReady = null;
        pages.clear();
        folder = null;
        browser = null;
        art.release();
        if (OPEN.isEmpty()) {
            // the last page to close sends an empty browse request
            game.send(new LibraryBrowseC2SPacket(PageGame.block(receiver), ++request, "", "", "", 0));
        }
    }

    /** On the folder tab, the notice that the folder can't be read; otherwise
     *  empty. */
    public String folderProblem() {
        // onFolder ensures folder is non-null here.
        return onFolder() && folder.unreadable() ? game.text("gui.soundstage.browse.folder_unreadable") : "";
    }

    /** On the folder tab, a hint on where to put media when the folder is
     *  unreadable or shows nothing without a search; otherwise empty. */
    public String folderHint() {
        if (!onFolder()) return "";
        // An unreadable folder, or a finished listing with no rows and a blank query; a search
        // that matches nothing gives no hint.
        final boolean nothing = folder.unreadable()
                || (browser.getRows().isEmpty() && !browser.isLoading() && browser.query.isBlank());
        return nothing ? game.text("gui.soundstage.browse.folder_where") : "";
    }

    /** Whether the active tab is the folder's. */
    private boolean onFolder() {
        // No folder or no browser means no folder tab can be active.
        if (folder == null || browser == null) return false;
        for (final Browser.Tab tab : browser.getTabs()) {
            // Matched by display name, so a library tab titled the same as the folder also counts.
            if (tab.active() && tab.name().equals(folder.name())) return true;
        }
        return false;
    }

    /** The server's media folder, browsed from the file names it sent. */
    private final class Folder implements MediaSource {
        /**
         * File names as the server sent them; searching filters them locally.
         */
        private final List<String> names;
        private final boolean unreadable;

        Folder(final List<String> names, final boolean unreadable) {
            this.names = names;
            this.unreadable = unreadable;
        }

        boolean unreadable() { return unreadable; }

        @Override public String name() { return game.text("gui.soundstage.page.browse.media_folder"); }
        @Override public String icon() { return "icon:folder"; }

        @Override
        public CompletableFuture<Page> browse(final String path, final String query, final int offset, final int limit) {
            // A null query is treated as empty.
            final List<String> matching = MediaListing.filter(names, query == null ? "" : query);
            final List<Entry> entries = new ArrayList<>();
            // The end is capped at the match count: 120 matches, offset 100, limit 50 gives
            // indexes 100 to 119, and an offset past the end gives no entries.
            for (int i = offset; i < Math.min(matching.size(), offset + limit); i++) {
                final String name = matching.get(i);
                // The id carries a media: prefix and the entry has no art, subtitle or duration.
                entries.add(new Entry("media:" + name, false, name, "", 0, false, null, ""));
            }
            // Completed at once with no network traffic; the total is the number of matches.
            return CompletableFuture.completedFuture(new Page(name(), entries, matching.size()));
        }
    }

    /** A library on the server, browsed page by page over the network. */
    private final class Library implements MediaSource {
        private final MediaBrowseReplyS2CPacket.Tab tab;

        Library(final MediaBrowseReplyS2CPacket.Tab tab) { this.tab = tab; }

        @Override public String name() {
            // The stations library gets a translated name; other tabs use the server's title.
            return tab.key().equals("soundstage:stations")
                    ? game.text("gui.soundstage.library.stations") : tab.title();
        }
        /**
         * Resolved through the page's artwork so it can be kept and swept.
         */
        @Override public String icon() { return art.src(tab.icon()); }
        @Override public String notice() { return tab.notice(); }
        @Override public SearchReach searchReach() {
            // Plex and Subsonic search the whole source; other tabs their folder.
            final String kind = tab.key();
            // Chosen by the suffix of the library key.
            return kind.endsWith(":plex") || kind.endsWith(":subsonic") ? SearchReach.SOURCE : SearchReach.FOLDER;
        }
        @Override public int pageSize() { return 50; }

        // Stations that take the speaker over are not queued.
        @Override public boolean queues(final Entry entry) {
            // Looks the entry up by library key and entry id.
            return !StationsLibrary.takesOver(tab.key() + ":" + entry.id());
        }
        @Override
        public CompletableFuture<Page> browse(final String path, final String query, final int offset, final int limit) {
            // Only the offset reaches the server; the limit is not sent.
            return ask(tab.key(), path, query, offset);
        }
    }

    /** The browser's actions, sent to the server as speaker controls. */
    private final class Sink implements Browser.Sink {
        /** The view the browser is shown in, for the entry menu. */
        private Shown view;
        /**
         * This page's own marks, checked by queued and updated by enqueue.
         */
        private final QueuedMarks.Marks mine = marks.list();

        @Override public void menu(final MediaSource source, final MediaSource.Entry entry) {
            // view is null until the browser has been connected through the ready callback.
            PageMenus.open(view, "entry-menu.html", new PageMenus.EntryMenu(this, source, entry));
        }

        private String identifier(final MediaSource source, final MediaSource.Entry entry) {
            // Library entries are named by tab key and entry id; folder entries by their id alone.
            return source instanceof final Library library ? library.tab.key() + ":" + entry.id() : entry.id();
        }

        @Override public boolean queued(final MediaSource source, final MediaSource.Entry entry) {
            return mine.has(identifier(source, entry));
        }
        /**
         * The version lets the browser notice changes to marks.
         */
        @Override public int marks() { return marks.version(); }

        /**
         * Placement 0 enqueues, 1 plays next and 2 plays now.
         */
        private void queue(final MediaSource source, final MediaSource.Entry entry, final int placement, final long request) {
            game.send(new SpeakerControlC2SPacket(PageGame.block(receiver), SpeakerControlC2SPacket.Action.QUEUE,
                    identifier(source, entry), placement, request));
        }
        @Override public void enqueue(final MediaSource source, final MediaSource.Entry entry) {
            // Only enqueue sends a request value, taken from marks.queued; play now and play next
            // send 0.
            queue(source, entry, 0, marks.queued(mine, identifier(source, entry)));
        }
        @Override public void playNow(final MediaSource source, final MediaSource.Entry entry) {
            queue(source, entry, 2, 0);
        }
        @Override public void playNext(final MediaSource source, final MediaSource.Entry entry) {
            queue(source, entry, 1, 0);
        }
    }
}
