/*
 * A browsable content source an add-on implements. `browse` answers one BrowseRequest
 * asynchronously with a Page. The default methods describe a source with no icon, no description,
 * no owner-configured host, an OK status and no special artwork fetch. The two artwork methods are
 * asked per URL, so a provider can attach headers or a body for the specific artwork links it
 * returned.
 */
package com.callaza.soundstage.api;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A source of content that can be browsed like a folder tree.
 */
public interface LibraryProvider {
    /**
     * @return the provider id
     */
    String id();

    /**
     * @return the title shown to users
     */
    String title();

    /**
     * @return whether the provider is currently available
     */
    boolean enabled();

    /**
     * Returns the page of entries below {@code request.path()}, narrowed by {@code request.query()}
     * when one is given.
     *
     * @param request what to list
     * @return the matching entries, at most {@code request.limit()} of them, completed when known
     */
    CompletableFuture<Page> browse(BrowseRequest request);

    /**
     * @return an icon URL for the source, or {@code ""} for none
     */
    default String iconUrl() {
        // "" means no icon, as the docs state.
        return "";
    }

    /**
     * @return a one-line description of what the source holds, or {@code ""} for none
     */
    default String description() {
        return "";
    }

    /**
     * @return the host this provider talks to, as configured by its owner, or {@code ""} when
     * there is none
     */
    default String ownerConfiguredHost() {
        return "";
    }

    /**
     * @return whether the provider's configuration can work; {@link LibraryStatus#OK} by default
     */
    default LibraryStatus status() {
        // Returns the shared OK constant, so a provider that does not override this always reports
        // itself usable.
        return LibraryStatus.OK;
    }

    /**
     * @return the headers to send when fetching one of the artwork URLs this provider returned,
     * or an empty map
     */
    default Map<String, String> artworkHeaders(String url) {
        // Called with one artwork URL at a time. The default sends no extra headers for any URL.
        return Map.of();
    }

    /**
     * @return the body to send when fetching the artwork URL, or {@link RequestBody#NONE}
     */
    default RequestBody artworkBody(String url) {
        // The default sends no body for any URL.
        return RequestBody.NONE;
    }
}
