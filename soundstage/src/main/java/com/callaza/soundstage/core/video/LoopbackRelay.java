/*
 * Serves one media source to a local demuxer over HTTP on the loopback address. open binds a port
 * outside RESERVED_PORTS, picks a random path and starts an accept thread. Each accepted
 * connection gets its own daemon handler, which reads one request head, checks path and method,
 * asks the Upstream for the requested bytes and streams them back in a single response that always
 * ends the connection. The threads share the open map of sockets to their last-progress time, used
 * to evict stalled ones once MAX_CONNECTIONS is reached, the handler set that close interrupts,
 * and the volatile refused and validators fields that the owner polls.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armalib.core.thread.DaemonThreads;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// A loopback HTTP relay: the WebM demuxer reads it as though it were remote, while its bytes
/// come from the library through an [Upstream].
///
/// The relay listens on 127.0.0.1 only, and its URL names a 128-bit random path; a request for
/// any other path is answered with 404.
public final class LoopbackRelay implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /// Ports the relay never keeps for itself, and never takes for one of its URLs.
    public static final Set<Integer> RESERVED_PORTS = Set.of(25565, 25575, 25600, 25610);

    /// Connections served at once. Past that, a stalled connection is evicted to make room, or
    /// the new connection is closed.
    static final int MAX_CONNECTIONS = 4;
    /**
     * A request head that reaches this many bytes without its blank line is answered with 400.
     */
    private static final int MAX_HEAD_BYTES = 8192;
    /**
     * Bounds only the reading of the request head; serve sets the timeout back to 0 before
     * relaying.
     */
    private static final int HEAD_TIMEOUT_MILLIS = 10_000;
    private static final int COPY_BUFFER = 65536;

    /// How long a connection may go without moving a byte before its slot can be taken by a new
    /// connection.
    static final long STALLED_NANOS = 5_000_000_000L;

    /**
     * Matches a single "bytes=first-" or "bytes=first-last" spec, in any case and with optional
     * spaces; suffix ranges such as "bytes=-500" and lists of several ranges do not match, and the
     * header is then ignored.
     */
    private static final Pattern RANGE = Pattern.compile("(?i)\\s*bytes\\s*=\\s*(\\d+)\\s*-\\s*(\\d*)\\s*");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger THREADS = new AtomicInteger();

    private final ServerSocket server;
    private final String path;
    private final URI url;
    private final Upstream upstream;
    private final String name;
    private final long stalledNanos;
    /**
     * Maps each open socket to the nanoTime of its last written chunk; copy updates it,
     * evictStalled reads it, and the handler's finally removes the entry.
     */
    private final Map<Socket, AtomicLong> open = new ConcurrentHashMap<>();
    private final Set<Thread> handlers = ConcurrentHashMap.newKeySet();
    private final Thread acceptor;
    /**
     * closed is set by close and read by the accept and handler threads, while refused and
     * validators are written by handlers and read by the owner, which is why all three are
     * volatile.
     */
    private volatile boolean closed;
    private volatile WebMediaFetch.Validators validators;
    private volatile boolean refused;

    private LoopbackRelay(ServerSocket server, Upstream upstream, String name, long stalledNanos) {
        this.server = server;
        this.stalledNanos = stalledNanos;
        this.upstream = upstream;
        this.name = name;
        // The 16 random bytes become 32 hex characters; a request must match this path exactly,
        // once its query is stripped, or it gets 404.
        byte[] secret = new byte[16];
        RANDOM.nextBytes(secret);
        this.path = "/" + HexFormat.of().formatHex(secret);
        this.url = URI.create("http://127.0.0.1:" + server.getLocalPort() + path);
        // The accept thread is only created here; open starts it after construction has finished.
        this.acceptor = daemon("Soundstage-WebRelay-accept", this::acceptLoop);
    }

    /// Opens the relay for a single film. Close it when the film stops.
    public static LoopbackRelay open(Upstream upstream, String name) throws IOException {
        return open(upstream, name, STALLED_NANOS);
    }

    /// As [#open(Upstream, String)], with its own stall limit.
    static LoopbackRelay open(Upstream upstream, String name, long stalledNanos) throws IOException {
        ServerSocket server = bind();
        LoopbackRelay relay = new LoopbackRelay(server, upstream, name, stalledNanos);
        relay.acceptor.start();
        return relay;
    }

    private static ServerSocket bind() throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        // Port 0 lets the system choose; a reserved port is closed and the bind retried, and after
        // 8 reserved picks an IOException is thrown.
        for (int attempt = 0; attempt < 8; attempt++) {
            ServerSocket server = new ServerSocket();
            try {
                // The listen backlog equals MAX_CONNECTIONS, and a bind failure closes the new
                // socket and propagates at once, without another attempt.
                server.bind(new InetSocketAddress(loopback, 0), MAX_CONNECTIONS);
            } catch (IOException failure) {
                server.close();
                throw failure;
            }
            if (!RESERVED_PORTS.contains(server.getLocalPort())) {
                return server;
            }
            server.close();
        }
        throw new IOException("no loopback port outside the reserved ones");
    }

    /// The URL the demuxer reads: the loopback address, the port and the random path, with no
    /// query string.
    public URI url() {
        return url;
    }

    /// True once the upstream refused a fetch.
    public boolean refused() {
        return refused;
    }

    /// The latest validators the upstream reported, or null while none were seen.
    public WebMediaFetch.Validators validators() {
        return validators;
    }

    /// True for a URL shaped like one this relay hands out.
    public static boolean isRelayUrl(URI uri) {
        return uri != null && "http".equals(uri.getScheme())
                && "127.0.0.1".equals(uri.getHost()) && uri.getPort() > 0 && !RESERVED_PORTS.contains(uri.getPort())
                && uri.getRawQuery() == null && uri.getRawUserInfo() == null
                && uri.getRawPath() != null && uri.getRawPath().length() > 1;
    }

    @Override
    public void close() {
        // The flag is set before anything is closed, so the accept loop and handlers treat the
        // exceptions that follow as expected and do not log them.
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        // Closing each socket ends a handler's blocked read or write with an exception; the
        // handlers are then interrupted as well.
        for (Socket socket : open.keySet()) {
            closeQuietly(socket);
        }
        for (Thread handler : handlers) {
            handler.interrupt();
        }
    }

    private void acceptLoop() {
        while (!closed) {
            Socket socket;
            try {
                // Once close has closed the server socket, accept throws and the loop ends; the
                // closed check keeps that expected case out of the log.
                socket = server.accept();
            } catch (IOException failure) {
                if (!closed) {
                    LOGGER.debug("Soundstage: the web relay for {} stopped accepting: {}", name, failure.toString());
                }
                return;
            }
            // accept can return just as close runs, and such a socket is dropped rather than
            // served.
            if (closed) {
                closeQuietly(socket);
                return;
            }
            // At the limit a new connection gets in only if a stalled one can be evicted;
            // otherwise it is closed without any response, and the loop waits for the next one.
            if (open.size() >= MAX_CONNECTIONS && !evictStalled()) {
                closeQuietly(socket);
                continue;
            }
            // Progress starts at accept time, so a connection that never moves a byte becomes
            // evictable once stalledNanos has passed.
            AtomicLong progress = new AtomicLong(System.nanoTime());
            open.put(socket, progress);
            Thread handler = daemon("Soundstage-WebRelay-" + THREADS.incrementAndGet(), () -> {
                try {
                    serve(socket, progress);
                } finally {
                    handlers.remove(Thread.currentThread());
                    open.remove(socket);
                    closeQuietly(socket);
                }
            });
            handlers.add(handler);
            // A handler that cannot start leaves nothing of its connection behind.
            try {
                handler.start();
            } catch (RuntimeException | Error failure) {
                handlers.remove(handler);
                open.remove(socket);
                closeQuietly(socket);
                throw failure;
            }
        }
    }

    /// Closes the connection that has gone longest without moving a byte, if that is at least the
    /// stall limit, so a new connection can have its slot.
    private boolean evictStalled() {
        // Example: with a 5 s limit, connections idle for 6 s and 9 s mean the 9 s one is chosen;
        // if the only connection has been idle 4 s, none is and false is returned.
        long now = System.nanoTime();
        Socket stalest = null;
        long silence = 0;
        for (var entry : open.entrySet()) {
            long idle = now - entry.getValue().get();
            if (idle >= stalledNanos && (stalest == null || idle > silence)) {
                stalest = entry.getKey();
                silence = idle;
            }
        }
        // A null from remove means the socket's own handler removed it in the meantime, so nothing
        // is evicted. Closing an evicted socket makes its handler's read or write fail, and that
        // handler's finally does the rest.
        if (stalest == null || open.remove(stalest) == null) {
            return false;
        }
        LOGGER.debug("Soundstage: the web relay for {} closed a connection that had stalled", name);
        closeQuietly(stalest);
        return true;
    }

    private void serve(Socket socket, AtomicLong progress) {
        try {
            socket.setSoTimeout(HEAD_TIMEOUT_MILLIS);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            Request request = Request.read(in);
            // A null request covers end of stream before the head ends, a head past
            // MAX_HEAD_BYTES, and a malformed request line; a read timeout instead throws, and is
            // caught below.
            if (request == null) {
                respond(out, 400, "Bad Request", null);
                return;
            }
            // The path is compared after its query string is stripped, so the secret path followed
            // by "?x" is still served.
            if (!request.path().equals(path)) {
                respond(out, 404, "Not Found", null);
                return;
            }
            // The method is compared case-sensitively, so "get" is answered with 405.
            boolean head = request.method().equals("HEAD");
            if (!head && !request.method().equals("GET")) {
                respond(out, 405, "Method Not Allowed", "Allow: GET, HEAD\r\n");
                return;
            }
            // The timeout only bounds reading the request head; relaying has none.
            socket.setSoTimeout(0);
            relay(request, head, out, progress);
        } catch (IOException failure) {
            if (!closed) {
                LOGGER.debug("Soundstage: the web relay for {} ended a request: {}", name, failure.toString());
            }
        }
    }

    private void relay(Request request, boolean head, OutputStream out, AtomicLong progress) throws IOException {
        long from = request.from();
        long last = request.to();
        WebMediaFetch.Body body;
        try {
            // Upstream failures are answered before any other header goes out: a Refused becomes
            // 403 and sets refused, and any other IOException becomes 502.
            body = upstream.open(from, last);
        } catch (IOException failure) {
            LOGGER.debug("Soundstage: the web relay for {} could not fetch from byte {}: {}",
                    name, from, failure.getMessage());
            if (failure instanceof WebMediaFetch.Refused) {
                refused = true;
                respond(out, 403, "Forbidden", null);
            } else {
                respond(out, 502, "Bad Gateway", null);
            }
            return;
        }
        WebMediaFetch.Validators seen = body.validators();
        // Only non-null validators are stored, so an answer without them never clears ones seen
        // earlier.
        if (seen != null) {
            validators = seen;
        }
        // try-with-resources closes the upstream body on every path from here, including the 416
        // and HEAD returns.
        try (body) {
            InputStream stream = body.stream();
            long start = body.start();
            long total = body.total();
            // 416 is sent only when the total is known and the start lies at or past it; a request
            // from 0 on an empty file falls through to a normal answer.
            if (total >= 0 && from >= total && from > 0) {
                respond(out, 416, "Range Not Satisfiable", "Content-Range: bytes */" + total + "\r\n");
                return;
            }
            long available = body.length();
            long send = available;
            if (last >= 0) {
                // Example: for "bytes=100-199" with the upstream starting at 100 and offering 1000
                // bytes, wanted is 100 and send is 100; with an unknown upstream length send is
                // also 100. A negative send means no Content-Length, and the body runs until the
                // upstream ends.
                long wanted = last - start + 1;
                send = send < 0 ? wanted : Math.min(send, wanted);
            }
            StringBuilder headers = new StringBuilder();
            headers.append("Content-Type: application/octet-stream\r\n");
            if (send >= 0) {
                headers.append("Content-Length: ").append(send).append("\r\n");
            }
            int status;
            String reason;
            // Partial content when the demuxer asked for a range the upstream honours, or
            // whenever the answer starts past byte 0.
            if ((request.ranged() && body.ranged()) || from > 0) {
                status = 206;
                reason = "Partial Content";
                String end = send >= 0 ? String.valueOf(start + send - 1)
                        : total >= 0 ? String.valueOf(total - 1) : "";
                headers.append("Content-Range: bytes ").append(start).append('-').append(end)
                        .append('/').append(total >= 0 ? String.valueOf(total) : "*").append("\r\n");
            } else {
                status = 200;
                reason = "OK";
            }
            if (body.ranged()) {
                headers.append("Accept-Ranges: bytes\r\n");
            }
            respond(out, status, reason, headers.toString());
            // HEAD gets the same status and headers but no body.
            if (head) {
                return;
            }
            copy(stream, out, send, progress, name);
            out.flush();
            if (available >= 0 && send == available) {
                // One more read, so the upstream body is read to its end.
                stream.read();
            }
        }
    }

    /**
     * A negative limit copies until end of stream, and a positive one stops after exactly that
     * many bytes or at an earlier end. Each read's wait is reported to StallLog, and progress is
     * stamped after each write so eviction sees the connection as active.
     */
    private static void copy(InputStream in, OutputStream out, long limit, AtomicLong progress, String name) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER];
        long left = limit;
        long sent = 0;
        while (left != 0) {
            int want = left < 0 ? buffer.length : (int) Math.min(buffer.length, left);
            long readFrom = System.nanoTime();
            int n = in.read(buffer, 0, want);
            StallLog.waited("library bytes", name, "byte " + sent, (System.nanoTime() - readFrom) / 1_000_000L);
            if (n < 0) {
                return;
            }
            out.write(buffer, 0, n);
            sent += n;
            progress.set(System.nanoTime());
            if (left > 0) {
                left -= n;
            }
        }
    }

    private static void respond(OutputStream out, int status, String reason, String headers) throws IOException {
        // Every response ends the connection, and with no headers given Content-Length: 0 is added
        // so the client does not wait for a body.
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + (headers == null ? "Content-Length: 0\r\n" : headers)
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /// The library behind the relay: opens the bytes from `from`, ending at `to` when that is
    /// not negative.
    @FunctionalInterface
    public interface Upstream {
        /**
         * to is -1 when the request named no end, including when it had no usable Range at all.
         */
        WebMediaFetch.Body open(long from, long to) throws IOException;
    }

    /// A request line and one range, and nothing else read from the client.
    record Request(String method, String path, long from, long to, boolean ranged) {
        /**
         * A later Range header overrides an earlier one, and one that does not parse resets to the
         * whole file. Example: "bytes=500-" gives from 500, to -1, ranged true; the reversed
         * "bytes=9-3" resets to from 0, to -1, ranged false.
         */
        static Request read(InputStream in) throws IOException {
            String head = readHead(in);
            if (head == null) {
                return null;
            }
            String[] lines = head.split("\r?\n");
            String[] parts = lines[0].split(" ");
            // The request line must split on single spaces into exactly three parts with an
            // HTTP/1.x version; anything else returns null and is answered with 400.
            if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) {
                return null;
            }
            String target = parts[1];
            int query = target.indexOf('?');
            String path = query < 0 ? target : target.substring(0, query);
            long from = 0;
            long to = -1;
            boolean ranged = false;
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon <= 0 || !lines[i].substring(0, colon).strip().toLowerCase(Locale.ROOT).equals("range")) {
                    continue;
                }
                Matcher matcher = RANGE.matcher(lines[i].substring(colon + 1));
                if (!matcher.matches()) {
                    continue;
                }
                try {
                    from = Long.parseLong(matcher.group(1));
                    to = matcher.group(2).isEmpty() ? -1 : Long.parseLong(matcher.group(2));
                    ranged = to < 0 || to >= from;
                    if (!ranged) {
                        from = 0;
                        to = -1;
                    }
                } catch (NumberFormatException ignored) {
                    from = 0;
                    to = -1;
                }
            }
            return new Request(parts[0], path, from, to, ranged);
        }

        private static String readHead(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // matched counts line feeds in a row, ignoring carriage returns between them, so both
            // "\r\n\r\n" and "\n\n" end the head; any other byte starts the count again.
            int matched = 0;
            while (head.size() < MAX_HEAD_BYTES) {
                int b = in.read();
                if (b < 0) {
                    return null;
                }
                head.write(b);
                if (b == '\n') {
                    matched++;
                    if (matched == 2) {
                        return head.toString(StandardCharsets.US_ASCII);
                    }
                } else if (b != '\r') {
                    matched = 0;
                }
            }
            // Reaching MAX_HEAD_BYTES without a blank line returns null, the same as an early end
            // of stream.
            return null;
        }
    }

    private static Thread daemon(String name, Runnable body) {
        return DaemonThreads.create(name, body);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
