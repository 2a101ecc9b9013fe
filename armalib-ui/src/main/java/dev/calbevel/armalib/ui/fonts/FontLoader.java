/*
 * Answers a page's resource requests for fonts. refusal() screens each request on the calling
 * thread, and accepted requests run answer() on the executor, which tries the cache, then the
 * fetcher, and stores what it fetched. Every outcome, whether refused, failed or served, completes
 * the future with a response instead of failing it.
 */
package dev.calbevel.armalib.ui.fonts;

import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Loads fonts for pages: only GET requests for fonts over https from allowed
/// hosts, served from the cache when kept there.
public final class FontLoader implements ResourceLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib");

    /// Shared pool of two daemon threads for font downloads.
    private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "ArmaLib-fonts");
        thread.setDaemon(true);
        return thread;
    });

    private final Set<String> hosts;
    private final FontFetch fetch;
    private final FontCache cache;
    private final Executor executor;

    public FontLoader(Set<String> hosts, FontFetch fetch, FontCache cache) {
        this(hosts, fetch, cache, DOWNLOADS);
    }

    public FontLoader(Set<String> hosts, FontFetch fetch, FontCache cache, Executor executor) {
        // Hosts are lowercased once here, so a lookup only has to lowercase the request's host;
        // the copy also ignores later changes to the caller's set.
        this.hosts = Set.copyOf(hosts.stream().map(h -> h.toLowerCase(Locale.ROOT)).toList());
        this.fetch = fetch;
        this.cache = cache;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<ResourceResponse> load(ResourceRequest request) {
        String url = request.url();
        String refusal = refusal(request);
        if (refusal != null) {
            // A refusal completes at once, without touching the cache or the network.
            return CompletableFuture.completedFuture(ResourceResponse.error(url, refusal));
        }
        return CompletableFuture.supplyAsync(() -> answer(url), executor);
    }

    /// Why this will not fetch the request, or null to fetch it.
    String refusal(ResourceRequest request) {
        // Checks run in order and the first failure gives the reason, so a POST for a font is
        // refused as not GET before its address is looked at.
        if (!"GET".equalsIgnoreCase(request.method())) {
            return "Only GET is allowed here: " + request.url();
        }
        if (request.destination() != ResourceRequest.Destination.FONT) {
            return "Only fonts may be fetched: " + request.url();
        }
        URI uri;
        try {
            uri = URI.create(request.url());
        } catch (IllegalArgumentException e) {
            return "Not a web address: " + request.url();
        }
        // A relative address has no scheme, so it is refused here.
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return "Only https is allowed here: " + request.url();
        }
        String host = uri.getHost();
        // Hosts compare without regard to case, and an address with no host part is refused.
        if (host == null || !hosts.contains(host.toLowerCase(Locale.ROOT))) {
            return "Host not allowed for fonts: " + request.url();
        }
        return null;
    }

    private ResourceResponse answer(String url) {
        FontFetch.Fetched cached = cache.get(url);
        if (cached != null) {
            // Cached entries are served with status 200 and only the headers that were kept.
            return ResourceResponse.of(200, url, cached.headers(), cached.body());
        }
        try {
            FontFetch.Fetched fetched = fetch.fetch(url);
            try {
                cache.put(url, fetched);
            } catch (IOException | RuntimeException e) {
                // Failing to cache doesn't fail the load.
                LOGGER.debug("Could not keep the font {} for later: {}", url, e.toString());
            }
            return ResourceResponse.of(200, url, fetched.headers(), fetched.body());
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Could not fetch the font {}: {}", url, e.toString());
            // Details go only to the debug log; the response carries just the URL.
            return ResourceResponse.error(url, "Could not fetch " + url);
        }
    }
}
