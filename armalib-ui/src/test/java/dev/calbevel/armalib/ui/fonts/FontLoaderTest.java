/*
 * Starts a local HTTP/2 server with TLS and builds a FontLoader from three parts: an allow list of
 * one host name, a ScreenedFontFetch given the same list, and a FontCache in a temporary folder.
 * It loads a font from the allowed host and checks the status and the body kept in the cache. It
 * then checks that a host missing from the list gets a non-200 answer.
 */
package dev.calbevel.armalib.ui.fonts;

import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.net.LocalServers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A page's web font comes from a TLS server on 127.0.0.1 (h2.test) and is kept in the font cache. */
class FontLoaderTest {

    @Test
    void aWebFontIsFetchedFromAnAllowedHostAndKept(@TempDir Path dir) throws Exception {
        // The port the server was started on is used in both URLs below.
        int port = LocalServers.h2Server(LocalServers.serverTls(true));
        Set<String> hosts = Set.of("h2.test");
        FontCache cache = new FontCache(dir);
        // 4 << 20 is 4 × 1,048,576 = 4,194,304, passed as the fetch's second argument.
        FontLoader loader = new FontLoader(hosts, new ScreenedFontFetch(hosts, 4 << 20), cache);
        String url = "https://h2.test:" + port + "/page.woff2";

        ResourceResponse font = loader.load(ResourceRequest.get(url, ResourceRequest.Destination.FONT)).get(30, TimeUnit.SECONDS);
        assertEquals(200, font.status());
        assertNotNull(cache.get(url), "the font is kept");
        // The body is read back from the cache, not from the response, so this checks what was
        // stored.
        assertEquals("h2 /page.woff2", new String(cache.get(url).body(), StandardCharsets.UTF_8));

        ResourceResponse other = loader.load(ResourceRequest.get("https://elsewhere.test:" + port + "/x.woff2",
                ResourceRequest.Destination.FONT)).get(30, TimeUnit.SECONDS);
        // Any status other than 200 passes, so the exact refusal code is not pinned down.
        assertTrue(other.status() != 200, "a host not named for fonts is refused");
    }
}
