/*
 * Describes one resource load as an immutable value built through a Builder. The Builder fixes the
 * address and destination up front and picks the default mode and credentials from the
 * destination. The private constructor then fills every other unset field with its default and
 * lowercases the header names. The with-style methods each copy every field into a new Builder
 * through copyInto, change one or two fields and build a new request, so the original is never
 * altered.
 */
package dev.calbevel.armaweave.embed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One resource load, fully described: address, method, headers, body, destination, mode,
 * credentials, integrity, referrer and its policy, partition, view, cache mode, cancellation and
 * redirect handling. Immutable; the {@code with}-style methods return changed copies.
 */
public final class ResourceRequest {

    private final String url;
    private final String method;
    /**
     * Names are always lowercase and the map is unmodifiable, since lowerCase rebuilds it with
     * Map.copyOf.
     */
    private final Map<String, String> headers;
    private final Body body;
    private final Destination destination;
    private final Mode mode;
    private final Credentials credentials;
    private final String integrity;
    private final ReferrerPolicy referrerPolicy;
    private final String referrer;
    private final PartitionKey partition;
    /**
     * 0 when the builder never set it.
     */
    private final int viewId;
    private final Cache cache;
    private final Cancellation cancellation;
    private final Redirect redirect;

    /** The referrer URL, or null when none was set. */
    private final String referrerUrl;

    /** What a load does with its redirects: follow them, fail on them, or leave them to the caller. */
    public enum Redirect { FOLLOW, ERROR, MANUAL }

    /**
     * How a load may be cached: {@code DEFAULT}, {@code NO_STORE}, {@code RELOAD} (straight to the source),
     * {@code NO_CACHE} (must validate), {@code FORCE_CACHE} (use the cache however stale), or
     * {@code ONLY_IF_CACHED} (cache or fail).
     */
    public enum Cache { DEFAULT, NO_STORE, RELOAD, NO_CACHE, FORCE_CACHE, ONLY_IF_CACHED }

    /** What the load is <em>for</em>. */
    public enum Destination {
        /** Unknown or nonexistent. */
        EMPTY,
        /** An {@code <audio>} element. */
        AUDIO,
        /** An audio worklet. */
        AUDIOWORKLET,
        /** An HTML document. */
        DOCUMENT,
        /** An {@code <embed>} element. */
        EMBED,
        /** A web font. */
        FONT,
        /** An HTML frame. */
        FRAME,
        /** An {@code <iframe>} element. */
        IFRAME,
        /** An image. */
        IMAGE,
        /** JSON. */
        JSON,
        /** A web manifest. */
        MANIFEST,
        /** An {@code <object>} element. */
        OBJECT,
        /** A paint worklet. */
        PAINTWORKLET,
        /** A CSP report. */
        REPORT,
        /** JavaScript. */
        SCRIPT,
        /** A service worker. */
        SERVICEWORKER,
        /** A shared worker. */
        SHAREDWORKER,
        /** CSS. */
        STYLE,
        /** A text track for media. */
        TRACK,
        /** A {@code <video>} element. */
        VIDEO,
        /** A dedicated worker. */
        WORKER,
        /** XSLT. */
        XSLT
    }

    /** The request mode. */
    public enum Mode {
        /** A document navigation. */
        NAVIGATE,
        /** A same-origin request. */
        SAME_ORIGIN,
        /** A no-cors request. */
        NO_CORS,
        /** A CORS request. */
        CORS,
        /** A websocket handshake. */
        WEBSOCKET
    }

    /** What credentials the load carries. */
    public enum Credentials {
        /** Never attach credentials. */
        OMIT,
        /** Attach credentials only for same-origin requests. */
        SAME_ORIGIN,
        /** Attach credentials to every request. */
        INCLUDE
    }

    /**
     * What referrer may be sent with the load. Each constant's {@link #token} is the policy's own
     * lowercase word; {@code EMPTY} stands for an absent or unrecognised word.
     */
    public enum ReferrerPolicy {
        /** Unrecognised or absent — the default applies. */
        EMPTY(""),
        /**
         * Each token is the exact lowercase word that of() matches, ignoring case.
         */
        NO_REFERRER("no-referrer"),
        NO_REFERRER_WHEN_DOWNGRADE("no-referrer-when-downgrade"),
        SAME_ORIGIN("same-origin"),
        ORIGIN("origin"),
        STRICT_ORIGIN("strict-origin"),
        ORIGIN_WHEN_CROSS_ORIGIN("origin-when-cross-origin"),
        STRICT_ORIGIN_WHEN_CROSS_ORIGIN("strict-origin-when-cross-origin"),
        UNSAFE_URL("unsafe-url");

        private final String token;

        ReferrerPolicy(String token) { this.token = token; }

        /** The policy's lowercase word. */
        public String token() { return token; }

        /** The policy a {@code referrerpolicy} value names, case-insensitively and ignoring surrounding blanks; {@link #EMPTY} for anything unrecognised or absent. */
        public static ReferrerPolicy of(String attribute) {
            // A null attribute gives EMPTY without scanning the constants.
            if (attribute == null) return EMPTY;
            String v = attribute.strip();
            // Example: " Same-Origin " strips to "Same-Origin", which matches SAME_ORIGIN ignoring
            // case; "bogus" matches nothing and falls through to EMPTY.
            for (ReferrerPolicy p : values()) {
                if (p.token.equalsIgnoreCase(v)) return p;
            }
            return EMPTY;
        }
    }

    private ResourceRequest(Builder b) {
        // Only address, destination, mode and credentials are required; the Builder sets defaults
        // for mode and credentials, so these two fail only when a setter was given null.
        this.url = Objects.requireNonNull(b.url, "url");
        this.destination = Objects.requireNonNull(b.destination, "destination");
        this.mode = Objects.requireNonNull(b.mode, "mode");
        this.credentials = Objects.requireNonNull(b.credentials, "credentials");
        // A method explicitly set to null on the builder falls back to GET.
        this.method = b.method == null ? "GET" : b.method;
        this.headers = lowerCase(b.headers);
        this.body = b.body;
        // Stored as an empty string rather than null, so integrity() never returns null.
        this.integrity = b.integrity == null ? "" : b.integrity;
        // Each unset optional field gets a fixed default here (EMPTY policy, NONE partition,
        // DEFAULT cache, NONE cancellation, FOLLOW redirect), so their accessors never return
        // null.
        this.referrerPolicy = b.referrerPolicy == null ? ReferrerPolicy.EMPTY : b.referrerPolicy;
        this.referrer = b.referrer;
        this.partition = b.partition == null ? PartitionKey.NONE : b.partition;
        this.viewId = b.viewId;
        this.cache = b.cache == null ? Cache.DEFAULT : b.cache;
        this.cancellation = b.cancellation == null ? Cancellation.NONE : b.cancellation;
        this.redirect = b.redirect == null ? Redirect.FOLLOW : b.redirect;
        this.referrerUrl = b.referrerUrl;
    }

    private static Map<String, String> lowerCase(Map<String, String> headers) {
        // Null and empty input both give the shared empty map.
        if (headers == null || headers.isEmpty()) return Map.of();
        // Sized at twice the entry count so that filling it does not make it resize.
        Map<String, String> out = new HashMap<>(headers.size() * 2);
        // Example: {"Content-Type"="text/css"} becomes {"content-type"="text/css"}; two names that
        // differ only in case collapse into one entry, and the one later in the source map's
        // iteration order wins.
        headers.forEach((k, v) -> out.put(k.toLowerCase(Locale.ROOT), v));
        // Map.copyOf makes the result unmodifiable and throws on a null header value.
        return Map.copyOf(out);
    }

    /** A GET of {@code url} for {@code destination}, with the given {@code referrer} or null for none. */
    public static ResourceRequest get(String url, Destination destination, String referrer) {
        // Sets only referrer; referrerUrl stays null.
        return builder(url, destination).referrer(referrer).build();
    }

    /** A GET of {@code url} for {@code destination}, with no referrer. */
    public static ResourceRequest get(String url, Destination destination) {
        return get(url, destination, null);
    }

    /** A builder for a request the simple factories do not already serve — a POST with its body, credentials, a partition. */
    public static Builder builder(String url, Destination destination) {
        return new Builder(url, destination);
    }

    /** A builder holding this request's fields. */
    public Builder toBuilder() {
        // copyInto overwrites the mode and credentials the Builder constructor derived from the
        // destination, so the copy keeps this request's own values.
        return copyInto(new Builder(url, destination));
    }

    /**
     * This request addressed elsewhere: the same load, with method, headers, body, referrer and
     * every other field carried through.
     */
    public ResourceRequest withUrl(String other) {
        // The destination is kept, and because copyInto carries mode and credentials too, the new
        // address does not recompute them.
        return copyInto(new Builder(other, destination)).build();
    }

    /** Carries every settable field of this request into {@code b}. */
    private Builder copyInto(Builder b) {
        // Copies every field except url and destination, which the given builder already holds; a
        // field left out here would drop back to its default in toBuilder, withUrl and every
        // with-style method.
        b.method = method;
        // Shares the unmodifiable map; the constructor copies it again on build.
        b.headers = headers;
        b.body = body;
        b.mode = mode;
        b.credentials = credentials;
        b.integrity = integrity;
        b.referrerPolicy = referrerPolicy;
        b.referrer = referrer;
        b.partition = partition;
        b.viewId = viewId;
        b.cache = cache;
        b.cancellation = cancellation;
        b.redirect = redirect;
        b.referrerUrl = referrerUrl;
        return b;
    }

    public String url() { return url; }
    public String method() { return method; }

    /** The request headers, names lowercased. Empty when none were set. */
    public Map<String, String> headers() { return headers; }

    /** The request body, or null when it has none. */
    public Body body() { return body; }

    /** What the load is for. */
    public Destination destination() { return destination; }

    /** What kind of load it is. */
    public Mode mode() { return mode; }

    /** What credentials the load carries. */
    public Credentials credentials() { return credentials; }

    /** The load's {@code integrity} metadata, or empty when none was stated. */
    public String integrity() { return integrity; }

    /** The load's referrer policy ({@link ReferrerPolicy#EMPTY} when none was stated). */
    public ReferrerPolicy referrerPolicy() { return referrerPolicy; }

    /** The referrer to send, or null when none. */
    public String referrer() { return referrer; }

    /** The partition the load belongs to; {@link PartitionKey#NONE} when unset. */
    public PartitionKey partition() { return partition; }

    /** The id of the view the load belongs to, or {@code 0} when unset. */
    public int viewId() { return viewId; }

    /** How the load may be cached. */
    public Cache cache() { return cache; }

    /** What may cancel this request; {@link Cancellation#NONE} for a load nothing could abort. */
    public Cancellation cancellation() { return cancellation; }

    /** What the load wants with its redirects. */
    public Redirect redirect() { return redirect; }

    /** The referrer URL, or null when none was set. */
    public String referrerUrl() { return referrerUrl; }

    /**
     * This request made a CORS request according to a {@code crossorigin} attribute:
     * {@code use-credentials} includes credentials, any other value sends them same-origin only.
     * A {@code null} attribute returns this request unchanged.
     */
    public ResourceRequest crossOrigin(String attribute) {
        if (attribute == null) return this;
        // Example: " USE-CREDENTIALS " gives INCLUDE, while "anonymous" or an empty value gives
        // SAME_ORIGIN; either way the mode becomes CORS, whatever it was before.
        Credentials c = attribute.strip().equalsIgnoreCase("use-credentials")
                ? Credentials.INCLUDE : Credentials.SAME_ORIGIN;
        return toBuilder().mode(Mode.CORS).credentials(c).build();
    }

    /** This request carrying the loading element's {@code integrity} and {@code referrerpolicy}. */
    public ResourceRequest attributes(String integrity, String referrerPolicy) {
        // Both values replace the request's current ones: a null integrity clears it back to an
        // empty string, and an unrecognised policy word becomes EMPTY.
        return toBuilder()
                .integrity(integrity)
                .referrerPolicy(ReferrerPolicy.of(referrerPolicy))
                .build();
    }

    /** This request asking that the load be cached {@code mode}. */
    public ResourceRequest cache(Cache mode) {
        // A null mode resets the request to Cache.DEFAULT when it is built.
        return toBuilder().cache(mode).build();
    }

    /** This request carrying {@code signal}, which may cancel the load. */
    public ResourceRequest cancellable(Cancellation signal) {
        // A null signal becomes Cancellation.NONE when the request is built.
        return toBuilder().cancellation(signal).build();
    }

    /** This request made for {@code viewId} under {@code partition}. */
    public ResourceRequest from(PartitionKey partition, int viewId) {
        // A null partition becomes PartitionKey.NONE when the request is built.
        return toBuilder().partition(partition).viewId(viewId).build();
    }

    /** This request carrying one more header, its name lowercased. */
    public ResourceRequest header(String name, String value) {
        // Copied into a mutable map because the stored one is unmodifiable; a header with the same
        // lowercase name is replaced, and a null name throws.
        Map<String, String> more = new HashMap<>(headers);
        more.put(name.toLowerCase(Locale.ROOT), value);
        return toBuilder().headers(more).build();
    }

    @Override
    public String toString() {
        return "ResourceRequest[" + method + " " + url + " " + destination + "]";
    }

    /** Builds a request; everything but the address and destination is optional. */
    public static final class Builder {
        private final String url;
        private final Destination destination;
        /**
         * The constructor also maps a method explicitly set to null back to GET.
         */
        private String method = "GET";
        private Map<String, String> headers;
        private Body body;
        private Mode mode;
        private Credentials credentials;
        private String integrity;
        private ReferrerPolicy referrerPolicy;
        private String referrer;
        private PartitionKey partition;
        private int viewId;
        private Cache cache;
        private Cancellation cancellation;
        private Redirect redirect;
        private String referrerUrl;

        private Builder(String url, Destination destination) {
            this.url = Objects.requireNonNull(url, "url");
            this.destination = Objects.requireNonNull(destination, "destination");
            // Default mode by destination: fetch-like and worker loads are CORS, documents and
            // frames navigate, everything else is no-cors.
            this.mode = switch (destination) {
                case EMPTY, FONT, JSON, MANIFEST, SCRIPT, SERVICEWORKER, SHAREDWORKER, WORKER
                    -> Mode.CORS;
                case DOCUMENT, FRAME, IFRAME -> Mode.NAVIGATE;
                default -> Mode.NO_CORS;
            };
            // Derived from the default mode only once; a later mode call does not change
            // credentials, so a caller that switches the mode has to set credentials as well.
            this.credentials = this.mode == Mode.CORS ? Credentials.SAME_ORIGIN : Credentials.INCLUDE;
        }

        /**
         * The setters accept null, and build turns a null into that field's default, except for
         * mode and credentials, which then throw.
         */
        public Builder method(String method) { this.method = method; return this; }
        public Builder headers(Map<String, String> headers) { this.headers = headers; return this; }
        public Builder body(Body body) { this.body = body; return this; }
        public Builder mode(Mode mode) { this.mode = mode; return this; }
        public Builder credentials(Credentials credentials) { this.credentials = credentials; return this; }
        public Builder integrity(String integrity) { this.integrity = integrity; return this; }
        public Builder referrerPolicy(ReferrerPolicy policy) { this.referrerPolicy = policy; return this; }
        public Builder referrer(String referrer) { this.referrer = referrer; return this; }
        public Builder partition(PartitionKey partition) { this.partition = partition; return this; }
        /**
         * Left unset, the view id stays 0.
         */
        public Builder viewId(int viewId) { this.viewId = viewId; return this; }
        public Builder cache(Cache cache) { this.cache = cache; return this; }
        public Builder cancellation(Cancellation cancellation) { this.cancellation = cancellation; return this; }
        public Builder redirect(Redirect redirect) { this.redirect = redirect; return this; }
        public Builder referrerUrl(String referrerUrl) { this.referrerUrl = referrerUrl; return this; }

        public ResourceRequest build() { return new ResourceRequest(this); }
    }
}
