/*
 * Carries immutable playback settings, built only through a Builder whose field initialisers hold
 * the defaults: choose by bandwidth (variant -1), no choosers, the baseline estimate, six retries
 * one second apart, and no size cap. The Builder's setters clamp numbers to their ranges, so a
 * built instance never holds a negative retry count, delay or cap, or an estimate below 1. Apart
 * from its getters, the class decides the request sent for each URL. A configured rule takes over
 * entirely. Otherwise the base request is moved to the URL, and it loses its headers when the URL
 * is on another origin than the base.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.embed.ResourceRequest;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Values-class:视频处理的旋钮。
 * Which variant and which soundtrack to play, the bandwidth estimate that picks a variant when none
 * is pinned, the retry budget, a size cap, what is sent with each request. The defaults leave the
 * variant to be chosen by bandwidth and take the default soundtrack.
 */
public final class HlsOptions {

    /** The baseline bandwidth estimate assumed before any throughput is measured. */
    public static final long DEFAULT_ESTIMATE = 500_000L;

    /**
     * Any value other than -1 is a pinned index; the Builder stores it without a range check.
     */
    private final int variant;
    /**
     * Both choosers stay null unless set; audioLanguage and audioChooser write the same builder
     * field, so the later call wins.
     */
    private final Function<List<HlsVariant>, HlsVariant> variantChooser;
    private final Function<List<HlsRendition>, HlsRendition> audioChooser;
    /**
     * Bits per second, and at least 1 when it comes through the Builder.
     */
    private final long estimate;
    private final int retries;
    private final long retryDelayMillis;
    /**
     * Both are clamped to at least 0, and 0 means no cap.
     */
    private final int capWidth;
    private final int capHeight;
    /**
     * When non-null, it alone decides every request, and the origin check below is skipped.
     */
    private final BiFunction<String, ResourceRequest, ResourceRequest> requestFor;

    /**
     * 构造器
     */
    private HlsOptions(Builder builder) {
        // Copies the builder's fields, so changing the builder after build() does not alter this
        // instance.
        this.variant = builder.variant;
        this.variantChooser = builder.variantChooser;
        this.audioChooser = builder.audioChooser;
        this.estimate = builder.estimate;
        this.retries = builder.retries;
        this.retryDelayMillis = builder.retryDelayMillis;
        this.capWidth = builder.capWidth;
        this.capHeight = builder.capHeight;
        this.requestFor = builder.requestFor;
    }

    /**
     * The defaults: bandwidth picks, default soundtrack, six retries a second apart, no cap.
     */
    public static HlsOptions defaults() {
        // Each call makes a new instance from a fresh builder.
        return builder().build();
    }

    /**
     * A builder initialised to the defaults.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The variant to play (>= 0), or {@code -1} to choose by bandwidth.
     */
    public int variant() {
        return variant;
    }

    /**
     * A rule for choosing the variant once the master playlist is known, or {@code null}.
     */
    public Function<List<HlsVariant>, HlsVariant> variantChooser() {
        return variantChooser;
    }

    /**
     * A rule for choosing the soundtrack rendition, or {@code null} for the default.
     */
    public Function<List<HlsRendition>, HlsRendition> audioChooser() {
        return audioChooser;
    }

    /**
     * The assumed bandwidth in bits/s before any is measured.
     */
    public long estimate() {
        return estimate;
    }

    /**
     * The number of retries.
     */
    public int retries() {
        return retries;
    }

    /**
     * The pause between retries, in milliseconds.
     */
    public long retryDelayMillis() {
        return retryDelayMillis;
    }

    /**
     * The largest chosen variant the player will decode, or 0 for none.
     */
    public int capWidth() {
        return capWidth;
    }

    /**
     * The largest chosen variant the player will decode, or 0 for none.
     */
    public int capHeight() {
        return capHeight;
    }

    /**
     * The request for {@code url}: the configured rule's, or by default the base request moved to
     * {@code url}, with its headers dropped when {@code url} is on another origin.
     */
    public ResourceRequest requestFor(String url, ResourceRequest base) {
        if (requestFor != null) {
            // The rule gets url and base unchanged, and its result is returned as it is, even
            // null.
            return requestFor.apply(url, base);
        }
        // The request moves to url first; the header decision then compares url with the base
        // request's own URL.
        ResourceRequest req = base.withUrl(url);
        // For example, an https base on one host with no port and an https url on the same host
        // with port 443 compare as the same origin, so the headers are kept.
        if (sameOrigin(url, base.url())) {
            return req;
        }
        // On another origin, the headers are replaced by an empty map through the request's
        // builder.
        return req.toBuilder().headers(Map.of()).build();
    }

    /**
     * Whether {@code a} and {@code b} share a scheme, host, and port.
     */
    static boolean sameOrigin(String a, String b) {
        try {
            URI x = URI.create(a);
            URI y = URI.create(b);
            // Scheme and host compare without regard to case, and ports compare after scheme
            // defaults are filled in.
            return eq(x.getScheme(), y.getScheme()) && eq(x.getHost(), y.getHost())
                    && port(x) == port(y);
        } catch (IllegalArgumentException e) {
            // A malformed URL is treated as another origin.
            return false;
        }
    }

    /**
     * Null-safe, case-insensitive equality.
     */
    private static boolean eq(String a, String b) {
        // Two nulls compare equal, so two references with no scheme and no host match here and are
        // then compared by port alone.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * The explicit port, else the scheme's default, else -1.
     */
    private static int port(URI u) {
        if (u.getPort() >= 0) {
            return u.getPort();
        }
        // For example, https with no explicit port gives 443 and http gives 80; any other or
        // missing scheme gives -1.
        String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        return s.equals("https") ? 443 : s.equals("http") ? 80 : -1;
    }

    /**
     * A builder for {@link HlsOptions}.
     */
    public static final class Builder {

        /**
         * -1 means choose by bandwidth.
         */
        private int variant = -1;
        private Function<List<HlsVariant>, HlsVariant> variantChooser;
        private Function<List<HlsRendition>, HlsRendition> audioChooser;
        private long estimate = DEFAULT_ESTIMATE;
        private int retries = 6;
        private long retryDelayMillis = 1_000;
        private int capWidth;
        private int capHeight;
        private BiFunction<String, ResourceRequest, ResourceRequest> requestFor;

        private Builder() {
        }

        /**
         * Pins the variant to play; {@code -1} chooses by bandwidth.
         */
        public Builder variant(int index) {
            this.variant = index;
            return this;
        }

        /**
         * Sets a rule for choosing the variant once the master is known.
         */
        public Builder variantChooser(Function<List<HlsVariant>, HlsVariant> chooser) {
            this.variantChooser = chooser;
            return this;
        }

        /**
         * Sets a rule for choosing the soundtrack rendition; {@code null} takes the default.
         */
        public Builder audioChooser(Function<List<HlsRendition>, HlsRendition> chooser) {
            this.audioChooser = chooser;
            return this;
        }

        /**
         * Prefers the soundtrack whose language begins with {@code language}, compared
         * case-insensitively; {@code null} or empty chooses nothing here.
         */
        public Builder audioLanguage(String language) {
            // Lower-cased once, when the chooser is built; null becomes empty.
            String want = language == null ? "" : language.toLowerCase(Locale.ROOT);
            this.audioChooser = renditions -> {
                for (HlsRendition r : renditions) {
                    // With an empty want nothing matches; otherwise a prefix match applies, so en
                    // matches en-US, and the first match in list order wins.
                    if (!want.isEmpty() && r.language().toLowerCase(Locale.ROOT).startsWith(want)) {
                        return r;
                    }
                }
                // No match, or an empty list, gives null.
                return null;
            };
            return this;
        }

        /**
         * Sets the assumed bandwidth in bits/s.
         */
        public Builder estimate(long bitsPerSecond) {
            // Zero or negative becomes 1.
            this.estimate = Math.max(1L, bitsPerSecond);
            return this;
        }

        /**
         * Sets the number of retries and the pause between them.
         */
        public Builder retries(int count, long delayMillis) {
            // Negatives become 0, so retries(-3, -5) gives no retries and no pause.
            this.retries = Math.max(0, count);
            this.retryDelayMillis = Math.max(0L, delayMillis);
            return this;
        }

        /**
         * Caps the variant the player will decode (0 for none).
         */
        public Builder capToSize(int width, int height) {
            // Negatives become 0, which means no cap.
            this.capWidth = Math.max(0, width);
            this.capHeight = Math.max(0, height);
            return this;
        }

        /**
         * Sets a rule for the request made for each URL.
         */
        public Builder requestFor(BiFunction<String, ResourceRequest, ResourceRequest> rule) {
            this.requestFor = rule;
            return this;
        }

        /**
         * Builds the options.
         */
        public HlsOptions build() {
            return new HlsOptions(this);
        }
    }
}
