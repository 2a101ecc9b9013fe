/*
 * The contract for resolving links in one namespace: links are matched on the prefix, and the part
 * after it is resolved asynchronously to an optional Resolved. The artwork methods mirror
 * LibraryProvider's, being asked per URL for headers or a body, with defaults that add nothing.
 */
package com.callaza.soundstage.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Turns one canonical link into something Soundstage can play. Each resolver claims the links
 * beginning with its {@link #prefix}.
 */
public interface MediaResolver {
    /**
     * @return the link namespace this resolver owns, without the {@code :}
     */
    String prefix();

    /**
     * Resolves the part of a link after the prefix.
     *
     * @param reference the part of the link after the prefix
     * @param requester who asked
     * @return the content behind the link, or empty
     */
    CompletableFuture<Optional<Resolved>> resolve(String reference, Requester requester);

    /**
     * @return the headers to send when fetching one of the artwork URLs this resolver returned,
     * or an empty map
     */
    default Map<String, String> artworkHeaders(String url) {
        // The default sends no extra headers for any artwork URL.
        return Map.of();
    }

    /**
     * @return the body to send when fetching the artwork URL, or {@link RequestBody#NONE}
     */
    default RequestBody artworkBody(String url) {
        // The default sends no body for any artwork URL.
        return RequestBody.NONE;
    }
}
