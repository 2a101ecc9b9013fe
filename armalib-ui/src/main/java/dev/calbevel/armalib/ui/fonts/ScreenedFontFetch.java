/*
 * Fetches one font over ScreenedHttp with a 30 second deadline. It accepts only status 200 and
 * bodies no larger than maxBytes, and keeps just the headers listed in FontCache.KEPT_HEADERS.
 */
package dev.calbevel.armalib.ui.fonts;

import dev.calbevel.armalib.net.ScreenedHttp;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/// Fetches a font through [ScreenedHttp], limited to the given hosts and size.
public final class ScreenedFontFetch implements FontFetch {
    private static final Duration DEADLINE = Duration.ofSeconds(30);

    /// One client per set of hosts.
    private static final Map<Set<String>, ScreenedHttp> CLIENTS = new ConcurrentHashMap<>();

    private final ScreenedHttp http;
    private final int maxBytes;

    public ScreenedFontFetch(Set<String> hosts, int maxBytes) {
        this.http = CLIENTS.computeIfAbsent(new TreeSet<>(hosts), set -> ScreenedHttp.builder()
                .hosts(set)
                .build());
        this.maxBytes = maxBytes;
    }

    @Override
    public FontFetch.Fetched fetch(String url) throws IOException {
        try (ScreenedHttp.Response answer = http.request(url).deadline(DEADLINE).send()) {
            // Any other status fails the fetch.
            if (answer.status() != 200) {
                throw new IOException("HTTP " + answer.status() + " for " + url);
            }
            // Refused on the declared length first, then read at most one byte past
            // the limit to catch bodies that are larger than declared.
            if (answer.length() > maxBytes) {
                throw new IOException("font larger than " + maxBytes + " bytes: " + url);
            }
            // Example: with maxBytes at 4 MiB, at most 4194305 bytes are read, and getting all of
            // them shows the body is too large.
            byte[] body = answer.body().readNBytes(maxBytes + 1);
            if (body.length > maxBytes) {
                throw new IOException("font larger than " + maxBytes + " bytes: " + url);
            }
            Map<String, String> kept = new HashMap<>();
            for (String name : FontCache.KEPT_HEADERS) {
                String value = answer.headers().get(name);
                if (value != null) {
                    kept.put(name, value);
                }
            }
            return new FontFetch.Fetched(Map.copyOf(kept), body);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted fetching " + url, e);
        }
    }
}
