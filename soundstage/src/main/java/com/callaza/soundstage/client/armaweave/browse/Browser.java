/*
 * Keeps the browse state (active source, folder path, query and rows) and turns each bound action
 * into a change of that state followed by go() or load(). Loads fetch through the sources' browse
 * futures and route their callbacks through await, which hands them to the Host once connect has
 * run and blocks on join before that. Every load, timer and next-page fetch bumps request, and
 * callbacks drop results whose id is stale, so only the newest one writes rows. The getters derive
 * tabs, crumbs, counts and flattened rows from that state, and Sink receives the queue and play
 * choices.
 */
package com.callaza.soundstage.client.armaweave.browse;

import com.callaza.soundstage.client.armaweave.StableList;

import dev.calbevel.armaweave.bind.UiAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import lombok.Getter;

/**
 * Browsing model for the add-to-queue screen: a tab per source plus an "All"
 * tab, a breadcrumb line, a search box and a list of rows you walk into.
 * Everything a screen reads is plain data, and every action is a public
 * method the markup binds to.
 */
public final class Browser {
    /**
     * ALL serves as the All tab's name, the reset query and the root Level's id; the other
     * constants are localization keys handed to the host.
     */
    public static final String ALL = "";
    public static final String LOADING = "gui.soundstage.browse.loading";
    public static final String SHOWING = "gui.soundstage.page.browse.showing";
    public static final String ONE_ITEM = "gui.soundstage.page.browse.one_item";
    public static final String ITEMS = "gui.soundstage.browse.items";
    public static final String NO_ANSWER = "armaweave.browser.no_answer";

    public record Tab(String name, String icon, boolean active, boolean all) {}
    /**
     * One breadcrumb. depth is the path depth a click returns to: -1 is All,
     * 1 the service root, 2+ that many levels down.
     */
    public record Crumb(int depth, String title) {}
    /**
     * One listed entry. index doubles as the id the click actions take back
     * (open(idx), enqueue(idx)); mixed marks rows from the All search, whose
     * line names the source.
     */
    public record Row(int index, MediaSource source, MediaSource.Entry entry, boolean mixed) {
        /**
         * A mixed row from source "Radio" with subtitle "News" reads "Radio · News"; with no
         * subtitle it reads just "Radio".
         */
        public String getLine() {
            if (!mixed) return entry.subtitle();
            return entry.subtitle().isEmpty() ? source.name() : source.name() + " \u00b7 " + entry.subtitle();
        }

        public String getTitle() { return entry.title(); }
        public String getSubtitle() { return entry.subtitle(); }
        public String getArt() { return entry.art(); }
        public String getNotice() { return isLibrary() ? source.notice() : ""; }
        // A source's own root entry has no id.
        public boolean isLibrary() { return entry.id().isEmpty(); }
        public boolean isFolder() { return entry.folder(); }
        public boolean isQueues() { return source.queues(entry); }
        /**
         * Zero or negative seconds show no length at all.
         */
        public String getLength() { return entry.seconds() > 0 ? Browser.time(entry.seconds()) : ""; }
        public String getSourceName() { return source.name(); }
        // Placeholder art colour, keyed to the entry.
        public int getHue() { return Math.floorMod(entry.id().hashCode(), 360); }
    }
    /**
     * key is a localization key the host fills with shown and total, so every
     * language composes its own word order.
     */
    public record Count(String key, int shown, int total) {}

    /** A row flattened for the screen, plus whether the sink has it queued. */
    public record ShownRow(int index, String title, String line, String subtitle, String art, boolean library,
            String notice, boolean folder, String length, String sourceName, int hue, boolean queues,
            MediaSource.Entry entry, boolean queued) {
        /**
         * Reads every getter once, so the screen binds to stored values instead of recomputing
         * them per row.
         */
        static ShownRow of(Row r, boolean queued) {
            return new ShownRow(r.index(), r.getTitle(), r.getLine(), r.getSubtitle(), r.getArt(), r.isLibrary(),
                    r.getNotice(), r.isFolder(), r.getLength(), r.getSourceName(), r.getHue(), r.isQueues(), r.entry(),
                    queued);
        }
    }

    /**
     * One step of path: index 0 is the source root (the ALL id, titled with the source name), and
     * later entries are folder ids with their titles.
     */
    private record Level(String id, String title) {}

    private final Sink sink;
    private Host view;
    private final List<MediaSource> sources = new ArrayList<>();
    /**
     * Public so the markup can bind it; submit() reruns whatever it holds.
     */
    public String query = "";
    // null at the All tab; otherwise the active source.
    private MediaSource inside;
    /**
     * Empty at All; while a source is open its first entry is the root, so a size above 1 means
     * inside a folder.
     */
    private final List<Level> path = new ArrayList<>();
    private List<Row> rows = List.of();
    /**
     * The rows list and marks value that the cached shown list was built from.
     */
    private List<Row> shownFor;
    private List<ShownRow> shown;
    private int shownMarks;
    // Hands back the prior list while the tabs did not change.
    private final StableList<Tab> tabs = new StableList<>();
    @Getter
    private int total;
    /**
     * Whether another page may follow the current rows; only more() extends them.
     */
    private boolean more;
    @Getter
    private boolean loading;
    @Getter
    private String error = "";
    /** The source the last failure belongs to, blank while loading or clean. */
    @Getter
    private String errorSource = "";
    /**
     * Dropped by finish when the new rows no longer contain an equal Row.
     */
    public Row selected;
    // Bumped per load: a fetch resolving after the list moved on is nobody's.
    private int request;
    public boolean deep;
    // The folder whose whole listing is held in memory for local filtering.
    private String cachedFolder;
    private List<MediaSource.Entry> cached;
    // Pages a folder may span before it is too big to hold for filtering.
    static final int WHOLE_PAGES = 6;
    /**
     * Keys are source name, "/" and folder id; nothing in this class removes them, so a folder
     * once found too big is searched through the service from then on.
     */
    private final Set<String> tooBig = new HashSet<>();

    /**
     * 3725 seconds gives "1:02:05"; 125 gives "2:05", with minutes left unpadded.
     */
    static String time(int s) {
        return s >= 3600
            ? (s / 3600) + ":" + "%02d:%02d".formatted(s / 60 % 60, s % 60)
            : (s / 60) + ":" + "%02d".formatted(s % 60);
    }

    /**
     * Own sources come first; connect appends the found ones after them.
     */
    public Browser(Sink sink, List<MediaSource> own) {
        this.sink = sink;
        sources.addAll(own);
    }

    /**
     * Once the host has a screen to hang waits on: takes the sources it
     * found, reloads the All root as each becomes ready, and loads now.
     */
    public void connect(Host host, List<MediaSource> found) {
        view = host;
        sources.addAll(found);
        // A source turning ready reloads only while the All root is on screen with no search, so a
        // browse elsewhere is not interrupted.
        for (var s : found) host.await(s.ready(), (v, e) -> { if (atAll() && query.isBlank()) load(); });
        load();
    }

    public List<Tab> getTabs() {
        var out = new ArrayList<Tab>();
        out.add(new Tab(ALL, null, inside == null, true));
        for (var s : sources)
            out.add(new Tab(s.name(), s.icon(), s == inside, false));
        return tabs.of(out);
    }

    public List<Row> getRows() { return rows; }

    // Rebuilt only when the rows or the sink's queue marks changed.
    public List<ShownRow> getShown() {
        // Compared by identity: any newly assigned rows list, even one with equal content, forces
        // a rebuild.
        if (shownFor != rows || shownMarks != sink.marks()) {
            shownFor = rows;
            shownMarks = sink.marks();
            var out = new ArrayList<ShownRow>(rows.size());
            for (var r : rows)
                out.add(ShownRow.of(r, !r.isFolder() && sink.queued(r.source(), r.entry())));
            shown = StableList.frozen(out);
        }
        return shown;
    }

    public int getSelectedIndex() { return selected == null ? -1 : selected.index(); }

    public List<Crumb> getCrumbs() {
        var out = new ArrayList<Crumb>();
        // With path [root, A, B] the crumbs are All(-1), source(1), A(2), B(3); crumb(2) then
        // trims the path back to [root, A].
        out.add(new Crumb(-1, ALL));
        var s = current();
        if (s == null) return out;
        out.add(new Crumb(1, s.name()));
        for (int i = 1; i < path.size(); i++) out.add(new Crumb(i + 1, path.get(i).title()));
        return out;
    }

    public boolean isNested() { return path.size() > 1; }

    public Count getCount() {
        if (loading) return new Count(LOADING, 0, 0);
        int shown = rows.size();
        // Honest when it isn't the whole folder: showing this many of total.
        if (total > shown) return new Count(SHOWING, shown, total);
        // One row gives ONE_ITEM, three give ITEMS with shown and total both 3.
        return new Count(shown == 1 ? ONE_ITEM : ITEMS, shown, shown);
    }

    /**
     * All loads come back in one piece, so paging is never offered there.
     */
    public boolean isMore() { return !loading && more && !atAll(); }

    private boolean atAll() { return inside == null; }
    private MediaSource current() { return inside; }

    /**
     * Whether more pages follow: an announced total decides when there is
     * one, otherwise a full page is taken to mean more may come.
     */
    private static boolean follows(MediaSource.Page page, int held, MediaSource s) {
        // With pageSize 100 and no total, a page of 100 means more may follow and one of 40 means
        // none does; with total 250 and 200 held, more follows.
        return page.total() >= 0
            ? page.total() > held
            : page.entries().size() >= s.pageSize();
    }

    /**
     * At the source root this is the root Level's id.
     */
    private String folderId() { return path.isEmpty() ? "" : path.get(path.size() - 1).id(); }

    private void go() {
        // Cleared first so the previous folder's rows and totals are not shown while the new one
        // loads.
        rows = List.of();
        total = 0;
        more = false;
        load();
    }

    /**
     * Loads the current view: the All root, a search across every source, a
     * local filter over a cached folder, or one page from the active source.
     */
    private void load() {
        // Taking a new id makes every fetch still in flight stale before this one starts.
        int id = ++request;
        loading = true;
        error = "";
        errorSource = "";
        if (atAll()) {
            if (query.isBlank()) {
                // One row per source: its front door.
                var out = new ArrayList<Row>();
                for (var s : sources) {
                    // A synthetic folder entry with an empty id, which Row.isLibrary uses to
                    // recognise it as the source's root.
                    var library = new MediaSource.Entry("", true, s.name(), "", 0, false, s.icon(), "");
                    out.add(new Row(out.size(), s, library, false));
                }
                finish(id, out, out.size(), false);
                return;
            }
            // Every source is searched at once; one that fails contributes nothing.
            var parts = new ArrayList<CompletableFuture<List<Row>>>();
            for (var s : sources) {
                // Each source is asked for at most 25 results; handle turns a failure into an
                // empty list, so allOf always completes and a failing source sets no error.
                parts.add(s.browse("", query.strip(), 0, 25)
                    .handle((page, err) -> {
                        var out = new ArrayList<Row>();
                        if (page != null) for (var e : page.entries())
                            out.add(new Row(0, s, e, true));
                        return out;
                    }));
            }
            CompletableFuture<List<Row>> all = CompletableFuture.allOf(parts.toArray(CompletableFuture[]::new))
                .thenApply(v -> {
                    List<Row> merged = new ArrayList<>();
                    for (var p : parts) for (var r : p.join())
                        merged.add(new Row(merged.size(), r.source(), r.entry(), true));
                    return merged;
                });
            await(all, (list, err) -> finish(id, list == null ? List.of() : list, list == null ? 0 : list.size(), false));
            return;
        }
        var s = current();
        if (s == null) return;
        String folderKey = s.name() + "/" + folderId();
        // The memory filter applies only inside a folder below the root, with a query, deep off,
        // and the folder not already known to be too big.
        if (!query.isBlank() && isNested() && !deep && !tooBig.contains(folderKey)) {
            // Walk the folder once, then every letter after it is a filter over memory.
            String key = folderKey;
            if (key.equals(cachedFolder) && cached != null) { filterCached(id, s); return; }
            // The walk can take many pages, so its callback rechecks request before touching any
            // state.
            await(everything(s, folderId()), (all, err) -> {
                if (id != request) return;
                if (err != null) { loading = false; rows = List.of(); total = 0; more = false; failed(s, err); return; }
                if (all == null) {
                    // Too big to hold: remembered, and searched through the service instead.
                    tooBig.add(key);
                    // Now that tooBig holds the key, this second load skips the memory branch and
                    // searches through the service.
                    load();
                    return;
                }
                // Only one folder is held at a time; entering and filtering another one replaces
                // it.
                cachedFolder = key; cached = all;
                filterCached(id, s);
            });
            return;
        }
        await(s.browse(folderId(), query.strip(), 0, s.pageSize()), (page, err) -> {
            if (id != request) return;
            // A failed page empties the list as well, so rows from the previous view never sit
            // beside an error.
            if (err != null) { loading = false; rows = List.of(); total = 0; more = false; failed(s, err); return; }
            var out = new ArrayList<Row>();
            for (var e : foldersFirst(page.entries()))
                out.add(new Row(out.size(), s, e, false));
            // Taking the larger value covers an unknown total: total -1 with 40 rows counts as 40.
            finish(id, out, Math.max(page.total(), out.size()), follows(page, out.size(), s));
        });
    }

    private void filterCached(int id, MediaSource s) {
        // Case-insensitive substring match over the cached titles.
        String q = query.strip().toLowerCase(Locale.ROOT);
        var out = new ArrayList<Row>();
        for (var e : cached)
            if (e.title().toLowerCase(Locale.ROOT).contains(q))
                out.add(new Row(out.size(), s, e, false));
        finish(id, out, out.size(), false);
    }

    /**
     * A stable partition keeps the service's order within folders and within songs; pages appended
     * by more() are not reordered.
     */
    private static List<MediaSource.Entry> foldersFirst(List<MediaSource.Entry> entries) {
        var out = new ArrayList<MediaSource.Entry>();
        for (var e : entries) if (e.folder()) out.add(e);
        for (var e : entries) if (!e.folder()) out.add(e);
        return out;
    }

    // Every entry of a folder, or null once it grows past WHOLE_PAGES pages.
    private static CompletableFuture<List<MediaSource.Entry>> everything(MediaSource s, String folder) {
        return gather(s, folder, new ArrayList<>());
    }

    private static CompletableFuture<List<MediaSource.Entry>> gather(MediaSource s, String folder, List<MediaSource.Entry> into) {
        // With the default page size of 100 this is 600 entries.
        int whole = WHOLE_PAGES * s.pageSize();
        // The offset is the count gathered so far, so each call continues where the last page
        // ended, and the futures chain one page after another.
        return s.browse(folder, "", into.size(), s.pageSize()).thenCompose(page -> {
            into.addAll(page.entries());
            // An empty page ends the walk even when an announced total claims more.
            boolean more = !page.entries().isEmpty() && follows(page, into.size(), s);
            // Gives up early when the announced total already exceeds the limit, or once a full
            // limit is held and more still follows: six full pages of 100 with no total give null.
            if (page.total() > whole || (more && into.size() >= whole))
                return CompletableFuture.completedFuture(null);
            return more
                ? gather(s, folder, into)
                : CompletableFuture.completedFuture(into);
        });
    }

    // Install the page a fetch came back with unless it has been superseded.
    private void finish(int id, List<Row> list, int count, boolean follows) {
        if (id != request) return;
        loading = false;
        rows = list;
        total = count;
        more = follows;
        // Row is a record, so an equal row in the new list keeps the selection.
        if (selected != null && !rows.contains(selected)) selected = null;
    }

    // Waits on the host's screen when there is one; otherwise blocks for the result.
    private <T> void await(CompletableFuture<T> work, BiConsumer<T, Throwable> apply) {
        if (view != null) { view.await(work, apply); return; }
        T value = null; Throwable err = null;
        // join wraps failures in CompletionException; the callback gets the underlying cause
        // instead.
        try { value = work.join(); } catch (CompletionException e) { err = e.getCause() == null ? e : e.getCause(); } catch (CancellationException e) { err = e; }
        apply.accept(value, err);
    }

    private void failed(MediaSource s, Throwable err) { errorSource = s.name(); error = rootMessage(err); }

    private static String rootMessage(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage() == null || t.getMessage().isBlank() ? t.getClass().getSimpleName() : t.getMessage();
    }

    @UiAction
    public void tab(String name) {
        // The last source with the name wins.
        inside = null;
        for (var s : sources) if (s.name().equals(name)) inside = s;
        query = ALL;
        path.clear();
        // An unknown name leaves inside null and the path empty, which is the All tab.
        if (inside != null) path.add(new Level(ALL, inside.name()));
        selected = null;
        go();
    }

    @UiAction
    public void search(String text) {
        // Unlike typed(), this loads at once with no typing pause.
        query = text == null ? ALL : text;
        selected = null;
        load();
    }

    @UiAction
    public void submit() { search(query); }

    @UiAction
    public void typed(String text) {
        query = text == null ? ALL : text;
        selected = null;
        // Filtering a cached folder is free; anything else waits for a typing pause.
        var s = current();
        // Local only when the folder on screen is the one whose listing is cached.
        boolean local = s != null && isNested() && !deep && (s.name() + "/" + folderId()).equals(cachedFolder);
        if (local || query.isBlank()) { load(); return; }
        // Every keystroke takes a new id, so an earlier timer finds its id stale and only the last
        // one, 300 ms after typing stops, loads.
        int id = ++request;
        await(CompletableFuture.runAsync(() -> { }, CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS)),
            (v, e) -> { if (id == request) load(); });
    }

    // Sends the search to the service instead of filtering the folder in memory.
    @UiAction
    public void deep(boolean on) {
        deep = on;
        // Without a query the listing does not depend on deep, so nothing reloads.
        if (!query.isBlank()) load();
    }

    /**
     * True inside a nested folder with a query when the source's search covers only the folder.
     */
    public boolean isDeepOffered() { var s = current(); return isNested() && !query.isBlank() && s != null && s.searchReach() == MediaSource.SearchReach.FOLDER; }

    public String getSourceName() { var s = current(); return s == null ? ALL : s.name(); }

    /**
     * True when a too-big folder's query went to a source whose search reaches the whole source
     * instead of the folder.
     */
    public boolean isSearchingWholeSource() { var s = current(); return s != null && isNested() && !query.isBlank() && s.searchReach() == MediaSource.SearchReach.SOURCE && tooBig.contains(s.name() + "/" + folderId()); }

    @UiAction
    public void clearSearch() { search(ALL); }

    @UiAction
    public void open(int index) {
        // Out-of-range indexes, such as ones from rows already replaced, are ignored.
        if (index < 0 || index >= rows.size()) return;
        var r = rows.get(index);
        if (!r.isFolder()) {
            // A song is only selected; nothing plays.
            selected = r;
            return;
        }
        if (atAll()) {
            inside = r.source();
            path.clear();
            path.add(new Level(ALL, inside.name()));
            // A folder found by the All search is entered below its source's root.
            if (!r.entry().id().isEmpty()) path.add(new Level(r.entry().id(), r.getTitle()));
        } else {
            // Inside a source, each opened folder adds one level below the current one.
            path.add(new Level(r.entry().id(), r.getTitle()));
        }
        query = ALL;
        selected = null;
        go();
    }

    /** Back to the depth a crumb names; a negative depth returns to All. */
    @UiAction
    public void crumb(int depth) {
        if (depth < 0) { tab(ALL); return; }
        // Clicking the crumb already shown keeps the rows and query as they are.
        if (depth == path.size()) return;
        while (path.size() > depth) path.remove(path.size() - 1);
        // crumb(0) empties the path and so returns to All without going through tab().
        if (path.isEmpty()) inside = null;
        query = ALL;
        selected = null;
        go();
    }

    @UiAction
    public void back() { if (isNested()) crumb(path.size() - 1); else if (current() != null) crumb(-1); }

    // Fetches the next page of the current folder, with the search applied.
    @UiAction
    public void more() {
        var s = current();
        if (s == null) return;
        // The new id supersedes any pending load; the rows held now are captured, and their count
        // is the offset of the next page.
        int id = ++request;
        loading = true;
        String at = folderId();
        List<Row> before = rows;
        await(s.browse(at, query.strip(), before.size(), s.pageSize()), (page, err) -> {
            if (id != request) return;
            loading = false;
            // A failed page keeps the rows already shown and only sets the error.
            if (err != null) { failed(s, err); return; }
            var out = new ArrayList<Row>(before);
            for (var e : page.entries())
                out.add(new Row(out.size(), s, e, false));
            rows = out;
            total = Math.max(page.total(), out.size());
            // An empty page ends paging even when the announced total says more.
            more = !page.entries().isEmpty() && follows(page, out.size(), s);
        });
    }

    // A row that cannot queue plays instead.
    private void add(Row r) {
        if (r.isQueues()) sink.enqueue(r.source(), r.entry());
        else sink.playNow(r.source(), r.entry());
    }

    @UiAction
    public void enqueue(int index) {
        // Folders are skipped; for songs the source's queues() decides between queueing and
        // playing.
        if (index >= 0 && index < rows.size() && !rows.get(index).isFolder()) add(rows.get(index));
    }

    @UiAction
    public void playAt(int index) {
        // Plays even rows whose source does not queue them.
        if (index >= 0 && index < rows.size() && !rows.get(index).isFolder()) {
            var r = rows.get(index);
            sink.playNow(r.source(), r.entry());
        }
    }

    @UiAction
    public void activate(int index) {
        if (index < 0 || index >= rows.size()) return;
        if (rows.get(index).isFolder()) open(index);
        else playAt(index);
    }

    @UiAction
    public void playNow() { if (selected != null) sink.playNow(selected.source(), selected.entry()); }

    /**
     * Entries that cannot be queued are not moved up; nothing happens.
     */
    @UiAction
    public void playNext() { if (selected != null && selected.isQueues()) sink.playNext(selected.source(), selected.entry()); }

    @UiAction
    public void addSelected() { if (selected != null) add(selected); }

    @UiAction
    public void menu(int index) {
        if (index >= 0 && index < rows.size() && !rows.get(index).isFolder()) {
            selected = rows.get(index);
            // The row is selected either way; the menu opens only for entries that can be queued.
            if (selected.isQueues()) sink.menu(selected.source(), selected.entry());
        }
    }

    /**
     * Receives what the user picked; queued() and marks() feed the queued flag of ShownRow.
     */
    public interface Sink {
        void enqueue(MediaSource source, MediaSource.Entry entry);
        void playNow(MediaSource source, MediaSource.Entry entry);
        void playNext(MediaSource source, MediaSource.Entry entry);
        default void menu(MediaSource source, MediaSource.Entry entry) {}
        default boolean queued(MediaSource source, MediaSource.Entry entry) { return false; }
        // Changes whenever what queued() answers may have changed.
        default int marks() { return 0; }
    }

    /**
     * Must call then with the result or the failure; before connect, Browser blocks on join and
     * calls its callbacks itself.
     */
    public interface Host {
        <T> void await(CompletableFuture<T> work, BiConsumer<T, Throwable> then);
    }
}
