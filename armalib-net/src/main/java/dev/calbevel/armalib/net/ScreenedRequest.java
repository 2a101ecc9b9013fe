/*
 * A mutable builder for one request. Method, optional body, headers, deadline and the redirect
 * choice are set by chained calls, each validated as it arrives, and send hands the whole object
 * to a new Hops, which reads it back through the package-private accessors. Header names, values
 * and methods are checked here so that nothing the client owns, and no line break, can reach the
 * wire. The object is not synchronised and keeps its state after send, so sending twice sends the
 * same request again.
 */
package dev.calbevel.armalib.net;

import dev.calbevel.armaweave.embed.Body;

import java.io.IOException;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * One request on its way through a {@link ScreenedHttp}: its target, method, body, headers and deadline, built up
 * and then sent.
 *
 * <p>
 * Nothing leaves until {@link #send()}. The request cannot change the instance's fixed timeouts.
 * </p>
 *
 * <p>
 * {@link #send()} returns the answer as soon as its head is in.
 * </p>
 */
public final class ScreenedRequest {

    /**
     * Headers the client fixes or forbids: a request may not carry one, because its facts ({@code host}), the
     * body ({@code content-length}, {@code transfer-encoding}) or the connection belong to the client.
     */
    private static final Set<String> OWNED = Set.of("host", "connection", "keep-alive",
            "content-length", "transfer-encoding", "te", "expect", "upgrade", "proxy-connection");

    /**
     * Methods a request may not use.
     */
    private static final Set<String> REFUSED_METHODS = Set.of("CONNECT", "TRACE", "TRACK");

    /**
     * Methods sent upper-cased, in whatever case they were given.
     */
    private static final Set<String> NORMALISED_METHODS = Set.of(
            "DELETE", "GET", "HEAD", "OPTIONS", "POST", "PUT");

    private final ScreenedHttp http;
    private final String url;
    /**
     * Case-insensitive keys make "accept" and "Accept" one header: a later set replaces the
     * earlier value.
     */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * GET without a body until a method call says otherwise.
     */
    private String method = "GET";
    private Body body;
    /**
     * Null means no ceiling for a request built through request(); get always supplies one.
     */
    private Duration deadline;
    private boolean followRedirects = true;

    ScreenedRequest(final ScreenedHttp http, final String url) {
        this.http = http;
        this.url = Objects.requireNonNull(url, "url");
    }

    /**
     * Makes this a request of the given method without a body.
     *
     * @param name the method, as it is written on the wire
     * @return this request
     */
    public ScreenedRequest method(final String name) {
        this.method = checkMethod(name);
        // Dropping the body keeps a method call without data from sending an earlier body; a
        // Content-Type set before stays in the headers.
        this.body = null;
        return this;
    }

    /**
     * Makes this a request carrying a body.
     *
     * <p>
     * The body is sent only to the first origin.
     * </p>
     *
     * @param name the method
     * @param data the body
     * @param contentType the declared type of the data, or {@code null} for none
     * @return this request
     */
    public ScreenedRequest method(final String name, final byte[] data, final String contentType) {
        this.method = checkMethod(name);
        // The array is cloned, so later changes to the caller's array do not alter what is sent.
        this.body = Body.of(data.clone());
        if (contentType == null) {
            // Null removes any Content-Type set earlier, so a stale type never describes this
            // body.
            headers.remove("Content-Type");
        } else {
            header("Content-Type", contentType);
        }
        return this;
    }

    /**
     * Sets a request header.
     *
     * <p>
     * The name must be a token and the value free of control characters other than tab, so no header can break
     * the request apart. Headers the client owns are refused, and so is {@code User-Agent}, which the instance
     * sets.
     * </p>
     *
     * @param name the name
     * @param value the value
     * @return this request
     * @throws IllegalArgumentException for a header the client does not send
     */
    public ScreenedRequest header(final String name, final String value) {
        checkHeader(name, value);
        // Checked after checkHeader, so a User-Agent value with control characters reports the
        // generic refusal instead.
        if (name.equalsIgnoreCase("User-Agent")) {
            throw new IllegalArgumentException(
                    "the instance's userAgent names the client: " + name);
        }
        headers.put(name, value);
        return this;
    }

    /**
     * Sets several request headers, the same validation applying to each.
     *
     * @param all the headers
     * @return this request
     * @throws IllegalArgumentException for a header the client does not send
     */
    public ScreenedRequest headers(final Map<String, String> all) {
        // Headers are applied in the map's order, and the first invalid one throws with the
        // earlier ones already set.
        all.forEach(this::header);
        return this;
    }

    /**
     * The ceiling of this request from its first byte to its last.
     *
     * @param limit the ceiling, not negative
     * @return this request
     */
    public ScreenedRequest deadline(final Duration limit) {
        // Zero is accepted; a null limit throws NullPointerException from isNegative.
        if (limit.isNegative()) {
            throw new IllegalArgumentException("deadline: " + limit);
        }
        this.deadline = limit;
        return this;
    }

    /**
     * Whether a redirect is followed, instead of returned as the answer.
     *
     * @param follow whether redirects are followed
     * @return this request
     */
    public ScreenedRequest followRedirects(final boolean follow) {
        this.followRedirects = follow;
        return this;
    }

    /**
     * Sends the request and returns as soon as the answer's head is in.
     *
     * @return the streaming response: closing it closes the connection
     * @throws IOException on refusal, redirects, transport failure or no answer in time
     * @throws InterruptedException if interrupted while waiting
     */
    public ScreenedHttp.Response send() throws IOException, InterruptedException {
        // Each call builds a fresh Hops, so the deadline starts from this call and redirects are
        // counted anew.
        return new Hops(http, this).run();
    }

    /**
     * The target address as written, before any resolution.
     *
     * @return the address
     */
    String url() {
        return url;
    }

    /**
     * The method, normalised as it is sent.
     *
     * @return the method
     */
    String method() {
        return method;
    }

    /**
     * The body, or {@code null} when there is none.
     *
     * @return the body
     */
    Body body() {
        return body;
    }

    /**
     * The request headers, forbidden ones already refused.
     *
     * @return the headers
     */
    Map<String, String> headers() {
        return headers;
    }

    /**
     * The ceiling of the whole request, or {@code null} for none.
     *
     * @return the ceiling
     */
    Duration deadline() {
        return deadline;
    }

    /**
     * Whether redirects are followed at all.
     *
     * @return {@code true} when followed
     */
    boolean followRedirects() {
        return followRedirects;
    }

    /**
     * Validates a header by name and value: a token for the name, no control characters but tab for the value,
     * and no header the client owns.
     */
    static void checkHeader(final String name, final String value) {
        // Names are compared lower-cased against OWNED, so "Content-Length" and "HOST" are refused
        // too; "X Token" already fails as a token because of the space.
        if (!isToken(name) || unsafe(value)
                || OWNED.contains(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(
                    "a request may not carry this header: " + name);
        }
    }

    /**
     * Validates and normalises a method, so a request built with {@code "get"} is sent as {@code GET}.
     */
    private static String checkMethod(final String name) {
        final String upper = name.toUpperCase(Locale.ROOT);
        // The refusal uses the upper-cased form, so "trace" is refused too; "get" becomes "GET",
        // while "patch", which is not in the normalised set, is sent as written.
        if (!isToken(name) || REFUSED_METHODS.contains(upper)) {
            throw new IllegalArgumentException(
                    "a request may not use this method: " + name);
        }
        return NORMALISED_METHODS.contains(upper) ? upper : name;
    }

    /**
     * Whether {@code text} is a nonempty HTTP token.
     */
    private static boolean isToken(final String text) {
        // An empty name fails, so "" is neither a valid header name nor a method.
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Letters, digits and fifteen symbols pass; separators such as space, colon, comma or
            // quotes fail.
            final boolean ok = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || "!#$%&'*+-.^_`|~".indexOf(c) >= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the value carries a control character other than tab.
     */
    private static boolean unsafe(final String text) {
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // CR and LF, which would split the header, fail along with the other C0 controls and
            // DEL (0x7f); characters above 0x7f pass.
            if (c != '\t' && (c < ' ' || c == 0x7f)) {
                return true;
            }
        }
        return false;
    }
}
