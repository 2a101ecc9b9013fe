package dev.calbevel.armaweave;

import dev.calbevel.armaweave.embed.PartitionKey;
import dev.calbevel.armaweave.embed.Profile;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.load.DataScheme;
import dev.calbevel.armaweave.load.Urls;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * Fetched images, shared between the fetches that ask for the same resource.
 * A fetch is answered by a still fresh held result, or joins the one fetch
 * already in flight for the same key, else it goes to the next loader.
 *
 * <p>
 * A result is held only while it is fresh by the headers it came with.
 *
 * <p>
 * A held result is {@code WeakReference}d, so the GC collects one that
 * nothing still draws.
 *
 * <p>
 * Each {@link Profile}'s store is found through {@link #of(Profile)}.
 */
public final class ImageStore {
    /** Lifetime of an answer that never goes stale. */
    private static final long FOREVER = Long.MAX_VALUE;

    /** One result's identity, whatever parts of it change the bytes. */
    private record Key(String url, PartitionKey partition, ResourceRequest.Mode mode,
            ResourceRequest.Credentials credentials) {}

    /** A held result, dropped on its own once nothing draws with it still. */
    private static final class Held extends WeakReference<ResourceResponse> {
        /**
         * Carried so forgetCollected can find the map entry to drop once the referent is gone.
         */
        final Key key;
        /** Expiry instant in millis, FOREVER for ones without. */
        final long expires;

        /**
         * Registering on the queue makes the GC enqueue this reference after clearing it, which is
         * how stale map entries are found without scanning.
         */
        Held(ResourceResponse response, Key key, long expires,
                ReferenceQueue<ResourceResponse> queue) {
            super(response, queue);
            this.key = key;
            this.expires = expires;
        }
    }

    /** Held results by key, and the one fetch in flight per key. */
    private final Map<Key, Held> kept = new ConcurrentHashMap<>();
    /**
     * At most one future per key; the first fetch to put its own future here owns the load, and
     * every later fetch returns that same future until it is removed.
     */
    private final Map<Key, CompletableFuture<ResourceResponse>> running =
            new ConcurrentHashMap<>();
    /** Entries the GC has cleared, forgotten the next time round. */
    private final ReferenceQueue<ResourceResponse> collected = new ReferenceQueue<>();
    /** Millis now, a parameter so a fixed clock can be given. */
    private final LongSupplier clock;

    /**
     * Delegates to the single function installed through owner, so every caller of of gets the
     * same mapping from profile to store.
     */
    public static ImageStore of(final Profile profile) {
        return owner.apply(Objects.requireNonNull(profile, "profile"));
    }

    private static volatile Function<Profile, ImageStore> owner;

    /**
     * The mapping can be installed only once; a second call throws, so stores already handed out
     * by of never change under their callers.
     */
    public static void owner(final Function<Profile, ImageStore> reader) {
        synchronized (ImageStore.class) {
            if (owner != null) {
                throw new IllegalStateException("The profiles' stores are already read");
            }
            owner = reader;
        }
    }

    public ImageStore() {
        this(System::currentTimeMillis);
    }

    /**
     * Package-private so a fixed or stepped clock can drive expiry; every freshness decision reads
     * time only through this supplier.
     */
    ImageStore(final LongSupplier c) {
        clock = c;
    }

    /** Fetch shares what one still fresh result holds, or the one fetch
     * that is already in flight, else it asks the next loader.
     */
    public CompletableFuture<ResourceResponse> fetch(final ResourceRequest request,
            final ResourceLoader next) {
        // Drained first so a key whose response was collected does not keep a dead Held in the
        // map.
        forgetCollected();
        final var key = key(request);
        final var held = kept.get(key);
        if (held != null) {
            final var r = held.get();
            // Expiry is strict: at exactly the expires instant the entry counts as stale and is
            // dropped below.
            if (r != null && clock.getAsLong() < held.expires) {
                return CompletableFuture.completedFuture(r);
            }
            // Two-argument remove drops only this Held, so an entry another thread has just stored
            // for the key survives.
            kept.remove(key, held);
        }
        final var mine = new CompletableFuture<ResourceResponse>();
        final var other = running.putIfAbsent(key, mine);
        if (other != null) {
            // A joiner gets the owner's future, which always completes normally with a response,
            // possibly an error response.
            return other;
        }
        CompletableFuture<ResourceResponse> answer;
        try {
            answer = next.load(request);
        } catch (RuntimeException e) {
            answer = null;
        }
        if (answer == null) {
            answer = CompletableFuture.completedFuture(
                    ResourceResponse.error(request.url(), "No answer"));
        }
        // Order matters: keep stores the response before the running entry is removed, so a fetch
        // arriving between them finds it held instead of starting a second load; completing last
        // wakes joiners only after both maps are settled.
        answer.whenComplete((response, error) -> {
            final var got = response != null ? response
                    : ResourceResponse.error(request.url(), String.valueOf(error));
            keep(key, got);
            running.remove(key, mine);
            mine.complete(got);
        });
        return mine;
    }

    /** The entries still held. */
    public int size() {
        // Counts only references whose response is still reachable; a cleared one not yet enqueued
        // is skipped even though it is still in the map.
        forgetCollected();
        var n = 0;
        for (final var h : kept.values()) {
            if (h.get() != null) {
                n++;
            }
        }
        return n;
    }

    /** Hold an answer only while it is fresh by its own headers. */
    private void keep(final Key key, final ResourceResponse r) {
        // Error responses are never held, so a failed load is retried by the next fetch.
        if (!r.ok()) {
            return;
        }
        final var now = clock.getAsLong();
        final var life = freshFor(key.url(), r, now);
        if (life <= 0) {
            return;
        }
        // FOREVER stays FOREVER instead of now + life, which would overflow past Long.MAX_VALUE.
        kept.put(key, new Held(r, key, life == FOREVER ? FOREVER : now + life,
                collected));
    }

    /** Drop the entries the GC has taken, the references enqueue themselves. */
    private void forgetCollected() {
        Reference<? extends ResourceResponse> ref;
        while ((ref = collected.poll()) != null) {
            final var h = (Held) ref;
            kept.remove(h.key, h);
        }
    }

    /** The key over {@code (url, partition, mode, credentials)}. */
    private static Key key(final ResourceRequest request) {
        var url = request.url();
        final var scheme = Urls.scheme(url);
        // A fragment never sends over the wire, so it never keeps a fetch apart.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            url = Urls.withoutFragment(url);
        }
        return new Key(url, request.partition(), request.mode(), request.credentials());
    }

    /** For how many millis the answer stays usable, <= 0 none. */
    static long freshFor(final String url, final ResourceResponse r, final long now) {
        final var scheme = Urls.scheme(url);
        if ("file".equals(scheme)) {
            return 0; // no server to ask the next time, keeping it would keep a dead file
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            // Any scheme other than file, http and https is treated as never stale.
            return FOREVER; // e.g. data, frozen in its own url
        }
        final var cc = r.header("cache-control");
        // with no Cache-Control, Pragma 'no-cache' alone means the same.
        if (cc == null && hasToken(r.header("pragma"), "no-cache")) {
            return 0;
        }
        if (hasToken(cc, "no-store") || hasToken(cc, "no-cache")) {
            return 0;
        }
        // A missing or unparseable Date counts as now, which makes the age from the clock zero.
        final var date = httpDate(r.header("date"), now);
        // max-age sets the lifetime, the Expires date only when max-age is not there.
        final long maxAge = maxAge(cc);
        final long lifetime;
        if (maxAge >= 0) {
            lifetime = maxAge * 1000L;
        } else if (r.header("expires") != null) {
            // An Expires that does not parse reads as 0, so the difference is a large negative
            // lifetime and nothing is held.
            lifetime = httpDate(r.header("expires"), 0) - date;
        } else if (r.header("last-modified") != null) {
            // no stated lifetime, last-modified guesses a tenth of the update age.
            final long modified = httpDate(r.header("last-modified"), date);
            // Example: modified ten days before Date gives a lifetime of one day; a Last-Modified
            // that does not parse falls back to Date and gives 0.
            lifetime = (date - modified) / 10;
        } else {
            lifetime = 0;
        }
        // A Date in the future is clamped to age 0 instead of lengthening the lifetime.
        var age = Math.max(0, now - date);
        final var ageHeader = seconds(r.header("age"));
        // seconds returns -1 for a missing or malformed Age, and 0 adds nothing, so only a
        // positive value can raise the age.
        if (ageHeader > 0) {
            age = Math.max(age, ageHeader * 1000L);
        }
        return lifetime - age;
    }

    /** Whether a list-header carries the directive, matching whole tokens. */
    private static boolean hasToken(final String header, final String name) {
        if (header == null) {
            return false;
        }
        var from = 0;
        while (from <= header.length()) {
            final var comma = header.indexOf(',', from);
            final var end = comma < 0 ? header.length() : comma;
            final var part = header.substring(from, end).strip();
            // 'no-store' answers the same as 'no-store=something-else'.
            final var eq = part.indexOf('=');
            if ((eq < 0 ? part : part.substring(0, eq).strip()).equalsIgnoreCase(name)) {
                return true;
            }
            if (comma < 0) {
                break;
            }
            from = comma + 1;
        }
        return false;
    }

    /** The max-age seconds in a Cache-Control list, -1 when there is none. */
    private static long maxAge(final String cc) {
        // The search runs over a lower-cased copy, so "Max-Age=5" is found too.
        if (cc == null) {
            return -1;
        }
        var at = cc.toLowerCase(Locale.ROOT).indexOf("max-age");
        while (at >= 0) {
            // Requires the match to start a token, after a comma, a space or at the start, so a
            // name that merely ends in max-age is passed over.
            final boolean start = at == 0 || cc.charAt(at - 1) == ','
                    || cc.charAt(at - 1) == ' ';
            var i = at + "max-age".length();
            while (i < cc.length() && cc.charAt(i) == ' ') {
                i++;
            }
            // Spaces between the name and '=' are allowed; without an '=' the search goes on to
            // the next occurrence.
            if (start && i < cc.length() && cc.charAt(i) == '=') {
                final var end = cc.indexOf(',', i);
                var v = cc.substring(i + 1, end < 0 ? cc.length() : end).strip();
                // A quoted value such as "60" in quotes has its quotes removed before parsing;
                // anything not all digits then yields -1, read as no max-age.
                if (v.length() >= 2 && v.charAt(0) == '"') {
                    v = v.substring(1, v.length() - 1);
                }
                return seconds(v);
            }
            at = cc.toLowerCase(Locale.ROOT).indexOf("max-age", at + "max-age".length());
        }
        return -1;
    }

    /** Whole seconds, -1 when the text is not a plain decimal number. */
    private static long seconds(final String v) {
        if (v == null || v.isEmpty()) {
            return -1;
        }
        long n = 0;
        for (var i = 0; i < v.length(); i++) {
            final var c = v.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            // Clamped so callers can multiply by 1000 without overflow; the clamp also keeps n *
            // 10 far below Long.MAX_VALUE.
            n = Math.min(n * 10 + (c - '0'), Long.MAX_VALUE / 2000);
        }
        return n;
    }

    /** An HTTP-date header in millis, the fallback for a missing/bad one. */
    private static long httpDate(final String v, final long fallback) {
        if (v == null) {
            return fallback;
        }
        try {
            // Only the RFC 1123 form is accepted; any other date form gives the fallback.
            return ZonedDateTime.parse(v.strip(),
                    DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
                    .toEpochMilli();
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }

    /** A {@code data:} url decoded to its body bytes, null if it is not one. */
    public static byte[] dataUrl(final String src) {
        // Decoding is left wholly to DataScheme; this method passes on its result unchanged.
        return DataScheme.decode(src);
    }

    /** A {@code data:} url decoded to UTF-8 text, null otherwise. */
    public static String dataText(final String src) {
        final byte[] b = dataUrl(src);
        // The bytes are always read as UTF-8, whatever charset the URL itself names.
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }
}
