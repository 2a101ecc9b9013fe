/*
 * Plays HLS through HlsDemuxer against a local HTTP server. The master playlist names one variant.
 * Its media playlist lists two AES-128 encrypted TS segments and their key. Every fetch goes
 * through a ResourceLoader built on HttpClient, so playlist parsing, key fetch, decryption and TS
 * demuxing are checked together.
 */
package dev.calbevel.armaweave.media.hls;

import com.sun.net.httpserver.HttpServer;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.media.container.MediaTrack;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** HLS from a master playlist to AES-128 encrypted MPEG-TS segments, all served on 127.0.0.1. */
class HlsTest {

    private static final String MASTER = """
            #EXTM3U
            #EXT-X-STREAM-INF:BANDWIDTH=100000,CODECS="avc1.42c00a,mp4a.40.2",RESOLUTION=32x32
            media.m3u8
            """;
    /**
     * Two 0.5-second segments make the one-second duration checked below. The IV is explicit, and
     * the key and segments come from the hls test data.
     */
    private static final String MEDIA = """
            #EXTM3U
            #EXT-X-VERSION:3
            #EXT-X-TARGETDURATION:1
            #EXT-X-PLAYLIST-TYPE:VOD
            #EXT-X-KEY:METHOD=AES-128,URI="k.key",IV=0x000102030405060708090a0b0c0d0e0f
            #EXTINF:0.5,
            s0.ts
            #EXTINF:0.5,
            s1.ts
            #EXT-X-ENDLIST
            """;

    @Test
    void readsTheVariantsEncryptedSegments() throws Exception {
        Path data = Path.of("armaweave-media/src/test/data/hls");
        Map<String, byte[]> files = Map.of(
                "/master.m3u8", MASTER.getBytes(StandardCharsets.UTF_8), "/media.m3u8", MEDIA.getBytes(StandardCharsets.UTF_8),
                "/k.key", Files.readAllBytes(data.resolve("k.key")),
                "/s0.ts", Files.readAllBytes(data.resolve("s0.ts")), "/s1.ts", Files.readAllBytes(data.resolve("s1.ts")));
        // Port 0 lets the system choose a free loopback port, which is read back below to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] b = files.get(ex.getRequestURI().getPath());
            ex.getResponseHeaders().add("Content-Type", ex.getRequestURI().getPath().endsWith(".m3u8")
                    ? "application/vnd.apple.mpegurl" : "application/octet-stream");
            // An unknown path gets 404 with length -1, which sends no body.
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        HttpClient http = HttpClient.newHttpClient();
        // Adapts HttpClient to ResourceLoader, passing on the status, the URL, the body and only
        // the content-type header, under a lower-case key.
        ResourceLoader loader = r -> http.sendAsync(HttpRequest.newBuilder(URI.create(r.url())).build(),
                        HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(res -> ResourceResponse.of(res.statusCode(), r.url(),
                        Map.of("content-type", res.headers().firstValue("content-type").orElse("")), res.body()));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/master.m3u8";
        // The codec predicate accepts every codec, and the clock always reads 0.
        try (HlsDemuxer d = HlsDemuxer.open(loader, ResourceRequest.get(url, ResourceRequest.Destination.VIDEO),
                HlsOptions.defaults(), codec -> true, () -> 0L)) {
            assertEquals(1, d.variants().size());
            // Waits about five seconds at most for both segments to be read.
            for (int i = 0; i < 500 && !d.complete(); i++) Thread.sleep(10);
            assertTrue(d.complete(), "both segments read");
            assertEquals(1_000_000_000L, d.durationNanos(), 150_000_000L);
            MediaTrack v = d.video, a = d.audio;
            // The value is upper-case, so it does not come from the lower-case CODECS value in the
            // master playlist.
            assertEquals("avc1.42C00A", v.codec);
            assertEquals(10, v.count, "the video frames of both decrypted segments");
            // At ten frames a second, row 5 is 0.5 s in, where the second segment's span begins.
            assertTrue(v.keyAt(0) && v.keyAt(5));
            assertEquals(8000, a.sampleRate);
        } finally {
            server.stop(0);
        }
    }
}
