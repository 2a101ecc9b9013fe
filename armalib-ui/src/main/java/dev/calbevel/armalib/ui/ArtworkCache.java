/*
 * Turns picture URLs into GPU textures for drawing. A call to get either returns a cached Art or
 * starts one load. That load goes to a registered relay when the URL matches one of its prefixes,
 * and otherwise to a pooled downloader. A download is fetched and decoded on a fetcher thread. The
 * texture is then made on the render thread through store, which evicts the least recently used
 * entries and tells arrival listeners. IN_FLIGHT keeps one load per URL, and FAILED keeps failing
 * URLs from being asked for again on every frame.
 */
package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.core.ui.Artwork;
import dev.calbevel.armalib.core.ui.ArtworkBudget;
import dev.calbevel.armalib.core.ui.ArtworkDecoder;
import dev.calbevel.armalib.core.ui.FailureLog;
import dev.calbevel.armalib.net.ScreenedHttp;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small LRU of decoded raster images as GPU textures, for surfaces that draw artwork. Download
 * and decode happen off the render thread; the textures are made on it.
 */
public final class ArtworkCache {

    /** A ready texture, its pixel size, and the bounds of its visible content. */
    public record Art(Identifier id, int width, int height, Artwork.Bounds content) {}

    /**
     * The entry budget handed to the trim; the byte budget used beside it is 96 MiB.
     */
    public static final int MAX_ENTRIES = 256;
    /**
     * The largest body a single download may return, passed to the HTTP read as its byte cap.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    private static final int MAX_REDIRECTS = 3;
    /** One request's whole answer must arrive within this. */
    private static final Duration FETCH_DEADLINE = Duration.ofSeconds(30);
    /** Requests waiting for a fetcher; beyond this a request is dropped and asked again on a later
     * frame. */
    private static final int MAX_QUEUED = 64;
    /** Concurrent fetches allowed. */
    private static final int FETCHES_AT_ONCE = 16;
    /** The User-Agent sent with every request. */
    private static final String USER_AGENT = "ArmaLib";
    private static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib");

    /** Daemon fetchers; idle threads are allowed to retire. */
    private static final ThreadPoolExecutor FETCHERS = fetchers();

    /** The HTTP client for downloads: any host, plain HTTP allowed, a few redirects at most. */
    private static final ScreenedHttp WEB = ScreenedHttp.builder()
            .anyHost().plainHttp().maxRedirects(MAX_REDIRECTS).userAgent(USER_AGENT).build();

    /** Every {@link #onArrival} subscription; callers unsubscribe through the returned task. */
    private static final ArtworkArrivals ARRIVALS = new ArtworkArrivals();
    /**
     * Because the map keeps access order, every get moves its key to the end, so iteration starts
     * at the least recently used entry. That is the order trim evicts in.
     */
    private static final LinkedHashMap<String, Art> CACHE =
            new LinkedHashMap<>(16, 0.75f, true); // access-order for LRU eviction
    /** Urls with a fetch in flight, so each is loaded at most once at a time. */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /** Urls whose load failed, kept so a picture that cannot be loaded is not fetched again on every
     * GUI frame. */
    private static final FailureLog FAILED = new FailureLog();
    /** Borrowed fetchers, by URL prefix, for artwork that is not downloaded here. */
    private static final Map<String, Consumer<String>> RELAYS = new ConcurrentHashMap<>();

    private ArtworkCache() {}

    /**
     * The cached texture for {@code url}, or {@code null} if not loaded yet. Starts an asynchronous
     * load on first request; call again once it has loaded.
     */
    public static Art get(final String url) {
        if (url == null || url.isBlank()) return null;
        // The failure log is checked before the cache, so while it reports a URL as resting, that
        // URL starts no new request.
        if (FAILED.resting(url, System.currentTimeMillis())) return null;
        // A hit also refreshes the entry's place in the LRU order.
        final Art hit = CACHE.get(url);
        if (hit != null) return hit;
        request(url);
        return null;
    }

    /** Whether loading this picture has been given up on. */
    public static boolean failed(final String url) {
        return url != null && FAILED.gaveUp(url);
    }

    /** Whether this picture is already cached. */
    public static boolean holds(final String url) {
        return url != null && CACHE.containsKey(url);
    }

    /** Install already-decoded pixels for {@code key}, such as a {@linkplain #relay relayed}
     * picture. Takes ownership of the image. */
    public static void put(final String key, final NativeImage image) {
        // The image's size and ARGB pixels are read before store hands the image to the texture.
        final int w = image.getWidth(), h = image.getHeight();
        final int[] argb = UiGraphics.argb(image);
        // Both marks are cleared first, so a relay that answers after an earlier failure leaves
        // its key neither failed nor in flight.
        FAILED.remove(key);
        IN_FLIGHT.remove(key);
        store(key, image, Artwork.contentBounds(argb, w, h));
    }

    /** Run {@code listener} with the key of each picture that arrives; the returned task stops the
     * calls. */
    public static Runnable onArrival(final Consumer<String> listener) {
        return ARRIVALS.listen(listener);
    }

    /** Borrow image fetching for urls under {@code prefix}: {@code requester} is asked for each such
     * url instead of a download. */
    public static void relay(final String prefix, final Consumer<String> requester) {
        // A second call with the same prefix replaces the earlier requester.
        RELAYS.put(prefix, requester);
    }

    /** Mark a requested picture as failed for now, to be tried again later, and drop its in-flight
     * mark. */
    public static void fail(final String key) {
        // lasting is false, so the failure counts as temporary.
        noteFailure(key, "the request failed", false);
        IN_FLIGHT.remove(key);
    }

    /** Record a failed load, and log it at debug when the failure log reports it as new. */
    private static void noteFailure(final String url, final String reason, final boolean lasting) {
        // The message says whether the failure is lasting or will be retried. Nothing is logged
        // when note returns false.
        if (FAILED.note(url, System.currentTimeMillis(), lasting)) {
            LOGGER.debug(lasting ? "A picture could not be loaded: {} ({})"
                    : "A picture could not be loaded and will be tried again later: {} ({})",
                    url, reason);
        }
    }

    /**
     * A CPU-side ARGB copy of a cached image, or {@code null} if it is not loaded yet or has no CPU
     * pixels here.
     */
    public static BufferedImage copyImage(final String url) {
        // CACHE and the texture manager are read here, so the call must come from the render
        // thread.
        RenderSystem.assertOnRenderThread();
        if (get(url) == null) return null; // ensures it is cached (starts the fetch if not)
        final Art art = CACHE.get(url);
        if (art == null) return null;
        // Returns null when the registered texture is not a DynamicTexture, because only those
        // expose CPU-side pixels here.
        if (!(Minecraft.getInstance().getTextureManager().getTexture(art.id()) instanceof DynamicTexture dynamic)) return null;
        final NativeImage img = dynamic.getPixels();
        if (img == null) return null;
        final int w = img.getWidth(), h = img.getHeight();
        final int[] argb = UiGraphics.argb(img);
        final BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        bi.setRGB(0, 0, w, h, argb, 0, w);
        return bi;
    }

    /** Number of cached rasters (diagnostics). */
    public static int size() {
        return CACHE.size();
    }

    /**
     * Drop every cached raster and its GPU texture; repopulates lazily on next use.
     */
    public static void clear() {
        // Each GPU texture is released before the map forgets its id.
        CACHE.values().forEach(a -> UiGraphics.releaseTexture(a.id()));
        CACHE.clear();
        FAILED.clear();
        // Relayed requests lose their in-flight mark so they can be asked for again; running
        // downloads keep theirs.
        IN_FLIGHT.removeIf(key -> relayFor(key) != null);
    }

    /** The borrowed fetcher whose prefix matches {@code url}, or {@code null}. */
    private static Consumer<String> relayFor(final String url) {
        // Prefixes are tried in the map's iteration order, so when several prefixes match the URL,
        // that order decides which relay is used.
        for (final var relay : RELAYS.entrySet()) {
            if (url.startsWith(relay.getKey())) return relay.getValue();
        }
        return null;
    }

    private static ThreadPoolExecutor fetchers() {
        // Core and maximum sizes are the same, so at most 16 fetches run while up to 64 more wait.
        // With 16 running and 64 queued, the next execute throws RejectedExecutionException.
        final var pool = new ThreadPoolExecutor(FETCHES_AT_ONCE, FETCHES_AT_ONCE,
                60L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(MAX_QUEUED),
                DaemonThreads.factory("ArmaLib-Artwork"));
        // Lets even the core threads end after 60 idle seconds, so the pool holds no threads while
        // no pictures are being loaded.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    private static void request(final String url) {
        final Consumer<String> relay = relayFor(url);
        if (relay != null) {
            // Take the mark before asking the relay.
            if (IN_FLIGHT.add(url)) relay.accept(url);
            return;
        }

        // add() succeeds only for the caller that takes the fetch, so repeated asks within a frame
        // do not each start a download.
        if (!IN_FLIGHT.add(url)) return;

        // The mark is already held, so a rejected task must give it back, or the URL would never
        // be requested again.
        try {
            FETCHERS.execute(() -> fetch(url));
        } catch (final RejectedExecutionException full) {
            // The queue is full; drop the request, the next frame asks again.
            IN_FLIGHT.remove(url);
        }
    }

    /** Download and decode off-thread, then hand the pixels to the render thread, which makes the
     * texture. */
    private static void fetch(final String url) {
        try {
            // Runs on a fetcher thread. Any throwable from the download or the decode ends up in
            // the catch below.
            final Decoded decoded = download(url);
            // The store is posted to the game's main executor. The URL stays in flight until that
            // task runs, so frames in between do not start a second download.
            Minecraft.getInstance().execute(() -> {
                try {
                    FAILED.remove(url);
                    store(url, decoded.image, decoded.content);
                } finally {
                    // Inside finally, so the mark is dropped even when store throws.
                    IN_FLIGHT.remove(url);
                }
            });
        } catch (Throwable e) {
            // ScreenedHttp decides whether the failure is lasting. The mark is dropped afterwards,
            // so once the failure log stops resting the URL, get can request it again.
            noteFailure(url, e.toString(), ScreenedHttp.Failure.isFinal(e));
            IN_FLIGHT.remove(url);
        }
    }

    /** Decoded pixels, not yet a texture — making one belongs to the render thread. */
    private record Decoded(NativeImage image, Artwork.Bounds content) {}

    /** Fetch, within the deadline and byte cap, and decode. */
    private static Decoded download(final String url) throws IOException, InterruptedException {
        // The read is bounded by both the 30-second deadline and the 4 MiB cap before decoding
        // begins.
        return decode(WEB.read(url, FETCH_DEADLINE, MAX_BYTES), url);
    }

    /** Decode an image and copy its pixels out; a decode failure names the url. */
    private static Decoded decode(final byte[] raw, final String url) throws IOException {
        final BufferedImage decoded;
        try {
            decoded = ArtworkDecoder.decode(raw);
        } catch (IOException e) {
            // The decoder's message is kept, the URL is appended, and the original exception is
            // chained as the cause.
            throw new IOException(e.getMessage() + ": " + url, e);
        }

        final int w = decoded.getWidth(), h = decoded.getHeight();
        // getRGB with a null array returns a new width×height array of ARGB ints, row by row with
        // a stride of w. Both the NativeImage and the content bounds are built from this one
        // array.
        final int[] argb = decoded.getRGB(0, 0, w, h, null, 0, w);

        return new Decoded(UiGraphics.image(w, h, argb), Artwork.contentBounds(argb, w, h));
    }

    /** Render thread: wrap the pixels in a texture, replacing any old one for the key, and record
     * its content bounds. Listeners hear of it if it survives the trim. */
    private static void store(final String key, final NativeImage image, final Artwork.Bounds content) {
        // Replacing a key frees its old texture first, so a re-delivered picture does not keep two
        // textures alive.
        final Art old = CACHE.remove(key);
        if (old != null) UiGraphics.releaseTexture(old.id());

        // The image passes to the registered texture here, which is why put takes ownership of it.
        final Identifier id = UiGraphics.registerTexture("armalib_ui_art", image, true);
        CACHE.put(key, new Art(id, image.getWidth(), image.getHeight(), content));

        // The new entry sits last in access order, so the trim evicts it only when the budgets
        // force out every older entry first.
        trim();
        // Listeners hear only of pictures that are still cached after the trim.
        if (CACHE.containsKey(key)) ARRIVALS.arrived(key);
    }

    /** Release least-recently-used textures beyond the entry and byte budgets. */
    private static void trim() {
        // Sizes are gathered in iteration order, oldest first, matching the order in which the
        // loop below removes entries.
        final long[] sizes = new long[CACHE.size()];
        int n = 0;
        for (final Art kept : CACHE.values()) sizes[n++] = ArtworkBudget.bytes(kept.width(), kept.height());
        // drop is the number of oldest entries to release so that the rest fit within 96 MiB and
        // MAX_ENTRIES.
        final int drop = ArtworkBudget.overflow(sizes, 96L * 1024 * 1024, MAX_ENTRIES);
        // Removing through the iterator avoids a ConcurrentModificationException and does not
        // disturb the access order.
        final var oldest = CACHE.entrySet().iterator();
        for (int i = 0; i < drop; i++) {
            final Art evicted = oldest.next().getValue();
            oldest.remove();
            UiGraphics.releaseTexture(evicted.id());
        }
    }
}
