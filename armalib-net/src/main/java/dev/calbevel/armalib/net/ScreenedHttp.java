/*
 * Entry point for screened fetching. A Builder collects hosts, flags, timeouts and a User-Agent,
 * and the constructor turns them into a Rules policy plus the package-visible fields Hops reads on
 * every hop. get and read build a ScreenedRequest and send it, screen applies the same policy
 * without fetching, and socket hands the instance to ScreenedSocket. Failures surface as the
 * Failure subclass of IOException, whose lasting and private-address flags callers can test along
 * a cause chain. Answers come back as a Response that streams the body until it is closed.
 */
package dev.calbevel.armalib.net;

import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.AddressFilter;
import dev.calbevel.armaweave.net.AddressRefusedException;
import dev.calbevel.armaweave.net.RevokedCertificateException;
import dev.calbevel.armaweave.net.Transport;
import dev.calbevel.armaweave.net.WebSocketConnection;
import dev.calbevel.armaweave.net.WebSocketListener;
import dev.calbevel.armaweave.net.cookie.CookieJar;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Screened HTTP and WebSocket access.
 *
 * <p>
 * Only secure schemes are fetched unless plain HTTP is allowed, only allowlisted hosts unless any host is,
 * redirects are bounded, and requests to hosts that are not trusted carry an address filter that refuses
 * addresses that are not publicly routable.
 * </p>
 *
 * <p>
 * Requests are built with {@link ScreenedRequest}, instances with {@link Builder}.
 * </p>
 */
public final class ScreenedHttp {

    /**
     * The redirect chain cut, unless the builder widens it.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * The time for the answer head, so a request that never answers is still bounded.
     */
    private static final Duration ANSWER = Duration.ofSeconds(60);

    /**
     * The ceiling of one fetch from first byte to last.
     */
    private static final Duration WHOLE = Duration.ofMinutes(15);

    // Read by the request that assembles every hop.

    final Rules rules;
    /**
     * How many redirects Hops follows before failing; with 5, a sixth redirect fails the fetch.
     */
    final int maxRedirects;
    final String userAgent;
    /**
     * Bounds only the wait for the answer head; the body is left to the deadline and read timeout
     * passed to each wire request.
     */
    final Duration answerTimeout;
    final Duration connectTimeout;
    /**
     * Null unless the builder set it; it is passed to each wire request as its read timeout.
     */
    final Duration idleTimeout;
    /**
     * A jar, or {@code null} when none is kept.
     */
    final CookieJar cookies;

    /**
     * Chooses which transport transport() returns.
     */
    private final boolean softFail;

    /**
     * The filter is taken apart from the builder, so build always passes PUBLIC while code in this
     * package can pass another.
     */
    ScreenedHttp(final Builder b, final AddressFilter filter) {
        this.rules = new Rules(b.hosts, b.trusted, b.anyHost, b.plainHttp, b.privateNetwork, filter);
        this.maxRedirects = b.maxRedirects;
        this.userAgent = b.userAgent;
        this.answerTimeout = b.answerTimeout;
        this.connectTimeout = b.connectTimeout;
        this.idleTimeout = b.idleTimeout;
        // One jar per instance, so every request of the instance shares cookies; null when the
        // builder did not ask for them.
        this.cookies = b.cookies ? new CookieJar() : null;
        this.softFail = b.softFail;
    }

    /**
     * An instance that may fetch only from the named hosts; everything else reads as refused.
     *
     * @param hosts the permitted hosts
     * @return the instance
     */
    public static ScreenedHttp of(final Collection<String> hosts) {
        // The builder defaults apply: https only, no trusted hosts, five redirects and sixty
        // seconds for the head.
        return builder().hosts(hosts).build();
    }

    /**
     * An instance for the named hosts that uses the transport which soft-fails revocation checks.
     *
     * @param hosts the permitted hosts
     * @return the instance
     */
    public static ScreenedHttp pinned(final Collection<String> hosts) {
        // Differs from of only in the transport chosen.
        return builder().hosts(hosts).softFailRevocation().build();
    }

    /**
     * A builder.
     *
     * @return a fresh builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The permitted hosts, canonical as the policy sees them.
     *
     * @return the hosts
     */
    public Set<String> hosts() {
        // The set comes from Set.copyOf and is unmodifiable, so callers cannot widen the allowlist
        // through it.
        return rules.hosts();
    }

    /**
     * A {@link ScreenedRequest} under construction for {@code url}, which nothing leaves before it is sent.
     *
     * @param url the address
     * @return the request, unsent
     */
    public ScreenedRequest request(final String url) {
        // Only null is checked here; the address is parsed and screened when send runs.
        return new ScreenedRequest(this, url);
    }

    /**
     * A screened GET.
     *
     * <p>
     * The whole fetch caps at fifteen minutes between its first byte and its last.
     * </p>
     *
     * @param url the address
     * @param headers request headers, most of them refused
     * @return the streaming response: closing it closes the connection
     * @throws IOException on refusal, redirects, transport failure or no answer in time
     * @throws InterruptedException if interrupted while waiting
     */
    public Response get(final String url, final Map<String, String> headers)
            throws IOException, InterruptedException {
        // WHOLE supplies a fifteen-minute deadline. Headers go through ScreenedRequest.header, so
        // a forbidden one throws IllegalArgumentException before anything is sent.
        return get(url, headers, WHOLE);
    }

    /**
     * A screened GET under a deadline of the caller's choosing.
     *
     * <p>
     * The deadline caps the whole fetch, body included.
     * </p>
     *
     * @param url the address
     * @param headers request headers, most of them refused
     * @param deadline the ceiling of the whole fetch
     * @return the streaming response: closing it closes the connection
     * @throws IOException on refusal, redirects, transport failure or no answer in time
     * @throws InterruptedException if interrupted while waiting
     */
    public Response get(final String url, final Map<String, String> headers, final Duration deadline)
            throws IOException, InterruptedException {
        // The deadline starts counting when send builds the Hops.
        return request(url).headers(headers).deadline(deadline).send();
    }

    /**
     * A screened GET read into memory.
     *
     * <p>
     * A transfer larger than {@code maxBytes}, declared or merely received, is refused outright rather than
     * handed over cut short.
     * </p>
     *
     * @param url the address
     * @param deadline the ceiling of the whole fetch
     * @param maxBytes what the answer must stay within
     * @return the whole answer
     * @throws IOException on refusal, redirects, a status other than 200, an over-sized transfer, or transport
     *     failure
     * @throws InterruptedException if interrupted while waiting
     */
    public byte[] read(final String url, final Duration deadline, final int maxBytes)
            throws IOException, InterruptedException {
        try (Response answer = get(url, Map.of(), deadline)) {
            // Any status other than 200 fails, including a 3xx without Location. The status is
            // carried on the failure, and finalStatus marks 404 as lasting but 503 and 429 as not.
            if (answer.status() != 200) {
                throw new Failure("HTTP " + answer.status() + ": " + answer.url(), answer.status(),
                        finalStatus(answer.status()));
            }
            // A declared length above the cap is refused at once, with nothing read; an absent
            // length (-1) always passes this test, and then up to maxBytes bytes are read.
            final byte[] body = answer.length() <= maxBytes ? answer.body().readNBytes(maxBytes) : null;
            // One more byte past the cap shows the transfer was larger. With maxBytes 1000, an
            // undeclared 1001-byte body fills 1000 bytes, read then returns a byte, and the fetch
            // fails rather than returning a cut array. The try-with-resources closes the response
            // on every path.
            if (body == null || answer.body().read() >= 0) {
                throw new Failure("larger than " + maxBytes + " bytes: " + answer.url(), 200, true);
            }
            return body;
        }
    }

    /**
     * Screens a URI without fetching it.
     *
     * <p>
     * The scheme and host checks apply, and for a host that is screened its addresses are looked up and must all
     * pass the address filter.
     * </p>
     *
     * @param uri the URI
     * @return {@code null} when the URI would be fetched, otherwise the refusal
     */
    public String screen(final URI uri) {
        // Goes through the URI's string form; an unparseable URI is reported as a message, not
        // thrown.
        final Url url = Url.parse(uri.toString());
        if (url == null) {
            return "not a web address: " + uri;
        }
        Failure refused = rules.refusal(url, false);
        // Trusted hosts and privateNetwork skip the lookup, and so does any URI the rules already
        // refused, which never reaches DNS.
        if (refused == null && rules.screened(url)) {
            refused = rules.lookUp(url.host());
        }
        // Only the message survives; the lasting and private-address flags are dropped.
        return refused == null ? null : refused.getMessage();
    }

    /**
     * Opens an upgraded connection under the same host and scheme rules, receiving messages of up to 4 MiB.
     *
     * @param url the address
     * @param listener the receiver of its events
     * @return the connection: closing it closes the socket
     * @throws IOException on refusal or transport failure
     */
    public WebSocketConnection socket(final String url, final WebSocketListener listener)
            throws IOException {
        // The 4L keeps the product in long: 4 * 1024 * 1024 = 4,194,304 bytes.
        return ScreenedSocket.open(this, url, 4L * 1024 * 1024, listener);
    }

    /**
     * As {@link #socket(String, WebSocketListener)}, with {@code maxMessageBytes} bounding each received message.
     *
     * @param url the address
     * @param maxMessageBytes the largest message accepted
     * @param listener the receiver of its events
     * @return the connection: closing it closes the socket
     * @throws IOException on refusal or transport failure
     */
    public WebSocketConnection socket(final String url, final long maxMessageBytes,
            final WebSocketListener listener) throws IOException {
        return ScreenedSocket.open(this, url, maxMessageBytes, listener);
    }

    /**
     * The shared transport of this instance's revocation mode.
     */
    Transport transport() {
        // Asked on every hop, so the revocation mode fixed at build time applies throughout.
        return SharedTransports.of(softFail);
    }

    /**
     * Whether {@code status} gives up rather than trying again: every client error but 408, 425 and 429.
     */
    private static boolean finalStatus(final int status) {
        // 403 and 404 are final, 408, 425 and 429 are not, and a 3xx or 5xx is never final here.
        return status >= 400 && status < 500
                && status != 408 && status != 425 && status != 429;
    }

    /**
     * Builds {@link ScreenedHttp} instances.
     */
    public static final class Builder {

        /**
         * Holds canonical names only, since hosts and trustedHost pass every name through
         * Rules.canonical, which throws on a name with a port or path.
         */
        private final Set<String> hosts = new HashSet<>();
        private final Set<String> trusted = new HashSet<>();
        private boolean anyHost;
        private boolean plainHttp;
        private boolean softFail;
        private boolean privateNetwork;
        private boolean cookies;
        /**
         * A later call to a flag or timeout setter overrides the earlier one, while hosts and
         * trustedHost accumulate.
         */
        private int maxRedirects = MAX_REDIRECTS;
        private String userAgent = "ArmaLib";
        private Duration answerTimeout = ANSWER;
        private Duration connectTimeout = SharedTransports.CONNECT;
        private Duration idleTimeout;

        private Builder() {
        }

        /**
         * Adds hosts to the allowlist.
         *
         * @param names the hosts
         * @return this builder
         */
        public Builder hosts(final Collection<String> names) {
            for (final String h : names) {
                // Each name is canonicalised before it is added, so entries compare with the hosts
                // Url.parse yields; duplicates collapse in the set.
                hosts.add(Rules.canonical(h));
            }
            return this;
        }

        /**
         * Permits any host, still behind the scheme and address screens.
         *
         * @return this builder
         */
        public Builder anyHost() {
            this.anyHost = true;
            return this;
        }

        /**
         * Also allows plain {@code http} and {@code ws} addresses.
         *
         * @return this builder
         */
        public Builder plainHttp() {
            this.plainHttp = true;
            return this;
        }

        /**
         * Allows private, loopback and link-local addresses by not screening addresses at all.
         *
         * @return this builder
         */
        public Builder privateNetwork() {
            this.privateNetwork = true;
            return this;
        }

        /**
         * Allows one host and fetches it without the address screen.
         *
         * @param name the host
         * @return this builder
         */
        public Builder trustedHost(final String name) {
            this.trusted.add(Rules.canonical(name));
            // A trusted host needs no separate hosts entry: refusal accepts it on its own, and
            // screened exempts it from the filter.
            return this;
        }

        /**
         * How many redirects are followed, {@code 0} for none.
         *
         * @param count how many hops are followed
         * @return this builder
         */
        public Builder maxRedirects(final int count) {
            // Negative counts are refused; zero makes the first followed redirect fail.
            if (count < 0) {
                throw new IllegalArgumentException("redirects: " + count);
            }
            this.maxRedirects = count;
            return this;
        }

        /**
         * How long a head may take to arrive; no longer than the connection idle limit.
         *
         * @param limit the budget
         * @return this builder
         */
        public Builder answerTimeout(final Duration limit) {
            this.answerTimeout = positive(limit, "answer timeout");
            // Checked after positive, so a null or sub-millisecond limit fails there first; a
            // limit equal to IDLE passes.
            if (limit.compareTo(SharedTransports.IDLE) > 0) {
                throw new IllegalArgumentException("answer timeout: " + limit
                        + " is above the connection idle limit " + SharedTransports.IDLE);
            }
            return this;
        }

        /**
         * How long setting up a connection may take.
         *
         * @param limit the budget
         * @return this builder
         */
        public Builder connectTimeout(final Duration limit) {
            this.connectTimeout = positive(limit, "connect timeout");
            return this;
        }

        /**
         * How long may pass with nothing to read between two reads of an answer.
         *
         * <p>
         * Unset by default, which leaves the transport's own read timeout in place.
         * </p>
         *
         * @param limit the budget
         * @return this builder
         */
        public Builder idleTimeout(final Duration limit) {
            this.idleTimeout = positive(limit, "idle timeout");
            return this;
        }

        /**
         * Keeps cookies from answers and sends them back on later requests of the instance.
         *
         * @return this builder
         */
        public Builder cookies() {
            this.cookies = true;
            return this;
        }

        /**
         * The User-Agent requests are sent with. It must pass the same checks as any request header.
         *
         * @param name the name
         * @return this builder
         */
        public Builder userAgent(final String name) {
            Objects.requireNonNull(name, "userAgent");
            // The value gets the same check as a request header, no control characters but tab;
            // User-Agent is a token and not in OWNED, so only the value can fail.
            ScreenedRequest.checkHeader("User-Agent", name);
            this.userAgent = name;
            return this;
        }

        /**
         * Uses the shared transport that soft-fails revocation checks.
         *
         * @return this builder
         */
        public Builder softFailRevocation() {
            this.softFail = true;
            return this;
        }

        /**
         * Builds the instance, reading through the public address policy.
         *
         * @return the instance
         */
        public ScreenedHttp build() {
            // PUBLIC admits only publicly routable addresses; the package-private constructor
            // accepts other filters.
            return new ScreenedHttp(this, Rules.PUBLIC);
        }

        private static Duration positive(final Duration limit, final String what) {
            // Anything under one millisecond is refused, including zero and negative durations, so
            // Duration.ofNanos(999_999) fails while Duration.ofMillis(1) passes. A null limit
            // throws NullPointerException here.
            if (limit.compareTo(Duration.ofMillis(1)) < 0) {
                throw new IllegalArgumentException(what + ": " + limit);
            }
            return limit;
        }
    }

    /**
     * A fetch that was refused or whose answer cannot be accepted.
     */
    public static final class Failure extends IOException {

        private final int status;
        /**
         * Lasting means waiting and trying again cannot change the outcome, as for refusals, bad
         * addresses and too many redirects.
         */
        private final boolean lasting;
        /**
         * Set only through refusedAddress, so the public constructor never marks a private
         * address.
         */
        private final boolean privateAddress;

        /**
         * A failure that names no private address.
         *
         * @param message the message
         * @param status the HTTP status, or {@code -1} when none was carried
         * @param lasting {@code true} when waiting cannot change the answer
         */
        public Failure(final String message, final int status, final boolean lasting) {
            this(message, status, lasting, false);
        }

        private Failure(final String message, final int status, final boolean lasting,
                final boolean privateAddress) {
            super(message);
            this.status = status;
            this.lasting = lasting;
            this.privateAddress = privateAddress;
        }

        /**
         * An address refused by the screening, lasting, with the refusal as its cause when there is one.
         *
         * @param host the host the address was reached through
         * @param cause the refusal, or {@code null}
         * @return the failure
         */
        static Failure refusedAddress(final String host, final Throwable cause) {
            final Failure refused = new Failure(host + " points to a private or local address",
                    -1, true, true);
            if (cause != null) {
                // initCause works only once and only when the constructor gave no cause, which the
                // private constructor never does.
                refused.initCause(cause);
            }
            return refused;
        }

        /**
         * A revoked certificate, carried as the cause.
         *
         * @param host the host whose certificate was revoked
         * @param cause the revocation
         * @return the failure
         */
        static Failure revokedCertificate(final String host, final Throwable cause) {
            final Failure revoked = new Failure("the certificate of " + host + " was revoked",
                    -1, true, false);
            revoked.initCause(cause);
            return revoked;
        }

        /**
         * The HTTP status, or {@code -1} when none was carried.
         *
         * @return the status
         */
        public int status() {
            return status;
        }

        /**
         * Whether waiting and trying again cannot help.
         *
         * @return {@code true} when the failure is lasting
         */
        public boolean isFinal() {
            return lasting;
        }

        /**
         * Whether the failure is a refused private or local address.
         *
         * @return {@code true} when an address was refused
         */
        public boolean privateAddress() {
            return privateAddress;
        }

        /**
         * Whether any link of {@code failure}'s causal chain is lasting: a lasting {@link Failure}, a refused
         * address or a revoked certificate.
         *
         * @param failure the failure
         * @return {@code true} when some cause along the way failed lastingly
         */
        public static boolean isFinal(final Throwable failure) {
            // The match runs along the chain, so a lasting Failure wrapped in another exception
            // still counts, while a non-lasting one such as an unknown host does not.
            return inChain(failure, t -> t instanceof Failure f && f.lasting
                    || t instanceof AddressRefusedException
                    || t instanceof RevokedCertificateException) != null;
        }

        /**
         * Whether any link of the chain is a refused address.
         *
         * @param failure the failure
         * @return {@code true} when an address was refused
         */
        public static boolean privateAddress(final Throwable failure) {
            // A Failure from refusedAddress or a transport AddressRefusedException counts; a
            // revoked certificate does not.
            return inChain(failure, t -> t instanceof Failure f && f.privateAddress
                    || t instanceof AddressRefusedException) != null;
        }

        static Throwable inChain(final Throwable failure, final Predicate<Throwable> match) {
            Throwable t = failure;
            // The walk stops after 16 links, which also ends a chain whose causes loop back on
            // themselves; the first match wins.
            for (int depth = 0; t != null && depth < 16; depth++, t = t.getCause()) {
                if (match.test(t)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * An answer being fed out as it arrives. Closing the response closes its body.
     *
     * @param status the HTTP status
     * @param url the address actually answered, after any redirects
     * @param headers the answer headers, repeated values joined with {@code ", "}
     * @param length the {@code Content-Length} a response states, or {@code -1} when there is none
     * @param body the answer body
     */
    public record Response(int status, String url, Map<String, String> headers, long length,
            InputStream body) implements Closeable {

        /**
         * Closes the body, cutting the transfer short where it is still under way.
         *
         * @throws IOException when the body cannot be closed
         */
        @Override
        public void close() throws IOException {
            body.close();
        }
    }
}
