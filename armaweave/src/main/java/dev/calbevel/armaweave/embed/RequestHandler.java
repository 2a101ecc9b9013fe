/*
 * Lets an embedder answer resource loads before the profile's loaders do, and firstOf chains
 * several such handlers into one.
 */
package dev.calbevel.armaweave.embed;

import java.util.concurrent.CompletableFuture;

/** Watches every resource a view loads — the embedder's side of the resource story. */
@FunctionalInterface
public interface RequestHandler {

    /**
     * Sees the request first. Returns the response to use, or null when the handler has no
     * opinion.
     */
    CompletableFuture<ResourceResponse> onResource(ResourceRequest request);

    /**
     * A handler that asks each of {@code handlers} in order, skipping null ones, and is answered
     * by the first one that supplies a response; null when none of them had an opinion.
     */
    static RequestHandler firstOf(RequestHandler... handlers) {
        // Cloned so later changes to the caller's array do not alter the chain; a null array
        // throws here.
        RequestHandler[] all = handlers.clone();
        return request -> {
            for (RequestHandler h : all) {
                if (h == null) continue;
                CompletableFuture<ResourceResponse> answer = h.onResource(request);
                // The first non-null answer wins, and later handlers are never asked, even if that
                // answer later fails.
                if (answer != null) return answer;
            }
            return null;
        };
    }
}
