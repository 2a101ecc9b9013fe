/*
 * Records a browsing session as a list of steps with a current index, each step pairing a
 * top-level entry with child-frame entries by key. push truncates forward history before adding
 * and caps the list, set and replace rewrite a step in place, forget removes a frame subtree, and
 * traverseTo only moves the index. Child-frame entries survive a change of their parent only when
 * old and new entries share a nonzero document signature. Steps are rebuilt rather than mutated,
 * so frame maps are shared between steps and never edited in place. snapshot exports only
 * top-level URLs and titles.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.History;
import dev.calbevel.armaweave.embed.NavigationParams;
import dev.calbevel.armaweave.html.ScriptHook;
import dev.calbevel.armaweave.page.ParseCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A session's back/forward history: ordered steps, each holding the top-level entry and one
 * entry per child frame by hierarchical key. Keeps at most MAX steps.
 */
final class SessionHistory {
    /**
     * Cap on the number of steps; past it the oldest step is dropped.
     */
    static final int MAX = 50;

    // What a history entry keeps to rebuild its page.
    sealed interface Content permits Blank, Fetch, Markup, App, Prebuilt, Live {}

    /**
     * Content of the initial step.
     */
    record Blank() implements Content {
    }

    // A page to fetch with these navigation parameters.
    record Fetch(NavigationParams params) implements Content {
    }

    // Markup with its headers, parsed again when restored.
    record Markup(Page.Source source, String html, Map<String, String> headers) implements Content {
    }

    record App(AppPage page) implements Content {
        /**
         * Returns a new record; the existing one is unchanged.
         */
        App with(AppPage next) {
            return new App(next);
        }
    }

    // An already-parsed document.
    record Prebuilt(ParseCache.Parsed parsed) implements Content {
    }

    // A page's markup together with its script hook and whether scripting is on.
    record Live(Page.Source source, String contentType, String html, ScriptHook hook, boolean scripting) implements Content {
    }

    // One history entry: its URL, content, document signature and title.
    static final class Entry {
        final String url;
        Content content;
        // Identifies the entry's document; 0 when unknown.
        long doc;
        // The document title; empty until set.
        String title = "";

        Entry(String url, Content content, long doc) {
            this.url = url;
            this.content = content;
            this.doc = doc;
        }
    }

    // One timeline step: the top-level entry beside one entry per child-frame key. Keys are
    // hierarchical: a frame nested in frame "k" has a key starting with "k/". The empty key is
    // the top level.
    private record Step(Entry top, Map<String, Entry> frames) {
        Entry get(String key) {
            // The empty key selects the top level; a child key absent from this step gives null.
            return key.isEmpty() ? top : frames.get(key);
        }
    }

    private final List<Step> steps = new ArrayList<>();
    private int index;
    /**
     * Written only by push, so traverseTo, set and forget never change it; starts at 1 for the
     * initial step.
     */
    private volatile int length = 1;

    SessionHistory() {
        // The list is never empty; the initial entry has signature 0, so it never counts as the
        // same document as anything.
        steps.add(new Step(new Entry("about:blank", new Blank(), 0), Map.of()));
    }

    // The step count.
    int size() {
        return steps.size();
    }

    // The step count as last published by `push`, readable from other threads.
    int length() {
        return length;
    }

    int index() {
        return index;
    }

    Entry at(int step, String key) {
        return steps.get(step).get(key);
    }

    Entry current(String key) {
        return at(index, key);
    }

    // Add a step with `e` at `key`: the steps after the current one are dropped, and the oldest
    // step drops past the cap. A top-level advance drops the child frames unless it holds the
    // same document; a child-frame advance keeps the other frames' entries.
    void push(String key, Entry e) {
        Step cur = steps.get(index);
        // A top-level entry with the same document keeps the current frames map; a child entry
        // replaces one key and keeps everything else.
        Step next = key.isEmpty() ? new Step(e, sameDocument(cur.top, e) ? cur.frames : Map.of())
                : new Step(cur.top, with(cur.frames, key, e, sameDocument(cur.get(key), e)));
        // Drops forward history beyond the current index before adding.
        while (steps.size() > index + 1) {
            steps.remove(steps.size() - 1);
        }
        steps.add(next);
        // One add can exceed the cap by at most one, so a single removal suffices; index is
        // recomputed after it.
        if (steps.size() > MAX) {
            steps.remove(0);
        }
        index = steps.size() - 1;
        length = steps.size();
    }

    // Replace the current step's entry at `key`.
    void replace(String key, Entry e) {
        set(index, key, e);
    }

    // Replace the entry at `key` in step `step`; the frames beneath it survive only when the new
    // entry holds the same document as the old one.
    void set(int step, String key, Entry e) {
        Step s = steps.get(step);
        Entry old = s.get(key);
        // Setting the identical entry is a no-op and keeps its frames.
        if (old == e) {
            return;
        }
        boolean same = sameDocument(old, e);
        steps.set(step, key.isEmpty() ? new Step(e, same ? s.frames : Map.of()) : new Step(s.top, with(s.frames, key, e, same)));
    }

    // Whether `b` holds `a`'s document: a nonzero signature shared by both.
    private static boolean sameDocument(Entry a, Entry b) {
        // A null old entry or signature 0 counts as different; signatures 7 and 7 count as the
        // same.
        return a != null && a.doc != 0 && a.doc == b.doc;
    }

    // `frames` with `e` at `key`, dropping the frames nested beneath `key` unless `keepBelow`.
    private static Map<String, Entry> with(Map<String, Entry> frames, String key, Entry e, boolean keepBelow) {
        Map<String, Entry> out = new LinkedHashMap<>(frames);
        if (!keepBelow) {
            // Prefix with the slash: key "a" drops "a/b" but not "ab"; "a" itself is overwritten
            // by the put below.
            out.keySet().removeIf(k -> k.startsWith(key + "/"));
        }
        out.put(key, e);
        return out;
    }

    // Drop the entry at `key` and those nested beneath it from every step that shares the
    // current step's top-level entry or its document.
    void forget(String key) {
        // Steps are matched by the top entry's identity or its document, so steps with another
        // top-level document keep their frames under this key.
        Entry top = steps.get(index).top;
        for (int i = 0; i < steps.size(); i++) {
            Step s = steps.get(i);
            if (s.top == top || sameDocument(top, s.top)) {
                Map<String, Entry> kept = new LinkedHashMap<>(s.frames);
                // A step is rebuilt only when something was removed from it.
                if (kept.keySet().removeIf(k -> k.equals(key) || k.startsWith(key + "/"))) {
                    steps.set(i, new Step(s.top, kept));
                }
            }
        }
    }

    void traverseTo(int i) {
        if (i < 0 || i >= steps.size()) {
            // Only the index moves; steps and length are unchanged.
            throw new IndexOutOfBoundsException(i);
        }
        index = i;
    }

    // A copy of the steps' top-level URLs and titles with the current index.
    History snapshot() {
        List<History.Entry> out = new ArrayList<>(steps.size());
        for (Step s : steps) {
            // Child-frame entries are left out of the snapshot.
            out.add(History.Entry.builder(s.top.url).title(s.top.title).build());
        }
        return new History(out, index);
    }
}
