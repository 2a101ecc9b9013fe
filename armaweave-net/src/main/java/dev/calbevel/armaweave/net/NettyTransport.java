/*
 * Owns the event loops, blocking thread pool, TLS contexts and connector shared by every request
 * and WebSocket, and routes each request to a per-key NettyOrigin held in a concurrent map.
 * Origins remove themselves through forget once unused, and submit replaces a dropped one, so
 * requests that race a drop are routed through submit again. WebSockets skip the origin pools:
 * they connect straight through the connector and are tracked only so closeConnections and close
 * can drop them.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.load.Url;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/**
 * The default {@link Transport}.
 *
 * <p>{@code close()} permanently retires the transport: it shuts down the
 * origins and WebSockets it tracks, closes their connections, and shuts down
 * its event loop group and executor.
 */
final class NettyTransport implements Transport {
    private final NetSettings settings;

    /** Owned resources, for {@link #close()} to find them all. */
    private final io.netty.channel.EventLoopGroup group;
    /**
     * Daemon threads handed to the connector and exchanges, and returned by dispatch.
     */
    private final java.util.concurrent.ExecutorService blocking;
    private final io.netty.handler.ssl.SslContext tls;
    private final NettyConnector connector;
    private final TlsDecisions decisions;
    private final OcspCheck ocsp;
    /** TLS context for WebSockets, offering only HTTP/1.1; built on first use. */
    private io.netty.handler.ssl.SslContext webSocketTls;
    /**
     * Open WebSockets; each removes itself when finished.
     */
    private final java.util.Set<NettyWebSocket> sockets =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * At most one live origin per key; a dropped one is replaced on the next submit for its key.
     */
    private final java.util.Map<NettyOrigin.Key, NettyOrigin> origins =
            new java.util.concurrent.ConcurrentHashMap<>();

    NettyTransport(NetSettings settings, TlsDecisions decisions) {
        this.settings = settings;
        this.decisions = decisions;
        java.util.concurrent.atomic.AtomicInteger n = new java.util.concurrent.atomic.AtomicInteger();
        blocking = java.util.concurrent.Executors.newCachedThreadPool(
                r -> daemon(r, "armaweave-netty-pool-" + n.incrementAndGet()));
        java.util.concurrent.atomic.AtomicInteger loops = new java.util.concurrent.atomic.AtomicInteger();
        // At most four event loops, fewer on machines with fewer processors.
        group = new io.netty.channel.nio.NioEventLoopGroup(
                Math.min(4, Runtime.getRuntime().availableProcessors()),
                (java.util.concurrent.ThreadFactory) r -> daemon(r, "armaweave-netty-loop-" + loops.incrementAndGet()));
        // Built before the TLS context, whose trust manager takes it.
        ocsp = OcspCheck.of(settings, this);
        try {
            // Offer h2 through ALPN only when HTTP/2 support is present.
            String[] offered = NettyModules.HTTP2
                    ? new String[] { "h2", "http/1.1" }
                    : new String[] { "http/1.1" };
            tls = tlsContext(settings, decisions, ocsp, offered);
        } catch (Exception e) {
            // Threads started above would otherwise outlive the failed constructor.
            group.shutdownGracefully(0, 0, java.util.concurrent.TimeUnit.SECONDS);
            blocking.shutdownNow();
            throw new IllegalStateException("Cannot start the HTTP client", e);
        }
        // Gets the HTTP TLS context; the WebSocket one is built separately.
        connector = new NettyConnector(settings, group, blocking, tls, decisions);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        // Daemon threads never keep the JVM running on their own.
        t.setDaemon(true);
        return t;
    }

    /** A client TLS context offering the given ALPN protocols. */
    private static io.netty.handler.ssl.SslContext tlsContext(
            NetSettings settings, TlsDecisions decisions, OcspCheck ocsp,
            String... protocols) throws Exception {
        // The JDK provider yields a JdkSslContext, which closeConnections casts to for its session
        // cache. With ACCEPT, a server's choice outside the offered list does not fail the
        // handshake.
        return io.netty.handler.ssl.SslContextBuilder.forClient()
                .sslProvider(io.netty.handler.ssl.SslProvider.JDK)
                .trustManager(HostTrust.of(settings, decisions, ocsp))
                .keyManager(new HostKeys(decisions))
                .protocols("TLSv1.3", "TLSv1.2")
                .applicationProtocolConfig(new io.netty.handler.ssl.ApplicationProtocolConfig(
                        io.netty.handler.ssl.ApplicationProtocolConfig.Protocol.ALPN,
                        io.netty.handler.ssl.ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                        io.netty.handler.ssl.ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                        protocols))
                .build();
    }

    NetSettings settings() {
        return settings;
    }

    NettyConnector connector() {
        return connector;
    }

    OcspCheck ocsp() {
        return ocsp;
    }

    @Override
    public CompletableFuture<Response> send(Request request) {
        try {
            IOException refused = AddressScreening.refusal(
                    settings, request);
            // A refused address fails the future before any exchange or origin exists.
            if (refused != null) return CompletableFuture.failedFuture(refused);
            NettyExchange x = NettyExchange.create(settings, group, blocking, request);
            // Only a live exchange is queued; otherwise x.out is returned as create left it.
            if (x.live()) submit(x);
            return x.out;
        } catch (RuntimeException e) {
            // Reported through the returned future rather than thrown.
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Hands the exchange to its origin's pool, creating the origin if the map
     * holds none for the key or only a dropped one.
     */
    void submit(NettyExchange x) {
        NettyOrigin.Key key = NettyOrigin.Key.of(x.request.url(), x.request.reach(), x.request.addressFilter());
        // compute is atomic per key, so concurrent submits agree on one origin; the origin's
        // submit rechecks dropped under its lock, since a drop can land after compute returns.
        origins.compute(key, (k, o) -> o != null && !o.dropped() ? o : new NettyOrigin(this, k))
                .submit(x);
    }

    /**
     * Schedules a task on the event loop group. Delays longer than
     * {@link Request#LONGEST} are scheduled at {@code Integer.MAX_VALUE} milliseconds.
     * Returns null instead of throwing when the group rejects the task.
     */
    java.util.concurrent.ScheduledFuture<?> schedule(
            Runnable task, java.time.Duration delay) {
        // Example: a delay above Request.LONGEST is scheduled at 2_147_483_647 ms, about 24.8
        // days; shorter delays keep their milliseconds, truncated.
        long ms = delay.compareTo(Request.LONGEST) > 0 ? Integer.MAX_VALUE : delay.toMillis();
        try {
            return group.next().schedule(task, ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // NettyOrigin.arm stores this null as its timer, so the waiter simply has no clock
            // running.
            return null;
        }
    }

    /** A drained origin forgets itself, so every origin ever contacted does not stay. */
    void forget(NettyOrigin origin) {
        // The two-argument remove deletes only while the key still maps to this origin, so a
        // successor created by submit stays.
        origins.remove(origin.key(), origin);
    }

    int originCount() {
        return origins.size();
    }

    /**
     * Synchronized so concurrent first uses build a single context.
     */
    private synchronized io.netty.handler.ssl.SslContext webSocketTls() {
        if (webSocketTls == null) {
            try {
                webSocketTls = tlsContext(settings, decisions, ocsp, "http/1.1");
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start TLS for WebSockets", e);
            }
        }
        return webSocketTls;
    }

    @Override
    public WebSocketConnection webSocket(WebSocketRequest request, WebSocketListener listener) {
        Url url = request.parsedUrl();
        // The socket and its channel share one event loop.
        io.netty.channel.EventLoop loop = group.next();
        NettyWebSocket socket = new NettyWebSocket(settings, request, listener, loop);
        socket.begin();
        try {
            IOException refused = AddressScreening.refusal(
                    settings, url, request.reach(), request.addressFilter());
            if (refused != null) {
                socket.connectFailed(refused);
                return socket;
            }
            NettyOrigin.Key key = NettyOrigin.Key.of(url, request.reach(), request.addressFilter());
            io.netty.handler.ssl.SslContext secure = url.scheme().equals("wss") ? webSocketTls() : null;
            sockets.add(socket);
            // Untracked when finished, so the set holds only live sockets.
            socket.whenFinished(() -> sockets.remove(socket));
            // The outcome arrives through attach or connectFailed; the socket is returned at once
            // either way.
            connector.connectWebSocket(key, loop, ch -> socket.attach(ch, connector, key, secure),
                    socket::connectFailed);
        } catch (RuntimeException e) {
            // Failures reach the caller through the socket rather than being thrown.
            socket.connectFailed(e);
        }
        return socket;
    }

    @Override
    public void proxyAuthorization(java.util.function.BinaryOperator<String> value) {
        connector.proxyLogin(value);
    }

    @Override
    public void closeConnections(String host, int port) {
        // Same bracket stripping as NettyOrigin.Key.of, so "[::1]" matches keys stored as "::1".
        String bare = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
        // Invalidate cached TLS sessions for this host and port, then close its
        // connections and WebSockets.
        forgetSessions((io.netty.handler.ssl.JdkSslContext) tls, bare, port);
        io.netty.handler.ssl.SslContext wsTls = webSocketTls;
        if (wsTls != null) {
            // Null means no WebSocket TLS context was ever built, so it has no sessions to forget.
            forgetSessions((io.netty.handler.ssl.JdkSslContext) wsTls, bare, port);
        }
        for (NettyOrigin o : origins.values()) {
            NettyOrigin.Key k = o.key();
            // Non-permanent: matching origins stay in the map and accept new requests, whatever
            // their scheme or address rules.
            if (k.port() == port && k.host().equalsIgnoreCase(bare)) o.shutdown(false);
        }
        for (NettyWebSocket w : sockets) {
            if (w.isTo(bare, port)) w.drop();
        }
    }

    private static void forgetSessions(io.netty.handler.ssl.JdkSslContext context,
                                        String bare, int port) {
        javax.net.ssl.SSLSessionContext sessions = context.sessionContext();
        java.util.Enumeration<byte[]> ids = sessions.getIds();
        while (ids.hasMoreElements()) {
            javax.net.ssl.SSLSession s = sessions.getSession(ids.nextElement());
            // getSession can return null for an id that expired during the loop.
            if (s != null && s.getPeerPort() == port && bare.equalsIgnoreCase(s.getPeerHost())) {
                s.invalidate();
            }
        }
    }

    @Override
    public void close() {
        // Permanent, so an origin still referenced elsewhere refuses later requests.
        for (NettyOrigin o : origins.values()) o.shutdown(true);
        origins.clear();
        for (NettyWebSocket w : sockets) w.drop();
        // No quiet period and at most one second, waited for without interruption.
        group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).syncUninterruptibly();
        // Also interrupts tasks still running on the blocking pool.
        blocking.shutdownNow();
    }

    java.util.concurrent.Executor dispatch() {
        return blocking;
    }
}
