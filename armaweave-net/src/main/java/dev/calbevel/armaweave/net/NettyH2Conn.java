/*
 * Manages one shared HTTP/2 connection whose requests each run on a child stream channel. install
 * puts the frame codec, the multiplex handler and Parent on the parent channel; Parent watches for
 * GOAWAY, close and errors, and sets the draining flag and closeCause that usable and the streams
 * read. start opens a child stream carrying a Stream handler, and write sends the request headers
 * and body on it. Stream turns the response frames into a NettyBody through the exchange and fails
 * it on a reset or an early close. probe builds the same codec on a throwaway channel so that
 * NettyModules can test HTTP/2 support once, at class load.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.embed.Body;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.Http2DataFrame;
import io.netty.handler.codec.http2.Http2FrameCodec;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2FrameLogger;
import io.netty.handler.codec.http2.Http2GoAwayFrame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2HeadersFrame;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2ResetFrame;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.codec.http2.Http2StreamChannelBootstrap;
import io.netty.handler.logging.LogLevel;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * One HTTP/2 connection: a parent channel speaking {@link Http2FrameCodec} with {@link Http2MultiplexHandler}, a child per request. Unlike
 * an h1 socket a h2 connection is shared, so it stays {@linkplain #usable usable} until the peer sends GOAWAY (draining) or closes.
 */
final class NettyH2Conn extends NettyConn {

    /**
     * 6 × 1024 × 1024 = 6,291,456 bytes of initial per-stream receive window advertised to the
     * server.
     */
    private static final int STREAM_WINDOW = 6 * 1024 * 1024;

    /** The header table size advertised to the server. */
    private static final int HEADER_TABLE = 65_536;

    /** The advertised header-list cap. */
    private static final int MAX_HEADER_LIST = 256 * 1024;

    /**
     * volatile because usable may be called from threads other than the event loop.
     */
    private volatile boolean draining;
    /**
     * Written by Parent when the connection fails and read by each Stream's channelInactive.
     */
    private volatile Throwable closeCause;

    NettyH2Conn(Channel channel, NettyOrigin origin) {
        super(channel, origin);
    }

    static NettyH2Conn install(Channel channel, NettyOrigin origin, boolean frameLog) {
        NettyH2Conn conn = new NettyH2Conn(channel, origin);
        // Order matters: frames pass through the codec, then the multiplexer, which hands stream
        // frames to children; Parent sees what reaches the parent channel, such as GOAWAY.
        channel.pipeline().addLast(codec(frameLog), new Http2MultiplexHandler(new Pushed()), conn.new Parent());
        return conn;
    }

    /**
     * Builds the pipeline against a throwaway channel, so a missing or mismatched codec shows up here instead of on the first request to
     * need HTTP/2.
     */
    static void probe() {
        // finishAndReleaseAll closes the throwaway channel and frees anything it buffered.
        new EmbeddedChannel(codec(false), new Http2MultiplexHandler(new Pushed())).finishAndReleaseAll();
    }

    private static Http2FrameCodec codec(boolean frameLog) {
        // Push is disabled and the window and header limits above are advertised in the first
        // SETTINGS frame.
        Http2Settings settings = new Http2Settings()
                .headerTableSize(HEADER_TABLE)
                .pushEnabled(false)
                .initialWindowSize(STREAM_WINDOW)
                .maxHeaderListSize(MAX_HEADER_LIST);
        Http2FrameCodecBuilder b = Http2FrameCodecBuilder.forClient()
                .initialSettings(settings)
                // Honour the server's SETTINGS_MAX_CONCURRENT_STREAMS at the encoder.
                .encoderEnforceMaxConcurrentStreams(true)
                // Accept headers the stock validation would reject.
                .validateHeaders(false);
        // Frame logging at INFO only when asked for.
        if (frameLog) b.frameLogger(new Http2FrameLogger(LogLevel.INFO));
        return b.build();
    }

    /**
     * A draining connection stays open for its existing streams but takes no new ones.
     */
    @Override
    boolean usable() { return channel.isActive() && !draining; }

    /**
     * Tells the pool this connection can carry many exchanges at once.
     */
    @Override
    boolean multiplexed() { return true; }

    @Override
    void start(NettyExchange x, boolean wasIdle) {
        // An exchange cancelled before start opens no stream.
        if (!x.live()) return;
        // A failed stream open is reported to the origin as retryable, since nothing was sent.
        new Http2StreamChannelBootstrap(channel).handler(new Stream(x)).open().addListener(f -> {
            if (!f.isSuccess()) origin.failed(x, f.cause(), true);
            else write(x, (Http2StreamChannel) f.getNow());
        });
    }

    private void write(NettyExchange x, Http2StreamChannel stream) {
        // Cancelled while the stream was opening: the new stream is closed unused.
        if (!x.live()) { stream.close(); return; }
        Request r = x.request;
        Body b = r.body();
        NettyOrigin.Key k = origin.key();
        // Header validation is off (false). The authority reuses the h1 Host value, so IPv6
        // bracketing and default-port dropping match.
        Http2Headers h = new DefaultHttp2Headers(false).method(r.method())
                .authority(NettyH1Conn.hostHeader(k)).scheme(k.scheme()).path(pathAndQuery(r));
        // A held body is read into memory up front so its length is known.
        byte[] bytes = null;
        try {
            // On a read failure the stream is closed before the exchange fails, because nothing
            // has been written on it.
            if (b != null && b.isHeld()) bytes = b.bytes();
        } catch (IOException e) {
            stream.close();
            x.fail(e);
            return;
        }
        // HTTP/2 has no transfer-encoding, so content-length goes up whenever the length is known, which is everything but a stream.
        if (bytes != null) h.addInt("content-length", bytes.length);
        else if (b != null && b.length() >= 0) h.addLong("content-length", b.length());
        else if (b == null && (r.method().equalsIgnoreCase("POST") || r.method().equalsIgnoreCase("PUT"))) h.add("content-length", "0");
        // The user agent comes from the origin here, while the h1 connection gets its own.
        for (Map.Entry<String, String> e : RequestHeaders.wire(r, origin.userAgent())) h.add(e.getKey(), e.getValue());
        // Registered only now that the stream exists; cancelling closes just this stream, not the
        // connection.
        x.onCancel(stream::close);
        // END_STREAM goes on the headers only when there is no body; a held body, even one of zero
        // bytes, ends with its own DATA frame.
        stream.write(new DefaultHttp2HeadersFrame(h, b == null));
        // The whole held body goes in one DATA frame carrying END_STREAM.
        if (bytes != null) stream.writeAndFlush(new DefaultHttp2DataFrame(Unpooled.wrappedBuffer(bytes), true));
        else if (b == null) stream.flush();
        else {
            // Flushes the headers first; in streamed DATA frames the last flag sets END_STREAM,
            // and last() ends the stream with an empty frame.
            stream.flush();
            streamBody(b, stream, new FrameFactory() {
                @Override public Object data(ByteBuf chunk, boolean last) { return new DefaultHttp2DataFrame(chunk, last); }
                @Override public Object last() { return new DefaultHttp2DataFrame(Unpooled.EMPTY_BUFFER, true); }
            });
        }
    }

    private static String pathAndQuery(Request r) {
        String p = r.url().pathname();
        // Example: pathname "/a" with query "x=1" gives ":path" "/a?x=1".
        return r.url().query() == null ? p : p + "?" + r.url().query();
    }

    /**
     * Handler for streams the server opens; each such child is closed once registered. One
     * instance can serve many pipelines.
     */
    @ChannelHandler.Sharable
    private static final class Pushed extends ChannelInboundHandlerAdapter {
        @Override public void channelRegistered(ChannelHandlerContext ctx) { ctx.close(); }
    }

    private final class Parent extends ChannelInboundHandlerAdapter {
        @Override public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // Streams already open keep running; retire stops new ones being placed here.
            if (msg instanceof Http2GoAwayFrame) {
                draining = true;
                origin.retire(NettyH2Conn.this);
            }
            // Every parent-channel frame that reaches here is released, handled or not.
            ReferenceCountUtil.release(msg);
        }

        @Override public void channelInactive(ChannelHandlerContext ctx) {
            // draining is set as well, so usable is false even if it is checked before the channel
            // reads as inactive.
            draining = true;
            origin.closed(NettyH2Conn.this);
            ctx.fireChannelInactive();
        }

        @Override public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // The close that follows ends the open streams, whose channelInactive picks up this
            // cause.
            closeCause = cause; // kept so streams still open report the reason when they close
            ctx.close();
        }
    }

    private final class Stream extends ChannelInboundHandlerAdapter {
        /**
         * One per request stream: body stays null until the final headers, and ended makes
         * finishing or failing happen at most once.
         */
        private final NettyExchange x;
        private NettyBody body;
        private boolean ended;

        Stream(NettyExchange x) {
            this.x = x;
        }

        @Override public void channelRead(ChannelHandlerContext ctx, Object msg) {
            try {
                // Frames of other types are released without action.
                if (msg instanceof Http2HeadersFrame hf) onHeaders(ctx.channel(), hf);
                else if (msg instanceof Http2DataFrame df) onData(df);
                else if (msg instanceof Http2ResetFrame rf) onFailure(new IOException("Stream reset by the server: " + rf.errorCode()));
            } finally {
                ReferenceCountUtil.release(msg);
            }
        }

        private void onHeaders(Channel ch, Http2HeadersFrame hf) {
            // A headers frame after the body began is trailers; their contents are dropped and
            // only END_STREAM counts.
            if (body != null) { // the trailers frame
                if (hf.isEndStream()) end();
                return;
            }
            Http2Headers hs = hf.headers();
            // Interim 1xx responses are skipped, except 101.
            int status = hs.status() == null ? 0 : Integer.parseInt(hs.status().toString());
            if (status < 200 && status != 101) return;
            Map<String, List<String>> headers = new TreeMap<>();
            for (Map.Entry<CharSequence, CharSequence> e : hs) {
                String name = e.getKey().toString();
                // Pseudo-headers such as :status are skipped, and the other names are lower-cased
                // and grouped as in the h1 handler.
                if (name.startsWith(":")) continue; // pseudo-headers are not response headers
                headers.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(e.getValue().toString());
            }
            // HTTP/2 carries no reason phrase, so an empty one is passed.
            body = x.respond(status, headers, ch, "h2", "");
            // A headers frame with END_STREAM means a response with no body, finished at once.
            if (hf.isEndStream()) end();
        }

        private void onData(Http2DataFrame df) {
            // DATA frames that arrive before the final headers are dropped.
            if (body == null) return;
            // retain is needed because channelRead releases the frame in its finally block.
            if (df.content().isReadable()) body.offer(df.content().retain());
            if (df.isEndStream()) end();
        }

        private void end() {
            // Set before finishing, so the channelInactive that follows a normal end reports
            // nothing.
            ended = true;
            body.finish();
        }

        @Override public void channelInactive(ChannelHandlerContext ctx) {
            // A stream that closes without a finished response fails with the connection's
            // recorded cause, or a plain ClosedChannelException if none was recorded.
            if (ended) return;
            Throwable why = closeCause;
            onFailure(why != null ? why : new ClosedChannelException());
        }

        @Override public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            onFailure(cause);
            // Closing the stream after the failure triggers channelInactive, which ended turns
            // into a no-op.
            ctx.close();
        }

        private void onFailure(Throwable t) {
            if (ended) return;
            ended = true;
            // Once the body exists, the failure goes to it wrapped as an IOException; before any
            // response it goes to the origin as retryable.
            if (body != null) body.fail(t instanceof IOException ? t : new IOException(t));
            else origin.failed(x, t, true);
        }
    }
}
