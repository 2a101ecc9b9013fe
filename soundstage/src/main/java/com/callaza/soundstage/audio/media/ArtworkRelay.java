/*
 * Lets players load artwork through the server by key instead of by URL. register() stores a
 * Source under a token derived from the URL. publicKey() also marks the token public, and offer()
 * adds it to one player's access-ordered set. handle() validates, permits and rate-limits an
 * incoming request, then asks the resolver for both image sizes. The resolver uses the disk cache
 * mounted by serverStarting or calls fetch() for a conditional, time-limited, size-capped
 * download, and the reply goes back on the server thread. SOURCES, PUBLIC and OFFERED are bounded
 * LRU structures, so an old key can still be permitted while its source has already aged out.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.ArtworkDiskCache;
import com.callaza.soundstage.core.ArtworkLimit;
import com.callaza.soundstage.core.ArtworkResolver;
import com.callaza.soundstage.core.Link;
import com.callaza.soundstage.core.RelayedArtwork;
import com.callaza.soundstage.core.video.WebMediaFetch;
import com.callaza.soundstage.network.ArtworkRequestC2SPacket;
import com.callaza.soundstage.network.ArtworkS2CPacket;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.network.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Relays artwork through the server, so a player downloads images from the server rather than
/// from wherever they live.
///
/// Players ask for an image by an opaque key, and this class answers with the image itself,
/// fetched on their behalf.
///
/// Two kinds of key exist. A *public* key is one any player may redeem. An *offered* key may be
/// redeemed only by the player it was offered to.
public final class ArtworkRelay {

    /**
     * The cache folder's path under the server directory is DIRECTORY/ARTWORK_DIRECTORY.
     */
    public static final String DIRECTORY = "soundstage-cache";
    public static final String ARTWORK_DIRECTORY = "artwork";

    /// The most registered sources, and public keys, kept at once.
    static final int MAX_SOURCES = 8192;

    /// How many keys a single player may hold offers for; the least recently used age out.
    static final int MAX_OFFERED_PER_PLAYER = 2048;

    /**
     * 128 × 1024 × 1024 = 134,217,728, which still fits the int arithmetic before widening to
     * long.
     */
    static final long MAX_CACHED_BYTES = 128 * 1024 * 1024;
    static final int MAX_CACHED_ENTRIES = 4096;

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /// Everything needed to fetch one image.
    ///
    /// [#trustedHost] is the host the addon vouched for; a fetch is trusted only when the URL's
    /// own host is that host.
    record Source(URI url, String trustedHost, AddonFetch fetch) {

        /**
         * A null fetch is normalised to NONE, so fetch code never has to check it.
         */
        Source {

            fetch = fetch == null ? AddonFetch.NONE : fetch;
        }

        Source(final URI url, final String trustedHost) {

            this(url, trustedHost, AddonFetch.NONE);
        }
    }

    /**
     * Keyed by token. When a source ages out, a still-permitted key resolves to null and handle
     * replies with no image.
     */
    private static final Map<String, Source> SOURCES = Collections.synchronizedMap(lru(MAX_SOURCES));

    /// Keys any player may redeem.
    private static final Set<String> PUBLIC = Collections.newSetFromMap(
            Collections.synchronizedMap(lru(MAX_SOURCES))
    );

    /// The keys each player may redeem.
    private static final Map<UUID, Set<String>> OFFERED = new ConcurrentHashMap<>();

    /// How fast each player may ask.
    private static final ArtworkLimit LIMIT = new ArtworkLimit();

    /**
     * Null while no server is running. The resolver reads it through a supplier, so it always sees
     * the current mount.
     */
    private static volatile ArtworkDiskCache disk;

    /// The daemon pool that fetches images. It is capped and its threads die when idle.
    private static final ThreadPoolExecutor FETCHERS = new ThreadPoolExecutor(
            4, 4, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(512),
            DaemonThreads.factory("Soundstage-Artwork")
    );

    /// Closes downloads that run past their deadline.
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(DaemonThreads.factory("Soundstage-Artwork-Timer"));

    static {

        // Lets even the four core threads exit after 30 idle seconds. The queue holds at most 512
        // waiting fetches, and the pool's default policy rejects any beyond that.
        FETCHERS.allowCoreThreadTimeOut(true);
    }

    /**
     * Gets the disk cache through a supplier rather than a value, because disk changes as servers
     * start and stop.
     */
    private static final ArtworkResolver RESOLVER = new ArtworkResolver(
            () -> disk,
            FETCHERS,
            System::currentTimeMillis,
            MAX_CACHED_BYTES,
            MAX_CACHED_ENTRIES
    );

    private ArtworkRelay() {

    }

    /// A server is starting: mount the artwork folder and clear unfinished cache files.
    public static void serverStarting(final java.nio.file.Path serverDirectory) {

        final java.nio.file.Path folder = serverDirectory
                .resolve(DIRECTORY).resolve(ARTWORK_DIRECTORY).toAbsolutePath().normalize();
        final ArtworkDiskCache made = new ArtworkDiskCache(folder, 268435456L);
        // start() returns how many unfinished files it cleared, and only a nonzero count is
        // logged.
        final int removed = made.start();
        if (removed > 0) {
            LOGGER.info("Soundstage: removed {} unfinished artwork cache {} from {}.",
                    removed, removed == 1 ? "file" : "files", folder);
        }
        // Published only after start() completes, so the resolver never sees a cache that is still
        // mounting.
        disk = made;
    }

    public static void serverStopped() {

        // Later lookups find no disk cache until the next serverStarting.
        disk = null;
    }

    /**
     * Access-ordered and evicts past max, but not synchronized itself, so every caller here wraps
     * it in Collections.synchronizedMap.
     */
    private static <K, V> LinkedHashMap<K, V> lru(final int max) {

        return new LinkedHashMap<>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {

                return size() > max;
            }
        };
    }

    /// Remembers where an image lives and returns the key to fetch it by.
    ///
    /// Returns an empty string for a URL that is not one we can fetch.
    public static String register(final String url, final String trustedHost) {

        return register(url, trustedHost, AddonFetch.NONE);
    }

    /// Registers with the credentials needed to fetch the artwork.
    static String register(final String url, final String trustedHost, final AddonFetch fetch) {

        final URI uri = AddonSourceManager.fetchable(url);
        if (uri == null) {
            return "";
        }
        // The token depends only on the URL. Registering the same URL again replaces its Source,
        // so the newest trusted host and fetch win.
        final String token = RelayedArtwork.token(uri.toString());
        // The trusted host is stored stripped and lower-cased, and null becomes "". trusts()
        // rejects an empty host, so such a source is fetched untrusted.
        final String host = trustedHost == null ? "" : trustedHost.strip().toLowerCase(java.util.Locale.ROOT);
        SOURCES.put(token, new Source(uri, host, fetch));
        return token;
    }

    /// A key any player may redeem.
    public static String publicKey(final String url, final String trustedHost) {

        return publicKey(url, trustedHost, AddonFetch.NONE);
    }

    static String publicKey(final String url, final String trustedHost, final AddonFetch fetch) {

        final String token = register(url, trustedHost, fetch);
        if (token.isEmpty()) {
            return "";
        }
        // The token is public from here on, for as long as the LRU set keeps it.
        PUBLIC.add(token);
        // A public key is the token wrapped with a public flag, whereas offer returns the bare
        // token.
        return RelayedArtwork.key(token, true);
    }

    /// A key that only the given player may redeem.
    public static String offer(final UUID player, final String url, final String trustedHost) {

        return offer(player, url, trustedHost, AddonFetch.NONE);
    }

    static String offer(final UUID player, final String url, final String trustedHost, final AddonFetch fetch) {

        final String token = register(url, trustedHost, fetch);
        if (token.isEmpty()) {
            return "";
        }
        // Each player gets an own synchronized LRU set of at most 2048 tokens, created on first
        // offer.
        final Set<String> offered = OFFERED.computeIfAbsent(player, id ->
                Collections.newSetFromMap(Collections.synchronizedMap(lru(MAX_OFFERED_PER_PLAYER)))
        );
        offered.add(token);
        return token;
    }

    /// Drops a player's offers and rate state.
    public static void forget(final UUID player) {

        // Offers and rate state are dropped together.
        OFFERED.remove(player);
        LIMIT.forget(player);
    }

    /// Whether the player may redeem this token: it is public, or was offered to them.
    static boolean permitted(final UUID player, final String token) {

        // Checking the access-ordered PUBLIC set also marks the key as recently used, which delays
        // its eviction.
        if (PUBLIC.contains(token)) {
            return true;
        }
        final Set<String> offered = OFFERED.get(player);
        return offered != null && offered.contains(token);
    }

    /// Whether this player may spend another request.
    static boolean tryAcquire(final UUID player, final long now) {

        // now is in milliseconds; only ADMITTED counts as acquired.
        return LIMIT.admit(player, now) == ArtworkLimit.Answer.ADMITTED;
    }

    /// Answers a player's ask, or tells them to ask later when they are asking too fast. The
    /// answer is sent on the server thread once the image is ready.
    public static void handle(final ServerPlayer player, final ArtworkRequestC2SPacket packet) {

        final String token = packet.token;
        // Malformed tokens, and on the next check unpermitted ones, get no reply at all.
        if (!RelayedArtwork.isToken(token)) {
            return;
        }
        final java.util.UUID id = player.getUUID();
        if (!permitted(id, token)) {
            return;
        }
        // A monotonic millisecond clock from nanoTime keeps rate windows immune to wall-clock
        // jumps.
        final ArtworkLimit.Answer answer = LIMIT.admit(id, System.nanoTime() / 1_000_000L);
        if (answer == ArtworkLimit.Answer.IGNORED) {
            return;
        }
        if (answer == ArtworkLimit.Answer.LATER) {
            // LATER is told to the client; IGNORED above is silent.
            Network.sendToPlayer(player, ArtworkS2CPacket.later(token, packet.large));
            return;
        }

        final Source source = SOURCES.get(token);
        final net.minecraft.server.MinecraftServer server = Players.level(player).getServer();
        // An evicted source, or a player with no server, still gets an answer, with a null image.
        if (source == null || server == null) {
            Network.sendToPlayer(player, new ArtworkS2CPacket(token, packet.large, null));
            return;
        }

        final boolean large = packet.large;
        // whenComplete runs on whichever thread finished the future. server.execute moves the
        // reply onto the server thread, and a failure shows up as null sizes.
        sizes(token, source).whenComplete((sizes, error) -> server.execute(() -> {
            // A player who left has nobody to answer.
            if (player.hasDisconnected()) {
                return;
            }
            // The request's large flag picks which of the two shrunk images is sent.
            final byte[] png = sizes == null ? null : (large ? sizes.large() : sizes.small());
            Network.sendToPlayer(player, new ArtworkS2CPacket(token, large, png));
        }));
    }

    /// Both sizes of a registered image, through the resolver's caches or a fresh fetch.
    static CompletableFuture<RelayedArtwork.Sizes> sizes(final String token, final Source source) {

        // The resolver passes the cached etag and modified values, so fetch can make a conditional
        // request.
        return RESOLVER.get(token, (etag, modified) -> fetch(source, etag, modified));
    }

    /// Whether `url`'s host is the trusted host. A bare IPv6 literal is bracketed before it is
    /// parsed.
    static boolean trusts(final URI url, final String trustedHost) {

        if (trustedHost == null || trustedHost.isEmpty() || url == null) {
            return false;
        }
        // An unbracketed host containing ':' is taken as an IPv6 literal. For example, ::1 becomes
        // [::1], so it parses as a URL host.
        final boolean literal = !trustedHost.startsWith("[") && trustedHost.indexOf(':') >= 0;
        final String urlHost = literal ? "[" + trustedHost + "]" : trustedHost;
        final Link trusted = Link.parse("http://" + urlHost + "/");
        final Link fetched = Link.parse(url.toString());
        // Both sides go through Link.parse, so the comparison is between hosts normalised the same
        // way; an unparseable side means untrusted.
        return trusted != null && fetched != null && trusted.host().equals(fetched.host());
    }

    static ArtworkResolver.Fetched fetch(final Source source, final String etag, final String modified)
            throws IOException {

        final URI url = source.url();
        // Trust is decided per fetch against the URL actually being read, not taken from the
        // registration.
        final boolean trusted = trusts(url, source.trustedHost());
        final WebMediaSourceManager web = AddonWebSources.forOrigin(url, source.fetch(), trusted);

        final WebMediaFetch.Body body;
        try {
            // Reads from offset 0 with the stored validators, so an unchanged image comes back as
            // NotModified.
            body = web.reader(url).open(0L, -1L, etag, modified);
        } catch (final WebMediaFetch.NotModified unchanged) {
            // Translated into the resolver's own NotModified so it can keep its cached sizes.
            throw new ArtworkResolver.NotModified();
        }
        final WebMediaFetch.Validators validators = body.validators();
        // If the download is still running after TIMEOUT_SECONDS, the timer closes the body, which
        // makes a blocked read fail.
        final java.util.concurrent.ScheduledFuture<?> deadline =
                TIMER.schedule(body::close, TIMEOUT_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
        try (final InputStream in = body.stream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // The check runs before writing. For example, 2,090,000 bytes held plus a
                // 16,384-byte read is over 2,097,152, so the fetch fails rather than buffering
                // more.
                if (out.size() + n > RelayedArtwork.MAX_SOURCE_BYTES) {
                    throw new IOException("it is larger than " + RelayedArtwork.MAX_SOURCE_BYTES + " bytes");
                }
                out.write(buffer, 0, n);
            }
            final RelayedArtwork.Sizes sizes = RelayedArtwork.shrink(out.toByteArray());
            return new ArtworkResolver.Fetched(
                    sizes,
                    validators == null ? null : validators.etag(),
                    validators == null ? null : validators.lastModified()
            );
        } finally {
            // Cancel without interrupt; the body is closed below whether or not the deadline
            // fired.
            deadline.cancel(false);
            body.close();
        }
    }

    /// Seconds an image may take to download before it is closed.
    static final int TIMEOUT_SECONDS = 10;

    /// Requests a player may send within the limiting window.
    static final int REQUESTS_PER_WINDOW = 96;
    /**
     * Together with REQUESTS_PER_WINDOW, this means 96 requests per 4,000 ms.
     */
    static final long WINDOW_MILLIS = 4000L;
}
