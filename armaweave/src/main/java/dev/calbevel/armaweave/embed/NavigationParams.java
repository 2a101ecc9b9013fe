/*
 * Describes a navigation to start and normalises it once, at build time. The method is upper-cased
 * with GET as the fallback, header names are lower-cased into an unmodifiable map, and the URL
 * must not be null. Instances never change; variants come from toBuilder and the with methods,
 * which rebuild from the current values. Normalising those values again leaves them as they are.
 * get and post are shortcuts; post copies the body bytes and sets content-type.
 */
package dev.calbevel.armaweave.embed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A navigation to start: which URL, which method, which headers, any body, the
 * referrer, and whether it replaces the current history entry.
 */
public final class NavigationParams {
    private final String url;
    private final String method;
    private final Body body;
    private final Map<String, String> headers;
    private final String referrer;
    private final boolean replace;

    private NavigationParams(final Builder b) {
        this.url = Objects.requireNonNull(b.url, "url");
        // Locale.ROOT keeps the upper-casing independent of the default locale; a builder given
        // "post" ends up with "POST".
        this.method = b.method == null ? "GET" : b.method.toUpperCase(Locale.ROOT);
        // Names that differ only in case, such as Accept and accept, collapse into one entry, and
        // the value kept follows the source map's iteration order. A null name throws here.
        final Map<String, String> lower = new HashMap<>();
        if (b.headers != null) {
            b.headers.forEach((k, v) -> lower.put(k.toLowerCase(Locale.ROOT), v));
        }
        // Map.copyOf rejects null values and gives an unmodifiable map; with no headers given the
        // result is an empty map, never null.
        this.headers = Map.copyOf(lower);
        this.body = b.body;
        this.referrer = b.referrer;
        this.replace = b.replace;
    }

    /** A {@code GET} for {@code url}. */
    public static NavigationParams get(final String url) {
        return builder(url).build();
    }

    /**
     * A {@code POST} of {@code body} with its {@code content-type}. The bytes are
     * copied in, so a caller that reuses its buffer does not change the navigation.
     *
     * @param url         the address
     * @param body        the posted bytes; copied
     * @param contentType the body's {@code Content-Type}
     */
    public static NavigationParams post(final String url, final byte[] body, final String contentType) {
        // Map.of throws on a null contentType and clone throws on a null body, so both are
        // required.
        return builder(url)
                .method("POST")
                .body(Body.of(body.clone()))
                .headers(Map.of("content-type", contentType))
                .build();
    }

    public static Builder builder(final String url) {
        return new Builder(url);
    }

    /** A {@code Builder} pre-filled with this navigation, for deriving a variant. */
    public Builder toBuilder() {
        // Feeds the normalised method and lower-cased headers back in. Casing them again changes
        // nothing, so a rebuilt navigation has the same values.
        return new Builder(url)
                .method(method)
                .body(body)
                .headers(headers)
                .referrer(referrer)
                .replace(replace);
    }

    /** The address, exactly as given. */
    public String url() {
        return url;
    }

    /** Uppercased; {@code GET} when none was given. */
    public String method() {
        return method;
    }

    /** The body, or {@code null} when there is none. */
    public Body body() {
        return body;
    }

    /** The headers, with lower-cased names and possibly empty. */
    public Map<String, String> headers() {
        return headers;
    }

    public String referrer() {
        return referrer;
    }

    /** Whether the navigation replaces the history entry instead of adding one. */
    public boolean replace() {
        return replace;
    }

    /** This navigation with another URL. */
    public NavigationParams withUrl(final String url) {
        // Goes through the package-private Builder.url, so a null url throws.
        return toBuilder().url(url).build();
    }

    /** This navigation, replacing its history entry or not. */
    public NavigationParams withReplace(final boolean replace) {
        return toBuilder().replace(replace).build();
    }

    /** This navigation with another referrer. */
    public NavigationParams withReferrer(final String referrer) {
        return toBuilder().referrer(referrer).build();
    }

    /** Whether the method is {@code POST}. */
    public boolean post() {
        // An exact comparison is enough because the constructor has already upper-cased the
        // method.
        return method.equals("POST");
    }

    @Override
    public String toString() {
        // Headers, body and referrer are left out.
        return "NavigationParams[" + method + ' ' + url + (replace ? " replace" : "") + ']';
    }

    /** Builds a {@link NavigationParams}; the method and header names are normalised at build time. */
    @SuppressWarnings({"checkstyle:HiddenField", "PMD.AccessorClassGeneration"})
    public static final class Builder {
        // Every field except url may stay null: build puts GET for a null method and an empty map
        // for null headers, while body and referrer stay null.
        private String url;
        private String method;
        private Body body;
        private Map<String, String> headers;
        private String referrer;
        private boolean replace;

        private Builder(final String url) {
            this.url = Objects.requireNonNull(url, "url");
        }

        /** Used by {@link #withUrl}. */
        Builder url(final String url) {
            this.url = Objects.requireNonNull(url, "url");
            return this;
        }

        public Builder method(final String method) {
            this.method = method;
            return this;
        }

        public Builder body(final Body body) {
            this.body = body;
            return this;
        }

        public Builder headers(final Map<String, String> headers) {
            // Stored by reference; lower-casing and copying happen in build, so changes made to
            // the map before build are seen.
            this.headers = headers;
            return this;
        }

        public Builder referrer(final String referrer) {
            this.referrer = referrer;
            return this;
        }

        public Builder replace(final boolean replace) {
            this.replace = replace;
            return this;
        }

        public NavigationParams build() {
            return new NavigationParams(this);
        }
    }
}
