/*
 * Turns a resolved origin into a ready connection. `connect` moves the possibly blocking work
 * (address resolution, proxy checks) onto the blocking executor. From there it either dials
 * through `ProxyConnector` or races the resolved addresses, and hands the open channel to `setUp`.
 * `setUp` adds an idle timeout, then either installs the HTTP/1.1 codec at once for a non-https
 * scheme, or adds TLS with ALPN and picks HTTP/2 or HTTP/1.1 from the negotiated protocol. Each
 * connect future completes once, with the connection or the first failure, and a handler that
 * loses the completion closes its channel.
 */
package dev.calbevel.armaweave.net;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.channel.ConnectTimeoutException;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.resolver.NoopAddressResolverGroup;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

/// A live connection's setup, starting from resolved targets: dialing (direct, proxied, or proxied-and-tunneled), TLS setup for
/// a secured scheme, and the HTTP codec.
final class NettyConnector {

    /// When `true`, the HTTP/2 connection logs its frames. Set by the `-Darmaweave.net.netty.frameLog=true` launch flag.
    private static final boolean FRAME_LOG = Boolean.getBoolean("armaweave.net.netty.frameLog");


    /// How long a racing attempt runs before the next starts alongside it.
    private static final long RACE_DELAY_MS = 250;


    private final NetSettings settings;
    private final EventLoopGroup group;
    private final Executor blocking;
    private final SslContext tls;
    private final TlsDecisions decisions;

    /**
     * Volatile because it is set from any thread and read on blocking-executor threads. A proxied
     * dial gets the value current when it starts, while HTTP/1.1 connections read it through a
     * supplier, so a later change still reaches them.
     */
    private volatile BinaryOperator<String> proxyLogin;


    NettyConnector(NetSettings settings, EventLoopGroup group, Executor blocking, SslContext tls, TlsDecisions decisions) {
        this.settings = settings;
        this.group = group;
        this.blocking = blocking;
        this.tls = tls;
        this.decisions = decisions;
    }


    /// Sets the callback that supplies proxy credentials, used by proxied dials and by HTTP/1.1 connections.
    void proxyLogin(BinaryOperator<String> login) {
        this.proxyLogin = login;
    }

    /// Whether a target is routed through the proxy - when the proxy is active and does not bypass this host.
    private boolean proxied(String host) {
        return settings.proxy().active() && !settings.proxy().bypasses(host);
    }


    /// Dials the origin off the event loop and sets up the connection; `onTcpConnected` runs once the TCP connection is open.
    CompletableFuture<NettyConn> connect(NettyOrigin origin, Duration timeout, Runnable onTcpConnected) {
        var out = new CompletableFuture<NettyConn>();
        var key = origin.key();

        // A refused submission fails `out` instead of throwing to the caller of `connect`.
        offLoop(out::completeExceptionally, () -> {
            try {
                if (proxied(key.host())) {
                    connectProxied(key, group, timeout, false, (ch, plain) -> {
                        try {
                            onTcpConnected.run();
                            setUp(origin, ch, out, plain);
                        } catch (Throwable t) {
                            ch.close();
                            out.completeExceptionally(t);
                        }
                    }, out::completeExceptionally);
                } else {
                    var to = HostAddresses.resolve(key);
                    raceThenSetUp(origin, to, timeout, onTcpConnected, out);
                }
            } catch (IOException | RuntimeException e) {
                out.completeExceptionally(e);
            }
        });
        return out;
    }

    /// Opens a raw channel for a WebSocket on `loop`, directly or through the proxy.
    void connectWebSocket(NettyOrigin.Key key, EventLoopGroup loop, Consumer<Channel> ready, Consumer<Throwable> failed) {
        offLoop(failed, () -> {
            try {
                // WebSockets always ask the proxy connector to tunnel and use the settings'
                // connect timeout. No HTTP handlers are added; `ready` gets the bare channel.
                if (proxied(key.host())) connectProxied(key, loop, settings.connectTimeout(), true, (ch, plain) -> ready.accept(ch), failed);
                else race(HostAddresses.resolve(key), loop, settings.connectTimeout()).whenComplete((ch, t) -> {
                    if (t != null) failed.accept(t);
                    else ready.accept(ch);
                });
            } catch (IOException | RuntimeException e) {
                failed.accept(e);
            }
        });
    }

    /// Runs `task` on the blocking executor, off the event loop; a refusal is reported to `failed`.
    private void offLoop(Consumer<Throwable> failed, Runnable task) {
        try {
            blocking.execute(task);
        } catch (RejectedExecutionException e) {
            // Gives a shut-down executor the same `IOException` failure type as other network
            // errors.
            failed.accept(new IOException("The network is closed", e));
        }
    }


    /// Installs TLS for `key` on an open [Channel].
    void secure(Channel ch, NettyOrigin.Key key, SslContext context) {
        var ssl = tlsHandler(ch, key, context);
        ch.pipeline().addLast(ssl, new TlsResets(ssl, () -> declinedClientCertificate(key)));
    }

    /// A TLS handler with its endpoint identification algorithm set to `HTTPS`, so the host name is checked against the
    /// server's certificate.
    private SslHandler tlsHandler(Channel ch, NettyOrigin.Key key, SslContext context) {
        // With revocation checking, the blocking executor is passed as the handler's
        // delegated-task executor, so the engine's delegated tasks run there rather than on the
        // event loop.
        var ssl = HostTrust.checksRevocation(settings) ? context.newHandler(ch.alloc(), key.host(), key.port(), blocking)
                : context.newHandler(ch.alloc(), key.host(), key.port());
        var engine = ssl.engine();
        var p = engine.getSSLParameters();
        p.setEndpointIdentificationAlgorithm("HTTPS");
        engine.setSSLParameters(p);

        return ssl;
    }


    /// A bootstrap for one connection under a connect-timeout; the `NoopAddressResolverGroup` because the addresses are
    /// already resolved.
    static Bootstrap bootstrap(EventLoopGroup on, Duration timeout) {
        return new Bootstrap()
                .group(on)
                .channel(NioSocketChannel.class)
                .resolver(NoopAddressResolverGroup.INSTANCE)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) Math.min(Integer.MAX_VALUE, timeout.toMillis()))
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                // inert placeholder; the protocol's handlers are added later
                .handler(new ChannelInboundHandlerAdapter());
    }

    /// Dials the resolved addresses - a single attempt when there is but one, a race when there are several. Then hands the
    /// live channel to [#setUp(NettyOrigin, Channel, CompletableFuture, boolean)].
    private void raceThenSetUp(NettyOrigin origin, List<InetSocketAddress> addresses, Duration timeout, Runnable onTcpConnected,
            CompletableFuture<NettyConn> out) {
        // On failure `ch` is null, so only the success branch touches the channel.
        race(addresses, group, timeout).whenComplete((ch, t) -> {
            if (t != null) out.completeExceptionally(t); else try {
                onTcpConnected.run();
                setUp(origin, ch, out, false);
            } catch (Throwable e) {
                ch.close();
                out.completeExceptionally(e);
            }
        });
    }

    /// Dials the addresses in order, each [#RACE_DELAY_MS] after the previous or at once when an attempt fails, and completes
    /// with whichever channel is established first; the others are closed.
    ///
    /// The whole race is bounded by `timeout`; when it expires, every attempt is closed. An attempt that would start after the
    /// race is done is not started.
    private CompletableFuture<Channel> race(List<InetSocketAddress> addresses, EventLoopGroup on, Duration timeout) {
        var result = new CompletableFuture<Channel>();
        var next = new AtomicInteger();
        var failed = new AtomicInteger();
        List<ChannelFuture> attempts = new CopyOnWriteArrayList<>();
        // Computed once, so each later attempt gets only what remains of the same budget.
        long deadline = System.nanoTime() + timeout.toNanos();

        // Bounds the whole search, not a single attempt.
        var overall = on.next().schedule(() -> {
            if (result.completeExceptionally(new ConnectTimeoutException(
                    "connection timed out after " + timeout.toMillis() + " ms"))) for (var a : attempts) a.channel().close();
        }, Math.max(1, timeout.toMillis()), TimeUnit.MILLISECONDS);
        // The timer is cancelled once the race ends either way, so it does not fire late.
        result.whenComplete((ch, t) -> overall.cancel(false));

        // The one-element array lets the lambda refer to itself, both to schedule the next start
        // and to start one at once after a failure.
        Runnable[] start = new Runnable[1];
        start[0] = () -> {
            // `getAndIncrement` hands each call its own index. When the delay timer and a failure
            // both trigger a start, they dial two different addresses, never the same one twice.
            int i = next.getAndIncrement();
            long leftNanos = deadline - System.nanoTime();
            if (i >= addresses.size() || result.isDone() || leftNanos <= 0)  // nothing left to start
                return;
            // Rounds up to whole milliseconds, with at least 1, so a connect timeout is never 0.
            // For example, 1,500,000 ns left becomes 2 ms and 300,000 ns becomes 1 ms.
            var left = Duration.ofMillis(Math.max(1, (leftNanos + 999_999) / 1_000_000));
            var f = bootstrap(on, left).connect(addresses.get(i));
            // Added before the `isDone` check so a winner or the overall timeout, iterating
            // `attempts`, also closes it. The check catches a race that ended between the first
            // test and this add.
            attempts.add(f);
            if (result.isDone()) {   // the race finished meanwhile - don't keep this attempt
                f.channel().close();
                return;
            }
            // Scheduled even if this attempt will succeed; the later start then returns on
            // `result.isDone()`. With a single address it returns because the index is past the
            // end, so only one attempt is made.
            on.next().schedule(start[0], RACE_DELAY_MS, TimeUnit.MILLISECONDS);
            f.addListener((ChannelFuture done) -> {
                if (done.isSuccess()) {
                    // A second success loses `complete` and closes its own channel. The winner
                    // closes every other attempt, including those still connecting.
                    if (!result.complete(f.channel())) f.channel().close();
                    else for (var other : attempts) if (other != f) other.channel().close();
                } else if (failed.incrementAndGet() == addresses.size()) {
                    result.completeExceptionally(done.cause());
                } else {
                    start[0].run();
                }
            });
        };
        start[0].run();
        return result;
    }


    /// Opens a channel to `key` through the configured proxy; fails when Netty's module for the proxy type is missing.
    private void connectProxied(NettyOrigin.Key key, EventLoopGroup on, Duration timeout, boolean tunnelAlways,
            ProxyConnector.Ready ready, Consumer<Throwable> failed) throws IOException {
        var px = settings.proxy();
        // Checked before dialing, so an absent module gives a descriptive `IOException` rather
        // than a class-loading error during the dial.
        var missing = NettyModules.missingFor(px.type());
        if (missing != null) throw new IOException("A proxy is set, but Netty's " + missing + " module is not on the class path");

        ProxyConnector.connect(px, proxyLogin, key, on, timeout, tunnelAlways, ready, failed);
    }


    /// Adds the idle timeout to an open channel, then either sets up TLS with ALPN or plain HTTP/1.1, and completes `out`
    /// with the connection. `plainViaProxy` marks a plain-HTTP target reached through the proxy.
    private void setUp(NettyOrigin origin, Channel ch, CompletableFuture<NettyConn> out, boolean plainViaProxy) {
        // The channel may have closed between its connect and this call.
        if (!ch.isActive()) {
            out.completeExceptionally(new IOException("Connection closed before setup"));
            return;
        }

        var key = origin.key();
        // The handler below watches all idleness, reading and writing alike. A setting under 1 ms
        // is raised to 1 ms.
        long idleMs = settings.idleTimeout().toMillis();
        ch.pipeline().addLast(new IdleStateHandler(0, 0, Math.max(1, idleMs), TimeUnit.MILLISECONDS), new IdleClose());

        // Every scheme other than `https` gets plain HTTP/1.1, and only this path carries
        // `plainViaProxy`.
        if (!key.scheme().equals("https")) {
            if (!out.complete(h1(ch, origin, plainViaProxy))) ch.close();
            return;
        }

        var ssl = tlsHandler(ch, key, tls);
        // The ALPN handler falls back to `http/1.1` when no protocol is negotiated. `TlsResets`
        // gets the client-certificate check as a callback.
        ch.pipeline().addLast(ssl, new TlsResets(ssl, () -> declinedClientCertificate(key)), new ApplicationProtocolNegotiationHandler("http/1.1") {
            @Override
            protected void configurePipeline(ChannelHandlerContext ctx, String protocol) {
                if ("h2".equals(protocol)) {
                    // A TLS connection is never marked `viaProxy`, even when it was reached
                    // through the proxy.
                    if (!out.complete(NettyH2Conn.install(ch, origin, FRAME_LOG))) ch.close();
                } else {
                    if (!out.complete(h1(ch, origin, false))) ch.close();
                }
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
                // A failed handshake event is routed to `handshakeFailure` before the default
                // handling continues.
                if (evt instanceof SslHandshakeCompletionEvent e && !e.isSuccess()) {
                    handshakeFailure(ctx, e.cause());
                }
                super.userEventTriggered(ctx, evt);
            }

            @Override
            protected void handshakeFailure(ChannelHandlerContext ctx, Throwable cause) {
                // Non-SSL causes are wrapped so callers see an `SSLException` for every handshake
                // failure.
                Throwable tls = cause instanceof SSLException ? cause : new SSLException(cause);
                // The channel is closed only by the call that actually fails `out`; a repeat
                // report leaves it alone.
                if (out.completeExceptionally(tls)) ctx.close();
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                // After `out` has completed, the failure is no longer recorded, but the channel is
                // still closed.
                out.completeExceptionally(cause);
                ctx.close();
            }
        });
    }

    /// Whether the server asked for a client certificate for this host and port and none was chosen.
    private boolean declinedClientCertificate(NettyOrigin.Key key) {
        // True only when a request for a certificate was recorded for this host and port and no
        // choice was.
        return decisions.requested(key.host(), key.port()) != null && decisions.chosen(key.host(), key.port()) == null;
    }

    /// A plain-HTTP/1.1 channel as a connection, its status-line handler first in the pipeline.
    private NettyH1Conn h1(Channel ch, NettyOrigin origin, boolean viaProxy) {
        var conn = new NettyH1Conn(ch, origin, settings.userAgent(), viaProxy, () -> proxyLogin);
        // The status-line handler goes ahead of the codec.
        ch.pipeline().addLast(conn.statusLine(), new HttpClientCodec(65536, 262144, 8192, false, false), conn.handler());
        return conn;
    }


    /// Turns an idle timeout into a `SocketTimeoutException` and closes the channel.
    private static final class IdleClose extends ChannelInboundHandlerAdapter {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                // The timeout is passed down the pipeline as an exception first, so the protocol
                // handlers can fail their request before the channel closes.
                ctx.fireExceptionCaught(new SocketTimeoutException("Idle timeout"));
                ctx.close();
            } else super.userEventTriggered(ctx, evt);
        }
    }
}
