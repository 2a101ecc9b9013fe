/*
 * Turns engine resource and WebSocket requests into fetches over one transport, with cookies, the
 * HTTP cache and HSTS either stored under an optional user-data directory or kept in memory. The
 * constructor builds the jar, cache and HSTS store and hands them, with the TLS decisions, to a
 * single Fetcher, and every load and WebSocket target lookup then goes through that fetcher. A
 * load converts the request, fetches it, and wraps the result as a ResourceResponse whose body
 * stream removes the cancellation listener when it ends. WebSocket opens wrap the caller's
 * listener so that an HSTS header on a wss handshake reaches the fetcher before the caller sees
 * the open.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.embed.Body;
import dev.calbevel.armaweave.embed.Cancellation;
import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.WebSocketLoader;
import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.cache.HttpCache;
import dev.calbevel.armaweave.net.cookie.CookieJar;
import dev.calbevel.armaweave.net.fetch.FetchRequest;
import dev.calbevel.armaweave.net.fetch.FetchResponse;
import dev.calbevel.armaweave.net.fetch.Fetcher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * The network loader: a {@link ResourceLoader} and {@link WebSocketLoader} backed by the fetcher,
 * its cookie jar and its HTTP cache.
 */
public final class NetLoader implements ResourceLoader, WebSocketLoader, AutoCloseable {

    /**
     * Shared with the fetcher, and also used directly: forgetDecisions closes connections per
     * place through it, and close shuts it down.
     */
    private final Transport transport;
    private final CookieJar jar;
    private final HttpCache cache;
    private final Fetcher fetcher;
    /**
     * Per-session TLS decisions, shared with the fetcher; clear() hands back the places whose
     * connections must then be closed.
     */
    private final TlsDecisions tls;

    NetLoader(NetSettings settings, Transport transport, TlsDecisions tls) {
        // A null directory keeps cookies, cache and HSTS in memory; otherwise each lives under its
        // own child path: cookies, cache and hsts.
        Path dir = settings.userDataDir();
        try {
            if (dir != null) {
                // The directory is created before any store is built so those child paths have a
                // parent; a failure surfaces as UncheckedIOException and no loader is made.
                Files.createDirectories(dir);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.transport = transport;
        this.tls = tls;
        this.jar = new CookieJar(dir == null ? null : dir.resolve("cookies"));
        this.cache = dir == null ? HttpCache.inMemory() : new HttpCache(dir.resolve("cache"));
        // The HSTS store is not kept as a field; only the fetcher holds it.
        Hsts hsts = new Hsts(dir == null ? null : dir.resolve("hsts"), System::currentTimeMillis);
        this.fetcher = new Fetcher(settings, transport, jar, cache, hsts, tls, System::currentTimeMillis);
    }

    public void handler(NetHandler handler) {
        fetcher.setHandler(handler);
    }

    /**
     * Forgets remembered logins and the per-session TLS decisions, and closes the open connections
     * to every place a decision was made for, so they cannot be reused.
     */
    public void forgetDecisions() {
        fetcher.forgetLogins();
        // clear() both drops the decisions and returns the places they were made for; closing each
        // host and port's open connections keeps a connection opened under a dropped decision from
        // serving later requests.
        for (var place : tls.clear()) {
            transport.closeConnections(place.getHostString(), place.getPort());
        }
    }

    /**
     * Opens a WebSocket to the target the fetcher settles on for the requested address. An address
     * that cannot be used reports its failure through the listener.
     */
    public WebSocketConnection openWebSocket(WebSocketRequest request, WebSocketListener listener) {
        final Url target;
        try {
            // The fetcher may settle on a target other than the requested URL; connect sends a
            // rewritten request in that case.
            target = fetcher.webSocketTarget(request.parsedUrl());
        } catch (IOException e) {
            // An unusable address does not throw to the caller: the returned connection has
            // already failed, and the listener hears the error.
            return WebSocketConnections.failed(request, listener, e);
        }
        return connect(target, request, listener);
    }

    public WebSocketLoader.Channel open(WebSocketLoader.Request ask, WebSocketLoader.Events events) {
        return PageWebSocket.open(this, fetcher, ask, events);
    }

    WebSocketConnection connect(Url target, WebSocketRequest request, WebSocketListener listener) {
        // The original request is reused when the target is unchanged, so a copy through withUrl
        // is made only when the target differs.
        WebSocketRequest asked = target.equals(request.parsedUrl()) ? request : request.withUrl(target);
        return transport.webSocket(asked, new WebSocketListener() {
            @Override public void onOpen(WebSocketConnection c) {
                // Only a Strict-Transport-Security header from a wss handshake is passed on, and
                // it is passed before listener.onOpen, so the fetcher has it by the time the
                // caller reacts to the open.
                var sts = c.responseHeaders().get("strict-transport-security");
                if (sts != null && target.scheme().equals("wss")) {
                    fetcher.noteWebSocketAnswer(target, sts);
                }
                listener.onOpen(c);
            }
            // Every other event is forwarded unchanged.
            @Override public void onText(String text) { listener.onText(text); }
            @Override public void onBinary(byte[] data) { listener.onBinary(data); }
            @Override public void onWritten() { listener.onWritten(); }
            @Override public void onError(IOException cause) { listener.onError(cause); }
            @Override public void onClose(int code, String reason, boolean wasClean) {
                listener.onClose(code, reason, wasClean);
            }
        });
    }

    /**
     * The cookie jar this loader sends cookies from and stores them into.
     */
    public CookieAccess cookies() {
        // This is the same jar instance the fetcher reads and writes, so changes made through it
        // affect later loads.
        return jar;
    }

    /**
     * The HTTP cache this loader fetches through: on disk under the user-data directory, or in
     * memory when the settings name none.
     */
    public CacheAccess cache() {
        return cache;
    }

    /**
     * Loads one resource through the fetcher and resolves the {@link ResourceResponse} the engine
     * streams from: status, headers, body. Cancellation closes the response; a failed fetch
     * resolves as a network error.
     */
    public CompletableFuture<ResourceResponse> load(ResourceRequest request) {
        final FetchRequest fetch;
        try {
            // A request that FetchRequests refuses never reaches the fetcher; the future is
            // returned already completed with the refusal's reason and message.
            fetch = FetchRequests.of(request);
        } catch (FetchRequests.Refused e) {
            return CompletableFuture.completedFuture(ResourceResponse.error(request.url(), e.reason(), e.getMessage()));
        }
        CompletableFuture<ResourceResponse> answer = new CompletableFuture<>();
        // If the request is cancelled, the response is closed as soon as the future holds one, or
        // at once if it already does. The listener handle is removed on every error path below, or
        // by Ending once a delivered body ends or is closed.
        Cancellation.Listener stop = request.cancellation().listen(() -> answer.thenAccept(ResourceResponse::close));
        fetcher.fetch(fetch).whenComplete((r, t) -> {
            Throwable failed = t;
            if (failed == null) {
                try {
                    // answer may throw while building the response; that runtime failure falls
                    // through to the same network-error path as a failed fetch.
                    answer.complete(answer(request, r, stop));
                    return;
                } catch (RuntimeException e) {
                    failed = e;
                }
            }
            stop.remove();
            // String.valueOf turns a null message into the text null rather than failing.
            answer.complete(ResourceResponse.error(request.url(), LoadError.NETWORK, String.valueOf(unwrap(failed).getMessage())));
        });
        return answer;
    }

    /**
     * Returns the failure beneath any {@link CompletionException} wrappers.
     */
    private static Throwable unwrap(Throwable t) {
        // Strips nested wrappers one at a time and stops at a wrapper with no cause, so a non-null
        // input never yields null.
        while (t instanceof CompletionException && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static ResourceResponse answer(ResourceRequest request, FetchResponse res, Cancellation.Listener stop) {
        final String asked = request.url();
        // A fetch that ended in an error response has no body to end, so the cancellation listener
        // is removed here.
        if (res.isError()) {
            stop.remove();
            return ResourceResponse.error(asked, res.errorReason(), String.valueOf(res.errorMessage()));
        }
        Response in = res.internal();
        var urls = res.urlList();
        // The last URL of the redirect chain wins. For example, a chain of two URLs reports the
        // second and marks the response redirected, while an empty list falls back to the
        // requested URL.
        String finalUrl = urls.isEmpty() ? asked : urls.get(urls.size() - 1).href();
        // The integrity of an opaque (no-cors) response cannot be checked, so a request that
        // carries an integrity value is blocked instead.
        if (!request.integrity().isEmpty() && res.type() == FetchResponse.Type.OPAQUE) {
            // The body is closed unread because the engine never receives it.
            res.close(); stop.remove();
            return ResourceResponse.error(finalUrl, LoadError.INTEGRITY,
                    "The integrity of " + finalUrl + " cannot be checked: it was requested "
                    + "without CORS, so the page may not read it");
        }
        return ResourceResponse.builder(finalUrl)
                .status(in.status())
                .message(in.reason())
                .headers(headers(in.headers()))
                .body(Body.of(new Ending(in.body(), stop), length(in)))
                .type(type(res.type()))
                .exposedHeaders(res.exposedNames())
                .redirected(urls.size() > 1)
                .build();
    }

    private static ResourceResponse.Type type(FetchResponse.Type t) {
        // BASIC and any other fetch type both map to BASIC.
        return switch (t) {
            case CORS -> ResourceResponse.Type.CORS;
            case OPAQUE -> ResourceResponse.Type.OPAQUE;
            case OPAQUE_REDIRECT -> ResourceResponse.Type.OPAQUE_REDIRECT;
            default -> ResourceResponse.Type.BASIC;
        };
    }

    /**
     * Passes bytes through and removes the cancellation listener once the body ends or is closed.
     */
    private static final class Ending extends FilterInputStream {
        private final Cancellation.Listener stop;

        Ending(InputStream in, Cancellation.Listener stop) {
            // A missing body becomes an empty stream, so the first read returns -1 and still
            // removes the listener.
            super(in == null ? InputStream.nullInputStream() : in);
            this.stop = stop;
        }

        @Override public int read() throws IOException {
            int b = super.read();
            // End of stream is the point where the cancellation listener is no longer needed;
            // remove can run again later from close.
            if (b < 0) stop.remove();
            return b;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n < 0) stop.remove();
            return n;
        }

        @Override public void close() throws IOException {
            // The listener is removed before the underlying close, and on an early close too, so a
            // cancelled or abandoned body leaves no listener behind.
            stop.remove();
            super.close();
        }
    }

    private static long length(Response in) {
        // Returns -1 when the header is absent or not a number; surrounding whitespace is stripped
        // first, so " 1024 " gives 1024.
        String v = in.header("content-length");
        if (v == null) return -1;
        try {
            return Long.parseLong(v.strip());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The response headers without Set-Cookie and Set-Cookie2, with names lower-cased and the
     * values of each name joined.
     */
    private static Map<String, String> headers(Map<String, List<String>> in) {
        // A TreeMap keeps the names sorted; the values of one name are joined with a comma and a
        // space, so [gzip, br] becomes "gzip, br".
        Map<String, String> out = new TreeMap<>();
        in.forEach((name, values) -> {
            String n = name.toLowerCase(Locale.ROOT);
            // The cookie headers are dropped from what the engine sees.
            if (n.equals("set-cookie") || n.equals("set-cookie2")) return;
            out.put(n, String.join(", ", values));
        });
        return out;
    }

    @Override public void close() {
        // The transport is closed first, then the jar.
        transport.close();
        jar.close();
    }
}
