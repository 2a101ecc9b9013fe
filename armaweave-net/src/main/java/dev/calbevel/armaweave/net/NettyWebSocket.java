/*
 * Drives one client WebSocket on a Netty channel, from the connect to the final close report. A
 * caller either hands over a connected channel through attach, or reports failure through
 * connectFailed or drop. install then builds the pipeline and sends the upgrade request. Tap
 * records and vets the response, and Handler turns the handshake event, frames, decoder errors and
 * channel loss into opened, received, fail and finish. All unshared state is touched only on the
 * event loop through onLoop. fail reports at most one error, and finish runs once, always ending
 * with onClose and then the whenFinished callback.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.load.Url;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;
import io.netty.handler.codec.compression.DecompressionException;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CorruptedWebSocketFrameException;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocket13FrameDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker13;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketDecoderConfig;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketClientExtensionHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLException;

/**
 * A {@link WebSocketConnection} over a Netty channel: the fetcher's connector opens the channel
 * (and TLS, for wss), then Netty's WebSocket handshaker and frame codecs take over.
 *
 * <p>Everything that touches the channel or the connection's state runs on its event loop
 * ({@link #onLoop(Runnable)}). The state a page may read ({@link #state()}, the byte count,
 * the negotiated protocol and extensions, the response headers) is volatile.
 */
final class NettyWebSocket implements WebSocketConnection {

    /**
     * Used only by notify, to log a listener that threw instead of letting the exception reach the
     * loop.
     */
    private static final System.Logger LOG = System.getLogger(
            "dev.calbevel.armaweave.net.WebSocket");

    private final NetSettings settings;
    private final WebSocketRequest request;
    private final WebSocketListener listener;
    private final EventLoop loop;

    /**
     * accept adds to this count and a successful write subtracts from it, so a dropped send or a
     * failed write stays counted.
     */
    private final AtomicLong buffered = new AtomicLong();
    /**
     * CONNECTING becomes OPEN only in opened; startClose, closeReceived and fail move it to
     * CLOSING; only finish sets CLOSED.
     */
    private volatile WebSocketConnection.State state = WebSocketConnection.State.CONNECTING;

    // set on the event loop; read from other threads
    private volatile Channel channel;
    private volatile String protocol = "";
    private volatile String extensions = "";
    private volatile Map<String, List<String>> response = Map.of();
    /**
     * Stays 0 until Tap sees a response, and is carried into every WebSocketException built here.
     */
    private volatile int status;

    /**
     * Set by negotiated while the response passes; copied to protocol only in opened, so a
     * connection that fails never shows a protocol.
     */
    private String protocolChosen = "";
    private WebSocketClientProtocolHandler protocolHandler;
    /**
     * The message being reassembled from fragments, or null between messages; released by data,
     * tooBig or finish.
     */
    private ByteBuf partial;
    private boolean partialText;   // whether the message being assembled is text
    /**
     * Set before the close frame is written, so violation and closeReceived never send a second
     * close.
     */
    private boolean closeSent;
    private boolean closeWritten;     // whether our close frame reached the wire
    private boolean closeReceived;
    /**
     * Set by the first fail, or by finish for a handshake that died quietly; it blocks later
     * errors and data delivery.
     */
    private boolean errored;
    private boolean finished;
    /**
     * Stands for a close frame with no code; reported only when a close was received and no error
     * came first.
     */
    private int receivedCode = 1005;
    private String receivedReason = "";
    private ScheduledFuture<?> closeTimer;
    private ScheduledFuture<?> handshakeTimer;
    /**
     * Only one callback is held; a second whenFinished call before finish replaces the first.
     */
    private Runnable onFinished;

    NettyWebSocket(NetSettings settings, WebSocketRequest request, WebSocketListener listener,
                   EventLoop loop) {
        this.settings = settings;
        this.request = request;
        this.listener = listener;
        this.loop = loop;
    }

    // ---------------------------------------------------------------- WebSocketConnection reads

    @Override
    public WebSocketConnection.State state() {
        return state;
    }

    @Override
    public String url() {
        return request.url();
    }

    @Override
    public String protocol() {
        return protocol;                 // "" until the server chooses one
    }

    @Override
    public String extensions() {
        return extensions;               // "" unless an extension was negotiated
    }

    @Override
    public Map<String, List<String>> responseHeaders() {
        return response;                 // the upgrade response's headers; empty until one arrives
    }

    @Override
    public long bufferedAmount() {
        return buffered.get();           // queued and not yet written
    }

    // ---------------------------------------------------------------- writing

    @Override
    public void sendText(String text) {
        // Counts encoded bytes rather than chars, so "héllo" adds 6 to the buffered amount, not 5.
        long bytes = ByteBufUtil.utf8Bytes(text);
        if (!accept(bytes)) {
            return;
        }
        write(new TextWebSocketFrame(text), bytes);
    }

    @Override
    public void sendBinary(byte[] data) {
        // The byte count is the array length; the frame wraps the array through
        // Unpooled.wrappedBuffer.
        if (!accept(data.length)) {
            return;
        }
        write(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(data)), data.length);
    }

    /**
     * The send rule every frame shares: throws while still connecting, counts the bytes as
     * buffered, and reports whether the connection is open. A send after the close has started
     * is dropped but stays counted.
     */
    private boolean accept(long bytes) {
        WebSocketConnection.State s = state;
        if (s == WebSocketConnection.State.CONNECTING) {
            throw new IllegalStateException("The WebSocket is not open yet");
        }
        // Counted even when the socket is closing and the frame is dropped, so bufferedAmount
        // still grows after close.
        buffered.addAndGet(bytes);
        return s == WebSocketConnection.State.OPEN;
    }

    private void write(WebSocketFrame frame, long bytes) {
        // Reached only when accept saw OPEN, which opened sets after attach has stored the
        // channel; the listener runs on the channel's event loop, so onWritten is called from
        // there.
        channel.writeAndFlush(frame).addListener(done -> {
            if (!done.isSuccess()) {
                return;     // the channel going down is reported through onClose
            }
            buffered.addAndGet(-bytes);
            notify(listener::onWritten);
        });
    }

    // ---------------------------------------------------------------- closing

    /** A page may close with 1000 or 3000-4999 and a reason of at most 123 UTF-8 bytes. */
    @Override
    public void close(int code, String reason) {
        // 1000, 3000 and 4999 pass; 1001, 2999 and 5000 throw, on the caller's thread before any
        // work is queued.
        if (code != 1000 && (code < 3000 || code > 4999)) {
            throw new IllegalArgumentException("Not a code a page may close with: " + code);
        }
        // 123 is what a close payload has left after the two-byte code.
        if (ByteBufUtil.utf8Bytes(reason) > 123) {
            throw new IllegalArgumentException("The close reason is longer than 123 bytes");
        }
        onLoop(() -> startClose(new CloseWebSocketFrame(code, reason)));
    }

    @Override
    public void close() {
        onLoop(() -> startClose(new CloseWebSocketFrame()));
    }

    /** Closes with 1001, the page going away. */
    @Override
    public void closeGoingAway() {
        onLoop(() -> startClose(new CloseWebSocketFrame(1001, "")));
    }

    /**
     * Every change to loop-owned state goes through here, so it runs in order on the channel's
     * event loop.
     */
    private void onLoop(Runnable task) {
        try {
            loop.execute(task);
        } catch (RejectedExecutionException e) {
            // In this case the task runs on the caller's thread, the one path where loop-owned
            // state is touched off the loop.
            task.run();     // the loop is shutting down; run in place
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /** Runs r once the connection has finished entirely (at once, if it already has). */
    void whenFinished(Runnable r) {
        // onFinished is read by finish on the loop, so checking finished here closes the gap
        // between the two.
        onLoop(() -> {
            if (finished) {
                r.run();
            } else {
                onFinished = r;
            }
        });
    }

    /** Whether this socket goes to the given host and port (the scheme's default port if the
     *  URL names none); IPv6 brackets are ignored. */
    boolean isTo(String host, int port) {
        Url url = request.parsedUrl();
        // "[::1]" becomes "::1" before the compare; the host compare ignores case, the port is the
        // URL's or Url.defaultPort for its scheme.
        String own = url.host().startsWith("[")
                ? url.host().substring(1, url.host().length() - 1) : url.host();
        return own.equalsIgnoreCase(host)
                && (url.port() >= 0 ? url.port() : Url.defaultPort(url.scheme())) == port;
    }

    /** Closes the channel, or fails and finishes a socket that has no channel yet. */
    void drop() {
        onLoop(() -> {
            // Closing the channel reaches Handler.channelInactive, which calls finish; without a
            // channel nothing would, so the error and close are reported here.
            if (channel != null) {
                channel.close();
            } else {
                fail(new IOException("The connection was closed before it was made"));
                finish();
            }
        });
    }

    /**
     * Arms the opening handshake deadline: the request's handshake timeout, or the idle timeout
     * if it has none. A handshake that does not finish in time fails the WebSocket.
     */
    void begin() {
        // A request's own handshake timeout wins over the general idle timeout.
        Duration limit = request.handshakeTimeout() != null
                ? request.handshakeTimeout() : settings.idleTimeout();
        long ms = limit.toMillis();
        onLoop(() -> {
            if (finished) {
                return;     // it failed before the loop got here
            }
            try {
                // The milliseconds are passed along only for the timeout message.
                handshakeTimer = loop.schedule(() -> handshakeTimedOut(ms), ms, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                // the loop is shutting down
            }
        });
    }

    /** Runs on the loop when the handshake deadline passes. */
    private void handshakeTimedOut(long ms) {
        // A timer that fires after opened or fail, or one cancel did not stop in time, does
        // nothing.
        if (finished || state != WebSocketConnection.State.CONNECTING) {
            return;    // opened or failed first
        }
        fail(new SocketTimeoutException(
                "The WebSocket opening handshake took longer than " + ms + " ms"));
        // With a channel, fail has already closed it and channelInactive will call finish.
        if (channel == null) {
            finish();     // no channel will ever go inactive
        }
    }

    /** The connect failed before a channel was attached. */
    void connectFailed(Throwable cause) {
        onLoop(() -> {
            fail(cause);
            finish();     // no channel will ever go inactive
        });
    }

    /**
     * Runs once the channel is connected: secures it for wss, installs the handlers and sends
     * the handshake request.
     */
    void attach(Channel ch, NettyConnector connector, NettyOrigin.Key key, SslContext tls) {
        onLoop(() -> {
            if (finished) {
                // The channel is not stored, so its going inactive never reaches this socket's
                // finish a second time.
                ch.close();            // dropped while it connected
                return;
            }
            // Stored first because install's handshake writes to it and fail closes it.
            this.channel = ch;
            try {
                if (tls != null) {
                    connector.secure(ch, key, tls);
                }
                install(ch.pipeline());
            } catch (RuntimeException | URISyntaxException e) {
                fail(e);
                ch.close();
            }
        });
    }

    private void install(ChannelPipeline p) throws URISyntaxException {
        Url url = request.parsedUrl();
        // the URI only names the request's Host; the request target is set by UpgradeRequest
        URI uri = new URI(url.scheme(), null, url.host(), url.port(), "/", null, null);

        HttpHeaders custom = new DefaultHttpHeaders();
        // Each flag records whether the page gave that header; the match is exact and
        // case-sensitive, against Netty's lowercase header names.
        boolean origin = false, agent = false, language = false;
        for (Map.Entry<String, String> h : request.headers()) {
            custom.add(h.getKey(), h.getValue());
            origin = origin || h.getKey().equals(HttpHeaderNames.ORIGIN.toString());
            agent = agent || h.getKey().equals(HttpHeaderNames.USER_AGENT.toString());
            language = language || h.getKey().equals(HttpHeaderNames.ACCEPT_LANGUAGE.toString());
        }
        if (!agent) {
            custom.add(HttpHeaderNames.USER_AGENT, settings.userAgent());
        }
        if (!language) {
            custom.add(HttpHeaderNames.ACCEPT_LANGUAGE, AcceptLanguage.header(settings.languages()));
        }
        if (!request.protocols().isEmpty()) {
            // For offered protocols chat and superchat the header is "chat, superchat".
            custom.add(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL, String.join(", ", request.protocols()));
        }

        long closeMs = request.closeTimeout().toMillis();
        // Built only when compression is offered; its agreed result is read later through the
        // supplier handed to the handshaker.
        CappedDeflateHandshaker deflate = request.compression() ? new CappedDeflateHandshaker(inflateCap()) : null;
        // The supplier is evaluated only when the frame decoder is made, so it sees whether the
        // server agreed to deflate.
        UpgradeRequest handshaker = new UpgradeRequest(uri, request.compression(), custom, target(url),
                origin, closeMs, frameCap(), () -> deflate != null && deflate.agreed());

        // handleCloseFrames is false so close frames reach Handler and closeReceived; pongs are
        // dropped; the 10 000 ms is the protocol handler's own handshake limit, separate from
        // begin's timer.
        protocolHandler = new WebSocketClientProtocolHandler(handshaker, false, true, 10_000L);
        //   codec -> Tap -> aggregator -> [extension handler] -> protocolHandler -> Handler
        // The Tap sits between the codec and the aggregator so it sees the raw HttpResponse.
        p.addLast(new HttpClientCodec(65536, 262144, 8192, false, false),
                new Tap(), new HttpObjectAggregator(65536));
        if (deflate != null) {
            p.addLast(new WebSocketClientExtensionHandler(deflate));
        }
        p.addLast(protocolHandler, new Handler());
        // Sends the upgrade request through the pipeline just built.
        handshaker.handshake(channel);
    }

    private static String target(Url url) {
        String path = url.pathname();
        if (path.isEmpty()) {
            path = "/";
        }
        return url.query() == null ? path : path + "?" + url.query();
    }

    /**
     * The client handshaker with the page's request target, an Origin header only if the page
     * gave one, and a frame decoder that allows reserved bits only once an extension is agreed.
     */
    private static final class UpgradeRequest extends WebSocketClientHandshaker13 {
        UpgradeRequest(URI webSocketUrl, boolean deflate, HttpHeaders custom, String target,
                              boolean origin, long closeWaitMs, int maxFramePayload, BooleanSupplier agreed) {
            // No subprotocol is passed here because the page's list already sits in the custom
            // headers; client frames are masked and a mask mismatch is not allowed.
            super(webSocketUrl, WebSocketVersion.V13, null,
                    deflate, custom,
                    maxFramePayload, true, false, closeWaitMs);
            this.target = target;
            this.origin = origin;
            this.agreed = agreed;
        }

        private final String target;
        private final boolean origin;
        private final BooleanSupplier agreed;

        protected WebSocketFrameDecoder newWebsocketDecoder() {
            // Reserved bits are allowed only if deflate was agreed by the time this decoder is
            // made, so without it the decoder itself rejects such frames.
            return new WebSocket13FrameDecoder(WebSocketDecoderConfig.newBuilder()
                    .expectMaskedFrames(false)
                    .allowExtensions(agreed.getAsBoolean())
                    .maxFramePayloadLength(maxFramePayloadLength())
                    .allowMaskMismatch(false)
                    .closeOnProtocolViolation(false)   // violations are answered in Handler.exceptionCaught
                    .build());
        }

        @Override
        protected FullHttpRequest newHandshakeRequest() {
            FullHttpRequest r = super.newHandshakeRequest();
            r.setUri(target);                           // the path and query of the page's URL
            if (!origin) {
                // Removes any Origin the base request added, so only an Origin the page supplied
                // is sent.
                r.headers().remove(HttpHeaderNames.ORIGIN);
            }
            return r;
        }
    }

    /**
     * Records the upgrade response's status and headers and fails the connection if the status
     * is not 101 or the negotiation is not acceptable; a refused response goes no further.
     */
    private final class Tap extends ChannelInboundHandlerAdapter {
        /**
         * Once set it never clears, so every later piece of a refused response is also released
         * here.
         */
        private boolean refused;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof HttpResponse r) {
                status = r.status().code();
                // Keys are lowercased and grouped, so "Set-Cookie: a" and "set-cookie: b" become
                // set-cookie mapped to [a, b]; the TreeMap keeps them sorted.
                Map<String, List<String>> headers = new TreeMap<>();
                for (Map.Entry<String, String> e : r.headers()) {
                    headers.computeIfAbsent(e.getKey().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                            .add(e.getValue());
                }
                response = headers;
                refused = status != 101;
                if (refused) {
                    fail(new WebSocketException("The server answered " + status
                            + ", not 101 Switching Protocols", status, null, headers));
                } else {
                    // negotiated calls fail itself when it rejects, so only the refusal flag is
                    // needed here.
                    refused = !negotiated(r.headers());
                }
            }
            if (refused) {
                // This handler consumes the message and does not pass it on, so it must release it
                // here.
                ReferenceCountUtil.release(msg);    // the rest of a refused response is discarded
            } else {
                ctx.fireChannelRead(msg);
            }
        }
    }

    /**
     * Accepts at most one subprotocol, which must be one the page offered, and no extension
     * unless compression was offered.
     */
    private boolean negotiated(HttpHeaders h) {
        List<String> chosen = h.getAll(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL);
        // With chat offered, a reply of "chat " is accepted after trimming; "other", two header
        // lines, or one "a, b" value all fail.
        if (chosen.size() > 1 || chosen.size() == 1 && !request.protocols().contains(chosen.get(0).trim())) {
            fail(new WebSocketException("The server chose a subprotocol that was not offered",
                    status, null));
            return false;
        }
        protocolChosen = chosen.isEmpty() ? "" : chosen.get(0).trim();
        // The header is stripped before later handlers see the response; the choice lives on in
        // protocolChosen.
        h.remove(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL);

        // With compression offered, any extension reply is left to the extension handler and the
        // deflate handshaker.
        if (!request.compression() && h.contains(HttpHeaderNames.SEC_WEBSOCKET_EXTENSIONS)) {
            fail(new WebSocketException("The server chose an extension that was not offered",
                    status, null));
            return false;
        }
        return true;
    }

    /**
     * The last handler in the pipeline: hears the handshake complete, every frame, the
     * decoders' errors and the channel going away.
     */
    private final class Handler extends ChannelInboundHandlerAdapter {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                opened();
            }
            // Passes every event on, including the one acted on.
            super.userEventTriggered(ctx, evt);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            try {
                // Frames arriving after finish are dropped without reaching received.
                if (msg instanceof WebSocketFrame f && !finished) {
                    received(f);   // a finished connection delivers nothing
                }
            } finally {
                // Handler is last in the pipeline, so every message is released here; received
                // copies what it keeps.
                ReferenceCountUtil.release(msg);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            if (cause instanceof CorruptedWebSocketFrameException c) {
                // The exception's own close status is used, such as 1002 or 1009.
                violation(c.closeStatus().code());
            } else if (inflatedPastCap(cause)) {
                // a message that inflated past the cap closes as too big
                violation(1009);
            }
            // violation queues the close frame before fail closes the channel, so the frame is
            // written first.
            fail(cause);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            finish();       // however the connection went away, it ends here
        }
    }

    // ---------------------------------------------------------------- the open, frames, closing

    private void opened() {
        // The handshake may complete after Tap or negotiated has already failed the connection.
        if (finished || errored) {
            return;     // failed while the handshake was answered
        }
        protocol = protocolChosen;
        // All Sec-WebSocket-Extensions values Tap recorded, joined with ", ".
        extensions = String.join(", ", response.getOrDefault(
                "sec-websocket-extensions", List.of()));
        state = WebSocketConnection.State.OPEN;
        if (handshakeTimer != null) {
            handshakeTimer.cancel(false);
        }
        notify(() -> listener.onOpen(this));
    }

    private void received(WebSocketFrame f) {
        // Any reserved bit still set when a frame reaches here counts as a protocol error, even on
        // a close frame.
        if (f.rsv() != 0) {
            protocolError("A frame had reserved bits set that no extension in use defines");
        } else if (f instanceof CloseWebSocketFrame c) {
            closeReceived(c);
        } else {
            data(f);
        }
    }

    private void data(WebSocketFrame f) {
        if (errored) {
            return;         // a failed connection delivers nothing
        }
        ByteBuf in = f.content();
        // Only a message's first frame sets text or binary; continuation frames keep the earlier
        // choice.
        if (!(f instanceof ContinuationWebSocketFrame)) {
            partialText = f instanceof TextWebSocketFrame;
        }
        // the whole message, all fragments together, may not exceed the frame cap
        long size = (long) (partial == null ? 0 : partial.readableBytes()) + in.readableBytes();
        if (size > frameCap()) {
            tooBig();
            return;
        }
        // An unfragmented message is delivered straight from the frame's buffer, which channelRead
        // releases afterwards.
        if (partial == null && f.isFinalFragment()) {
            deliver(in);
            return;
        }
        if (partial == null) {
            // grows as fragments arrive, up to the cap
            partial = channel.alloc().buffer(in.readableBytes(), frameCap());
        }
        partial.writeBytes(in);
        if (!f.isFinalFragment()) {
            return;
        }
        ByteBuf whole = partial;
        // Cleared before delivery, so the buffer released in finally is no longer referenced as
        // the current partial message.
        partial = null;
        try {
            deliver(whole);
        } finally {
            whole.release();
        }
    }

    private void deliver(ByteBuf message) {
        if (partialText) {
            String text = message.toString(StandardCharsets.UTF_8);
            notify(() -> listener.onText(text));
        } else {
            // Copied out so the array outlives the buffer, which is released after this returns.
            byte[] bytes = ByteBufUtil.getBytes(message);
            notify(() -> listener.onBinary(bytes));
        }
    }

    private void closeReceived(CloseWebSocketFrame c) {
        closeReceived = true;
        // A negative status code marks a close frame without one, recorded as 1005 with an empty
        // reason.
        receivedCode = c.statusCode() < 0 ? 1005 : c.statusCode();    // a close that carried no code
        receivedReason = c.statusCode() < 0 ? "" : c.reasonText();
        // Keeps a socket that is already CLOSED from moving back to CLOSING.
        if (state != WebSocketConnection.State.CLOSED) {
            state = WebSocketConnection.State.CLOSING;
        }
        if (closeSent) {
            // The peer answered a close we started; finish will call it clean if our frame was
            // written.
            channel.close();   // both closes are exchanged
            return;
        }
        // echo the code without the reason, then disconnect
        sendClose(c.statusCode() < 0 ? new CloseWebSocketFrame() : new CloseWebSocketFrame(c.statusCode(), ""), true);
    }

    /**
     * Starts a close the page asked for: a connecting socket fails without a close frame, an
     * open one sends the frame, one already closing or closed ignores it.
     */
    private void startClose(CloseWebSocketFrame frame) {
        if (state == WebSocketConnection.State.CONNECTING) {
            // The frame is never written, so it is released here.
            frame.release();
            fail(new WebSocketException("WebSocket is closed before the connection is established", 0, null));
            if (channel != null) {
                channel.close();
            } else {
                finish();
            }
        } else if (state == WebSocketConnection.State.OPEN) {
            state = WebSocketConnection.State.CLOSING;
            // No disconnect yet: the socket waits for the peer's close, for at most the close
            // timeout.
            sendClose(frame, false);
        } else {
            frame.release();   // already closing or closed
        }
    }

    /**
     * Fails the connection once: the page is told of the error, the state moves to CLOSING and
     * the channel is closed.
     */
    private void fail(Throwable cause) {
        if (finished || errored) {
            return;         // only the first error is reported
        }
        errored = true;
        // A socket already CLOSED keeps that state.
        if (state != WebSocketConnection.State.CLOSED) {
            state = WebSocketConnection.State.CLOSING;
        }
        IOException io = ioOf(cause);
        notify(() -> listener.onError(io));
        // With a channel, the close leads to finish through channelInactive; otherwise the caller
        // must call finish.
        if (channel != null) {
            channel.close();
        }
    }

    private IOException ioOf(Throwable cause) {
        // An SSLException found anywhere in the cause chain is returned itself, even if it is
        // wrapped in another exception.
        for (Throwable t = cause; t != null; t = t.getCause()) {
            if (t instanceof SSLException e) {      // a TLS failure anywhere in the chain is reported as it is
                return e;
            }
        }
        // String.valueOf turns a null message into the text "null" rather than throwing.
        return cause instanceof IOException e ? e
                : new WebSocketException(String.valueOf(cause.getMessage()), status, cause);
    }

    /** Drops the message being assembled, closes with 1009 and fails the connection. */
    private void tooBig() {
        if (partial != null) {
            partial.release();
        }
        partial = null;
        // The 1009 close is queued before fail closes the channel.
        violation(1009);
        fail(new WebSocketException("A message was larger than " + frameCap() + " bytes",
                status, null));
    }

    private int frameCap() {
        // A limit of 5 000 000 000 bytes is cut to Integer.MAX_VALUE.
        return (int) Math.min(request.maxMessageBytes(), Integer.MAX_VALUE);
    }

    // 0 means no cap
    private int inflateCap() {
        // A limit of 1 048 576 stays 1 048 576; Integer.MAX_VALUE or more becomes 0.
        return request.maxMessageBytes() >= Integer.MAX_VALUE ? 0
                : (int) request.maxMessageBytes();
    }

    private boolean inflatedPastCap(Throwable cause) {
        if (inflateCap() == 0) {
            return false;    // uncapped
        }
        for (Throwable t = cause; t != null; t = t.getCause()) {
            // With a cap set, any DecompressionException in the chain is treated as a message
            // inflating past it.
            if (t instanceof DecompressionException) {
                return true;
            }
        }
        return false;
    }

    /** A frame that broke the protocol: closes with 1002 and fails the connection. */
    private void protocolError(String message) {
        violation(1002);
        fail(new WebSocketException(message, status, null));
    }

    private void violation(int code) {
        // No close frame is sent twice, and none is written to a channel that is already down.
        if (!closeSent && channel.isActive()) {
            sendClose(new CloseWebSocketFrame(code, ""), true);
        }
    }

    private void sendClose(CloseWebSocketFrame frame, boolean thenDisconnect) {
        closeSent = true;
        ChannelFuture written = channel.writeAndFlush(frame);
        // OR-ed in, so a later result cannot clear a write that already succeeded.
        written.addListener(w -> closeWritten |= w.isSuccess());
        if (thenDisconnect) {
            // ChannelFutureListener.CLOSE closes the channel once the write completes, whether it
            // succeeded or not.
            written.addListener(ChannelFutureListener.CLOSE);
        }
        try {
            // Bounds the wait for the peer's close; finish cancels it.
            closeTimer = loop.schedule(this::closeTimedOut,
                    request.closeTimeout().toMillis(), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // No timer can be scheduled while the loop shuts down, so the channel is closed at
            // once.
            channel.close();
        }
    }

    /** The close handshake took too long: the channel is dropped. */
    private void closeTimedOut() {
        if (!finished) {
            channel.close();
        }
    }

    /**
     * Runs once: cancels the timers, frees a partial message, reports a handshake that died
     * without an error, then reports the close.
     */
    private void finish() {
        if (finished) {
            return;
        }
        finished = true;
        if (closeTimer != null) {
            closeTimer.cancel(false);
        }
        if (handshakeTimer != null) {
            handshakeTimer.cancel(false);
        }
        if (partial != null) {
            partial.release();   // a message cut off when the connection went away
        }
        partial = null;
        // Read before state becomes CLOSED, to tell a handshake that died from a close after OPEN.
        boolean wasConnecting = state == WebSocketConnection.State.CONNECTING;
        state = WebSocketConnection.State.CLOSED;
        if (wasConnecting && !errored) {
            errored = true;     // the connection died during the handshake: one error, then the close
            notify(() -> listener.onError(new WebSocketException(
                    "The connection closed during the handshake", status, null)));
        }
        // Any error makes the close abnormal, even if a close frame arrived.
        boolean received = closeReceived && !errored;
        // If we sent a close, the peer answered and our frame was written, the result is clean
        // with the peer's code; a dropped channel gives 1006, "" and false.
        boolean clean = received && closeWritten;       // both closes were exchanged
        int code = received ? receivedCode : 1006;        // 1006: closed abnormally
        String reason = received ? receivedReason : "";
        notify(() -> listener.onClose(code, reason, clean));
        if (onFinished != null) {
            // Runs after onClose and outside notify, so an exception it throws is not caught here.
            onFinished.run();
        }
    }

    private void notify(Runnable call) {
        try {
            // A throwing listener is logged and skipped, so the state changes after each notify
            // still happen.
            call.run();
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "A WebSocket listener threw", e);
        }
    }
}
