/*
 * Immutable result of loading one URL: a status, a message, lowercased headers, a body and an
 * optional texture, or a status-0 failure tagged with a LoadError. Every instance passes through
 * Builder and the private constructor, which fills defaults (empty message, empty body, empty
 * headers and exposed-header list) and normalizes header names, so message, headers and
 * exposedHeaders are never null. Static factories cover the usual cases, and toBuilder and
 * withBody derive modified copies. whole() turns a body that is not yet held into a held one by
 * reading it on the blocking pool, and close() passes straight to the body.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.load.Blocking;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * A loaded resource along with its HTTP details: the status, headers, and body.
 */
public final class ResourceResponse implements Closeable {

    /**
     * The response type.
     */
    public enum Type { BASIC, CORS, OPAQUE, OPAQUE_REDIRECT }

    /**
     * Zero marks a failure with no HTTP response; the constructor decides the error field from
     * this value.
     */
    private final int status;
    private final String message;
    private final String url;
    private final Map<String, String> headers;
    private final Body body;
    private final Texture texture;
    /**
     * Non-null only when status is 0; see the constructor.
     */
    private final LoadError error;
    private final Type type;
    private final List<String> exposedHeaders;
    private final boolean redirected;

    private ResourceResponse(Builder b) {
        this.url = Objects.requireNonNull(b.url, "url");
        this.status = b.status;
        // A null message becomes empty so failure() can test isEmpty and concatenate without a
        // null check.
        this.message = b.message == null ? "" : b.message;
        // Keys are lowercased once here so header(), mimeType() and charset() can look them up by
        // a lowercase name.
        this.headers = lowerCase(b.headers);
        // A missing body becomes Body.empty(), so bytes(), whole() and close() can call the body
        // unconditionally.
        this.body = b.body == null ? Body.empty() : b.body;
        this.texture = b.texture;
        // Status decides the error: any non-zero status drops a supplied error, and status 0
        // without one defaults to NETWORK. For example, builder(u).status(0).build() gets NETWORK,
        // while status 404 with an error set yields null.
        this.error = b.status != 0 ? null : b.error == null ? LoadError.NETWORK : b.error;
        this.type = b.type;
        // List.copyOf gives an unmodifiable list detached from the caller's list, and it throws on
        // null elements.
        this.exposedHeaders = b.exposedHeaders == null ? List.of() : List.copyOf(b.exposedHeaders);
        this.redirected = b.redirected;
    }

    private static Map<String, String> lowerCase(Map<String, String> headers) {
        // Null or empty input returns the shared empty map without allocating.
        if (headers == null || headers.isEmpty()) {
            return Map.of();
        }
        // Double capacity keeps the map under the default load factor so it does not resize while
        // filling.
        Map<String, String> out = new HashMap<>(headers.size() * 2);
        // Names that differ only in case collapse to one key, and the value the source map's
        // forEach visits last wins; Content-Type and content-type leave one entry. A null name
        // throws here.
        headers.forEach((k, v) -> out.put(k.toLowerCase(Locale.ROOT), v));
        // Map.copyOf yields an unmodifiable map and throws if any value is null.
        return Map.copyOf(out);
    }

    /**
     * The message is left empty; build() turns a null body into an empty one and, when status is
     * 0, sets the error to NETWORK.
     */
    public static ResourceResponse of(int status, String url, Map<String, String> headers, Body body) {
        return builder(url).status(status).headers(headers).body(body).build();
    }

    public static ResourceResponse of(int status, String url, Map<String, String> headers, byte[] body) {
        return builder(url).status(status).headers(headers).body(body).build();
    }

    public static ResourceResponse texture(String url, Texture texture) {
        // No headers and an empty body; the texture itself is the payload.
        return builder(url).status(200).message("OK").texture(Objects.requireNonNull(texture, "texture")).build();
    }

    /**
     * HTTP 200 carrying {@code content} with a {@code content-type} of {@code contentType}.
     *
     * @param url the resource URL
     * @param contentType the MIME type to report, or {@code null} to omit the header
     * @param content the raw body bytes
     * @return an {@code OK} response
     */
    public static ResourceResponse ok(String url, String contentType, byte[] content) {
        // A null contentType yields no headers rather than a null-valued entry, which Map.of would
        // reject; a null content gives an empty body.
        return builder(url).status(200).message("OK").headers(contentType == null ? Map.of() : Map.of("content-type", contentType)).body(content).build();
    }

    /**
     * A {@code 404}, for a URL that has nothing to offer.
     *
     * @param url the resource URL that has no bytes to offer
     * @return a {@code 404 Not Found} response
     */
    public static ResourceResponse notFound(String url) {
        // No headers and an empty body; the error stays null because the status is non-zero.
        return builder(url).status(404).message("Not Found").build();
    }

    /**
     * A network failure with an explicit message (a debug label for logs).
     *
     * @param url the resource URL
     * @param message the failure's debug message
     * @return a {@code 0} status response with the {@link LoadError#NETWORK} cause
     */
    public static ResourceResponse error(String url, String message) {
        return error(url, LoadError.NETWORK, message);
    }

    /**
     * A failure with a structured cause and an explicit debug message.
     *
     * @param url the resource URL
     * @param reason why the resource could not be loaded
     * @param message the failure's debug message
     * @return a {@code 0} status response
     */
    public static ResourceResponse error(String url, LoadError reason, String message) {
        // Status 0 is what makes the constructor keep the given reason; a null message becomes
        // empty.
        return builder(url).status(0).message(message).error(Objects.requireNonNull(reason, "reason")).build();
    }

    public static Builder builder(String url) {
        return new Builder(url);
    }

    /**
     * Copies every field, including the already lowercased headers and the copied exposed list, so
     * build() reproduces the same values; the error carries over only while the status is still 0
     * at build time.
     */
    public Builder toBuilder() {
        return new Builder(url).status(status).message(message).headers(headers).body(body).texture(texture).error(error).type(type).exposedHeaders(exposedHeaders).redirected(redirected);
    }

    public int status() { return status; }

    public String message() { return message; }

    public String url() { return url; }

    /**
     * Response headers with lowercase names.
     */
    public Map<String, String> headers() { return headers; }

    public Body body() { return body; }

    /**
     * The decoded texture, when the response carries one, or {@code null}.
     */
    public Texture texture() { return texture; }

    public LoadError error() { return error; }

    public Type type() { return type; }

    public List<String> exposedHeaders() { return exposedHeaders; }

    public boolean redirected() { return redirected; }

    public byte[] bytes() throws IOException {
        return body.bytes();
    }

    /**
     * The whole body: this response when its body is already held, otherwise one read on the
     * {@linkplain Blocking blocking pool}. A read failure becomes a status-0 network failure response.
     *
     * @return the response with a held body
     */
    public CompletableFuture<ResourceResponse> whole() {
        // A held body needs no read, so the same instance comes back already completed.
        if (body.isHeld()) {
            return CompletableFuture.completedFuture(this);
        }
        // The blocking read runs on Blocking.pool(), not the caller's thread; an unchecked
        // exception from the read completes the future exceptionally instead of becoming a
        // response.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The read bytes are wrapped as a new body on a copy, keeping status, headers and
                // every other field.
                return withBody(Body.of(body.bytes()));
            } catch (IOException e) {
                // A failed read replaces the whole response with a status-0 NETWORK failure for
                // the same URL; the original status and headers are not carried over.
                return error(url, LoadError.NETWORK, "The body could not be read: " + e.getMessage());
            }
        }, Blocking.pool());
    }

    /**
     * This response with its body swapped.
     *
     * @param replacement the body to put in
     * @return same status and headers, the new body
     */
    public ResourceResponse withBody(Body replacement) {
        // Only the copy gets the replacement; this response and its old body are left as they are.
        return toBuilder().body(replacement).build();
    }

    /**
     * Release the body's resources.
     */
    @Override
    public void close() {
        body.close();
    }

    public boolean ok() {
        // Inclusive 2xx range, so status-0 failures and every 3xx, 4xx and 5xx return false.
        return status >= 200 && status <= 299;
    }

    /**
     * A header's value, looked up by name ignoring case (the map keys are stored lower-cased by construction).
     *
     * @param name the header name, in any case
     * @return the value, or {@code null} when absent
     */
    public String header(String name) {
        // Lowercasing with Locale.ROOT matches how keys were stored, so Content-Type and
        // CONTENT-TYPE both find content-type. A null name throws.
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The MIME type, up to any parameters: {@code text/css; charset=x} reads as {@code text/css}. {@code null} when
     * no {@code content-type} header is present.
     *
     * @return the lowercase MIME essence, or {@code null}
     */
    public String mimeType() {
        var type = headers.get("content-type");
        if (type == null) {
            return null;
        }
        // Example: "Text/HTML ; charset=UTF-8" is cut at the semicolon, stripped and lowercased to
        // "text/html"; a value such as "; charset=x" leaves an empty essence and returns null.
        int semi = type.indexOf(';');
        var essence = (semi < 0 ? type : type.substring(0, semi)).strip().toLowerCase(Locale.ROOT);
        return essence.isEmpty() ? null : essence;
    }

    /**
     * The {@code charset} parameter of the {@code content-type} header, unquoted, or {@code null} when absent.
     *
     * @return the charset label (exactly as served, case preserved), or {@code null}
     */
    public String charset() {
        var type = headers.get("content-type");
        if (type == null) {
            return null;
        }
        // The search runs on a lowercased copy so Charset= and CHARSET= are found, but the value
        // is cut from the original string to keep the served case.
        int at = type.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (at < 0) {
            return null;
        }
        // The value ends at the next semicolon after the match, or at the end of the header.
        int end = type.indexOf(';', at);
        var v = (end < 0 ? type.substring(at + "charset=".length()) : type.substring(at + "charset=".length(), end)).strip();
        // Example: text/html; charset="UTF-8" gives "UTF-8" with its quotes, and dropping the
        // first and last characters leaves UTF-8.
        if (v.length() >= 2 && (v.charAt(0) == '"' || v.charAt(0) == '\'')) {
            v = v.substring(1, v.length() - 1);
        }
        // An empty value, as in a bare charset=, is reported as absent.
        return v.isEmpty() ? null : v;
    }

    /**
     * A debug-friendly failure description ({@code HTTP 404}, or the message of a network failure).
     *
     * @return why this response is not {@link #ok() ok}
     */
    public String failure() {
        // Examples: status 0 with message timeout returns timeout; 404 with Not Found returns HTTP
        // 404 Not Found; 500 with no message returns HTTP 500.
        return status == 0 ? message : "HTTP " + status + (message.isEmpty() ? "" : " " + message);
    }

    @Override
    public String toString() {
        // The error appears only for status-0 responses, the only ones where it is non-null.
        return "ResourceResponse[" + status + " " + url + (error != null ? " " + error : "") + "]";
    }

    /**
     * Builder for {@link ResourceResponse}.
     */
    public static final class Builder {
        private final String url;
        /**
         * Defaults to 200, so a builder with no status set builds a success.
         */
        private int status = 200;
        private String message;
        private Map<String, String> headers;
        private Body body;
        private Texture texture;
        private LoadError error;
        private Type type;
        private List<String> exposedHeaders;
        private boolean redirected;

        private Builder(String url) {
            this.url = Objects.requireNonNull(url, "url");
        }

        public Builder status(int status) { this.status = status; return this; }

        public Builder message(String message) { this.message = message; return this; }

        public Builder headers(Map<String, String> headers) { this.headers = headers; return this; }

        public Builder body(Body body) { this.body = body; return this; }

        /**
         * A null array keeps the body null, which the constructor later turns into an empty body.
         */
        public Builder body(byte[] bytes) { this.body = bytes == null ? null : Body.of(bytes); return this; }

        public Builder texture(Texture texture) { this.texture = texture; return this; }

        public Builder error(LoadError error) { this.error = error; return this; }

        public Builder type(Type type) { this.type = type; return this; }

        public Builder exposedHeaders(List<String> exposedHeaders) { this.exposedHeaders = exposedHeaders; return this; }

        public Builder redirected(boolean redirected) { this.redirected = redirected; return this; }

        public ResourceResponse build() {
            return new ResourceResponse(this);
        }
    }
}
