/*
 * Decides, in soft-fail mode, whether a server certificate's revocation status lets a connection
 * go on. check finds the leaf's issuer and derives the identifier that keys the in-memory cache.
 * It then weighs a stapled response, the cached verdict and, when needed, a fresh answer fetched
 * from the responder the certificate names. staple and fetchAndSettle both write to the same
 * cache, so a later prior call sees what an earlier step of the same check stored. Every refusal
 * ends in fail, which always throws.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.embed.Body;
import dev.calbevel.armaweave.load.Url;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Checks a server certificate's revocation status over OCSP, from a stapled response or one fetched from the
 * certificate's responder, and caches the verdicts.
 */
final class OcspCheck {

    /**
     * How long a responder is given to connect and answer.
     */
    static final Duration TIMEOUT = Duration.ofMillis(2000);

    /**
     * The largest reply read; a longer one is discarded.
     */
    static final int MAX_RESPONSE = 65_535;

    /**
     * How long a failed or unusable fetch is cached, so a responder that is down is not asked again at once.
     */
    static final Duration FAILURE_DELAY = Duration.ofMinutes(5);

    /**
     * A certificate valid for less than this, and expiring within it, is not checked against a responder.
     */
    static final Duration SHORT_LIFETIME = Duration.ofDays(10);

    /**
     * The longest lifetime given to a response that carries a {@code nextUpdate}.
     */
    private static final Duration MAX_LIFETIME = Duration.ofDays(10);

    /**
     * The lifetime assumed when the response gives no {@code nextUpdate}.
     */
    private static final Duration NO_NEXT_UPDATE = Duration.ofDays(1);

    /**
     * How far in the future a response's {@code thisUpdate} may lie, and the grace added to its lifetime.
     */
    private static final Duration SLOP = Duration.ofDays(1);

    private final Transport transport;
    private final NetSettings settings;
    private final Clock clock;
    /**
     * Shared by every check on this instance and keyed by the identifier bytes; entries keep their
     * window, and prior decides how a run-out entry counts.
     */
    private final OcspCache cache = new OcspCache();

    OcspCheck(Transport transport, NetSettings settings, Clock clock) {
        this.transport = transport;
        this.settings = settings;
        this.clock = clock;
    }

    /**
     * Builds the check when revocation is soft-fail, or returns {@code null} otherwise.
     *
     * @param settings browser context
     * @param transport the socket dialer, for the responder
     * @return the check, or {@code null}
     */
    static OcspCheck of(NetSettings settings, Transport transport) {
        // Any other revocation setting gets no check object at all, so a null result means this
        // class runs no revocation check.
        if (settings.revocation() != NetSettings.Revocation.SOFT_FAIL) {
            return null;
        }
        // Uses the system UTC clock; the package-private constructor lets another clock be
        // supplied.
        return new OcspCheck(transport, settings, Clock.systemUTC());
    }

    /**
     * Returns the cached verdict for a certificate identifier, whether or not it has run out.
     *
     * @param certId the certificate identifier, from {@link OcspRequest#certId}
     * @return the cached verdict, or {@code null} when there is none
     */
    OcspVerdict cached(byte[] certId) {
        // Unlike prior, this ignores validThrough, so an entry long past its window is still
        // returned as stored.
        OcspCache.Entry e = cache.get(certId);
        return e == null ? null : e.verdict();
    }

    /**
     * Performs one check. Returns silently when there is nothing to check against, and throws on a verdict that
     * refuses the certificate.
     *
     * @param chain the chain, leaf first
     * @param anchors the trust anchors available, used to find an issuer the server sent no certificate for
     * @param stapled the status stapled to the connection, or {@code null}
     */
    void check(X509Certificate[] chain, X509Certificate[] anchors, byte[] stapled) throws CertificateException {
        // Without a leaf, and below without an issuer or an identifier, there is nothing to ask
        // about and the check passes silently.
        if (chain.length == 0) {
            return;
        }
        X509Certificate cert = chain[0];
        X509Certificate issuer = issuer(cert, chain, anchors);
        if (issuer == null) {
            return;
        }
        byte[] id;
        try {
            // The identifier hashes the issuer's name and key with the leaf's serial, so the same
            // leaf under another issuer gets its own cache entry.
            id = OcspRequest.certId(cert, issuer);
        } catch (IOException e) {
            return;
        }
        Instant now = clock.instant();
        // A cached revoked verdict refuses the certificate before any staple is parsed or
        // responder read; prior keeps REVOKED even after its window ends.
        if (prior(id, now) == OcspVerdict.REVOKED) {
            fail(OcspVerdict.REVOKED);
        }
        String responder = null;
        IOException badAia = null;
        // A malformed responder address is held rather than thrown here, so the staple below is
        // still verified and a revoked staple wins with its own error first.
        try {
            responder = OcspRequest.responder(cert);
        } catch (IOException e) {
            badAia = e;
        }
        // An empty staple counts as none. staple() throws on revoked and on unforgiven failures;
        // what it returns is GOOD, OLD_RESPONSE, an expired answer's verdict, or a forgiven
        // failure.
        OcspVerdict staple = stapled == null || stapled.length == 0 ? null
                : staple(cert, issuer, id, stapled, now);
        if (badAia != null) {
            throw new CertificateException(
                    "The server certificate's OCSP responder address is invalid: " + badAia.getMessage(), badAia);
        }
        if (staple == OcspVerdict.GOOD) {
            return;
        }
        // Read again because staple() may just have cached a fresh verdict for this identifier.
        OcspVerdict prior = prior(id, now);
        if (prior == OcspVerdict.GOOD) {
            return;
        }
        if (prior == OcspVerdict.REVOKED) {
            fail(prior);
        }
        // A certificate near its own expiry is never sent to a responder, and only a cached
        // unknown refuses it. For example, one issued two days ago that expires in five has seven
        // days of validity, under SHORT_LIFETIME, and passes without a fetch.
        if (shortLived(cert, now)) {
            if (prior == OcspVerdict.UNKNOWN) {
                fail(prior);
            }
            return;
        }
        // With no responder to ask, a cached unknown or expired good refuses the certificate, as
        // does any staple that was not good; otherwise it passes.
        if (responder == null) {
            if (prior == OcspVerdict.UNKNOWN || prior == OcspVerdict.OLD_RESPONSE) {
                fail(prior);
            }
            if (staple != null) {
                fail(staple);
            }
            return;
        }
        // Only a missing, unknown or expired-good entry justifies a fetch. Any other prior is a
        // recent failure, such as NO_ANSWER, still inside its FAILURE_DELAY window, so the
        // responder is not asked again.
        if (prior == null || OcspVerdict.UNKNOWN == prior || prior == OcspVerdict.OLD_RESPONSE) {
            fetchAndSettle(cert, issuer, id, responder, prior, staple, now);
        } else {
            afterFailure(prior, staple);
        }
    }

    /**
     * Verifies the stapled status, caching a revoked or an unexpired known verdict, and throws on revoked or on a
     * failure that a staple is not forgiven. An expired answer is returned without being cached.
     */
    private OcspVerdict staple(X509Certificate cert, X509Certificate issuer, byte[] id, byte[] stapled, Instant now)
            throws CertificateException {
        // A known verdict within its window is cached until validThrough, and an expired one only
        // when revoked. Failures are never cached here, so a bad staple does not block a later
        // fetch.
        Checked result = verify(cert, issuer, id, stapled, now);
        if (result.verdict() == OcspVerdict.REVOKED
                || (!result.expired() && result.verdict().known())) {
            cache.put(id, new OcspCache.Entry(result.verdict(), result.thisUpdate(), result.validThrough()));
        }
        if (result.verdict() == OcspVerdict.REVOKED) {
            throw fail(result.verdict());
        }
        if (result.verdict() == OcspVerdict.GOOD) {
            return result.verdict();
        }
        // Expired answers and forgiven failures are handed back so check can still consult the
        // cache or a responder; an unexpired UNKNOWN or an INVALID answer falls through and fails
        // at once.
        if (result.verdict() == OcspVerdict.OLD_RESPONSE || result.expired()
                || result.verdict().forgivenInStaple()) {
            return result.verdict();
        }
        throw fail(result.verdict());
    }

    /**
     * The cached verdict for the certificate. A good past its lifetime is reported as
     * {@link OcspVerdict#OLD_RESPONSE}; any other run-out verdict except revoked and unknown as none.
     */
    private OcspVerdict prior(byte[] id, Instant now) {
        OcspCache.Entry cached = cache.get(id);
        if (cached == null) {
            return null;
        }
        OcspVerdict verdict = cached.verdict();
        if (verdict == OcspVerdict.GOOD) {
            // An expired good becomes OLD_RESPONSE rather than vanishing, so it still prompts a
            // fetch and refuses the certificate when no responder exists.
            return cached.validThrough().isBefore(now) ? OcspVerdict.OLD_RESPONSE : verdict;
        }
        // Revoked and unknown stick for as long as the entry exists; a failure such as NO_ANSWER
        // counts only inside its window, after which null lets check fetch again.
        return verdict == OcspVerdict.REVOKED || verdict == OcspVerdict.UNKNOWN
                ? verdict : cached.validThrough().isBefore(now) ? null : verdict;
    }

    /**
     * Fetches, verifies and caches a fresh answer, and throws on revoked or unknown; otherwise a non-good staple
     * verdict decides.
     */
    private void fetchAndSettle(X509Certificate cert, X509Certificate issuer, byte[] id, String responder,
            OcspVerdict prior, OcspVerdict staple, Instant now) throws CertificateException {
        // A null answer covers every transport problem; NO_ANSWER is cached for FAILURE_DELAY from
        // now, so a check within five minutes skips the fetch and goes straight to afterFailure.
        byte[] answer = fetch(responder, cert, issuer);
        if (answer == null) {
            cache.put(id, new OcspCache.Entry(OcspVerdict.NO_ANSWER, now, now.plus(FAILURE_DELAY)));
            afterFailure(prior, staple);
            return;
        }
        Checked fetched = verify(cert, issuer, id, answer, now);
        // Only GOOD, REVOKED and UNKNOWN keep the answer's own window. A fetched OLD_RESPONSE,
        // INVALID or other failure is retried no sooner than FAILURE_DELAY, and its cached
        // thisUpdate may be null.
        Instant through = fetched.verdict().known() ? fetched.validThrough() : now.plus(FAILURE_DELAY);
        cache.put(id, new OcspCache.Entry(fetched.verdict(), fetched.thisUpdate(), through));
        if (fetched.verdict() == OcspVerdict.GOOD) {
            return;
        }
        // A fetched failure that is neither revoked nor unknown still passes unless a non-good
        // staple was seen, which then decides the error.
        if (fetched.verdict() == OcspVerdict.REVOKED || fetched.verdict() == OcspVerdict.UNKNOWN) {
            fail(fetched.verdict());
        }
        if (staple != null) {
            fail(staple);
        }
    }

    /**
     * Without a usable fresh answer, throws on a cached unknown or on any non-good staple verdict.
     */
    private static void afterFailure(OcspVerdict prior, OcspVerdict staple) throws CertificateException {
        // A cached OLD_RESPONSE or a fresh failure alone does not refuse the certificate; only
        // UNKNOWN or a staple verdict that was not good does.
        if (prior == OcspVerdict.UNKNOWN) {
            fail(prior);
        }
        if (staple != null) {
            fail(staple);
        }
    }

    /**
     * Throws the error for a verdict: {@link OcspVerdict#REVOKED} as a {@link RevokedCertificateException}, every
     * other verdict as a generic certificate error. Declared to return so callers may write {@code throw fail(v)}.
     */
    private static CertificateException fail(OcspVerdict v) throws CertificateException {
        // Callers that ignore the return value rely on this never returning, since every path
        // throws.
        if (v == OcspVerdict.REVOKED) {
            throw new RevokedCertificateException(new CertPathValidatorException(
                    "Certificate has been revoked (OCSP)", null, null, -1,
                    CertPathValidatorException.BasicReason.REVOKED));
        }
        throw new CertificateException("The server certificate's OCSP status failed: " + v);
    }

    /**
     * Whether a certificate's validity period is shorter than {@link #SHORT_LIFETIME} and it expires within that
     * long of {@code now}. A negative validity period does not count as short.
     */
    private static boolean shortLived(X509Certificate cert, Instant now) {
        Instant notBefore = cert.getNotBefore().toInstant();
        Instant notAfter = cert.getNotAfter().toInstant();
        Duration valid = Duration.between(notBefore, notAfter);
        // For example, a 7-day certificate with 3 days left is short-lived. A 7-day one with 12
        // days left is not, and a 90-day one never is.
        return !valid.isNegative() && valid.compareTo(SHORT_LIFETIME) < 0
                && !notAfter.isAfter(now.plus(SHORT_LIFETIME));
    }

    /**
     * The issuer certificate: a later certificate in the chain, else a trust anchor, other than the certificate
     * itself, whose subject matches the certificate's issuer and whose key verifies it; {@code null} when none does.
     */
    private static X509Certificate issuer(X509Certificate cert, X509Certificate[] chain, X509Certificate[] anchors) {
        // The chain is searched from its second entry before the anchors, so an issuer the server
        // sent is preferred; the equality test keeps a self-signed leaf from counting as its own
        // issuer.
        for (int i = 1; i < chain.length; i++) {
            if (!chain[i].equals(cert) && issued(chain[i], cert)) {
                return chain[i];
            }
        }
        for (X509Certificate anchor : anchors) {
            if (!anchor.equals(cert) && issued(anchor, cert)) {
                return anchor;
            }
        }
        return null;
    }

    /**
     * Whether {@code issuer}'s subject matches {@code cert}'s issuer and {@code issuer}'s key verifies {@code cert}'s
     * signature.
     */
    private static boolean issued(X509Certificate issuer, X509Certificate cert) {
        byte[] name = issuer.getSubjectX500Principal().getEncoded();
        // Names are compared as encoded bytes, so two different encodings of the same name do not
        // match.
        if (!Arrays.equals(name, cert.getIssuerX500Principal().getEncoded())) {
            return false;
        }
        try {
            // Any signature failure, including an unsupported key or algorithm, only means this
            // candidate is not the issuer.
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Checks one answer: its response status, its signature, then its certificate status and validity window.
     *
     * <p>A parse failure is returned as {@link OcspVerdict#INVALID} rather than thrown.
     */
    private static Checked verify(X509Certificate cert, X509Certificate issuer, byte[] id, byte[] answer,
            Instant now) {
        OcspResponse.Parsed parsed;
        try {
            // Any parse error becomes INVALID instead of an exception, so a malformed answer can
            // only fail or be soft-failed, never read as revoked.
            parsed = OcspResponse.parse(answer, cert, issuer, now);
        } catch (IOException e) {
            return Checked.of(OcspVerdict.INVALID);
        }
        // 0 is successful, 3 is tryLater
        if (parsed.responseStatus() != 0) {
            boolean later = parsed.responseStatus() == 3;
            return Checked.of(later ? OcspVerdict.TRY_SERVER_LATER : OcspVerdict.INVALID);
        }
        // A non-null result is the signature check's own verdict and ends the check before the
        // certificate status is read.
        OcspVerdict signed = OcspResponse.verifySignature(answer, issuer, now);
        if (signed != null) {
            return Checked.of(signed);
        }
        if (parsed.status() == OcspResponse.Status.MISSING) {
            return Checked.of(OcspVerdict.RESPONSE_FOR_CERT_MISSING);
        }
        Instant thisUpdate = parsed.thisUpdate();
        Instant next = parsed.nextUpdate();
        // A thisUpdate more than a day ahead of now is refused, and a nextUpdate before thisUpdate
        // is malformed.
        if (thisUpdate.isAfter(now.plus(SLOP))) {
            return Checked.of(OcspVerdict.INVALID);
        }
        if (next != null && next.isBefore(thisUpdate)) {
            return Checked.of(OcspVerdict.INVALID);
        }
        // validThrough is nextUpdate capped at ten days after thisUpdate, or one day after it when
        // there is no nextUpdate, plus a day of grace. For thisUpdate T, nextUpdate T+3d gives
        // T+4d, nextUpdate T+30d gives T+11d, and none gives T+2d.
        Instant cap = thisUpdate.plus(next == null ? NO_NEXT_UPDATE : MAX_LIFETIME);
        Instant validThrough = (next == null || next.isAfter(cap) ? cap : next).plus(SLOP);
        boolean expired = now.isAfter(validThrough);
        // Revoked and unknown ignore expiry here; only a good answer turns into OLD_RESPONSE once
        // now is past validThrough, while expired still records the run-out for staple().
        OcspVerdict outcome = parsed.status() == OcspResponse.Status.REVOKED
                ? OcspVerdict.REVOKED
                : parsed.status() == OcspResponse.Status.UNKNOWN ? OcspVerdict.UNKNOWN
                        : expired ? OcspVerdict.OLD_RESPONSE : OcspVerdict.GOOD;
        return new Checked(outcome, thisUpdate, validThrough, expired);
    }

    /**
     * Posts the request to the responder over plain HTTP on a public address, and returns the raw answer, or
     * {@code null} on any problem or an answer longer than {@link #MAX_RESPONSE} bytes.
     */
    byte[] fetch(String responder, X509Certificate cert, X509Certificate issuer) {
        try {
            Url url = Url.parse(responder);
            // Only plain http responders are asked, and BadPorts may refuse the address under the
            // settings; an unparseable address returns null like any other failure.
            if (url == null || !url.scheme().equals("http") || BadPorts.blocked(url, settings)) {
                return null;
            }
            // Identity encoding is requested, and a coded reply is refused below, because the body
            // is read as raw bytes.
            Map<String, List<String>> headers = Map.of(
                    "content-type", List.of("application/ocsp-request"),
                    "accept-encoding", List.of("identity"));
            // The request may reach only public addresses and is bounded by TIMEOUT both for
            // connecting and overall.
            Request request = new Request("POST", url, headers, Body.of(OcspRequest.encode(cert, issuer)))
                    .withReach(AddressSpace.PUBLIC)
                    .withDeadline(Instant.now().plus(TIMEOUT))
                    .withConnectTimeout(TIMEOUT);
            // get() blocks the calling check until the transport completes or fails.
            Response response = transport.send(request).get();
            try (InputStream body = response.body()) {
                if (response.status() != 200 || ContentDecoding.coded(response)) {
                    return null;
                }
                // Reading one byte past the limit tells a reply of exactly 65,535 bytes from a
                // longer one, which is discarded.
                byte[] bytes = body.readNBytes(MAX_RESPONSE + 1);
                return bytes.length > MAX_RESPONSE ? null : bytes;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it, and the check goes on
            // as a failed fetch.
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException | ExecutionException | RuntimeException e) {
            // Every other failure, runtime ones included, shows only as a null answer, which
            // fetchAndSettle caches as NO_ANSWER.
            return null;
        }
    }

    /** A verdict, the lifetime of the answer behind it, and whether that answer has run out. */
    private record Checked(OcspVerdict verdict, Instant thisUpdate, Instant validThrough, boolean expired) {
        /**
         * A verdict with no lifetime: its times are null and expired is false, so staple() caches
         * it only if it is known, and fetchAndSettle caches an unknown-kind one for FAILURE_DELAY.
         */
        static Checked of(OcspVerdict verdict) {
            return new Checked(verdict, null, null, false);
        }
    }
}
