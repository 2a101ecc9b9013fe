/*
 * Which part of a loaded playlist a link queues. A search result, and a watch link that also names
 * a list ('&list='), queue only the track the player selected; a genuine playlist link queues the
 * list, starting from the selected track when there is one.
 */
package com.callaza.soundstage.core;

import java.net.URI;

/** The playlist rules of a receiver's loads. */
public final class PlaylistPolicy {

    /** What a loaded playlist queues. */
    public enum Decision {
        SELECTED_ONLY,
        WHOLE_LIST
    }

    private PlaylistPolicy() {
    }

    /** What a playlist loaded from {@code url} queues. */
    public static Decision decide(String url, boolean isSearch, boolean hasSelected) {
        if (isSearch) return Decision.SELECTED_ONLY;
        return hasSelected && namesTrack(url) ? Decision.SELECTED_ONLY : Decision.WHOLE_LIST;
    }

    /** Whether a library path is a list link a player may open and choose from. */
    public static boolean offersChoice(String path) {
        String query = query(path);
        return query != null && parameter(query, "list") && !namesTrack(path);
    }

    /**
     * The order the first {@code count} tracks are queued in: from the selected track to the end,
     * then the tracks before it; in list order when nothing is selected.
     */
    public static int[] order(int count, int selected) {
        int[] order = new int[Math.max(0, count)];
        int start = selected >= 0 && selected < order.length ? selected : 0;
        for (int i = 0; i < order.length; i++) order[i] = (start + i) % order.length;
        return order;
    }

    /** Whether a link points at one track (a watch link or a short link) rather than a list. */
    private static boolean namesTrack(String url) {
        String query = query(url);
        if (query != null && parameter(query, "v")) return true;
        try {
            URI uri = URI.create(url.strip());
            return "youtu.be".equalsIgnoreCase(uri.getHost()) && uri.getPath() != null && uri.getPath().length() > 1;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String query(String url) {
        if (url == null) return null;
        int q = url.indexOf('?');
        return q < 0 ? null : url.substring(q + 1);
    }

    private static boolean parameter(String query, String name) {
        for (String part : query.split("[&#]")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name) && eq + 1 < part.length()) return true;
        }
        return false;
    }
}
