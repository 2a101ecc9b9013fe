/*
 * Connects a page's WebSocket through the loader, forwards the connection's events to the page,
 * and retries the handshake once with a login when the server answers 401. Each connection gets an
 * Attempt whose number is compared with the attempt counter under the channel's monitor, so after
 * a retry only the new connection's events reach the page. answer401, answered and Attempt.onClose
 * share challenged, waiting and heldClose under that monitor; connection, answeredCookies and
 * abandoned are volatile and read without it. established stores the cookies the opening handshake
 * set.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.embed.WebSocketLoader;
import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.fetch.FetchRequest;
import dev.calbevel.armaweave.net.fetch.Fetcher;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The page's WebSocket channel. A {@code 401} on the handshake is answered once by asking the fetcher for a login
 * and connecting again.
 *
 * <p>Every event passes through the attempt check, so events from a discarded connection are dropped. A close that
 * arrives while the fetcher is still answering the challenge is held until the answer is known, then dispatched or
 * dropped.
 */
final class PageWebSocket implements WebSocketLoader.Channel {

    private final WebSocketLoader.Events events;
    private final FetchRequest fetch;
    private final Url target;
    private final Fetcher fetcher;
    private final WebSocketLoader.Request ask;
    private final NetLoader loader;

    /**
     * Replaced by retry with the second connection, so page calls after a retry go to it.
     */
    private volatile WebSocketConnection connection;
    /**
     * Taken from the set-cookie headers of the attempt that opened and handed to the fetcher by
     * established.
     */
    private volatile List<String> answeredCookies;
    /**
     * 0 for the first connection and 1 once a login answer starts the retry; guarded by the
     * monitor.
     */
    private int attempt;
    /**
     * Whether the fetcher has been asked, so one challenge is answered at most once — including across a retry.
     */
    private boolean challenged;
    /**
     * True from the moment the fetcher is asked until its answer is handled; a close from the
     * current attempt is held meanwhile.
     */
    private boolean waiting;
    /**
     * Set by any page-side close; a login that arrives afterwards is reported as a failure instead
     * of reconnecting.
     */
    private volatile boolean abandoned;
    /**
     * The close held while waiting: run if the login fails or the page gave up, dropped if a retry
     * replaces the connection.
     */
    private Runnable heldClose;

    private PageWebSocket(NetLoader loader, WebSocketLoader.Request ask, WebSocketLoader.Events events,
                          FetchRequest fetch, Url target, Fetcher fetcher) {
        this.loader = loader;
        this.ask = ask;
        this.events = events;
        this.fetch = fetch;
        this.target = target;
        this.fetcher = fetcher;
    }

    /**
     * Starts connecting a socket and hands back the channel at once.
     *
     * @param loader the loader run on
     * @param fetcher the page boundary
     * @param ask the parsed request
     * @param events the page's callbacks
     * @return the channel
     */
    static WebSocketLoader.Channel open(NetLoader loader, Fetcher fetcher, WebSocketLoader.Request ask,
                                        WebSocketLoader.Events events) {
        try {
            FetchRequest fetch = FetchRequests.webSocket(ask);
            Url target = fetcher.webSocketTarget(fetch);
            // A login the fetcher already knows goes on the first handshake, before any 401.
            WebSocketRequest request = handshake(fetcher, fetch, target, ask,
                    fetcher.webSocketKnownLogin(fetch, target));
            PageWebSocket socket = new PageWebSocket(loader, ask, events, fetch, target, fetcher);
            // The channel exists before connecting so the first Attempt can be tied to it;
            // connection is assigned only after connect returns.
            socket.connection = loader.connect(target, request, socket.new Attempt(0));
            return socket;
        } catch (IOException | IllegalArgumentException e) {
            // Bad input is reported through the page's events rather than thrown.
            return failed(events, e);
        }
    }

    /**
     * Builds one handshake, with the given login when there is one.
     */
    private static WebSocketRequest handshake(Fetcher fetcher, FetchRequest fetch, Url target,
                                              WebSocketLoader.Request ask, String authorization) {
        var builder = WebSocketRequest.builder(target.href());
        for (String protocol : ask.protocols()) {
            builder.protocol(protocol);
        }
        builder.header("origin", ask.origin());
        // Cookies are read afresh for each handshake, so a retry picks up any stored in between.
        String cookie = fetcher.webSocketCookies(fetch, target);
        if (cookie != null) {
            builder.header("cookie", cookie);
        }
        if (authorization != null) {
            builder.header("authorization", authorization);
        }
        return builder.reach(fetcher.webSocketReach(fetch)).build();
    }

    private static WebSocketLoader.Channel failed(WebSocketLoader.Events events, Exception cause) {
        // Events run asynchronously after the channel is returned, so the page sees failed then an
        // unclean 1006 close instead of an exception from open; a runtime exception from the
        // page's handlers is logged.
        CompletableFuture.runAsync(() -> {
            try {
                events.failed(String.valueOf(cause.getMessage()));
                events.closed(1006, "", false);
            } catch (RuntimeException e) {
                System.getLogger("dev.calbevel.armaweave.net.WebSocket")
                        .log(System.Logger.Level.WARNING, "A WebSocket's events threw", e);
            }
        });
        // A channel with no connection behind it, on which every call does nothing.
        return INERT;
    }

    private static final WebSocketLoader.Channel INERT = new WebSocketLoader.Channel() {
        public long bufferedAmount() {
            return 0;
        }

        public void sendText(String text) {
        }

        public void sendBinary(byte[] data) {
        }

        public void close(int code, String reason) {
        }

        public void close() {
        }

        public void goingAway() {
        }
    };

    @Override
    public long bufferedAmount() {
        WebSocketConnection c = connection;
        // Reports zero while connection has not yet been assigned.
        return c == null ? 0 : c.bufferedAmount();
    }

    @Override
    public void sendText(String text) {
        connection.sendText(text);
    }

    @Override
    public void sendBinary(byte[] data) {
        connection.sendBinary(data);
    }

    @Override
    public void close(int code, String reason) {
        // Marked before closing so a pending login answer sees the page has gone and does not
        // reconnect.
        abandoned = true;
        connection.close(code, reason);
    }

    @Override
    public void close() {
        abandoned = true;
        connection.close();
    }

    @Override
    public void goingAway() {
        abandoned = true;
        connection.closeGoingAway();
    }

    public void established() {
        // Cleared before storing, so a repeated call passes null rather than the same cookies
        // again.
        List<String> cookies = answeredCookies;
        answeredCookies = null;
        fetcher.storeWebSocketCookies(fetch, target, cookies);
    }

    private final class Attempt implements WebSocketListener {
        private final int number;

        Attempt(int number) {
            this.number = number;
        }

        /**
         * Read under the monitor so the comparison sees answered's change of attempt consistently.
         */
        private boolean current() {
            synchronized (PageWebSocket.this) {
                return number == PageWebSocket.this.attempt;
            }
        }

        @Override
        public void onOpen(WebSocketConnection conn) {
            if (!current()) {
                return;
            }
            answeredCookies = conn.responseHeaders().get("set-cookie");
            events.opened(conn.protocol(), conn.extensions());
        }

        @Override
        public void onText(String text) {
            if (current()) {
                events.text(text);
            }
        }

        @Override
        public void onBinary(byte[] data) {
            if (current()) {
                events.binary(data);
            }
        }

        @Override
        public void onWritten() {
            if (current()) {
                events.written();
            }
        }

        @Override
        public void onError(IOException cause) {
            if (!current()) {
                return;
            }
            // Only a first 401 is retried; every other error is reported to the page.
            if (answer401(cause)) {
                return;
            }
            // Reached for a non-401 error or a second 401; a first 401 returned above and its
            // failure is reported later only if no usable login comes back.
            events.failed(String.valueOf(cause.getMessage()));
        }

        @Override
        public void onClose(int code, String reason, boolean wasClean) {
            // The attempt and waiting checks are made together under the lock so a close cannot be
            // lost between answered clearing waiting and reading heldClose; the page itself is
            // called outside the lock.
            synchronized (PageWebSocket.this) {
                if (number != attempt) {
                    return;
                }
                if (waiting) {
                    heldClose = () -> events.closed(code, reason, wasClean);
                    return;
                }
            }
            events.closed(code, reason, wasClean);
        }
    }

    /**
     * Asks the fetcher for a login when the handshake failed with a {@code 401} and none has been asked yet. Returns
     * whether the fetcher was asked.
     */
    private boolean answer401(IOException cause) {
        // Only a WebSocketException with status 401 counts; any other error is left to onError to
        // report.
        if (!(cause instanceof WebSocketException wsError) || wsError.status() != 401) {
            return false;
        }
        synchronized (this) {
            // challenged is never reset, so a 401 on the retried handshake is reported as a
            // failure.
            if (challenged) {
                return false;
            }
            challenged = true;
            waiting = true;
        }
        // A lookup that completes with no login and no error reports the original 401 error; an
        // exceptional completion reports its own cause.
        fetcher.webSocketLogin(fetch, target, wsError.headers().get("www-authenticate"))
                .whenComplete((login, error) -> answered(login, error == null ? cause : error));
        return true;
    }

    private void answered(String login, Throwable cause) {
        // With no login, or after the page closed the channel, the failure is reported and any
        // held close is released, so the page still gets a close.
        if (login == null || abandoned) {
            events.failed(String.valueOf(cause.getMessage()));
            Runnable close;
            synchronized (this) {
                waiting = false;
                close = heldClose;
                heldClose = null;
            }
            if (close != null) {
                close.run();
            }
            return;
        }
        synchronized (this) {
            waiting = false;
            heldClose = null;
            // Raising attempt makes every later event from the first connection stale; its held
            // close is dropped because the second connection will report its own.
            attempt = 1;
        }
        retry(login, cause);
    }

    private void retry(String login, Throwable cause) {
        try {
            WebSocketRequest again = handshake(fetcher, fetch, target, ask, login);
            // Any runtime failure building or starting the second handshake reports the original
            // cause and an unclean 1006 close, since the first connection's close was already
            // dropped.
            connection = loader.connect(target, again, new Attempt(1));
        } catch (RuntimeException e) {
            events.failed(String.valueOf(cause.getMessage()));
            events.closed(1006, "", false);
        }
    }
}
