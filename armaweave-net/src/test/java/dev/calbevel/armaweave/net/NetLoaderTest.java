/*
 * Drives NetLoader, which serves the engine's resource and WebSocket requests, through three
 * paths. A page comes over HTTP from an in-process server, and its Set-Cookie ends up in the
 * loader's jar and in a cookies file under the data directory. A WebSocket echo runs through the
 * loader's channel and events API. A third load is carried entirely by a host-supplied transport,
 * whose gzip reply the loader inflates. Each test turns HTTP/3 off and builds one TlsDecisions
 * that both the transport and the loader receive.
 */
package dev.calbevel.armaweave.net;

import com.sun.net.httpserver.HttpServer;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.WebSocketLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The network loader serving a page's resources, as the engine asks for them. */
class NetLoaderTest {

    @Test
    void loadsAPageAndKeepsItsCookie(@TempDir Path data) throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back through getAddress
        // when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] page = "<p>hello</p>".getBytes(StandardCharsets.UTF_8);
        server.createContext("/page.html", x -> {
            x.getResponseHeaders().add("Content-Type", "text/html");
            // Max-Age makes this a persistent cookie, so it is expected in the cookies file and
            // not only in memory; CookieJarTest shows that session cookies are not reloaded from
            // the file.
            x.getResponseHeaders().add("Set-Cookie", "seen=1; Max-Age=600");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        server.start();
        NetSettings settings = NetSettings.defaults(data).withHttp3(false);
        TlsDecisions tls = new TlsDecisions();
        // The transport and the loader both get the same TlsDecisions, so a certificate decision
        // recorded by one is seen by the other.
        try (NetLoader loader = new NetLoader(settings, Transports.standard(settings, tls), tls)) {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
            ResourceResponse r = loader.load(ResourceRequest.get(url, ResourceRequest.Destination.DOCUMENT))
                    .get(20, TimeUnit.SECONDS);
            assertEquals(200, r.status());
            assertEquals("text/html", r.header("content-type"));
            // The loader moves Set-Cookie into its jar instead of passing it on to the engine: the
            // header is missing from the response, but the cookie appears in cookies().
            assertNull(r.header("set-cookie"));
            assertArrayEquals(page, r.bytes());
            assertEquals("seen", loader.cookies().all().get(0).name());
        } finally {
            server.stop(0);
        }
        // This is checked only after the try block has closed the loader and the server has
        // stopped. The stored line starts with the name, a tab, the value and another tab.
        assertTrue(Files.readString(data.resolve("cookies")).startsWith("seen\t1\t"));
    }

    @Test
    void pageWebSocketEchoes() throws Exception {
        int port = LocalServers.webSocketServer();
        NetSettings settings = NetSettings.defaults().withHttp3(false);
        TlsDecisions tls = new TlsDecisions();
        CompletableFuture<String> echoed = new CompletableFuture<>();
        CompletableFuture<Integer> closed = new CompletableFuture<>();
        // A one-element array lets the anonymous Events reach the channel that open returns,
        // because a local captured by the inner class must be effectively final and the channel
        // exists only after open.
        WebSocketLoader.Channel[] channel = new WebSocketLoader.Channel[1];
        try (NetLoader loader = new NetLoader(settings, Transports.standard(settings, tls), tls)) {
            channel[0] = loader.open(new WebSocketLoader.Request("ws://127.0.0.1:" + port + "/ws", List.of(),
                    "http://127.0.0.1:" + port, "http://127.0.0.1:" + port + "/", null, 1), new WebSocketLoader.Events() {
                @Override public void opened(String protocol, String extensions) { channel[0].sendText("page"); }
                @Override public void text(String text) { echoed.complete(text); }
                @Override public void binary(byte[] data) { }
                @Override public void written() { }
                @Override public void closed(int code, String reason, boolean remote) { closed.complete(code); }
                // A failure completes echoed exceptionally, so the get below throws at once
                // instead of waiting out its 20 seconds.
                @Override public void failed(String message) { echoed.completeExceptionally(new AssertionError(message)); }
            });
            // The local WebSocket server answers each text with "echo:" in front, as this
            // assertion expects.
            assertEquals("echo:page", echoed.get(20, TimeUnit.SECONDS));
            // 1000 is the normal-closure code, and the closed callback must report it back.
            channel[0].close(1000, "done");
            assertEquals(1000, closed.get(20, TimeUnit.SECONDS));
        }
    }

    @Test
    void hostSuppliedTransportCarriesTheLoads() throws Exception {
        // The body is gzipped in memory so that the host's reply can declare Content-Encoding
        // gzip; the loader is expected to return the inflated text.
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        try (var z = new java.util.zip.GZIPOutputStream(zipped)) {
            z.write("from the host".getBytes(StandardCharsets.UTF_8));
        }
        // A concurrent list, in case the loader calls send on another thread than the one that
        // later reads asked.
        List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        HostTransport host = new HostTransport() {
            @Override
            public CompletableFuture<Reply> send(String method, String url, List<Map.Entry<String, String>> headers,
                                                 java.io.InputStream body) {
                asked.add(method + " " + url);
                return CompletableFuture.completedFuture(Reply.of(200, "OK", Map.of("Content-Encoding", List.of("gzip")),
                        new java.io.ByteArrayInputStream(zipped.toByteArray()), null, "http/1.1"));
            }

            @Override
            public void close() {
            }
        };
        // withTransport takes a factory from settings to a HostTransport; this one ignores its
        // argument and always returns host.
        NetSettings settings = NetSettings.defaults().withHttp3(false).withTransport(s -> host);
        TlsDecisions tls = new TlsDecisions();
        // The transport here is a HostTransportAdapter around the host transport instead of
        // Transports.standard. No socket is opened, so example.com is never contacted.
        try (NetLoader loader = new NetLoader(settings, new HostTransportAdapter(settings, settings.transport().create(settings)), tls)) {
            ResourceResponse r = loader.load(ResourceRequest.get("https://example.com/a", ResourceRequest.Destination.DOCUMENT))
                    .get(20, TimeUnit.SECONDS);
            assertArrayEquals("from the host".getBytes(StandardCharsets.UTF_8), r.bytes());
        }
        // Exactly one call reached the host, carrying the method and the full URL.
        assertEquals(List.of("GET https://example.com/a"), asked);
    }
}
