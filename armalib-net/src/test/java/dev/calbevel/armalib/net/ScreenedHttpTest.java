package dev.calbevel.armalib.net;

import com.sun.net.httpserver.HttpServer;
import dev.calbevel.armaweave.net.LocalServers;
import dev.calbevel.armaweave.net.WebSocketConnection;
import dev.calbevel.armaweave.net.WebSocketListener;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Screened downloads and sockets against servers on 127.0.0.1; pub.test reaches it through the test hook. */
class ScreenedHttpTest {

    @Test
    void refusesPrivateAddressesAndFetchesAllowedHosts() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = "fetched".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            ScreenedHttp http = ScreenedHttp.builder().hosts(List.of("pub.test", "127.0.0.1")).plainHttp().build();
            ScreenedHttp.Failure refused = assertThrows(ScreenedHttp.Failure.class,
                    () -> http.get("http://127.0.0.1:" + port + "/", Map.of()).close());
            assertTrue(refused.privateAddress());
            assertArrayEquals("fetched".getBytes(StandardCharsets.UTF_8),
                    http.read("http://pub.test:" + port + "/", Duration.ofSeconds(20), 100));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void webSocketToAnAllowedHost() throws Exception {
        int port = LocalServers.webSocketServer();
        CompletableFuture<String> echoed = new CompletableFuture<>();
        ScreenedHttp http = ScreenedHttp.builder().hosts(List.of("pub.test")).plainHttp().build();
        // The first text message completes the future and an IO error fails it, so the get below
        // ends on either.
        WebSocketConnection ws = http.socket("ws://pub.test:" + port + "/ws", new WebSocketListener() {
            @Override
            public void onOpen(WebSocketConnection c) {
                c.sendText("hi");
            }

            @Override
            public void onText(String message) {
                echoed.complete(message);
            }

            @Override
            public void onError(java.io.IOException cause) {
                echoed.completeExceptionally(cause);
            }
        });
        // The server answers with echo: in front of the text it received.
        assertEquals("echo:hi", echoed.get(20, TimeUnit.SECONDS));
        ws.close();
    }
}
