/*
 * Shows one media search or playlist as a list page over a receiver. find checks the text with
 * listed, clears old marks, and works out path, words and heading. It then builds a Browser over
 * one Found source, whose pages come from the BrowsePage session, and presents search.html through
 * the host. Row actions send queue packets. enqueue and addAll first record a mark in the shared
 * QueuedMarks under a request id, and getRows shows those marks. A refusal undoes the mark through
 * that id, and closing the page clears them.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.audio.media.SearchLibrary;
import com.callaza.soundstage.client.armaweave.browse.Browser;
import com.callaza.soundstage.client.armaweave.browse.MediaSource;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armaweave.bind.UiAction;
import dev.calbevel.armaweave.bind.UiWritable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The listed results of a media search or a playlist, as a page over the
 * receiver ({@code search.html}). Rows can be queued one at a time or all at
 * once; queued rows read as added until the server refuses them or the page
 * closes.
 */
public final class SearchResults implements Browser.Sink {
    /** One result, as the list and its menu both render it. */
    public record ResultRow(int index, String title, String subtitle, String art,
                            String length, MediaSource.Entry entry, boolean queued) {}

    private final PageWorld game;
    private final PagePos receiver;
    private final Consumer<Object> send;
    private final BooleanSupplier mayEdit;

    /** The browse page whose lookups answer this list. */
    private final Supplier<BrowsePage> session;

    /** The host the results page opens in — in world or a window. */
    private final Supplier<PageHost> host;

    /** The open results page, or null. */
    private Shown shown;
    /**
     * Null until the first find. getCount, getAddedText and getRows use it without a null check,
     * so they need a prior find.
     */
    private Browser list;
    /**
     * The rows list that entriesFor was last built from, compared by identity.
     */
    private List<Browser.Row> rowsFor;
    private List<MediaSource.Entry> entriesFor = List.of();
    /**
     * The search prefix, or the whole listable text for a playlist.
     */
    private String path = "";
    private String words = "";
    private String heading = "";
    private final QueuedMarks marks;

    /** This list's own added marks. */
    private final QueuedMarks.Marks mine;
    private String sourceLabel = "";
    /** The staged query shown in the box. */
    private String draft = "";
    /** The shown rows and marks version {@link #rows} was built from. */
    private List<Browser.ShownRow> marksFor;
    /**
     * -1 never equals the starting version 0, and marksFor starts null, so the first getRows
     * always builds.
     */
    private int marksBuilt = -1;
    private List<ResultRow> rows = List.of();

    SearchResults(PageWorld game, PagePos receiver, Consumer<Object> send,
                  BooleanSupplier mayEdit, Supplier<BrowsePage> session,
                  Supplier<PageHost> host, QueuedMarks marks) {
        this.marks = marks;
        this.mine = marks.list();
        this.game = game;
        this.receiver = receiver;
        this.send = send;
        this.mayEdit = mayEdit;
        this.session = session;
        this.host = host;
    }

    /** The source prefix or listable text that {@code sent} opens, or null. */
    static String listed(String sent) {
        // A search prefix at the start of the text picks the source.
        for (String search : SearchLibrary.SEARCHES) {
            // The first matching prefix decides. If the rest gives no identifier, the result is
            // null and no other prefix is tried.
            if (!sent.startsWith(search)) continue;
            return SearchLibrary.identifier(search, sent.substring(search.length())) != null
                    ? search : null;
        }
        // Otherwise the whole text must name something listable on its own.
        return sent.length() <= 256 && SearchLibrary.identifier(sent, "") != null
                ? sent : null;
    }

    /**
     * Open a listing for {@code sent} in the host, replacing one already shown.
     *
     * @return false when the text is not something we can browse.
     */
    boolean find(String sent, String sourceLabel) {
        String at = listed(sent);
        if (at == null) return false;
        // A shown page is backed out of before the new one is presented. Marks are cleared even
        // when no page was open, so a new listing starts with nothing added.
        if (shown != null) host.get().leave(null);
        clearMarks();
        path = at;
        this.sourceLabel = sourceLabel;
        // If sent is the prefix followed by "  rain", words is "rain". If sent is a whole listable
        // text, at equals sent and words is empty, which makes this a playlist.
        words = at.equals(sent) ? "" : sent.substring(at.length()).strip();
        heading = words.isEmpty()
                ? game.text("gui.soundstage.page.results.playlist")
                : game.text("gui.soundstage.page.results.search", sourceLabel, words);
        draft = words;
        // One tab presents the source.
        Found source = new Found(path, words);
        list = new Browser(this, List.of(source));
        // The browser's async work runs through answers, so it is tied to the open page when there
        // is one.
        list.connect(answers, List.of());
        list.tab(source.name());
        // this::closed runs when the page closes. Until then, shown marks the list as open.
        shown = PageHost.present(host.get(), heading, "search.html", this, this::closed);
        return true;
    }

    /** The page closed: forget it and what it marked. */
    private void closed() {
        // A null shown makes isOpen false and entries empty.
        shown = null;
        clearMarks();
    }

    private void clearMarks() {
        marks.clear(mine);
    }

    /** Runs browse work through the open page, or completes it directly when
     *  nothing is shown, unwrapping the completion's cause. */
    private final Browser.Host answers = new Browser.Host() {
        // With a page open, the page's await handles the work. Otherwise the work completes
        // directly, and a CompletionException is unwrapped so done receives the underlying error.
        @Override public <T> void await(CompletableFuture<T> work, BiConsumer<T, Throwable> done) {
            if (shown != null) {
                shown.await(work, done);
                return;
            }
            work.whenComplete((value, error) -> done.accept(value,
                    error instanceof CompletionException c && c.getCause() != null ? c.getCause() : error));
        }
    };

    /** The single source of the list, named by the heading. A playlist takes
     *  its heading from the answer's title. */
    private final class Found implements MediaSource {
        private final String at;
        private final String query;

        Found(String at, String query) {
            this.at = at;
            this.query = query;
        }

        @Override public String name() { return heading; }

        /**
         * Each page request asks for 50 rows.
         */
        @Override public int pageSize() { return 50; }

        @Override public CompletableFuture<Page> browse(
                String folder, String pageToken, int offset, int count) {
            // Every page asks the session with the same fixed at and query and only a new offset.
            return session.get().ask(
                    "soundstage:search", at, query, offset).thenApply(page -> {
                        // For a playlist, a non-blank title from the answer becomes the heading
                        // that name and getHeading then return. A query keeps its own heading.
                        if (isPlaylist() && !page.title().isBlank())
                            heading = page.title();
                        return page;
                    });
        }
    }

    // ---- ArmaWeave binding --------------------------------------------------

    public boolean isOpen() { return shown != null; }

    public Browser getList() { return list; }

    public String getHeading() { return heading; }

    /** Whether this lists a playlist rather than a query's results. */
    public boolean isPlaylist() { return list != null && words.isEmpty(); }

    /** The staged query in the box. */
    public String getDraft() { return draft; }

    @UiWritable public void setDraft(String value) { this.draft = value; }

    /** Search the same source again for the staged query. */
    @UiAction public void searchAgain() {
        String next = draft.strip();
        // Playlists cannot be searched again, and a blank draft or missing edit rights does
        // nothing. Otherwise the stripped draft is put directly after the stored prefix and passed
        // to find.
        if (isPlaylist() || next.isEmpty() || !mayEdit.getAsBoolean()) return;
        find(path + next, sourceLabel);
    }

    /** Whether adding every row has been asked for and not refused. */
    public boolean isAllAdded() { return mine.all(); }

    /**
     * The list's count; a query's item count is reworded as a results count.
     */
    public Browser.Count getCount() {
        Browser.Count count = list.getCount();
        // Only the two item-count keys of a query are reworded; every other count, and every
        // playlist count, is returned as it is.
        if (isPlaylist() || !("gui.soundstage.browse.items".equals(count.key())
                || "gui.soundstage.page.browse.one_item".equals(count.key())))
            return count;
        // For example, a count with shown 1 becomes count_one with 1 as both numbers; any other
        // shown value uses count_many.
        String key = count.shown() == 1
                ? "gui.soundstage.page.results.count_one"
                : "gui.soundstage.page.results.count_many";
        return new Browser.Count(key, count.shown(), count.shown());
    }

    /** "Added all" text from the list's total count. */
    public String getAddedText() {
        return game.text("gui.soundstage.page.results.added_all", list.getCount().total());
    }

    /** The shown rows with their added state, rebuilt only when the shown rows
     *  or the marks change. */
    public List<ResultRow> getRows() {
        List<Browser.ShownRow> source = list.getShown();
        // Both the shown list's identity and the marks version must match for the cached rows to
        // be reused.
        if (marksFor != source || marksBuilt != marks.version()) {
            marksFor = source;
            marksBuilt = marks.version();
            List<ResultRow> built = new ArrayList<>(source.size());
            for (Browser.ShownRow row : source) {
                built.add(new ResultRow(row.index(), row.title(), row.subtitle(), row.art(), row.length(),
                        row.entry(), mine.has(row.entry().id())));
            }
            rows = StableList.frozen(built);
        }
        return rows;
    }

    /** Add-all and the per-row menu both answer to it. */
    public boolean isEditable() { return mayEdit.getAsBoolean(); }

    /** Loaded without error and found nothing. Drives the empty message. */
    public boolean isEmpty() {
        // Returns false while no list exists, while loading, or after an error.
        return list != null && !list.isLoading() && list.getError().isEmpty() && list.getRows().isEmpty();
    }
    public String getEmptyText() {
        return game.text(isPlaylist()
                ? "gui.soundstage.page.results.empty_playlist"
                : "gui.soundstage.page.results.nothing");
    }

    /** The loaded entries in order, cached against the rows list they came
     *  from; empty while nothing is shown. */
    List<MediaSource.Entry> entries() {
        // Empty whenever the page is closed, even if a list exists.
        if (list == null || shown == null) return List.of();
        // Rebuilt only when the browser hands back a different rows list.
        if (rowsFor != list.getRows()) {
            rowsFor = list.getRows();
            List<MediaSource.Entry> entries = new ArrayList<>(rowsFor.size());
            for (Browser.Row row : rowsFor) entries.add(row.entry());
            entriesFor = entries;
        }
        return entriesFor;
    }

    @UiAction public void close() {
        // shown is cleared here without waiting for closed; marks are cleared only through closed.
        if (shown != null) host.get().leave(null);
        shown = null;
    }

    /** Queue everything: a playlist by its path, a query's results in one
     *  request. The marks read as all added until the server refuses. */
    @UiAction public void addAll() {
        // When add-all is already marked, or editing is not allowed, no mark is made and no
        // request is sent.
        if (mine.all() || !mayEdit.getAsBoolean()) return;
        // The mark is recorded before the send, so every row reads as added at once.
        long request = marks.queuedAll(mine);
        if (isPlaylist()) {
            // A playlist is queued by its path, with placement 0 and the tracked request id.
            place(path, 0, request);
            return;
        }
        // A query's results are queued in one QUEUE_FOUND request built from the path and words.
        send.accept(new SpeakerControlC2SPacket(PageGame.block(receiver),
                SpeakerControlC2SPacket.Action.QUEUE_FOUND,
                SearchLibrary.identifier(path, words), 0, request));
    }

    /** One result's menu. */
    @Override public void menu(MediaSource source, MediaSource.Entry entry) {
        // The menu needs an open page to open over.
        if (shown == null || !mayEdit.getAsBoolean()) return;
        // Opened over the results, so backing out of the menu returns to the list.
        PageMenus.open(shown, "entry-menu.html", new PageMenus.EntryMenu(this, source, entry));
    }

    /** Queue one result, marking it as added. */
    @Override public void enqueue(MediaSource source, MediaSource.Entry entry) {
        if (!mayEdit.getAsBoolean()) return;
        // marks.queued runs as an argument before place, so the mark and its request id exist
        // before the send.
        place(entry.id(), 0, marks.queued(mine, entry.id()));
    }

    /** A queue answer arrived: redraw the open page. */
    void answered() {
        if (shown != null) shown.refresh();
    }

    /** Play this result now and close the results. */
    @Override public void playNow(MediaSource source, MediaSource.Entry entry) {
        if (!mayEdit.getAsBoolean()) return;
        // Placement 2 here, 1 in playNext and 0 for queueing. Request 0 means no mark is tracked
        // for this send.
        place(entry.id(), 2, 0L);
        close();
    }

    /** Play this result next; the list stays. */
    @Override public void playNext(MediaSource source, MediaSource.Entry entry) {
        place(entry.id(), 1, 0L);
    }

    /** Sends one queue request for the receiver, when editing is allowed. */
    private void place(String identifier, int placement, long request) {
        // Every send path ends here, so this check covers playNext too.
        if (!mayEdit.getAsBoolean()) return;
        send.accept(new SpeakerControlC2SPacket(PageGame.block(receiver),
                SpeakerControlC2SPacket.Action.QUEUE, identifier, placement, request));
    }

}
