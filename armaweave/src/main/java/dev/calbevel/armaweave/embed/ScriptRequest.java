/*
 * Immutable description of one script fetch: a required URL and kind plus optional crossorigin,
 * integrity, referrerpolicy, charset and referrer values. A request starts from of(url) as a
 * classic request with no attributes, and each attribute method returns a new request with that
 * one field changed, so requests can be chained and shared without being altered. Fetchers read
 * the values back through the accessors.
 */
package dev.calbevel.armaweave.embed;

import java.util.Objects;

/**
 * A request for a script, with the attributes that govern how it is fetched.
 */
public final class ScriptRequest {

    /**
     * How the fetched source is to be evaluated.
     */
    public enum Kind {
        /**
         * A classic script. The default.
         */
        CLASSIC,
        /**
         * An ES module.
         */
        MODULE,
        /**
         * JSON.
         */
        JSON
    }

    private final String url;
    private final String crossOrigin;
    private final String integrity;
    private final String referrerPolicy;
    private final String charset;
    private final String referrer;
    private final Kind kind;

    /**
     * Only url and kind are checked; every attribute may be null, meaning not present.
     */
    private ScriptRequest(String url, String crossOrigin, String integrity, String referrerPolicy, String charset, String referrer, Kind kind) {
        this.url = Objects.requireNonNull(url, "url");
        this.crossOrigin = crossOrigin;
        this.integrity = integrity;
        this.referrerPolicy = referrerPolicy;
        this.charset = charset;
        this.referrer = referrer;
        this.kind = Objects.requireNonNull(kind, "kind");
    }

    /**
     * A classic request for the given URL with no attributes.
     *
     * @param url the URL
     * @return the request
     */
    public static ScriptRequest of(String url) {
        // The only way to start a request, since the constructor is private.
        return new ScriptRequest(url, null, null, null, null, null, Kind.CLASSIC);
    }

    /**
     * Attach the {@code crossorigin} attribute value.
     *
     * @param crossOrigin the raw attribute value
     * @return a copy carrying it
     */
    public ScriptRequest crossOrigin(String crossOrigin) {
        // This request is left unchanged and callers must keep the returned copy:
        // of(u).crossOrigin("anonymous") yields a second object carrying the value while the first
        // still holds null.
        return new ScriptRequest(url, crossOrigin, integrity, referrerPolicy, charset, referrer, kind);
    }

    /**
     * Attach the {@code integrity} metadata.
     *
     * @param integrity the {@code integrity} attribute value
     * @return a copy carrying the metadata
     */
    public ScriptRequest integrity(String integrity) {
        return new ScriptRequest(url, crossOrigin, integrity, referrerPolicy, charset, referrer, kind);
    }

    /**
     * Attach the {@code referrerpolicy} attribute value.
     *
     * @param referrerPolicy the policy keyword
     * @return a copy carrying it
     */
    public ScriptRequest referrerPolicy(String referrerPolicy) {
        return new ScriptRequest(url, crossOrigin, integrity, referrerPolicy, charset, referrer, kind);
    }

    /**
     * Attach the {@code charset} attribute value.
     *
     * @param charset the label
     * @return a copy carrying it
     */
    public ScriptRequest charset(String charset) {
        return new ScriptRequest(url, crossOrigin, integrity, referrerPolicy, charset, referrer, kind);
    }

    /**
     * Attach the referrer URL.
     *
     * @param referrer the referrer URL
     * @return a copy carrying it
     */
    public ScriptRequest referrer(String referrer) {
        // Passing null gives a copy with no referrer, clearing one attached earlier; the other
        // attribute methods behave the same way.
        return new ScriptRequest(url, crossOrigin, integrity, referrerPolicy, charset, referrer, kind);
    }

    /**
     * Change how the fetched source is to be evaluated (see {@link Kind}).
     *
     * @param kind the load's kind
     * @return a copy carrying it
     */
    public ScriptRequest kind(Kind kind) {
        // Passing null throws from the constructor, since kind is required.
        return new ScriptRequest(url, crossOrigin, integrity, referrerPolicy, charset, referrer, kind);
    }

    /**
     * The load's {@linkplain Kind kind}.
     *
     * @return the kind
     */
    public Kind kind() {
        return kind;
    }

    /**
     * The referrer URL, or {@code null} when none was attached.
     *
     * @return the referrer URL
     */
    public String referrer() {
        return referrer;
    }

    /**
     * The resource URL.
     *
     * @return the URL
     */
    public String url() {
        return url;
    }

    /**
     * The {@code crossorigin} attribute value, or {@code null}.
     *
     * @return the attribute value, or {@code null}
     */
    public String crossOrigin() {
        return crossOrigin;
    }

    /**
     * The {@code integrity} metadata, or {@code null}.
     *
     * @return the metadata string, or {@code null}
     */
    public String integrity() {
        return integrity;
    }

    /**
     * The {@code referrerpolicy} attribute value, or {@code null}.
     *
     * @return the policy, or {@code null}
     */
    public String referrerPolicy() {
        return referrerPolicy;
    }

    /**
     * The {@code charset} attribute value, or {@code null}.
     *
     * @return the label, or {@code null}
     */
    public String charset() {
        return charset;
    }

    @Override
    public String toString() {
        // Shows only the URL; the attributes and kind are left out.
        return "ScriptRequest[" + url + "]";
    }
}
