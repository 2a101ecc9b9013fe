/*
 * Runs one HTTP/1.1 exchange at a time over a pooled channel. start hops onto the channel's event
 * loop, where begin writes the request head and body, and the inner Handler turns the decoded
 * response into a NettyBody through the exchange. The exchange fields are shared between begin and
 * Handler and are only touched on that loop, so they need no locking. After the last part of a
 * keep-alive response the connection is released back to its origin; any failure, or a response
 * without keep-alive, closes it, and channelInactive then reports the close. The status-line
 * translator is told to expect a status line before each request head is written.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.embed.Body;
import dev.calbevel.armaweave.load.Url;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;

/**
 * One HTTP/1.1 keep-alive connection. Requests are started on the connection's {@code EventLoop}; response bytes arrive on it. Between
 * requests the connection is {@linkplain NettyOrigin#release released} back to its origin.
 */
final class NettyH1Conn extends NettyConn {

    /**
     * Fixed for the connection's life, since the origin key does not change.
     */
    private final String hostHeader;
    /**
     * Selects the absolute-form request target and the Proxy-Authorization step in begin.
     */
    private final boolean viaProxy;
    private final String userAgent;

    /** Mints the {@code Proxy-Authorization} value for this exchange, or null; asked once per request. */
    private final Supplier<BinaryOperator<String>> proxyLogin;

    // Exchange state, touched only on the connection's EventLoop.
    private NettyExchange current;
    /**
     * Null until a final response's headers arrive, so null means nothing has reached the caller
     * yet. Failures use this to choose between failing the body and failing the exchange through
     * the origin.
     */
    private NettyBody body;
    /**
     * Sent to origin.failed as the retryable flag when the connection dies before any response.
     */
    private boolean reused;
    /**
     * True while the parts of a 1xx interim response are dropped, up to and including its
     * LastHttpContent.
     */
    private boolean skipLast;
    /**
     * Taken from the latest final response and read when its last content arrives.
     */
    private boolean keepAlive;
    /**
     * One translator per connection, re-armed for every request by begin.
     */
    private final IcyStatusLine statusLine = new IcyStatusLine();

    NettyH1Conn(Channel channel, NettyOrigin origin, String userAgent, boolean viaProxy, Supplier<BinaryOperator<String>> proxyLogin) {
        super(channel, origin);
        this.userAgent = userAgent;
        this.viaProxy = viaProxy;
        this.proxyLogin = proxyLogin;
        // Computed once here rather than for every request.
        this.hostHeader = hostHeader(origin.key());
    }

    /** The {@code host[:port]} value for the Host header and the h2 :authority, bracketing an IPv6 host and dropping the default port. */
    static String hostHeader(NettyOrigin.Key k) {
        // Example: host "::1" becomes "[::1]"; with port 8080 the result is "[::1]:8080", unless
        // 8080 is what Url.defaultPort gives for the scheme, in which case it is just "[::1]".
        String h = k.host().contains(":") ? "[" + k.host() + "]" : k.host();
        return k.port() == Url.defaultPort(k.scheme()) ? h : h + ":" + k.port();
    }

    /** A new response handler for this connection's pipeline. */
    ChannelInboundHandlerAdapter handler() { return new Handler(); }

    /** The status-line translator that sits in front of the response decoder. */
    ChannelInboundHandlerAdapter statusLine() { return statusLine; }

    @Override
    void start(NettyExchange x, boolean wasIdle) {
        // Callers may be on any thread; doing all of begin on the event loop keeps the exchange
        // fields single-threaded.
        channel.eventLoop().execute(() -> begin(x, wasIdle));
    }

    private void begin(NettyExchange x, boolean wasIdle) {
        // Nothing was written, so a still-open connection goes straight back to the origin.
        if (!x.live()) { // cancelled before it started
            if (channel.isActive()) origin.release(this);
            return;
        }
        if (!channel.isActive()) { // the connection died before the request could start
            // A connection that sat idle may have been closed by the peer unnoticed, so the
            // request is handed back as unsent; a connection that was not idle reports a failure,
            // still flagged retryable.
            if (wasIdle) origin.unsent(x); else origin.failed(x, new ClosedChannelException(), true);
            return;
        }
        current = x;
        body = null;
        reused = wasIdle; // only a reused connection's early death counts as retryable
        skipLast = false;
        // The hop to the loop checks current == x, so a cancel that lands after this exchange
        // finished, and the connection was reused, cannot close the next exchange. A shut-down
        // loop rejects the task, and that is ignored.
        x.onCancel(() -> { try { channel.eventLoop().execute(() -> { if (current == x) close(); }); } catch (RejectedExecutionException ignored) {} });

        Request r = x.request;
        Body b = r.body();
        HttpRequest req = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.valueOf(r.method()), target(r.url()));
        HttpHeaders h = req.headers();
        h.add(HttpHeaderNames.HOST, hostHeader);
        h.add(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        // A held body is read into memory up front so its length is known.
        boolean held = b != null && b.isHeld();
        byte[] bytes = null;
        try {
            // On a read failure current is cleared before the close, so channelInactive does not
            // report this exchange to the origin a second time.
            if (held) bytes = b.bytes();
        } catch (IOException e) {
            current = null;
            x.fail(e);
            channel.close();
            return;
        }
        // Framing: a held body sends its exact byte count, a known length (zero or more) sends
        // that, a negative length means unknown and uses chunked, and no body sends
        // Content-Length: 0 only for POST and PUT.
        if (held) h.add(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
        else if (b != null && b.length() >= 0) h.add(HttpHeaderNames.CONTENT_LENGTH, b.length());
        else if (b != null) h.add(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
        else if (needsLength(r.method())) h.add(HttpHeaderNames.CONTENT_LENGTH, 0);
        // A request forwarded through a plain-HTTP proxy carries Proxy-Authorization when the proxy login supplies one.
        BinaryOperator<String> login = viaProxy ? proxyLogin.get() : null;
        // The login is given the method and path-and-query, not the absolute-form target the
        // request line carries.
        if (login != null) {
            String auth = login.apply(r.method(), pathAndQuery(r.url()));
            if (auth != null) h.add("proxy-authorization", auth);
        }
        for (Map.Entry<String, String> e : RequestHeaders.wire(r, userAgent)) h.add(e.getKey(), e.getValue());

        // Armed before anything is written, so the reply to this request is parsed as a status
        // line.
        statusLine.expectStatusLine();
        // Not flushed yet, so the head can leave in the same flush as a held or empty body.
        channel.write(req); // flushed with its first content below
        if (held) channel.writeAndFlush(new DefaultLastHttpContent(Unpooled.wrappedBuffer(bytes)));
        else if (b == null) channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
        else {
            // The data frames ignore the last flag: HTTP/1.1 ends the body with the separate empty
            // LastHttpContent, which in chunked mode becomes the terminating chunk.
            channel.flush(); // push the head before the body streams
            streamBody(b, channel, new FrameFactory() {
                @Override public Object data(ByteBuf chunk, boolean last) { return new DefaultHttpContent(chunk); }
                @Override public Object last() { return LastHttpContent.EMPTY_LAST_CONTENT; }
            });
        }
    }

    /**
     * Compared in upper case, so "post" counts too; GET, HEAD and other methods without a body
     * send no length header at all.
     */
    private static boolean needsLength(String method) {
        String m = method.toUpperCase(Locale.ROOT);
        return m.equals("POST") || m.equals("PUT");
    }

    /**
     * The request target: origin form ({@code /path}) for a direct connection, absolute form ({@code http://host/path}) when the request is
     * forwarded to a plain-HTTP proxy.
     */
    private String target(Url url) {
        // A direct connection sends only path and query, because the Host header already names the
        // origin.
        if (!viaProxy) return pathAndQuery(url);
        return url.serialize(true);
    }

    private static String pathAndQuery(Url url) {
        String p = url.pathname();
        // Example: pathname "/a" with query "x=1" gives "/a?x=1"; a null query gives "/a".
        return url.query() == null ? p : p + "?" + url.query();
    }

    private final class Handler extends ChannelInboundHandlerAdapter {
        @Override public void channelRead(ChannelHandlerContext ctx, Object msg) {
            try {
                // Two separate checks, not else-if, because one message can be both the response
                // head and its content.
                if (msg instanceof HttpResponse res) onResponse(res);
                if (msg instanceof HttpContent c) onContent(c);
            } finally {
                // Always released here, whatever the outcome; content kept for the body is
                // retained separately.
                ReferenceCountUtil.release(msg);
            }
        }

        private void onResponse(HttpResponse res) {
            NettyExchange x = current;
            int code = res.status().code();
            // 101 is treated as final. A response arriving with no exchange in flight is ignored,
            // and skipLast is set only when it is interim, so a stray final response's content
            // falls through to onContent, where body is null and it is dropped.
            if (x == null || (code < 200 && code != 101)) {
                skipLast = code < 200; // an interim response's content is dropped up to its last part
                return; // 1xx interim, or a response with no request in flight
            }
            // A malformed response leaves the framing unknown, so the connection is dropped.
            if (res.decoderResult().isFailure()) { finishWith(x, res.decoderResult().cause()); return; }
            // Decided from the response's version and Connection header.
            keepAlive = HttpUtil.isKeepAlive(res);
            Map<String, List<String>> headers = new TreeMap<>();
            // Names are lower-cased and grouped in a sorted map, keeping the order of repeats: two
            // Set-Cookie lines become one key with a two-element list.
            for (Map.Entry<String, String> e : res.headers()) headers.computeIfAbsent(e.getKey().toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(e.getValue());
            body = x.respond(code, headers, channel, "http/1.1", res.status().reasonPhrase());
        }

        private void onContent(HttpContent c) {
            // Drops an interim response's parts; its LastHttpContent re-enables normal handling
            // for the next response.
            if (skipLast) {
                if (c instanceof LastHttpContent) skipLast = false;
                return;
            }
            NettyBody b = body;
            // retain is needed because channelRead releases msg in its finally block; the body
            // owns the extra reference.
            if (b != null && c.content().isReadable()) b.offer(c.content().retain());
            if (c instanceof LastHttpContent last && b != null) {
                if (last.decoderResult().isFailure()) { finishWith(current, last.decoderResult().cause()); return; }
                b.finish();
                // Cleared before release, so the next begin starts clean and the finished
                // exchange's cancel hook no longer matches current.
                current = null;
                body = null;
                if (keepAlive && channel.isActive()) {
                    // Auto-read is set back on before the connection is pooled, whatever state the
                    // body left it in.
                    channel.config().setAutoRead(true);
                    origin.release(NettyH1Conn.this);
                } else channel.close();
            }
        }

        /** Fails {@code x} and drops the connection: speaking again over a session whose framing just broke would misparse what the peer pipelined behind. */
        private void finishWith(NettyExchange x, Throwable t) {
            // Captured and cleared before failing, so channelInactive, after the close below,
            // finds nothing left to report.
            NettyBody b = body;
            current = null;
            body = null;
            if (b != null) b.fail(t);
            else if (x != null) x.fail(t);
            channel.close();
        }

        /**
         * Without a response the exchange is failed with reused as the retryable flag; once a body
         * exists, only the body is failed.
         */
        @Override public void channelInactive(ChannelHandlerContext ctx) {
            NettyExchange x = current;
            current = null;
            NettyBody b = body;
            body = null;
            if (b != null) b.fail(new IOException("The connection closed before the body ended"));
            else if (x != null) origin.failed(x, new ClosedChannelException(), reused); // closed before any response
            // Reported in every case, so the origin always learns the connection is gone.
            origin.closed(NettyH1Conn.this);
        }

        @Override public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            NettyExchange x = current;
            // Nothing is in flight, so the connection is simply closed.
            if (x == null) { ctx.close(); return; } // no request in flight: nobody waits
            NettyBody b = body;
            current = null;
            body = null;
            if (b != null) b.fail(cause);
            // An I/O failure on a reused connection is retryable.
            else origin.failed(x, cause, reused && cause instanceof IOException);
            // current and body are cleared above, so the close reports only the closed connection,
            // not this failure again.
            ctx.close(); // channelInactive then reports the connection closed
        }
    }
}
