/*
 * Opens a Netty channel to a destination by way of an HTTP or SOCKS5 proxy and reports the outcome
 * through callbacks, not a return value. connect picks at most one ProxyHandler, installs it at
 * the head of the new channel's pipeline, connects, and waits for the proxy's handshake. Ready
 * then receives the channel and whether requests must be addressed to the proxy. A 407 from an
 * HTTP proxy becomes Refused, so its challenge headers reach the caller.
 */
package dev.calbevel.armaweave.net;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.proxy.ProxyHandler;
import io.netty.handler.proxy.Socks5ProxyHandler;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

/** Builds the channel to a proxy and asks it to carry us where we mean to go. */
final class ProxyConnector {

    private ProxyConnector() {
    }

    /** Receives the connected channel, and whether requests go to the proxy itself rather than through a tunnel. */
    interface Ready {
        void channel(Channel channel, boolean routed);
    }

    /**
     * Plain HTTP is sent to the proxy on a plain channel. When a tunnel is asked for, for
     * {@code https} and for SOCKS5, the proxy is first asked to reach the destination, and the
     * channel is handed on only once it agrees.
     */
    static void connect(ProxySettings px, java.util.function.BinaryOperator<String> login,
                        NettyOrigin.Key key, EventLoopGroup on, Duration timeout, boolean tls,
                        Ready ready, java.util.function.Consumer<Throwable> failed) throws IOException {
        // The proxy name is resolved here, on the calling thread, so an unknown proxy throws
        // UnknownHostException, an IOException, before any channel exists.
        InetSocketAddress proxy = new InetSocketAddress(InetAddress.getByName(px.host()), px.port());
        // Left unresolved so that the destination name goes to the proxy as written, without a
        // local lookup.
        InetSocketAddress destination = InetSocketAddress.createUnresolved(key.host(), key.port());
        // Every SOCKS5 connection is a tunnel, and so is HTTP proxying of https or TLS; plain http
        // with tls false through an HTTP proxy leaves tunnel false.
        boolean tunnel = tls || key.scheme().equals("https") || px.type() == ProxySettings.Type.SOCKS5;

        final ProxyHandler first;
        if (px.type() == ProxySettings.Type.SOCKS5) {
            first = px.username() == null ? new Socks5ProxyHandler(proxy)
                    : new Socks5ProxyHandler(proxy, px.username(),
                        px.password() == null ? "" : px.password());
        } else if (tunnel) {
            io.netty.handler.codec.http.DefaultHttpHeaders headers =
                    new io.netty.handler.codec.http.DefaultHttpHeaders();
            // login receives the method and the host:port authority and returns a
            // Proxy-Authorization value, or null to send none.
            String auth = login == null ? null
                    : login.apply("CONNECT", key.host() + ":" + key.port());
            if (auth != null) {
                headers.add("proxy-authorization", auth);
            }
            first = new HttpProxyHandler(proxy, headers);
        } else {
            first = null;
        }
        if (first != null) {
            // The same timeout bounds the proxy handshake as well as the TCP connect.
            first.setConnectTimeoutMillis(timeout.toMillis());
        }
        Bootstrap b = NettyConnector.bootstrap(on, timeout).handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                if (first != null) {
                    ch.pipeline().addFirst(first);
                }
            }
        });
        // With a proxy handler in the pipeline, Netty dials the proxy and names the destination in
        // the handshake; without one, the channel connects straight to the proxy.
        ChannelFuture f = b.connect(tunnel ? destination : proxy);
        // The handler's connectFuture completes only once the proxy accepts the tunnel, which is
        // later than the TCP connect.
        Future<?> handshake = first != null ? first.connectFuture() : f;
        handshake.addListener(h -> {
            if (h.isSuccess()) {
                // routed is the negation of tunnel: true means requests are addressed to the
                // proxy, which forwards them.
                ready.channel(f.channel(), !tunnel);
            } else {
                failed.accept(refusal(h.cause()));
            }
        });
    }

    /** Netty reports a refused 407 as an exception; keeping the challenge lets it be answered. */
    private static Throwable refusal(Throwable cause) {
        if (cause instanceof io.netty.handler.proxy.HttpProxyHandler.HttpProxyConnectException e
                && e.getMessage() != null && e.getMessage().contains("status: 407")) {
            return new Refused(e.headers());
        }
        return cause;
    }

    /** The proxy asked for credentials; carries the headers of its answer. */
    static final class Refused extends java.io.IOException {

        final io.netty.handler.codec.http.HttpHeaders headers;

        Refused(io.netty.handler.codec.http.HttpHeaders headers) {
            super("Proxy authentication required");
            this.headers = headers;
        }
    }

}
