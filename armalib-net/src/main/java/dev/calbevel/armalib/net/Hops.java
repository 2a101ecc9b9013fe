/*
 * Follows one screened request through its chain of hops. run parses the address and then loops:
 * each hop checks the host rules, builds a wire request with the instance's timeouts, attaches the
 * address filter where the host is screened, and waits at most the answer timeout for the head.
 * next decides from the status, the Location field and the method whether another hop follows.
 * Every answer that is not returned has its body closed before the next hop or the throw. The body
 * and the full headers go only to the first origin, cookies are read and written on every hop, and
 * the whole chain shares one deadline fixed when the Hops is made.
 */
package dev.calbevel.armalib.net;

import dev.calbevel.armaweave.embed.Body;
import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.AddressRefusedException;
import dev.calbevel.armaweave.net.Request;
import dev.calbevel.armaweave.net.Response;
import dev.calbevel.armaweave.net.RevokedCertificateException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The hops of one {@link ScreenedRequest#send}: redirects, re-screening and giving up.
 */
final class Hops {

    private final ScreenedHttp http;
    private final ScreenedRequest request;
    /**
     * An absolute instant computed once at construction, so every hop of the chain counts against
     * the same ceiling; null means the request set none.
     */
    private final Instant deadline;
    /**
     * True only for a bodiless GET or HEAD. Such a request may follow 301, 302 and 303 as well and
     * may leave its first origin, while any other request follows only 307 and 308 back to the
     * first origin.
     */
    private final boolean anyRedirect;

    Hops(final ScreenedHttp http, final ScreenedRequest request) {
        this.http = http;
        this.request = request;
        this.deadline = request.deadline() == null ? null : Instant.now().plus(request.deadline());
        final String method = request.method();
        this.anyRedirect = request.body() == null
                && (method.equals("GET") || method.equals("HEAD"));
    }

    ScreenedHttp.Response run() throws IOException, InterruptedException {
        Url url = parse(request.url(), null);
        // The origin of the first address; the sameOrigin flag of each hop compares against it,
        // not against the previous hop.
        final String origin = url.origin();
        for (int hop = 0;; hop++) {
            // Checked before each hop, so an interrupt between redirects stops the chain;
            // Thread.interrupted also clears the flag before the exception is thrown.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            final ScreenedHttp.Response answer = hop(url, url.origin().equals(origin));
            final Url next;
            try {
                next = next(answer, url, origin);
            } catch (ScreenedHttp.Failure refused) {
                discard(answer.body());
                throw refused;
            }
            if (next == null) {
                return answer;
            }
            discard(answer.body());
            // Reached only once next has accepted the redirect. With the default of five,
            // redirects answered at hops 0 to 4 are followed and a sixth one at hop 5 fails as
            // lasting; with zero, the first redirect fails instead of being returned.
            if (hop >= http.maxRedirects) {
                throw new ScreenedHttp.Failure("too many redirects from " + request.url(), -1, true);
            }
            url = next;
        }
    }

    private static void discard(final InputStream body) {
        try {
            body.close();
        } catch (IOException ignored) {
            // The body is no longer wanted.
        }
    }

    private ScreenedHttp.Response hop(final Url url, final boolean sameOrigin)
            throws IOException, InterruptedException {
        // Screened on every hop, so a redirect target must pass the same scheme, credential, port
        // and allowlist checks as the first address.
        final ScreenedHttp.Failure refused = http.rules.refusal(url, false);
        if (refused != null) {
            throw refused;
        }
        final Body body = sameOrigin ? request.body() : null;
        final var wire = new Request(
                        request.method(), url, headers(url, sameOrigin), body)
                .withDeadline(deadline)
                .withConnectTimeout(http.connectTimeout)
                .withReadTimeout(http.idleTimeout);
        // The address filter is attached only when privateNetwork is off and the host is not
        // trusted.
        final var carrying = http.rules.screened(url) ? http.rules.limit(wire) : wire;
        final Response answer = head(http.transport().send(carrying), url);
        // Cookies are stored before the response is handed back, so the next hop's headers already
        // see any Set-Cookie this answer carried.
        keepCookies(url, answer);
        return new ScreenedHttp.Response(answer.status(), url.href(), joined(answer.headers()),
                length(answer), answer.body());
    }

    /**
     * Waits for the answer head, within {@link ScreenedHttp.Builder#answerTimeout}.
     */
    private Response head(final CompletableFuture<Response> sent, final Url url)
            throws IOException, InterruptedException {
        try {
            return sent.get(http.answerTimeout.toNanos(), TimeUnit.NANOSECONDS);
        } catch (TimeoutException expired) {
            giveUp(sent);
            throw new SocketTimeoutException("no answer in time from " + url.host());
        } catch (InterruptedException interrupted) {
            giveUp(sent);
            throw interrupted;
        } catch (ExecutionException failed) {
            throw failed(failed.getCause(), url);
        }
    }

    /**
     * Abandons a waiting answer. A head that comes later still owns its body, so it closes it off.
     */
    private static void giveUp(final CompletableFuture<Response> sent) {
        // Cancel comes first. When the future had already completed normally, cancel has no effect
        // and thenAccept closes the response it holds, so its body is not left open.
        sent.cancel(true);
        sent.thenAccept(Response::close);
    }

    /**
     * Where the next hop leads, or {@code null} to stop here.
     *
     * @throws ScreenedHttp.Failure for a {@code Location} that is not a web address
     */
    private Url next(final ScreenedHttp.Response answer, final Url url, final String origin)
            throws ScreenedHttp.Failure {
        final int status = answer.status();
        final String location = answer.headers().get("location");
        // If redirects are not followed, the status is outside the five redirect codes, or there
        // is no Location, this answer is returned as final, even when it is a 3xx.
        if (!request.followRedirects() || !followed(status) || location == null) {
            return null;
        }
        // For a request with a body, or with a method other than GET and HEAD, 301, 302 and 303
        // are returned as the answer rather than followed.
        if (!anyRedirect && status != 307 && status != 308) {
            return null;
        }
        final Url next = parse(location, url); // A relative redirect resolves against this very hop.
        // Such a request stays on its first origin; a cross-origin 307 or 308 is returned rather
        // than followed.
        if (!anyRedirect && !next.origin().equals(origin)) {
            return null;
        }
        return next;
    }

    private static boolean followed(final int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    /**
     * Request headers for one {@code url}: the request's own ones kept in full only on the first origin.
     */
    private Map<String, List<String>> headers(final Url url, final boolean sameOrigin) {
        final Map<String, List<String>> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The instance's name goes in first. Request headers never replace it, because
        // ScreenedRequest.header refuses User-Agent, and the case-insensitive keys let a request
        // Cookie merge whatever its case.
        out.put("User-Agent", List.of(http.userAgent));
        request.headers().forEach((name, value) -> {
            // Off the first origin only Range and Accept go along.
            if (sameOrigin || name.equalsIgnoreCase("Range") || name.equalsIgnoreCase("Accept")) {
                out.put(name, List.of(value));
            }
        });
        final String jar = http.cookies == null ? null
                : http.cookies.cookieHeader(url, url, true, request.method());
        if (jar != null) {
            // When the request already carries a Cookie on this origin, the jar's value is
            // appended after "; ", so "a=1" and "b=2" become "a=1; b=2"; otherwise the jar's value
            // is put alone.
            out.merge("Cookie", List.of(jar),
                    (own, kept) -> List.of(own.get(0) + "; " + kept.get(0)));
        }
        return out;
    }

    private void keepCookies(final Url url, final Response answer) {
        final List<String> set = http.cookies == null
                ? null : answer.headers().get("set-cookie");
        if (set == null) {
            return;
        }
        for (final String line : set) {
            http.cookies.setCookie(url, line);
        }
    }

    /**
     * Maps a transport failure to the checked exception callers expect, surfacing the address refusal by type.
     */
    private static IOException failed(final Throwable cause, final Url url) {
        // The address refusal is tested before revocation, so a chain holding both reports the
        // private address. Both tests walk the cause chain, at most 16 links deep.
        if (ScreenedHttp.Failure.inChain(cause,
                t -> t instanceof AddressRefusedException) != null) {
            return ScreenedHttp.Failure.refusedAddress(url.host(), cause);
        }
        if (revoked(cause)) {
            return ScreenedHttp.Failure.revokedCertificate(url.host(), cause);
        }
        // Other I/O failures pass through unchanged; a cause that is not an IOException is wrapped
        // with the host named.
        if (cause instanceof IOException io) {
            return io;
        }
        return new IOException("the request to " + url.host() + " failed", cause);
    }

    private static boolean revoked(final Throwable failure) {
        return ScreenedHttp.Failure.inChain(failure,
                t -> t instanceof RevokedCertificateException) != null;
    }

    /**
     * Folds a repeated field by joining its values in order with {@code ", "}.
     */
    private static Map<String, String> joined(final Map<String, List<String>> headers) {
        final Map<String, String> out = new LinkedHashMap<>();
        // Values are joined in list order, so ["no-cache", "no-store"] becomes "no-cache,
        // no-store"; the LinkedHashMap keeps the names in the order the answer's map yields them.
        headers.forEach((name, values) -> out.put(name, String.join(", ", values)));
        return out;
    }

    /**
     * The body length a {@code Content-Length} head states, or {@code -1} when there is none.
     *
     * <p>
     * Digits only, within a {@code long}: never a negative length, never a sign, and a digit run long enough
     * to wrap around is read as a lie.
     * </p>
     */
    private static long length(final Response answer) {
        final String stated = answer.header("content-length");
        // Eighteen digits stay below Long.MAX_VALUE (about 9.2e18), so the loop cannot overflow; a
        // nineteen-digit value is refused even where it would fit. "1024" accumulates 1, 10, 102,
        // 1024, and a sign or space anywhere yields -1.
        if (stated == null || stated.isEmpty() || stated.length() > 18) {
            return -1;
        }
        long value = 0;
        for (int i = 0; i < stated.length(); i++) {
            final char c = stated.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    private static Url parse(final String text, final Url base) throws ScreenedHttp.Failure {
        final Url url = Url.parse(text, base);
        // Url.parse signals an unparseable address with null. It becomes a lasting Failure with no
        // status, so a bad first address fails before any hop and a bad Location ends the chain.
        if (url == null) {
            throw new ScreenedHttp.Failure("not a web address: " + text, -1, true);
        }
        return url;
    }

}
