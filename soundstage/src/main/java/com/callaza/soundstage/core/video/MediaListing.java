/*
 * Prepares folder listings for the webview. cap sorts a copy of the names case-insensitively,
 * keeps at most max of them and flags when some were cut; filter narrows a list by a
 * case-insensitive substring; Result carries the names with truncated and unreadable flags.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/// The rules a folder listing goes through before its names reach the webview.
public final class MediaListing {
    /// The most names one listing may carry to the webview.
    public static final int MAX_ENTRIES = 2000;

    private MediaListing() {
    }

    /// The names of one folder listing, sorted case-insensitively and cut to at most `max`.
    public static Result cap(List<String> names, int max) {
        // The names are copied first, so the caller's list is never reordered.
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        boolean truncated = sorted.size() > max;
        // Example: 2500 names with max 2000 keep the first 2000 after sorting and set truncated;
        // both branches return an unmodifiable list.
        List<String> capped = truncated ? List.copyOf(sorted.subList(0, max)) : List.copyOf(sorted);
        return new Result(capped, truncated);
    }

    /// @param truncated  true when names were cut off
    /// @param unreadable true when the folder could not be read
    public record Result(List<String> names, boolean truncated, boolean unreadable) {
        public Result(List<String> names, boolean truncated) {
            this(names, truncated, false);
        }

        /**
         * An empty list with unreadable set tells a failed read apart from a folder that is simply
         * empty.
         */
        public static Result cannotRead() {
            return new Result(List.of(), false, true);
        }
    }

    /// Narrows a listing for the search box — a case-insensitive substring match, and a null or
    /// blank query keeps everything.
    public static List<String> filter(List<String> names, String query) {
        if (query == null || query.isBlank()) {
            // Returns the caller's own list, not a copy.
            return names;
        }
        // Locale.ROOT on both sides keeps the match independent of the default locale.
        String needle = query.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String name : names) {
            if (name.toLowerCase(Locale.ROOT).contains(needle)) {
                out.add(name);
            }
        }
        return out;
    }
}
