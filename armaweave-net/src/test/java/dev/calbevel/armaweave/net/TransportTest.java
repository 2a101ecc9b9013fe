/*
 * Exercises the TCP transport from Transports.tcp directly, below the fetch layer. It covers an
 * HTTP/1.1 POST and gzip decoding against a JDK HttpServer started once for the class, HTTP/2 over
 * TLS, refusal and later acceptance of an unknown certificate, a WebSocket round trip, and HTTPS
 * tunnelled through a CONNECT proxy. LocalServers supplies the TLS, WebSocket and proxy servers.
 * Every Response is read through text, which also closes it, and every transport is closed by
 * try-with-resources.
 */
package dev.calbevel.armaweave.net;

import com.sun.net.httpserver.HttpServer;
import dev.calbevel.armaweave.embed.Body;
import dev.calbevel.armaweave.load.Url;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The transport against servers on 127.0.0.1 (names under .test go there through the test hook). */
class TransportTest {

    private static HttpServer http;
    private static final NetSettings SETTINGS = NetSettings.defaults().withHttp3(false);

    @BeforeAll
    static void start() throws Exception {
        // testCa runs first in @BeforeAll, so the TLS tests that trust the test CA find it in
        // place.
        LocalServers.testCa();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/echo", x -> {
            byte[] in = x.getRequestBody().readAllBytes();
            // The reply is the method, a space and the request body, so the POST of "ping" below
            // reads back "POST ping".
            byte[] out = (x.getRequestMethod() + " " + new String(in, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        http.createContext("/gzip", x -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
                z.write("unzipped text".getBytes(StandardCharsets.UTF_8));
            }
            // Without a query the header is plain "gzip"; with any query it is the list "gzip,
            // identity". Both must decode to the same text, so the transport has to handle a
            // listed coding where identity changes nothing.
            x.getResponseHeaders().add("Content-Encoding", x.getRequestURI().getQuery() == null ? "gzip" : "gzip, identity");
            x.sendResponseHeaders(200, zipped.size());
            x.getResponseBody().write(zipped.toByteArray());
            x.close();
        });
        http.start();
    }

    @AfterAll
    static void stop() {
        http.stop(0);
    }

    /**
     * try (r) closes the response after the whole body is read, so the next request on the same
     * transport does not find this one still open.
     */
    private static String text(Response r) throws Exception {
        try (r) {
            return new String(r.body().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Response get(Transport t, String url) throws Exception {
        // Blocks for up to 20 seconds; a slower answer makes get throw TimeoutException.
        return t.send(Request.get(Url.parse(url))).get(20, TimeUnit.SECONDS);
    }

    @Test
    void http1ExchangeWithBodyAndGzip() throws Exception {
        try (Transport t = Transports.tcp(SETTINGS)) {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            Response r = t.send(new Request("POST", Url.parse(base + "/echo"),
                    Map.of("content-type", List.of("text/plain")), Body.of("ping".getBytes(StandardCharsets.UTF_8))))
                    .get(20, TimeUnit.SECONDS);
            assertEquals(200, r.status());
            // The version is reported as a lower-case label, "http/1.1" here and "h2" in the TLS
            // test.
            assertEquals("http/1.1", r.version());
            assertEquals("POST ping", text(r));
            Response z = get(t, base + "/gzip");
            // After decoding, the transport drops content-encoding, so a caller does not try to
            // decode the text a second time.
            assertNull(z.header("content-encoding"));
            assertEquals("unzipped text", text(z));
            assertEquals("unzipped text", text(get(t, base + "/gzip?identity")));
        }
    }

    @Test
    void httpsWithTheTestCaOverHttp2() throws Exception {
        // serverTls(true) serves a certificate under the test CA, and h2.test is routed to
        // 127.0.0.1. The version "h2" shows HTTP/2 was negotiated, and the server answers "h2 "
        // followed by the path.
        int port = LocalServers.h2Server(LocalServers.serverTls(true));
        try (Transport t = Transports.tcp(SETTINGS)) {
            Response r = get(t, "https://h2.test:" + port + "/hello");
            assertEquals("h2", r.version());
            assertEquals("h2 /hello", text(r));
        }
    }

    @Test
    void untrustedCertificateRefusedUntilAllowed() throws Exception {
        int port = LocalServers.h2Server(LocalServers.serverTls(false));
        TlsDecisions tls = new TlsDecisions();
        try (Transport t = Transports.tcp(SETTINGS, tls)) {
            // The refusal arrives as the ExecutionException that the future's get wraps around the
            // failure.
            ExecutionException e = assertThrows(ExecutionException.class, () -> get(t, "https://bad.test:" + port + "/"));
            UntrustedCertificateException u = null;
            // Walks the whole cause chain and keeps the last match, because the certificate
            // exception can sit several wrappers deep.
            for (Throwable c = e; c != null; c = c.getCause()) {
                if (c instanceof UntrustedCertificateException x) u = x;
            }
            assertInstanceOf(UntrustedCertificateException.class, u);
            assertEquals("bad.test", u.host());
            // What the fetcher records when the host's handler accepts the certificate.
            tls.allow(u.host(), u.port(), u.chain().get(0));
            assertEquals("h2 /", text(get(t, "https://bad.test:" + port + "/")));
        }
    }

    @Test
    void webSocketTextBothWaysThenClose() throws Exception {
        int port = LocalServers.webSocketServer();
        CompletableFuture<String> echoed = new CompletableFuture<>();
        CompletableFuture<Integer> closed = new CompletableFuture<>();
        try (Transport t = Transports.tcp(SETTINGS)) {
            WebSocketConnection ws = t.webSocket(WebSocketRequest.builder("ws://127.0.0.1:" + port + "/ws").build(), new WebSocketListener() {
                @Override
                public void onOpen(WebSocketConnection ws) {
                    ws.sendText("hello");
                }

                @Override
                public void onText(String message) {
                    echoed.complete(message);
                }

                @Override
                public void onClose(int code, String reason, boolean cleaned) {
                    closed.complete(code);
                }

                @Override
                public void onError(java.io.IOException cause) {
                    echoed.completeExceptionally(cause);
                }
            });
            assertEquals("echo:hello", echoed.get(20, TimeUnit.SECONDS));
            // extensions returns what was negotiated with the test server, here the deflate
            // compression extension.
            assertEquals("permessage-deflate", ws.extensions());
            ws.close(1000, "done");
            assertEquals(1000, closed.get(20, TimeUnit.SECONDS));
        }
    }

    @Test
    void httpsThroughAConnectProxy() throws Exception {
        int port = LocalServers.h2Server(LocalServers.serverTls(true));
        List<String> seen = new CopyOnWriteArrayList<>();
        int proxy = LocalServers.connectProxy(seen);
        // Routes the transport through a plain HTTP proxy on the port that connectProxy returned;
        // the proxy records each request line into seen.
        try (Transport t = Transports.tcp(SETTINGS.withProxy(ProxySettings.http("127.0.0.1", proxy)))) {
            assertEquals("h2 /via", text(get(t, "https://tls.test:" + port + "/via")));
        }
        // The first line the proxy saw is a CONNECT carrying the host name and port as written in
        // the URL, not a resolved address.
        assertEquals("CONNECT tls.test:" + port + " HTTP/1.1", seen.get(0));
    }
}
