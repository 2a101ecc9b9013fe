/*
 * The Fetch standard's response as Fetcher hands it on: its type, the network response inside it,
 * the URLs it went through, or instead an error with its LoadError reason. cacheState records
 * whether the HTTP cache answered ("local") or confirmed ("validated") it; exposed holds the header
 * names a CORS response lets the page read; nextManual carries, for a navigation fetched with
 * redirect mode manual, the fetch that follows the redirect.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.Response;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** A fetch response, or a network error. */
public final class FetchResponse implements AutoCloseable {

    /** How the response may be exposed. */
    public enum Type { BASIC, CORS, OPAQUE, OPAQUE_REDIRECT }

    private final Type type;
    private final Response internal;
    private final List<Url> urlList;
    private final LoadError errorReason;
    private final String errorMessage;
    private final Throwable errorCause;
    private String cacheState = "";
    private List<String> exposed = List.of();
    private Supplier<CompletableFuture<FetchResponse>> nextManual;

    public FetchResponse(Type type, Response internal, List<Url> urlList, LoadError errorReason,
                         String errorMessage, Throwable errorCause) {
        this.type = type;
        this.internal = internal;
        this.urlList = urlList == null ? List.of() : List.copyOf(urlList);
        this.errorReason = errorReason;
        this.errorMessage = errorMessage;
        this.errorCause = errorCause;
    }

    /** A network error. */
    public static FetchResponse error(LoadError reason, String message, Throwable cause) {
        return new FetchResponse(Type.BASIC, null, List.of(), reason, message, cause);
    }

    public boolean isError() { return errorReason != null; }

    public LoadError errorReason() { return errorReason; }

    public String errorMessage() { return errorMessage; }

    public Throwable errorCause() { return errorCause; }

    public Type type() { return type; }

    /** The network response; null for an error. */
    public Response internal() { return internal; }

    public List<Url> urlList() { return urlList; }

    /** The status, 0 for an error. */
    public int status() { return internal == null ? 0 : internal.status(); }

    /** "local" when the cache answered, "validated" when it was revalidated, else empty. */
    public String cacheState() { return cacheState; }

    public FetchResponse cacheState(String state) {
        cacheState = state == null ? "" : state;
        return this;
    }

    /** The header names a CORS response exposes, lower-cased. */
    public List<String> exposedNames() { return exposed; }

    public FetchResponse exposed(List<String> names) {
        exposed = List.copyOf(names);
        return this;
    }

    /** This response under another type and URL list. */
    public FetchResponse withType(Type type, List<Url> urls) {
        return new FetchResponse(type, internal, urls, errorReason, errorMessage, errorCause)
                .cacheState(cacheState).exposed(exposed).nextManual(nextManual);
    }

    public FetchResponse nextManual(Supplier<CompletableFuture<FetchResponse>> next) {
        nextManual = next;
        return this;
    }

    /** The fetch that follows this manual redirect, or null. */
    public Supplier<CompletableFuture<FetchResponse>> nextManualOrNull() { return nextManual; }

    @Override
    public void close() {
        if (internal != null) internal.close();
    }
}
