/*
 * Keeps, per source, a deque of recent search strings capped at MAX, plus one last used source
 * prefix; GAME is the shared instance.
 */
package com.callaza.soundstage.client.armaweave;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers what each media source was searched for, most recent first, and
 * which source prefix was last used.
 */
public final class RecentSearches {
    /** At most this many searches are kept per source. */
    public static final int MAX = 8;

    public static final RecentSearches GAME = new RecentSearches();

    private final Map<String, Deque<String>> bySource = new HashMap<>();
    /**
     * Empty means no source is known yet, which makes lastSource return its fallback.
     */
    private String lastSource = "";

    /** The source prefix last committed, or {@code fallback} while none is known. */
    public String lastSource(String fallback) {
        return lastSource.isEmpty() ? fallback : lastSource;
    }

    /** Remember the prefix just committed, for the next bar to inherit. */
    public void source(String prefix) {
        this.lastSource = prefix;
    }

    /** File a search under its source, most recent first, dropping an earlier
     *  copy that differs only in case. */
    public void searched(String source, String words) {
        // Null or blank words are ignored; searches are stored stripped.
        String text = words == null ? "" : words.strip();
        if (text.isEmpty()) return;
        Deque<String> list = bySource.computeIfAbsent(source, s -> new ArrayDeque<>());
        // The old entry is removed regardless of case, and the new casing wins. Searching "Lofi"
        // then "lofi" leaves one entry, "lofi", at the front.
        list.removeIf(text::equalsIgnoreCase);
        list.addFirst(text);
        while (list.size() > MAX) list.removeLast();
    }

    /** What this source was recently searched for, most recent first. */
    public List<String> of(String source) {
        Deque<String> list = bySource.get(source);
        // Returns a copy, so callers cannot change the history; an unknown source gives an empty
        // list.
        return list == null ? List.of() : List.copyOf(list);
    }
}
