/*
 * Provides the built-in data:, file: and about: handlers and a combinator that tries handlers one
 * after another. ABOUT answers synchronously and serves only about:blank. The handler returned by
 * firstOf calls next, which starts one handler, waits for its future and moves on only when the
 * response is missing or not ok, the future failed, or the handler threw, so handlers never run in
 * parallel.
 */
package dev.calbevel.armaweave.load;

import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.SchemeHandler;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Scheme routing and the standard scheme handlers.
 *
 * <p>Install {@link #DATA}, {@link #FILE} and {@link #ABOUT} individually, or
 * chain handlers with {@link #firstOf}.
 */
public final class Schemes {

    private Schemes() {}

    /** {@code data:} URLs. */
    public static final SchemeHandler DATA = new DataScheme();

    /** {@code file:} URLs. */
    public static final SchemeHandler FILE = new FileScheme();

    /**
     * {@code about:} URLs. {@code about:blank} (ignoring any query or
     * fragment) loads as an empty HTML document; everything else is unserved,
     * like any unknown scheme.
     */
    public static final SchemeHandler ABOUT = request -> {
        String url = request.url();
        int end = url.length(); // up to '?', '#' or end
        // The scan starts right after "about:" to find where a query or fragment begins.
        for (int i = "about:".length(); i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        // A case-insensitive prefix plus the end check: "ABOUT:blank#x" qualifies (end 11),
        // "about:blanket" does not (end 13).
        boolean blank = url.regionMatches(true, 0, "about:blank", 0, "about:blank".length())
                && end == "about:blank".length();
        return CompletableFuture.completedFuture(blank
                ? ResourceResponse.ok(url, "text/html;charset=utf-8", new byte[0])
                : ResourceResponse.error(url, LoadError.UNSUPPORTED,
                        "Not a document the engine serves: " + url));
    };

    /**
     * Routes a request to the first handler that serves it, in order: the move
     * to the next happens on a failed response or a thrown exception, with the
     * last one's result returned as is.
     */
    public static SchemeHandler firstOf(SchemeHandler... handlers) {
        // List.of throws on a null handler.
        List<SchemeHandler> list = List.of(handlers);
        if (list.isEmpty()) {
            throw new IllegalArgumentException("No handlers");
        }
        return request -> next(list, 0, request);
    }

    private static CompletableFuture<ResourceResponse> next(List<SchemeHandler> list, int i, ResourceRequest request) {
        CompletableFuture<ResourceResponse> f;
        try {
            // A synchronous throw becomes an error response so it is handled like any failed load.
            f = list.get(i).load(request);
        } catch (RuntimeException e) {
            f = CompletableFuture.completedFuture(ResourceResponse.error(request.url(),
                    "Handler failed: " + e));
        }
        // The last handler's future is returned as it is, including a failed future.
        if (i + 1 == list.size()) {
            return f;
        }
        // handle sees both a normal result and a failed future, so either a not-ok response or an
        // exception moves on to the next handler; thenCompose flattens the nested future.
        return f.handle((r, error) -> r != null && r.ok()
                        ? CompletableFuture.completedFuture(r)
                        : next(list, i + 1, request))
                .thenCompose(x -> x);
    }
}
