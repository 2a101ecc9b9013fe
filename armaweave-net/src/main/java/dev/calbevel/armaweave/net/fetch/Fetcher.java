/*
 * Turns each request into a future that completes with a response, never with an exception. fetch
 * hands the request to mainFetch, which applies the mixed-content, bad-port, referrer and HSTS
 * steps and picks basic, opaque or CORS tainting. httpFetch then runs any preflight, the CORS
 * check and redirects, re-entering mainFetch for each hop. networkOrCache builds the wire headers,
 * consults the HTTP cache and sends through sendTrusting, sendScreened and the transport, which
 * add certificate prompts and local-network permission. answered decides 401/407 retries,
 * afterNetwork stores cookies, HSTS and cache entries, and finish types the response and applies
 * nosniff and the body cap.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.PartitionKey;
import dev.calbevel.armaweave.image.ImageDecoders;
import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.AcceptLanguage;
import dev.calbevel.armaweave.net.AddressRefusedException;
import dev.calbevel.armaweave.net.AddressSpace;
import dev.calbevel.armaweave.net.BadPorts;
import dev.calbevel.armaweave.net.Hsts;
import dev.calbevel.armaweave.net.NetHandler;
import dev.calbevel.armaweave.net.NetSettings;
import dev.calbevel.armaweave.net.ProxySettings;
import dev.calbevel.armaweave.net.Request;
import dev.calbevel.armaweave.net.Response;
import dev.calbevel.armaweave.net.RevokedCertificateException;
import dev.calbevel.armaweave.net.TlsDecisions;
import dev.calbevel.armaweave.net.Transport;
import dev.calbevel.armaweave.net.UntrustedCertificateException;
import dev.calbevel.armaweave.net.cache.CacheMode;
import dev.calbevel.armaweave.net.cache.HttpCache;
import dev.calbevel.armaweave.net.cookie.CookieJar;

import io.netty.channel.ConnectTimeoutException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

/**
 * Fetch over a pluggable {@link Transport}: redirects, CORS, cookies, HSTS,
 * the HTTP cache, HTTP auth and local-network checks.
 *
 * <p>The returned {@link CompletableFuture} always completes with a
 * response: every failure surfaces as an <b>error response</b>
 * ({@link FetchResponse#isError()}, with the reason and cause), never as an
 * exception thrown at the caller and never as an exceptionally-completed
 * future.
 */
public final class Fetcher {

    /** Null-body statuses. */
    private static final Set<Integer> NULL_BODY = Set.of(101, 103, 204, 205, 304);

    /** Redirects followed before the fetch fails. */
    private static final int MAX_REDIRECTS = 20;

    /** Cap applied to a preflight's Access-Control-Max-Age. */
    private static final long MAX_PREFLIGHT_AGE = 7200L;

    private final NetSettings settings;
    private final Transport transport;
    private final CookieJar jar;
    /**
     * May return null: every use of the jar in this class first checks it against null, so a
     * Fetcher built without a jar sends and stores no cookies.
     */
    public CookieJar cookies() { return jar; }
    private final HttpCache cache;
    /**
     * Read for preflight cache expiry and for the request time handed to the HTTP cache; the same
     * supplier also drives the Hsts store built by the second constructor.
     */
    private final LongSupplier clock;
    private final Hsts hsts;
    /**
     * Shared by every request on this Fetcher; entries are keyed by partition, request origin, URL
     * and credentials mode, and are cleared for that key whenever a preflighted fetch ends in an
     * error.
     */
    private final PreflightCache preflights = new PreflightCache();

    /**
     * Address space each document or worker was served from, keyed by URL
     * without fragment; used as the client space of later requests from it.
     * Keeps the 256 most recently used entries.
     */
    private final Map<String, AddressSpace> documentSpaces = new LinkedHashMap<>(64, 0.75f, true) {
        // The map is built with access order, so a get counts as a use; once a put makes it 257
        // entries the least recently used key is dropped. The map itself is not synchronized,
        // which is why every read and write locks on it.
        @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, AddressSpace> e) {
            return size() > 256;
        }
    };

    /** The Accept-Language header value, built by {@link AcceptLanguage}. */
    private final String acceptLanguage;

    /** Per host:port TLS decisions: allowed certificates, requested and chosen client certificates. */
    private final TlsDecisions tls;

    /** Credentials by realm, remembered for the session. */
    private final LoginCache logins = new LoginCache();

    /** The answer to a proxy's 407 ({@link ProxyLogin}). */
    private final ProxyLogin proxyLogin;

    /** Who answers the network's questions (certificates, credentials, local
     *  network access); refuses everything until one is set. */
    private volatile NetHandler handler = NetHandler.REFUSE;

    /**
     * Uses wall-clock milliseconds for preflight expiry, cache timing and the HSTS store.
     */
    public Fetcher(NetSettings settings, Transport transport, CookieJar jar, HttpCache cache) {
        this(settings, transport, jar, cache, System::currentTimeMillis);
    }

    /** With a clock in milliseconds; the HSTS store lives under the user data dir when there is one. */
    public Fetcher(NetSettings settings, Transport transport, CookieJar jar, HttpCache cache, LongSupplier clockMs) {
        // When the settings name no user data directory the Hsts store is given a null path; the
        // same clock is passed to it and to this Fetcher, so HSTS and preflight ages are measured
        // on one time base.
        this(settings, transport, jar, cache,
                new Hsts(settings.userDataDir() == null ? null : settings.userDataDir().resolve("hsts"), clockMs),
                clockMs);
    }

    /** With a given HSTS store. */
    public Fetcher(NetSettings settings, Transport transport, CookieJar jar, HttpCache cache,
                   Hsts hsts, LongSupplier clockMs) {
        // Each Fetcher built this way gets its own empty TlsDecisions, so certificate allowances
        // and client-certificate choices are not shared with other instances; the last constructor
        // is the way to share them.
        this(settings, transport, jar, cache, hsts, new TlsDecisions(), clockMs);
    }

    /** With given HSTS store and TLS decisions. */
    public Fetcher(NetSettings settings, Transport transport, CookieJar jar, HttpCache cache,
                   Hsts hsts, TlsDecisions tls, LongSupplier clockMs) {
        // Accept-Language is computed once here from settings.languages(); a later change to the
        // languages is not reflected in requests from this instance.
        this.tls = tls;
        this.hsts = hsts;
        this.acceptLanguage = AcceptLanguage.header(settings.languages());
        this.settings = settings;
        this.transport = transport;
        // The proxy login helper is built over the same transport the requests go out on.
        this.proxyLogin = new ProxyLogin(transport);
        this.jar = jar;
        this.cache = cache;
        this.clock = clockMs;
    }

    /** Sets the handler; null restores the refusing one. */
    public void setHandler(NetHandler handler) { this.handler = handler == null ? NetHandler.REFUSE : handler; }

    /** Drops the session's remembered logins, proxy login included. */
    public void forgetLogins() { logins.clear(); proxyLogin.forget(); }

    /** Fetches the request; the future always completes with a response, errors included. */
    public CompletableFuture<FetchResponse> fetch(FetchRequest request) {
        // The try turns anything thrown synchronously while the pipeline is being set up into an
        // error response, keeping the promise that the future never completes exceptionally.
        try {
            FetchEvent trace = new FetchEvent();
            // With tracing off no event fields are filled; exceptionally converts any asynchronous
            // failure into an error response through fromThrowable.
            if (!trace.isEnabled()) return mainFetch(request, false).exceptionally(Fetcher::fromThrowable);
            trace.begin();
            trace.url = request.currentUrl().href();
            trace.method = request.method;
            trace.destination = String.valueOf(request.destination);
            // whenComplete is attached after exceptionally, so r is normally non-null; the status
            // is recorded and the event committed once the final response is known, including
            // error responses.
            return mainFetch(request, false).exceptionally(Fetcher::fromThrowable)
                    .whenComplete((r, e) -> { trace.status = r == null ? 0 : r.status(); trace.commit(); });
        } catch (RuntimeException e) {
            // A RuntimeException thrown before any future exists is reported as an
            // already-completed error response.
            return CompletableFuture.completedFuture(fromThrowable(e));
        }
    }

    private static CompletableFuture<FetchResponse> done(FetchResponse r) { return CompletableFuture.completedFuture(r); }

    /**
     * An error response with no cause, used for refusals decided by this class rather than by a
     * thrown exception.
     */
    private static CompletableFuture<FetchResponse> err(LoadError reason, String message) {
        return done(FetchResponse.error(reason, message, null));
    }

    private static FetchResponse fromThrowable(Throwable t) {
        // CompletableFuture stages wrap failures in CompletionException or ExecutionException;
        // peeling those layers lets the reason and message describe the real failure. For example
        // CompletionException(ConnectException("refused")) becomes CONNECTION_REFUSED with message
        // "refused"; a null message is rendered as the text "null".
        while ((t instanceof java.util.concurrent.CompletionException || t instanceof java.util.concurrent.ExecutionException)
                && t.getCause() != null) t = t.getCause();
        return FetchResponse.error(reasonOf(t), String.valueOf(t.getMessage()), t);
    }

    /**
     * Why a transport failure happened, as a {@link LoadError} kind rather
     * than the exception's class; falls back to a plain network error.
     */
    static LoadError reasonOf(Throwable t) {
        // a revoked certificate anywhere in the chain wins over the TLS failure wrapping it
        for (Throwable c = t; c != null && c.getCause() != c; c = c.getCause())
            if (c instanceof RevokedCertificateException) return LoadError.CERT_REVOKED;
        // Second pass: the outermost cause that reasonOf1 can classify wins, so an SSLException
        // wrapping a ConnectException is reported as TLS. The loop stops on a cause that points to
        // itself.
        for (Throwable c = t; c != null; c = c.getCause()) {
            LoadError r = reasonOf1(c);
            if (r != null) return r;
            if (c.getCause() == c) break;
        }
        // Nothing in the chain matched any known kind.
        return LoadError.NETWORK;
    }

    /**
     * Classifies a single throwable without looking at its causes; null means undecided, so
     * reasonOf moves on to the next cause.
     */
    private static LoadError reasonOf1(Throwable c) {
        if (c instanceof AddressRefusedException) return LoadError.ADDRESS_REFUSED;
        // TLS first: a handshake failure may carry a message mentioning a socket reset
        if (c instanceof SSLException || c instanceof CertificateException) return LoadError.TLS;
        // cannot-resolve before connection-refused, so "no such host" stays its own kind
        if (c instanceof UnknownHostException || c instanceof UnresolvedAddressException)
            return LoadError.NAME_NOT_RESOLVED;
        // Netty's ConnectTimeoutException is a subclass of ConnectException, so it must be tested
        // first or a connect timeout would be reported as a refused connection.
        if (c instanceof ConnectTimeoutException) return LoadError.TIMED_OUT;
        if (c instanceof ConnectException) return LoadError.CONNECTION_REFUSED;
        if (c instanceof TimeoutException || c instanceof SocketTimeoutException) return LoadError.TIMED_OUT;
        String m = c.getMessage();
        // A reset is only recognised from the message text, matched case-insensitively, e.g.
        // "Connection reset by peer" becomes CONNECTION_RESET; a SocketException with any other
        // message falls through.
        if (c instanceof SocketException && m != null
                && m.toLowerCase(Locale.ROOT).contains("reset")) return LoadError.CONNECTION_RESET;
        // A channel closed under the request is reported the same way as a reset.
        if (c instanceof ClosedChannelException) return LoadError.CONNECTION_RESET;
        return null;
    }

    /** Main fetch, with errors as responses. */
    private CompletableFuture<FetchResponse> mainFetch(FetchRequest r, boolean recursive) {
        // mixed content first: upgrade the URL before anything can fetch
        MixedContent.upgrade(r);

        // The bad-port and mixed-content checks below see the URL as it stands after the
        // mixed-content upgrade but before the HSTS upgrade.
        Url u = r.currentUrl();

        // Only http and https URLs are checked against the bad-port list here; WebSocket URLs are
        // checked in webSocketTarget.
        if (isHttp(u) && badPort(u)) {
            return err(LoadError.BLOCKED_PORT, "Port " + u.port() + " is blocked (Fetch 2.9 bad port list)");
        }
        if (MixedContent.blocked(r)) {
            return err(LoadError.BLOCKED_MIXED,
                    "Blocked as mixed content: " + u.href() + " requested from the secure origin " + r.origin);
        }

        // the referrer policy defaults to strict-origin-when-cross-origin
        if (r.referrerPolicy == ReferrerPolicy.EMPTY) r.referrerPolicy = ReferrerPolicy.STRICT_ORIGIN_WHEN_CROSS_ORIGIN;
        // On a redirect hop this runs again with the previously computed referrer as its source,
        // re-trimming it for the new URL under the possibly updated policy; once it yields no
        // referrer, noReferrer stays set and later hops skip it.
        if (!r.noReferrer) determineReferrer(r);

        // HSTS upgrade, before the scheme arm
        Url current = r.currentUrl();
        // hstsUpgraded returns the same instance when nothing changes, so the identity comparison
        // below is enough to detect an upgrade.
        Url upgraded = hstsUpgraded(current);
        if (upgraded != current) r.setCurrentUrl(upgraded);

        u = r.currentUrl();
        String originStr = u.origin();
        // An opaque origin serialised as "null" never counts as same-origin, even against a URL
        // whose origin text is also "null".
        boolean sameOrigin = r.origin != null && !r.origin.equals("null") && originStr.equals(r.origin);
        CompletableFuture<FetchResponse> response;
        // Same-origin requests still tainted basic, data: URLs and navigations all go to
        // schemeFetch with basic tainting; a data: URL then ends there as an unsupported-scheme
        // error, since schemeFetch only sends HTTP(S).
        if ((sameOrigin && r.tainting == FetchRequest.Tainting.BASIC)
                || u.scheme().equals("data")
                || r.mode == FetchRequest.Mode.NAVIGATE) {
            r.tainting = FetchRequest.Tainting.BASIC;
            response = schemeFetch(r);
        } else if (r.mode == FetchRequest.Mode.SAME_ORIGIN) {
            // A same-origin-mode request that reached this branch is cross-origin or no longer
            // basic-tainted.
            response = err(LoadError.BLOCKED, "Cross-origin request refused: the request's mode is same-origin");
        } else if (r.mode == FetchRequest.Mode.NO_CORS) {
            // No-cors requests are refused unless their redirect mode is follow, before anything
            // is sent.
            if (r.redirect != FetchRequest.Redirect.FOLLOW) {
                response = err(LoadError.BLOCKED, "A no-cors request must follow redirects");
            } else {
                // Opaque tainting makes finish type the response OPAQUE and skips the CORS check
                // in httpFetch.
                r.tainting = FetchRequest.Tainting.OPAQUE;
                response = schemeFetch(r);
            }
        } else if (!isHttp(u)) {
            // cors mode over a non-HTTP(S) scheme: a network error
            response = err(LoadError.UNSUPPORTED, "Not an HTTP(S) URL: " + u.scheme());
        } else {
            // From here the request is CORS-tainted, so httpFetch runs Cors.check on the response
            // and appendOrigin always sends an Origin header.
            r.tainting = FetchRequest.Tainting.CORS;
            // A preflight is needed when one is forced, or when an unsafe request uses a
            // non-safelisted method or carries unsafe header names; e.g. an unsafe PUT is
            // preflighted, while a GET with only safelisted headers is not.
            boolean preflight = r.useCorsPreflight
                    || r.unsafeRequest && (!Cors.safelistedMethod(r.method) || !Cors.unsafeNames(r.headers).isEmpty());
            // httpFetch still consults the preflight cache and sends an OPTIONS request only when
            // the cached entries do not cover the method and header names.
            response = httpFetch(r, preflight);
            // an error after a preflight clears the cached preflight entries
            if (preflight) response = response.thenApply(res -> {
                // Any error ends the cached coverage for this partition, origin and URL, including
                // a plain network failure of the actual request after a successful preflight.
                if (res.isError()) preflights.clear(partitionKey(r), Cors.requestOrigin(r), r.currentUrl().href());
                return res;
            });
        }

        // Redirect hops call back in with recursive set, so finish runs once, on the outermost
        // call, against the last response of the chain.
        if (recursive) return response;
        return response.thenCompose(res -> finish(r, res));
    }

    /**
     * Turns the network response into the caller's response: the type from
     * the request's tainting, the nosniff check, the body size limit and the
     * CORS-exposed header names.
     */
    private CompletableFuture<FetchResponse> finish(FetchRequest r, FetchResponse res) {
        // Error responses are passed through untouched: no typing, nosniff check or body cap.
        if (res.isError()) return done(res);

        // opaque-redirect was typed by httpFetch, everything else by tainting
        FetchResponse.Type t = res.type() == FetchResponse.Type.OPAQUE_REDIRECT ? res.type() : switch (r.tainting) {
            case BASIC -> FetchResponse.Type.BASIC;
            case CORS -> FetchResponse.Type.CORS;
            case OPAQUE -> FetchResponse.Type.OPAQUE;
        };

        Response in = res.internal();
        // nosniff reads the declared Content-Type
        if (blockedByNosniff(r, in)) {
            // The blocked response is closed before the error is returned so its body is not left
            // open.
            in.close();
            return err(LoadError.BLOCKED, "Blocked by X-Content-Type-Options: nosniff: "
                    + r.currentUrl().href() + " is a " + r.destination.name().toLowerCase(Locale.ROOT)
                    + " but its Content-Type is " + in.header("content-type"));
        }
        // HEAD, CONNECT and null-body statuses carry no body; an announced length
        // above the cap fails up front, otherwise the bytes are counted as read
        InputStream body = in.body();
        // The body is closed and replaced by an empty stream; e.g. a 204 or the answer to a HEAD
        // reaches the caller with no bytes whatever the server sent.
        if (r.method.equals("HEAD") || r.method.equals("CONNECT") || NULL_BODY.contains(in.status())) {
            in.close();
            body = InputStream.nullInputStream();
        } else {
            String len = in.header("content-length");
            long cap = settings.maxBodyBytes();
            if (len != null) {
                try {
                    // The declared length is checked against the cap before reading: with a cap of
                    // 10000000 a Content-Length of "20000000" fails immediately, while a value
                    // like "abc" throws NumberFormatException and is left to the counting stream.
                    if (Long.parseLong(len.trim()) > cap) {
                        in.close();
                        return err(LoadError.NETWORK, "Response body of " + len.trim()
                                + " bytes is larger than the limit of " + cap + " bytes (maxBodyBytes)");
                    }
                } catch (NumberFormatException ignored) { /* malformed → fall to the measured-read stop */ }
            }
            // The counting wrapper is applied even when the declared length is within the cap,
            // because the bytes actually sent may exceed what was announced.
            body = new Limited(body, cap);
        }

        // A new Response carries the original status, headers, remote address, version and reason
        // with the possibly replaced body stream.
        Response limited = new Response(in.status(), in.headers(), in.remoteAddress(),
                in.version(), body, in.reason());
        // The cache state and any manual-redirect continuation set further down the pipeline are
        // copied onto the typed response.
        FetchResponse out = new FetchResponse(t, limited, r.urlList, null, null, null)
                .cacheState(res.cacheState())
                .nextManual(res.nextManualOrNull());
        // the CORS-exposed header names, computed once here
        if (t == FetchResponse.Type.CORS) out.exposed(exposedNames(r, in.headers()));
        return done(out);
    }

    /**
     * The CORS-exposed header names from Access-Control-Expose-Headers,
     * lowercased; empty when absent or malformed. A {@code *} exposes every
     * header unless credentials are included.
     */
    private static List<String> exposedNames(FetchRequest r, Map<String, List<String>> headers) {
        // tokenList returns null when the header is absent and the FAILURE sentinel when it is
        // malformed; the sentinel is compared by identity.
        List<String> names = Cors.tokenList(headers, "access-control-expose-headers");
        if (names == null || names == Cors.FAILURE) return List.of();
        List<String> lower = new ArrayList<>();
        for (String n : names) lower.add(n.toLowerCase(Locale.ROOT));
        // with credentials included, "*" is a literal name
        if (r.credentials != FetchRequest.Credentials.INCLUDE && lower.contains("*"))
            return new ArrayList<>(headers.keySet());
        return lower;
    }

    /**
     * X-Content-Type-Options: nosniff on a script-like or style response
     * whose Content-Type is not a JavaScript MIME type / text/css blocks it.
     */
    private static boolean blockedByNosniff(FetchRequest r, Response in) {
        List<String> xcto = in.headers().get("x-content-type-options");
        if (xcto == null || xcto.isEmpty()) return false;
        // Only the first comma-separated token of the joined values counts: "nosniff, foo"
        // triggers the check, "foo, nosniff" does not.
        String first = String.join(",", xcto).split(",", 2)[0].strip();
        if (!first.equalsIgnoreCase("nosniff")) return false;
        // The MIME type comes from Mime.extract over the raw Content-Type values; a missing or
        // unusable type yields null.
        String mime = Mime.extract(in.headers().get("content-type"));
        boolean script = r.destination == FetchRequest.Destination.SCRIPT
                || r.destination == FetchRequest.Destination.WORKER
                || r.destination == FetchRequest.Destination.SHAREDWORKER;
        // A null MIME type is never in the JavaScript set, so a script-like response without a
        // Content-Type is blocked.
        if (script) return !(mime != null && Mime.JAVASCRIPT.contains(mime)); // block unless JS
        if (r.destination == FetchRequest.Destination.STYLE)
            return !"text/css".equals(mime);                                  // block unless css
        return false; // non-script/style: never blocked
    }

    private boolean badPort(Url u) { return BadPorts.blocked(u, settings); }

    /**
     * An http/ws URL whose domain host has an HSTS policy becomes https/wss;
     * IP literals and localhost names are never upgraded.
     */
    private Url hstsUpgraded(Url u) {
        // Only http and ws are candidates; https and wss are already secure and any other scheme
        // is left alone.
        boolean plain = u.scheme().equals("http");
        // Every early return hands back the very same Url instance, which mainFetch relies on to
        // detect whether an upgrade happened.
        if (hsts == null || !(plain || u.scheme().equals("ws"))
                || u.host() == null || !isDomain(u.host())
                || localhostName(u.host())) return u;
        if (!hsts.shouldUpgrade(u.host())) return u;
        // an explicit 443 becomes the default port; path, query and fragment are carried whole
        return new Url(plain ? "https" : "wss", u.username(), u.password(), u.host(),
                u.port() == 443 ? -1 : u.port(), u.path(), u.opaquePath(), u.query(), u.fragment());
    }

    /**
     * The WebSocket target to connect to: bad ports and mixed content refuse
     * the handshake as a clean error before connect, and HSTS upgrades ws to
     * wss.
     */
    public Url webSocketTarget(Url ws) throws java.io.IOException {
        // Wraps the URL in a request built from it alone, so the mixed-content check runs without
        // any caller context beyond what FetchRequest sets itself.
        return webSocketTarget(new FetchRequest(ws));
    }

    /** The context-carrying form: the mixed-content check reads the request's origin. */
    public Url webSocketTarget(FetchRequest r) throws java.io.IOException {
        Url ws = r.currentUrl();
        // Unlike fetch, refusals here are thrown as IOException; the bad-port check applies to ws
        // and wss URLs directly, without the http-only filter used in mainFetch.
        if (badPort(ws)) throw new java.io.IOException(
                "Port " + ws.port() + " is blocked (Fetch 2.9 bad port list)");
        if (MixedContent.blocked(r)) throw new java.io.IOException(
                "Blocked as mixed content: " + ws.href() + " requested from the secure origin " + r.origin);
        // The HSTS upgrade runs last, so the bad-port and mixed-content checks see the URL as
        // given.
        return hstsUpgraded(ws);
    }

    /** The Cookie header for the handshake's GET, or null without a jar. */
    public String webSocketCookies(FetchRequest r, Url target) {
        // The flag is false because a handshake is never a top-level document navigation; the
        // method passed to the jar is always GET.
        return jar == null ? null
                : jar.cookieHeader(target, siteForCookies(r), cookiePartition(r), false, "GET");
    }

    /** Stores the handshake response's Set-Cookie headers. */
    public void storeWebSocketCookies(FetchRequest r, Url target, List<String> setCookies) {
        // Without a jar or without Set-Cookie headers nothing is stored.
        if (jar == null || setCookies == null) return;
        Url site = siteForCookies(r);
        // Each Set-Cookie value is stored against the handshake target, judged from the same site
        // and partition used when the Cookie header was built.
        for (String c : setCookies) jar.setCookie(target, site, cookiePartition(r), c);
    }

    /** The address space the connection is checked against, or null when no check applies. */
    public AddressSpace webSocketReach(FetchRequest r) { return reachOf(r); }

    // -- HTTP auth for WebSocket handshakes

    /** The Authorization header for a target whose Basic login is already
     *  known this session, or null. */
    public String webSocketKnownLogin(FetchRequest r, Url target) {
        // Only a Basic login remembered for this partition, origin and path is used; the result is
        // a ready Authorization value or null.
        NetHandler.AuthCredentials c = logins.basicFor(cookiePartition(r), target.origin(), target.pathname());
        return c == null ? null : HttpAuth.basic(c);
    }

    /** Answers a handshake's 401: credentials in the URL or remembered for
     *  the realm are used, otherwise the handler is asked; null when there
     *  is no supported challenge or no answer. */
    public java.util.concurrent.CompletableFuture<String> webSocketLogin(
            FetchRequest r, Url target, List<String> wwwAuthenticate) {
        // HttpAuth.choose picks a supported challenge from the WWW-Authenticate values; with none
        // supported the future completes with null at once.
        HttpAuth.Challenge c = HttpAuth.choose(wwwAuthenticate);
        if (c == null) return java.util.concurrent.CompletableFuture.completedFuture(null);
        LoginCache.Key key = new LoginCache.Key(
                cookiePartition(r), target.origin(), c.realm(), c.scheme());
        // credentials carried in the ws URL are used as-is
        NetHandler.AuthCredentials inUrl = target.username().isEmpty() && target.password().isEmpty()
                ? null : new NetHandler.AuthCredentials(target.username(), target.password());
        // Credentials written in the ws URL take precedence over a remembered login; either way no
        // handler question is asked, and answerHandshake remembers them for the realm.
        NetHandler.AuthCredentials known = inUrl != null ? inUrl : logins.get(key);
        if (known != null) return java.util.concurrent.CompletableFuture.completedFuture(
                answerHandshake(target, c, key, known));
        // The challenge is marked cross-origin when the top-level site differs from the site of
        // the handshake target.
        String top = topLevelSite(r);
        NetHandler.AuthChallenge q = NetHandler.AuthChallenge.builder().viewId(r.viewId).topLevelSite(top)
                .url(target.href()).scheme(c.scheme()).realm(c.realm())
                .previousFailed(false)
                .crossOrigin(!top.equals(PartitionKey.site(target.href()))).build();
        // A refused or failing handler question yields null, which produces no Authorization
        // value.
        return ask(() -> handler.authenticate(q), (NetHandler.AuthCredentials) null)
                .thenApply(login -> login == null ? null : answerHandshake(target, c, key, login));
    }

    /** Remembers the login for the realm and builds the Authorization value
     *  for the handshake's GET, the same way the retry path does. */
    private String answerHandshake(Url target, HttpAuth.Challenge c, LoginCache.Key key,
                                   NetHandler.AuthCredentials login) {
        // The path passed to respond includes the query, e.g. /chat?room=1, while the login is
        // remembered under the pathname /chat alone.
        String path = target.query() == null ? target.pathname() : target.pathname() + "?" + target.query();
        logins.put(key, login, target.pathname());
        // A fresh random nonce in hexadecimal is passed on each answer.
        return HttpAuth.respond(c, login, "GET", path,
                Long.toHexString(ThreadLocalRandom.current().nextLong()));
    }

    /** Records the handshake response's Strict-Transport-Security. */
    public void noteWebSocketAnswer(Url url, List<String> strictTransportSecurity) {
        // Without an HSTS store the header is ignored.
        if (hsts != null) hsts.noteResponse(url, strictTransportSecurity);
    }

    private static boolean isDomain(String host) {
        // A bracketed IPv6 host or any literal AddressSpace.literal recognises is not a domain and
        // so never gets an HSTS upgrade.
        return !host.startsWith("[") && AddressSpace.literal(host) == null;
    }

    /** "localhost" and its subdomains, ignoring a trailing dot. */
    private static boolean localhostName(String host) {
        // A single trailing dot is stripped first: "foo.localhost." matches, while "notlocalhost"
        // does not, because the suffix test requires the dot before "localhost".
        String h = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        return h.equals("localhost") || h.endsWith(".localhost");
    }

    /** determine-request-referrer: the explicit referrer, else the client's
     * URL (none for an opaque "null" origin), then trimmed by the policy. */
    private void determineReferrer(FetchRequest r) {
        // The explicit referrer wins; otherwise the client URL is the source.
        Url source = r.referrer != null ? r.referrer : r.clientUrl;
        // A client with an opaque "null" origin contributes no referrer unless one was set
        // explicitly.
        if (source == null || (r.referrer == null && "null".equals(r.origin))) source = null;
        // ReferrerPolicy.determine trims the source for the current URL under the policy; a null
        // result means no Referer is sent.
        Url ref = source == null ? null : ReferrerPolicy.determine(r.referrerPolicy, source, r.currentUrl());
        // Both fields are overwritten, so a request that starts with a referrer may end with
        // noReferrer set and a null referrer.
        r.noReferrer = ref == null;
        r.referrer = ref;
    }

    /** scheme-fetch: only HTTP(S) goes to the network; any other scheme is unsupported here. */
    private CompletableFuture<FetchResponse> schemeFetch(FetchRequest r) {
        // Every non-HTTP(S) scheme, data: included, stops here with UNSUPPORTED.
        Url u = r.currentUrl();
        if (isHttp(u)) return httpFetch(r, /* makeCorsPreflight */ false);
        return err(LoadError.UNSUPPORTED, "Unsupported scheme: " + u.scheme() + " (the profile serves it, not the network)");
    }

    private static boolean isHttp(Url u) {
        return u.scheme().equals("http") || u.scheme().equals("https");
    }

    /**
     * The BASIC type here is provisional: finish retypes it from the request's tainting.
     */
    private static FetchResponse raw(FetchRequest r, Response res) {
        return new FetchResponse(FetchResponse.Type.BASIC, res, r.urlList, null, null, null);
    }

    /** HTTP-fetch: preflight, network or cache, then the CORS check and
     * redirect handling. */
    private CompletableFuture<FetchResponse> httpFetch(FetchRequest r, boolean makeCorsPreflight) {
        // The preflight stage completes with null when no preflight is needed or when it passed,
        // and with an error response when it failed.
        CompletableFuture<FetchResponse> pre = makeCorsPreflight && preflightNeeded(r)
                ? corsPreflight(r) : done(null);
        return pre.thenCompose(pf -> {
            // A failed preflight short-circuits: the actual request is never sent and the
            // preflight's error becomes the result.
            if (pf != null) return done(pf);
            return networkOrCache(r, null);
        }).thenCompose(res -> {
            // The CORS check runs only on successful responses of CORS-tainted requests and reads
            // the raw response headers.
            if (!res.isError() && r.tainting == FetchRequest.Tainting.CORS
                    && !Cors.check(r, res.internal().headers())) {
                // a failed CORS check replaces the response entirely, so no
                // later step may treat it as a redirect
                res.close();
                return err(LoadError.BLOCKED, "CORS check failed for " + r.currentUrl().href()
                        + " from the origin " + Cors.requestOrigin(r)
                        + ": Access-Control-Allow-Origin is " + describeAllowOrigin(res.internal().headers()));
            }
            // Redirect handling runs after the CORS check, so a redirect that fails CORS is
            // reported as blocked, not followed.
            if (!res.isError() && isRedirectStatus(res.internal().status())) {
                switch (r.redirect) {
                    // In error mode the redirect response is closed and the fetch fails.
                    case ERROR: res.close(); return err(LoadError.BLOCKED, "Redirect refused: the request's redirect mode is error");
                    case MANUAL:
                        // a navigation gets the redirect through nextManual;
                        // everything else gets an opaque-redirect response
                        if (r.isNavigation()) return done(res.nextManual(() -> redirectFetch(r, res, false)));
                        // Non-navigation manual redirects become opaque-redirect responses tagged
                        // with the current URL list; finish keeps that type.
                        return done(res.withType(FetchResponse.Type.OPAQUE_REDIRECT, r.urlList));
                    // Follow mode: redirectFetch re-enters mainFetch as a recursive call and the
                    // final hop's response comes back here.
                    default: return redirectFetch(r, res, true);
                }
            }
            return done(res);
        });
    }

    /** Access-Control-Allow-Origin as sent, or "missing", for error messages. */
    private static String describeAllowOrigin(Map<String, List<String>> headers) {
        // A missing header and one present with no values are both reported as "missing".
        List<String> v = headers.get("access-control-allow-origin");
        return v == null || v.isEmpty() ? "missing" : "\"" + String.join(", ", v) + "\"";
    }

    /** The preflight cache partition: the site of the top-level document ({@link #topLevel}). */
    private String partitionKey(FetchRequest r) { return Sites.site(topLevel(r)); }

    /** Whether a preflight must be sent: the method or an unsafe header name
     *  is not covered by the preflight cache. */
    private boolean preflightNeeded(FetchRequest r) {
        // The cache is queried under the same partition, origin, URL and credentials flag that
        // preflightResult stores under.
        String key = partitionKey(r);
        String origin = Cors.requestOrigin(r);
        String url = r.currentUrl().href();
        boolean include = r.credentials == FetchRequest.Credentials.INCLUDE;
        // The method forces a preflight only when it has no unexpired cached match and is either
        // non-safelisted or the preflight is forced; a cached-miss GET that is not forced still
        // passes this step.
        long now = clock.getAsLong();
        // method first, headers after
        if (!preflights.methodMatch(key, origin, url, include, r.method, now)
                && (!Cors.safelistedMethod(r.method) || r.useCorsPreflight)) return true;
        // Every unsafe header name must have its own unexpired cached match; one uncovered name is
        // enough to send a preflight.
        for (String name : Cors.unsafeNames(r.headers))
            if (!preflights.headerMatch(key, origin, url, include, name, now)) return true;
        return false;
    }

    /**
     * CORS-preflight fetch: one OPTIONS carrying the request's context and
     * the Access-Control-Request-* headers. Completes with null when the
     * preflight passed (its answer cached), otherwise with the error response.
     */
    private CompletableFuture<FetchResponse> corsPreflight(FetchRequest r) {
        // The preflight is built from the first URL and then given the whole URL list, so it is
        // sent to the current URL with the same hop history.
        FetchRequest p = new FetchRequest(r.urlList.get(0));
        p.urlList.clear();
        p.urlList.addAll(r.urlList);
        // Only the listed context fields are copied; the request's own headers and body are not,
        // so the OPTIONS carries just the headers set below plus the defaults added by
        // networkOrCache.
        p.method = "OPTIONS";
        p.initiator = r.initiator;
        p.destination = r.destination;
        p.origin = r.origin;
        p.clientUrl = r.clientUrl;
        p.topLevelUrl = r.topLevelUrl;
        p.clientSpace = r.clientSpace;
        p.noReferrer = r.noReferrer;
        p.referrer = r.referrer;
        p.referrerPolicy = r.referrerPolicy;
        // Mode and tainting are fixed to CORS, so appendOrigin always puts an Origin header on the
        // preflight.
        p.mode = FetchRequest.Mode.CORS;
        p.tainting = FetchRequest.Tainting.CORS;
        p.header("Accept", "*/*");
        // The header carries the actual request method, e.g. PUT.
        p.header("Access-Control-Request-Method", r.method);
        // no unsafe headers: the request-headers header is omitted
        List<String> unsafe = Cors.unsafeNames(r.headers);
        // Unsafe names are joined with commas, e.g. "x-foo,x-bar".
        if (!unsafe.isEmpty()) p.header("Access-Control-Request-Headers", String.join(",", unsafe));

        // The preflight goes straight to networkOrCache, bypassing httpFetch, so its redirects are
        // not followed and its CORS check happens in preflightResult instead.
        return networkOrCache(p, null).thenApply(res -> {
            if (res.isError()) return res;
            Response in = res.internal();
            try {
                // A null result means the preflight passed, which httpFetch reads as "send the
                // actual request".
                return preflightResult(r, in);
            } finally {
                // The preflight response is always closed, whether it passed, failed or threw.
                res.close();
            }
        });
    }

    /**
     * Judge a preflight response and, on success, cache the answer and return
     * null; otherwise return the preflight error value.
     */
    private FetchResponse preflightResult(FetchRequest r, Response in) {
        Map<String, List<String>> h = in.headers();
        boolean include = r.credentials == FetchRequest.Credentials.INCLUDE;

        // The preflight must pass the CORS check and have a 2xx status; e.g. a 204 with a matching
        // Access-Control-Allow-Origin continues, a 403 fails.
        if (!Cors.check(r, h) || in.status() < 200 || in.status() > 299)
            return FetchResponse.error(LoadError.BLOCKED, "CORS preflight to " + r.currentUrl().href()
                    + " failed: status " + in.status() + ", Access-Control-Allow-Origin is "
                    + describeAllowOrigin(h), null);

        // a malformed list fails; an absent one counts as empty
        List<String> methods = Cors.tokenList(h, "access-control-allow-methods");
        List<String> headerNames = Cors.tokenList(h, "access-control-allow-headers");
        // The FAILURE sentinel is compared by identity; either list being malformed fails the
        // whole preflight.
        if (methods == Cors.FAILURE || headerNames == Cors.FAILURE)
            return FetchResponse.error(LoadError.BLOCKED, "CORS preflight: malformed Access-Control-Allow-Methods or -Headers", null);
        // A forced preflight with no Access-Control-Allow-Methods treats the request's own method
        // as allowed, so that method is also cached below.
        if (methods == null && r.useCorsPreflight) methods = List.of(r.method); // forced preflight without ACAM
        if (methods == null) methods = List.of();
        if (headerNames == null) headerNames = List.of();
        // The method passes when listed, when safelisted, or when "*" is listed and credentials
        // are not included; e.g. DELETE against "*" passes in omit mode but fails in include mode.
        if (!methods.contains(r.method) && !Cors.safelistedMethod(r.method)
                && (include || !methods.contains("*")))
            return FetchResponse.error(LoadError.BLOCKED, "CORS preflight: method " + r.method
                    + " is not allowed by Access-Control-Allow-Methods", null);
        // names a wildcard cannot cover must be listed explicitly
        for (String name : r.headers.keySet())
            if (Cors.nonWildcard(name) && headerNames.stream().noneMatch(n -> n.equalsIgnoreCase(name)))
                return FetchResponse.error(LoadError.BLOCKED, "CORS preflight: header " + name
                        + " must be named by Access-Control-Allow-Headers (a * does not cover it)", null);
        // Each unsafe name must be listed, compared case-insensitively, unless "*" is listed and
        // credentials are not included.
        for (String unsafe : Cors.unsafeNames(r.headers)) {
            boolean named = headerNames.stream().anyMatch(n -> n.equalsIgnoreCase(unsafe));
            if (!named && (include || !headerNames.contains("*")))
                return FetchResponse.error(LoadError.BLOCKED, "CORS preflight: header " + unsafe
                        + " is not allowed by Access-Control-Allow-Headers", null);
        }

        // success: cache the coverage
        long maxAge = Cors.maxAge(h);
        // Cors.maxAge returning a negative value means the header was absent or unusable.
        if (maxAge < 0) maxAge = 5; // no Access-Control-Max-Age: 5 seconds
        // The age is capped: an Access-Control-Max-Age of 86400 is cached for 7200, an absent one
        // for 5.
        maxAge = Math.min(maxAge, MAX_PREFLIGHT_AGE);
        String key = partitionKey(r);
        String origin = Cors.requestOrigin(r);
        String url = r.currentUrl().href();
        long now = clock.getAsLong();
        // Every listed method and header name is cached, "*" entries included, under the same key
        // preflightNeeded later matches against.
        for (String m : methods) preflights.putMethod(key, origin, url, include, maxAge, m, now);
        for (String n : headerNames) preflights.putHeader(key, origin, url, include, maxAge, n, now);
        return null;
    }

    // -- HTTP-redirect-fetch -------------------------------------------------

    private static boolean isRedirectStatus(int s) {
        // 300, 304 and 305 are not treated as redirects and go back to the caller as ordinary
        // responses.
        return s == 301 || s == 302 || s == 303 || s == 307 || s == 308;
    }

    /**
     * HTTP-redirect-fetch: parse the Location (latin-1 → UTF-8); carry the
     * current fragment onto a fragmentless target; only HTTP(S) targets
     * continue; fail after {@link #MAX_REDIRECTS}; a streamed body cannot be
     * sent again; 301/302 turn POST into GET and 303 turns anything but
     * GET/HEAD into GET; then apply the referrer policy of the response and
     * run main fetch again.
     */
    private CompletableFuture<FetchResponse> redirectFetch(FetchRequest r, FetchResponse res, boolean recursive) {
        // The response stays open until this method closes it or returns it.
        Response in = res.internal();
        List<String> locs = in.headers().get("location");
        // A redirect status without a Location is returned as is, and the caller gets the 3xx
        // response itself.
        if (locs == null || locs.isEmpty()) return done(res);

        Url cur = r.currentUrl();
        // More than one Location value is treated as invalid; a single value is re-decoded as
        // UTF-8 and resolved against the current URL.
        Url loc = locs.size() > 1 ? null : Url.parse(utf8(locs.get(0)), cur);
        if (loc == null) {
            res.close();
            return err(LoadError.NETWORK, "Redirect to an invalid Location: " + locs);
        }
        // The current fragment carries over: from /a#top, a Location of /b becomes /b#top, while a
        // Location of /b#x keeps #x.
        if (loc.fragment() == null && cur.fragment() != null) loc = withFragment(loc, cur.fragment());
        if (!isHttp(loc)) {
            res.close();
            return err(LoadError.NETWORK, "Redirect to a non-HTTP URL: " + loc.href());
        }
        // The counter is compared before it is incremented, so once it has reached MAX_REDIRECTS
        // the next redirect fails instead of being followed.
        if (r.redirectCount == MAX_REDIRECTS) {
            res.close();
            return err(LoadError.TOO_MANY_REDIRECTS, "Too many redirects (limit " + MAX_REDIRECTS + ")");
        }
        r.redirectCount++;

        // URL credentials are refused on a cross-origin hop in cors mode and
        // on any hop of a CORS-tainted request
        boolean credsInUrl = !loc.username().isEmpty() || !loc.password().isEmpty();
        boolean sameAsClient = r.origin != null && !r.origin.equals("null") && loc.origin().equals(r.origin);
        // A cross-origin hop with URL credentials is refused in cors mode; once the request is
        // CORS-tainted, any hop with URL credentials is refused, same-origin or not.
        if ((r.mode == FetchRequest.Mode.CORS && credsInUrl && !sameAsClient)
                || (r.tainting == FetchRequest.Tainting.CORS && credsInUrl)) {
            res.close();
            return err(LoadError.BLOCKED, "Redirect to a URL with credentials is refused for a CORS request");
        }

        // a streamed body cannot be sent again; only a 303 may go on with one
        int st = in.status();
        // A 303 is exempt because it either rewrites the method to GET and drops the body, or the
        // method is already GET or HEAD.
        if (st != 303 && r.body != null && !r.body.reopenable()) {
            res.close();
            return err(LoadError.NETWORK, "A redirect asked to send a streamed request body again");
        }

        // method rewrites to GET on 301/302-from-POST and on 303 (except from
        // GET/HEAD); the rewrite clears the body and the body-describing headers
        if (((st == 301 || st == 302) && r.method.equals("POST"))
                || (st == 303 && !r.method.equals("GET") && !r.method.equals("HEAD"))) {
            // For example a POST answered with 302 continues as GET with no body and without
            // Content-Type; a PUT answered with 302 keeps its method and body.
            r.method = "GET";
            r.body = null;
            for (String n : new String[]{"Content-Encoding", "Content-Language", "Content-Location", "Content-Type"})
                r.headers.remove(n);
        }

        // cross-origin hops shed Authorization; same-origin hops keep theirs
        if (!ReferrerPolicy.sameOrigin(cur, loc)) r.headers.remove("Authorization");

        // The target joins the URL list, which later responses report as their URL history.
        r.urlList.add(loc);
        r.authorization = null;     // the next hop's challenge is answered anew
        r.sentLogin = null;
        // a Referrer-Policy header on the redirect response updates the policy
        ReferrerPolicy p = ReferrerPolicy.parseHeader(in.headers());
        // Only a policy actually present in the redirect response replaces the current one; an
        // absent header keeps it.
        if (p != ReferrerPolicy.EMPTY) r.referrerPolicy = p;

        // The redirect response is closed before the next hop, so recursive calls never hold more
        // than one hop's connection.
        res.close();
        // The next hop runs the whole main fetch again: mixed content, bad port, referrer, HSTS
        // and tainting are re-evaluated for the new URL.
        return mainFetch(r, recursive);
    }

    /** Location bytes arriving as latin-1-decoded text → UTF-8;
     *  genuine non-latin-1 passes through untouched. */
    private static String utf8(String s) {
        // Any character above 0xFF proves the text is not latin-1-decoded bytes, so it is returned
        // unchanged.
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) > 0xFF) return s;
        // Otherwise the characters are turned back into their bytes and decoded as UTF-8; e.g. the
        // two characters 0xC3 0xA9 become "é". Byte sequences that are not valid UTF-8 come out as
        // replacement characters.
        return new String(s.getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8);
    }

    /** A copy of the URL with the given fragment. */
    private static Url withFragment(Url u, String fragment) {
        // All other components are kept; a null fragment removes any fragment, which key relies
        // on.
        return new Url(u.scheme(), u.username(), u.password(), u.host(), u.port(),
                u.path(), u.opaquePath(), u.query(), fragment);
    }

    // -- default headers -----------------------------------------------------

    /** AVIF is advertised only when a decoder supports it. */
    private static String avif() {
        // The empty string leaves the Accept lists below without an AVIF entry.
        return ImageDecoders.supports("image/avif") ? "image/avif," : "";
    }

    private void defaultHeaders(FetchRequest r, Map<String, List<String>> h) {
        // Each default is added only when the request carries no Accept of its own, so a caller's
        // value always wins; the map is case-insensitive, so "accept" counts too.
        if (!h.containsKey("Accept")) h.put("Accept", List.of(switch (r.destination) {
            case DOCUMENT -> "text/html,application/xhtml+xml,application/xml;q=0.9,"
                    + avif() + "image/webp,image/apng,*/*;q=0.8";
            case STYLE -> "text/css,*/*;q=0.1";
            case IMAGE -> avif() + "image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8";
            default -> "*/*";
        }));
        // The Accept-Language built once in the constructor is used unless the request set its
        // own.
        if (!h.containsKey("Accept-Language")) h.put("Accept-Language", List.of(acceptLanguage));
        // Upgrade-Insecure-Requests on document navigations to potentially trustworthy URLs
        if (r.isNavigation() && r.destination == FetchRequest.Destination.DOCUMENT
                && MixedContent.potentiallyTrustworthy(r.currentUrl()))
            h.putIfAbsent("Upgrade-Insecure-Requests", List.of("1"));
    }

    // -- http-network-or-cache-fetch -----------------------------------------

    /**
     * Build the wire request (length, Referer, Origin, default headers, fetch
     * metadata, cache directives, cookies, authorization), consult the
     * {@link HttpCache}, send, and retry when an auth challenge was answered;
     * {@link #afterNetwork} finishes the network leg.
     */
    private CompletableFuture<FetchResponse> networkOrCache(FetchRequest r, CacheMode forced) {
        // Credentials go out in include mode, or in same-origin mode only while the request is
        // basic-tainted; a same-origin-mode CORS request sends no cookies and no Authorization.
        Url url = r.currentUrl();
        boolean includeCredentials = r.credentials == FetchRequest.Credentials.INCLUDE
                || (r.credentials == FetchRequest.Credentials.SAME_ORIGIN && r.tainting == FetchRequest.Tainting.BASIC);

        // The request's headers are copied into a case-insensitive map with fresh lists, so the
        // header additions below never alter r.headers and every containsKey ignores case.
        Map<String, List<String>> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        r.headers.forEach((k, v) -> h.put(k, new ArrayList<>(v)));

        // A forced mode overrides the request's own; afterNetwork forces RELOAD when a 304 cannot
        // be matched to a stored entry.
        CacheMode mode = forced != null ? forced : r.cache;
        // A body of known length sets Content-Length, e.g. a 12-byte body gives "12"; a POST or
        // PUT with no body gets "0".
        if (r.body != null && r.body.length() >= 0) h.put("Content-Length", List.of(Long.toString(r.body.length())));
        else if (r.method.equals("POST") || r.method.equals("PUT")) h.put("Content-Length", List.of("0"));
        if (r.referrer != null) h.put("Referer", List.of(r.referrer.href()));
        appendOrigin(r, h);
        defaultHeaders(r, h);
        // Headers are layered in order: the request's own, then Content-Length, Referer, Origin,
        // the defaults and fetch metadata.
        FetchMetadata.append(r, h);

        // conditional requests from the caller bypass the cache
        if (mode == CacheMode.DEFAULT && (h.containsKey("If-Modified-Since") || h.containsKey("If-None-Match")
                || h.containsKey("If-Unmodified-Since") || h.containsKey("If-Match")
                || h.containsKey("If-Range"))) mode = CacheMode.NO_STORE;
        // no-cache mode asks for revalidation with max-age=0 unless the caller set Cache-Control.
        if (mode == CacheMode.NO_CACHE && !h.containsKey("Cache-Control"))
            h.put("Cache-Control", List.of("max-age=0"));
        // Both modes bypass the cache on the way out; the request also tells intermediaries not to
        // answer from their caches.
        if (mode == CacheMode.NO_STORE || mode == CacheMode.RELOAD) {
            h.putIfAbsent("Pragma", List.of("no-cache"));
            h.putIfAbsent("Cache-Control", List.of("no-cache"));
        }

        // cookies, keyed by the site the request is made on behalf of
        Url site = siteForCookies(r);
        // The jar is told whether this is a top-level document navigation, along with the method,
        // when building the Cookie header.
        if (includeCredentials && jar != null) {
            String cookie = jar.cookieHeader(url, site, cookiePartition(r),
                    r.isNavigation() && r.destination == FetchRequest.Destination.DOCUMENT, r.method);
            if (cookie != null) h.put("Cookie", List.of(cookie));
        }

        // Authorization is added only for credentialed requests, after the cookies.
        if (includeCredentials) addAuthorization(r, h, url);

        String partition = partition(r);
        // plain is the request without validators; it is the key for lookup, store, invalidate and
        // update304, while the conditional variant goes only on the wire.
        Request plain = new Request(r.method, url, h, r.body);

        // without a cache nothing is looked up or stored
        if (cache == null) mode = CacheMode.NO_STORE;
        // With no cache the mode was forced to NO_STORE just above, so nothing below touches the
        // cache.
        boolean revalidating = false;
        Request toSend = plain;
        // NO_STORE and RELOAD skip the lookup entirely; any other mode may be answered from the
        // cache.
        if (mode != CacheMode.NO_STORE && mode != CacheMode.RELOAD) {
            HttpCache.Lookup l = cache.lookup(plain, partition, mode);
            switch (l.kind()) {
                case FRESH:
                    // A fresh entry answers without touching the network, marked as served
                    // locally.
                    return done(raw(r, l.response()).cacheState("local"));
                case UNSATISFIABLE:
                    // UNSATISFIABLE ends the fetch as a network error without sending.
                    return err(LoadError.NETWORK, "Nothing stored for " + url.href()
                            + " (cache mode only-if-cached)");
                case STALE:
                    revalidating = true;
                    Map<String, List<String>> hv = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    hv.putAll(h);
                    // The cache's validators are laid over the wire headers, so they replace any
                    // same-named header already there.
                    hv.putAll(l.conditionalHeaders());
                    toSend = new Request(r.method, url, hv, r.body);
                    break;
                default:
                    // A miss in only-if-cached mode is an error; in any other mode a miss simply
                    // goes to the network.
                    if (mode == CacheMode.ONLY_IF_CACHED) return err(LoadError.NETWORK,
                            "Nothing stored for " + url.href() + " (cache mode only-if-cached)");
            }
        }
        // Effectively final copies for the lambdas; the request time is read before sending so the
        // cache can judge freshness from when the request left.
        final boolean reval = revalidating;
        final CacheMode storeMode = mode;
        final long requestTime = clock.getAsLong();

        // the proxy login this request goes out with, so a 407 can tell whether it failed
        ProxyLogin.Login sentProxy = proxyLogin.current();
        CompletableFuture<Response> sent;
        try {
            // The request carries the preflight partition key down to the transport.
            sent = sendTrusting(r, toSend.withPartition(partitionKey(r)));
        } catch (RuntimeException e) {
            // a refused fetch is a result, not a throw
            return done(fromThrowable(e));
        }

        // handle sees both outcomes: a send failure becomes an error response, a response goes to
        // the retry decision; thenCompose flattens the nested future.
        return sent.handle((resp, t) -> {
            if (t != null) return CompletableFuture.<FetchResponse>completedFuture(fromThrowable(t));
            // A retry rebuilds everything from the start of this method, now with r.authorization
            // set by retryWith or a new proxy login, and the forced mode is dropped.
            return answered(r, resp, includeCredentials, sentProxy).thenCompose(retry ->
                    retry ? networkOrCache(r, null)
                            : afterNetwork(r, resp, plain, url, site, includeCredentials,
                                partition, requestTime, reval, storeMode));
        }).thenCompose(f -> f);
    }

    /** The document-space key: the URL without its fragment. */
    private static String key(Url u) { return withFragment(u, null).href(); }

    /** Records the address space a navigation or worker (not a redirect) was served from. */
    private void noteDocumentSpace(FetchRequest r, Response resp) {
        // Only navigations and worker scripts count as documents whose address space later
        // requests inherit.
        boolean client = r.isNavigation()
                || r.destination == FetchRequest.Destination.WORKER
                || r.destination == FetchRequest.Destination.SHAREDWORKER;
        // Redirect responses and responses without a remote address leave the map unchanged.
        if (!client || isRedirectStatus(resp.status()) || resp.remoteAddress() == null) return;
        synchronized (documentSpaces) {
            // The space is keyed by the URL without its fragment, so /doc#a and /doc#b share one
            // entry.
            documentSpaces.put(key(r.currentUrl()), AddressSpace.of(resp.remoteAddress()));
        }
    }

    /**
     * The address space the request's target is checked against, or
     * {@code null} when no check applies: navigations, requests without a
     * client, same-origin requests from a potentially trustworthy origin, and
     * loopback clients. The client's space is the request's own, else the one
     * recorded for its document, else the space of its host, else public.
     */
    private AddressSpace reachOf(FetchRequest r) {
        // Navigations and requests with no client URL are never checked.
        if (r.isNavigation() || r.clientUrl == null) return null;
        Url cur = r.currentUrl();
        // A same-origin request from a potentially trustworthy origin skips the check.
        if (r.origin != null && r.origin.equals(cur.origin())
                && MixedContent.potentiallyTrustworthyOrigin(r.origin)) return null;
        // The request's own client space wins; after that the space recorded when the client
        // document was served is used.
        AddressSpace c = r.clientSpace;
        if (c == null) {
            synchronized (documentSpaces) { c = documentSpaces.get(key(r.clientUrl)); }
        }
        if (c == null && isHttp(r.clientUrl) && r.clientUrl.host() != null) {
            // A host named localhost or ending in .localhost is loopback; any other host
            // contributes only the space of its literal form, if it has one.
            String h = r.clientUrl.host();
            // a localhost name counts as loopback, otherwise the host's literal space
            c = h.equals("localhost") || h.endsWith(".localhost")
                    ? AddressSpace.LOOPBACK : AddressSpace.ofLiteral(h);
        }
        // A client whose space is still unknown counts as public.
        if (c == null) c = AddressSpace.PUBLIC; // not yet observed
        // Loopback clients are never checked, so null is returned for them as for the other exempt
        // cases.
        return c == AddressSpace.LOOPBACK ? null : c;
    }

    /** Asks the handler whether the client may reach a less public address;
     *  no answer is no. */
    private CompletableFuture<Boolean> permitted(FetchRequest r, AddressSpace reach, Url target,
                                                 java.net.InetAddress address) {
        // A request without a client URL is reported with an empty client string.
        String client = r.clientUrl == null ? "" : r.clientUrl.href();
        NetHandler.LocalNetworkRequest q = NetHandler.LocalNetworkRequest.builder()
                .viewId(r.viewId)
                .topLevelSite(topLevelSite(r))
                .clientUrl(client).clientSpace(reach)
                .target(target.href()).targetSpace(AddressSpace.of(address)).build();
        // A handler that does not answer, throws or fails counts as refusing.
        return ask(() -> handler.allowLocalNetwork(q), false);
    }

    /** Asks a handler question: a throw, a null future, a failed future or
     *  a null answer all yield {@code otherwise}. */
    private static <T> CompletableFuture<T> ask(Supplier<CompletableFuture<T>> question, T otherwise) {
        // Covers a handler that throws, returns no future, fails its future or answers null: each
        // yields the fallback, so no handler fault reaches the fetch as an exception.
        try {
            CompletableFuture<T> f = question.get();
            if (f == null) return CompletableFuture.completedFuture(otherwise);
            // handle turns a failed or null answer into the fallback value.
            return f.handle((v, t) -> t == null && v != null ? v : otherwise);
        } catch (RuntimeException e) {
            return CompletableFuture.completedFuture(otherwise);
        }
    }

    /** The site of the top-level document, as passed to the handler's questions. */
    private static String topLevelSite(FetchRequest r) { return PartitionKey.site(topLevel(r).href()); }

    /** Path of a diagnostic request log, from ARMAWEAVE_NET_LOG; unset disables it. */
    private static final String NET_LOG = System.getenv("ARMAWEAVE_NET_LOG");

    /** Appends each non-GET request (method, URL, headers, held body up to
     *  3000 characters) to the log; credential header values are redacted. */
    private static void tap(Request req) {
        // The environment variable is read once when the class loads; GET requests are never
        // logged.
        if (NET_LOG == null || req.method().equals("GET")) return;
        StringBuilder sb = new StringBuilder("REQ ").append(req.method()).append(' ')
                .append(req.url().serialize(true)).append('\n');
        // Authorization, Proxy-Authorization and Cookie values are replaced in the log, whatever
        // the case of the header name.
        req.headers().forEach((k, vs) -> vs.forEach(v -> sb.append("  ").append(k).append(": ")
                .append(k.equalsIgnoreCase("Authorization") || k.equalsIgnoreCase("Proxy-Authorization")
                        || k.equalsIgnoreCase("Cookie") ? "[redacted]" : v).append('\n')));
        // Only a held body is dumped, as UTF-8 text cut to its first 3000 characters; a body that
        // cannot be read is logged as 0 bytes.
        if (req.body() != null && req.body().isHeld()) {
            byte[] bytes;
            try { bytes = req.body().bytes(); } catch (IOException e) { bytes = new byte[0]; }
            String text = new String(bytes, StandardCharsets.UTF_8);
            sb.append("  BODY ").append(bytes.length).append(" bytes: ")
                    .append(text, 0, Math.min(3000, text.length())).append('\n');
        } else if (req.body() != null) sb.append("  BODY streamed, ").append(req.body().length()).append(" bytes\n");
        // The log is opened in append mode and created if missing; write failures are ignored so
        // logging cannot fail a request.
        try { Files.writeString(Path.of(NET_LOG), sb, StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
        catch (IOException e) { /* diagnostic only */ }
    }

    /**
     * {@link #sendScreened}, repeated after the handler accepts an untrusted
     * server certificate or picks a client certificate the server asked for.
     */
    private CompletableFuture<Response> sendTrusting(FetchRequest r, Request req) {
        // Each accepted certificate or chosen client certificate loops back into this method, so a
        // later failure on the retry gets the same treatment.
        return sendScreened(r, req)
                .handle((resp, t) -> {
                    if (t == null) return CompletableFuture.<Response>completedFuture(resp);
                    UntrustedCertificateException u = untrusted(t);
                    // An untrusted certificate anywhere in the cause chain goes to the certificate
                    // path; any other failure is checked for a pending client-certificate request.
                    return u != null ? afterCertificateError(r, req, t, u) : afterRefusedHandshake(r, req, t);
                })
                .thenCompose(f -> f);
    }

    /** An untrusted certificate: an HSTS host fails without asking; otherwise
     *  the handler decides, and an accepted certificate is allowed for the
     *  host and port before the send is repeated. */
    private CompletableFuture<Response> afterCertificateError(FetchRequest r, Request req,
                                                              Throwable t, UntrustedCertificateException u) {
        // A host with an HSTS policy gets no prompt: the original failure stands.
        if (hsts != null && hsts.shouldUpgrade(u.host())) return CompletableFuture.failedFuture(t);
        return certificateAllowed(r, u).thenCompose(ok -> {
            // A refusal fails with the untrusted-certificate exception itself, not its wrapper.
            if (!ok) return CompletableFuture.failedFuture(u);
            // Only the leaf certificate, the first in the chain, is allowed, and only for this
            // host and port.
            tls.allow(u.host(), u.port(), u.chain().get(0));
            return sendTrusting(r, req);
        });
    }

    /** A failed handshake where the server requested a client certificate
     *  not yet decided on: ask the handler, record the choice and send again;
     *  otherwise the failure stands. */
    private CompletableFuture<Response> afterRefusedHandshake(FetchRequest r, Request req, Throwable t) {
        Url url = req.url();
        String host = url.host().startsWith("[") ? url.host().substring(1, url.host().length() - 1) : url.host();
        int port = url.port() >= 0 ? url.port() : Url.defaultPort(url.scheme());
        TlsDecisions.Requested wanted = tls.requested(host, port);
        // Only a server request not yet decided for this host and port leads to a question;
        // otherwise the original failure stands.
        if (wanted == null || tls.decided(host, port)) return CompletableFuture.failedFuture(t);
        NetHandler.ClientCertificateRequest q = NetHandler.ClientCertificateRequest.builder().viewId(r.viewId)
                .topLevelSite(topLevelSite(r)).url(url.href()).host(host).port(port)
                .issuers(wanted.issuers()).keyTypes(wanted.keyTypes()).build();
        // Whatever the handler answers, null included, is recorded as the decision before the
        // resend.
        return ask(() -> handler.selectClientCertificate(q), (NetHandler.ClientCertificate) null)
                .thenCompose(cert -> { tls.choose(host, port, cert); return sendTrusting(r, req); });
    }

    /** The {@link UntrustedCertificateException} in the cause chain, or null. */
    private static UntrustedCertificateException untrusted(Throwable t) {
        // Walks the whole cause chain, stopping on a cause that points to itself.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof UntrustedCertificateException u) return u;
            if (c.getCause() == c) break;
        }
        return null;
    }

    /** Asks the handler whether to accept an untrusted server certificate. */
    private CompletableFuture<Boolean> certificateAllowed(FetchRequest r, UntrustedCertificateException u) {
        // The question carries the problem derived from the exception, the message of its cause
        // and the presented chain.
        NetHandler.CertificateError q = NetHandler.CertificateError.builder().viewId(r.viewId)
                .topLevelSite(topLevelSite(r)).url(r.currentUrl().href()).host(u.host()).port(u.port())
                .problem(CertificateProblems.of(u))
                .message(String.valueOf(u.getCause().getMessage()))
                .chain(u.chain()).build();
        // No answer or a failing handler means the certificate is refused.
        return ask(() -> handler.allowCertificateError(q), false);
    }

    /**
     * Sends under the local-network check: a literal target less public than
     * the client's reach needs the handler's permission before connecting;
     * otherwise the reach travels with the request, a refused address may be
     * permitted afterwards, and the peer actually reached is checked.
     */
    private CompletableFuture<Response> sendScreened(FetchRequest r, Request req) {
        // Logs every attempt, retries after certificate or login decisions included.
        tap(req);
        // Without a reach no local-network check applies and the request goes straight to the
        // transport.
        AddressSpace reach = reachOf(r);
        if (reach == null) return transport.send(req);

        Url target = req.url();
        // When the host is an address literal its space is known before connecting, so permission
        // is asked first and a refusal never opens a connection.
        AddressSpace lit = AddressSpace.ofLiteral(target.host());
        if (lit != null && lit.lessPublicThan(reach)) {
            InetAddress a = AddressSpace.literal(target.host());
            // Otherwise the reach travels with the request; a refused connection goes to
            // afterRefusal and a success has its peer address checked.
            return permitted(r, reach, target, a).thenCompose(ok -> ok
                    ? transport.send(req)
                    : CompletableFuture.failedFuture(new AddressRefusedException(target.host(), a, reach)));
        }

        // carry the client's space down to the connect step
        return transport.send(req.withReach(reach)).handle((resp, t) -> t != null
                ? afterRefusal(r, reach, req, t)
                : checkPeer(r, reach, target, resp))
                .thenCompose(f -> f);
    }

    /** A connection refused for its address (not by a filter) is sent again
     *  once the handler permits it; any other failure stands. */
    private CompletableFuture<Response> afterRefusal(FetchRequest r, AddressSpace reach, Request req, Throwable t) {
        // The transport's failure is unwrapped from future wrappers before its type is tested.
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null)
            t = t.getCause();
        Throwable failure = t;
        // Only a refusal made for the address, not one made by a filter, can be overridden; the
        // permitted resend goes out without the reach, so the transport does not refuse it again.
        if (failure instanceof AddressRefusedException ar && !ar.byFilter())
            return permitted(r, reach, req.url(), ar.address())
                    .thenCompose(ok -> ok ? transport.send(req) : CompletableFuture.failedFuture(failure));
        // Every other failure is passed on unchanged.
        return CompletableFuture.failedFuture(failure);
    }

    /** Checks the address actually reached against the client's reach;
     *  skipped behind a proxy that does not bypass the host. */
    private CompletableFuture<Response> checkPeer(FetchRequest r, AddressSpace reach, Url target, Response resp) {
        // The peer address is the one the response was actually received from.
        InetAddress remote = resp.remoteAddress();
        // Behind an active proxy that does not bypass this host the remote address is the proxy's,
        // so the check is skipped.
        boolean proxied = settings.proxy().active() && !settings.proxy().bypasses(target.host());
        // No check is needed when the peer is unknown or not less public than the reach.
        if (proxied || remote == null
                || !AddressSpace.of(remote).lessPublicThan(reach)) return CompletableFuture.completedFuture(resp);
        // Refusal closes the response and fails the future with an address refusal, which
        // fromThrowable later reports as ADDRESS_REFUSED.
        return permitted(r, reach, target, remote).thenApply(ok -> {
            if (ok) return resp;
            resp.close();
            throw new CompletionException(new AddressRefusedException(target.host(), remote, reach));
        });
    }

    // HTTP auth: the answer minted for a retry, else a remembered Basic
    // login, else the handler is asked after a 401.

    /** Puts the Authorization header on the wire unless the request carries
     *  its own: the retry's answer, else a remembered Basic login. */
    private void addAuthorization(FetchRequest r, Map<String, List<String>> h, Url url) {
        // A page-supplied Authorization header, matched case-insensitively, is never replaced.
        if (h.containsKey("Authorization")) return; // the page supplied its own
        // The answer minted by retryWith for this request comes first.
        String value = r.authorization;
        if (value == null) {
            // Failing that, a Basic login remembered for this partition, origin and path is sent
            // preemptively.
            NetHandler.AuthCredentials c = logins.basicFor(cookiePartition(r), url.origin(), url.pathname());
            if (c != null) value = HttpAuth.basic(c);
        }
        if (value != null) h.put("Authorization", List.of(value));
    }

    /** Whether to retry after the response: a 407 goes to
     *  {@link #proxyAnswered}; a 401 on a credentialed, non-CORS request is
     *  answered from the login cache or by asking the handler. */
    private CompletableFuture<Boolean> answered(FetchRequest r, Response resp, boolean includeCredentials,
                                                 ProxyLogin.Login sentProxy) {
        // A 407 is handled regardless of credentials mode or tainting.
        if (resp.status() == 407) return proxyAnswered(r, resp, sentProxy);
        // Only a 401 on a credentialed, non-CORS request is answered; anything else goes to
        // afterNetwork as it is.
        if (resp.status() != 401 || !includeCredentials || r.tainting == FetchRequest.Tainting.CORS)
            return CompletableFuture.completedFuture(false);
        // a streamed body cannot be sent again: the 401 goes to the caller
        if (r.body != null && !r.body.reopenable())
            return CompletableFuture.completedFuture(false);
        // Without a supported challenge the 401 is returned to the caller.
        HttpAuth.Challenge c = HttpAuth.choose(resp.headers().get("www-authenticate"));
        if (c == null) return CompletableFuture.completedFuture(false); // no supported challenge
        Url url = r.currentUrl();
        LoginCache.Key key = new LoginCache.Key(
                cookiePartition(r), url.origin(), c.realm(), c.scheme());
        NetHandler.AuthCredentials used = r.sentLogin;
        NetHandler.AuthCredentials known = logins.get(key);
        // A remembered login different from the one just sent is tried without asking, e.g. one
        // stored by a parallel request after this one went out.
        if (known != null && !known.equals(used))
            return CompletableFuture.completedFuture(retryWith(r, resp, c, key, known)); // a remembered login not yet tried
        // The login sent was refused, so it is dropped from the cache before the handler is asked
        // again.
        if (used != null) logins.forget(key); // the login sent was refused
        String top = topLevelSite(r);
        // previousFailed tells the handler that the last login for this request was rejected.
        NetHandler.AuthChallenge q = NetHandler.AuthChallenge.builder().viewId(r.viewId).topLevelSite(top)
                .url(url.href()).scheme(c.scheme()).realm(c.realm())
                .previousFailed(used != null)
                .crossOrigin(!top.equals(PartitionKey.site(url.href()))).build();
        // Getting back the same login that was just refused ends the loop without a retry, so a
        // handler repeating itself cannot cause endless retries.
        return ask(() -> handler.authenticate(q), (NetHandler.AuthCredentials) null)
                .thenApply(login -> login != null && !login.equals(used) && retryWith(r, resp, c, key, login));
    }

    /** A 407 from an HTTP proxy: the configured credentials and the handler's
     *  question go to {@link ProxyLogin}; a login means retry. Other proxy
     *  types and streamed bodies are not answered. */
    private CompletableFuture<Boolean> proxyAnswered(FetchRequest r, Response resp, ProxyLogin.Login sent) {
        // Only HTTP proxies are answered, and not when the body cannot be sent again.
        ProxySettings px = settings.proxy();
        if (px.type() != ProxySettings.Type.HTTP || (r.body != null && !r.body.reopenable()))
            return CompletableFuture.completedFuture(false);
        HttpAuth.Challenge c = HttpAuth.choose(resp.headers().get("proxy-authenticate"));
        if (c == null) return CompletableFuture.completedFuture(false);
        // Credentials from the proxy settings are offered first; a missing password counts as
        // empty.
        NetHandler.AuthCredentials preset = px.username() == null ? null
                : new NetHandler.AuthCredentials(px.username(), px.password() == null ? "" : px.password());
        // an IPv6 proxy host is bracketed in the address shown to the handler
        String host = px.host().indexOf(':') >= 0 && !px.host().startsWith("[")
                ? "[" + px.host() + "]" : px.host();
        String address = "http://" + host + ":" + px.port() + "/";
        String top = topLevelSite(r);
        // The login the request went out with is passed along so ProxyLogin can tell whether the
        // 407 refused it; the question's previousFailed flag is supplied by ProxyLogin.
        return proxyLogin.after407(sent, c, preset, failed ->
                ask(() -> handler.authenticate(NetHandler.AuthChallenge.builder().viewId(r.viewId)
                        .topLevelSite(top).url(address).scheme(c.scheme())
                        .realm(c.realm()).previousFailed(failed).crossOrigin(false).proxy(true).build()),
                        (NetHandler.AuthCredentials) null))
                .thenApply(login -> {
                    // No login means the 407 is handed back to the caller.
                    if (login == null) return false;
                    // The 407 is closed only when a retry follows.
                    resp.close();
                    return true;
                });
    }

    /** Stamps the request with the answer for the retry and remembers the
     *  login for the realm. */
    private boolean retryWith(FetchRequest r, Response resp, HttpAuth.Challenge c,
                              LoginCache.Key key, NetHandler.AuthCredentials login) {
        // The 401 is closed before the retry sends anything.
        resp.close();
        Url url = r.currentUrl();
        // The request target includes the query, e.g. /a?b=1, while the login is remembered under
        // the pathname /a.
        String target = url.query() == null ? url.pathname() : url.pathname() + "?" + url.query();
        // sentLogin lets the next 401 tell whether this login was refused.
        r.sentLogin = login;
        // The answer is minted with the current method and a fresh random hex nonce, and
        // addAuthorization puts it on the retried request.
        r.authorization = HttpAuth.respond(c, login, r.method, target,
                Long.toHexString(ThreadLocalRandom.current().nextLong()));
        logins.put(key, login, url.pathname());
        return true;
    }

    /**
     * Finishes the network leg: records the document's address space, stores
     * cookies and HSTS, invalidates the cache; a 304 while revalidating is
     * answered from the cache (or refetched with reload when nothing matches),
     * anything else goes through the cache's store.
     */
    private CompletableFuture<FetchResponse> afterNetwork(FetchRequest r, Response resp, Request plain,
                                                          Url url, Url site, boolean includeCredentials,
                                                          String partition, long requestTime,
                                                          boolean revalidating, CacheMode mode) {
        // Runs before the 304 and storage branches, so every network response from a document or
        // worker updates the address-space map.
        noteDocumentSpace(r, resp);

        List<String> setCookies = resp.headers().get("set-cookie");
        // Cookies are stored only for credentialed requests; the same jar partition is used as
        // when the Cookie header was built.
        if (includeCredentials && jar != null && setCookies != null) {
            for (String c : setCookies) jar.setCookie(url, site, cookiePartition(r), c);
        }
        // Strict-Transport-Security is noted for every response that reaches here.
        if (hsts != null)
            hsts.noteResponse(url, resp.headers().get("strict-transport-security"));

        // Every network response is shown to the cache for invalidation, before any store or 304
        // update.
        if (cache != null) cache.invalidate(plain, resp);

        if (revalidating && resp.status() == 304) {
            // A 304 for a stale entry refreshes the stored one, which then answers the request
            // marked as validated.
            Response updated = cache.update304(plain, partition, resp, requestTime);
            resp.close();
            if (updated != null) return done(raw(r, updated).cacheState("validated"));
            // When nothing stored matches the 304 the request is sent again in RELOAD mode, which
            // skips the lookup and adds the no-cache headers.
            return networkOrCache(r, CacheMode.RELOAD);
        }
        // The cache's store step decides what goes back to the caller; without a cache the network
        // response is returned as is.
        Response out = cache == null ? resp : cache.store(plain, resp, partition, requestTime, mode);
        return done(raw(r, out));
    }

    /**
     * append-a-request-Origin-header: always for CORS; otherwise only for
     * methods other than GET/HEAD, where outside cors mode the referrer
     * policy may turn it into "null".
     */
    private static void appendOrigin(FetchRequest r, Map<String, List<String>> h) {
        // A request with no origin never gets an Origin header.
        if (r.origin == null) return;
        String o = Cors.requestOrigin(r);
        // CORS-tainted requests always send the origin, GET and HEAD included.
        if (r.tainting == FetchRequest.Tainting.CORS) { h.put("Origin", List.of(o)); return; }
        // Outside CORS tainting, GET and HEAD send no Origin header.
        if (r.method.equals("GET") || r.method.equals("HEAD")) return;
        if (r.mode != FetchRequest.Mode.CORS) {
            switch (r.referrerPolicy) {
                case NO_REFERRER -> o = "null";
                case NO_REFERRER_WHEN_DOWNGRADE, STRICT_ORIGIN, STRICT_ORIGIN_WHEN_CROSS_ORIGIN ->
                        { if (r.origin.startsWith("https:") && !r.currentUrl().scheme().equals("https")) o = "null"; }
                case SAME_ORIGIN -> { if (!r.origin.equals(r.currentUrl().origin())) o = "null"; }
                default -> {} // the other policies keep the origin
            }
        }
        // In cors mode the origin is sent unchanged whatever the referrer policy.
        h.put("Origin", List.of(o));
    }

    /**
     * The URL cookies' site is judged against: for a navigation the client
     * (or the request's own URL); otherwise the top-level URL, else the
     * client, else the request's own URL.
     */
    private static Url siteForCookies(FetchRequest r) {
        // A navigation is judged against the page that started it, or against its own URL when
        // there is none.
        if (r.isNavigation()) return r.clientUrl != null ? r.clientUrl : r.currentUrl();
        // Subresources use the top-level URL first, so an iframe's requests are judged against the
        // top-level page.
        if (r.topLevelUrl != null) return r.topLevelUrl;
        return r.clientUrl != null ? r.clientUrl : r.currentUrl();
    }

    /**
     * The top-level document's URL: the request's {@code topLevelUrl}, else
     * the client for a subresource, else the request's own URL.
     */
    private static Url topLevel(FetchRequest r) {
        // Mirrors siteForCookies for subresources, but a navigation without a top-level URL uses
        // its own URL, not its client.
        return r.topLevelUrl != null ? r.topLevelUrl
                : (!r.isNavigation() && r.clientUrl != null) ? r.clientUrl : r.currentUrl();
    }

    /** The cookie partition: what the jar's map is keyed by. */
    private static String cookiePartition(FetchRequest r) {
        // The same key is used for cookies, remembered logins and, through partition, the HTTP
        // cache.
        return CookieJar.siteKey(topLevel(r));
    }

    /** The cache partition: the cookie partition plus the requesting origin
     * (the target's own origin for a navigation). */
    private static String partition(FetchRequest r) {
        // Subresources add their requesting origin, navigations the target's origin, so one
        // resource loaded from two origins under the same top-level site gets two cache entries.
        String originPart = !r.isNavigation() && r.origin != null ? r.origin : r.currentUrl().origin();
        // The two parts are joined with a "|".
        return cookiePartition(r) + "|" + originPart;
    }

    /** Counts the body bytes as they are read and fails once they pass the cap. */
    private static final class Limited extends FilterInputStream {
        /**
         * The limit in bytes, taken from maxBodyBytes.
         */
        private final long cap;
        /**
         * The running total of bytes returned so far.
         */
        private long count;

        Limited(InputStream in, long cap) { super(in); this.cap = cap; }

        /**
         * Adds the bytes just read and fails as soon as the total exceeds the cap; a body exactly
         * at the cap passes.
         */
        private void add(long n) throws IOException {
            if (n <= 0) return;
            count += n;
            if (count > cap) throw new IOException("Response body is larger than the limit of "
                    + cap + " bytes (" + "maxBodyBytes" + ")");
        }

        @Override public int read() throws IOException {
            int b = super.read();
            // End of stream, reported as -1, is not counted.
            if (b >= 0) add(1);
            return b;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            // The bytes are already in the caller's buffer when the limit is crossed; e.g. with a
            // cap of 100, reading 60 and then 50 throws on the second read.
            int n = super.read(b, off, len);
            if (n > 0) add(n);
            return n;
        }
    }
}
