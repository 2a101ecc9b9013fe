package com.callaza.soundstage.api;

/**
 * The page a user asked a provider for. One request serves browsing, searching and paging, so a
 * provider implements a single method.
 *
 * @param path    the provider's own path; empty for the root
 * @param query   a free-text query; when non-empty the provider searches rather than lists
 * @param offset  zero-based position of the first entry wanted
 * @param limit   how many entries to return at most; the provider may return fewer
 * @param requester who the page is being browsed for
 */
public record BrowseRequest(String path, String query, int offset, int limit, Requester requester) {
    /** The longest query. */
    public static final int MAX_QUERY = 100;
    /** The most entries a provider may be asked for at once. */
    public static final int MAX_LIMIT = 100;
}
