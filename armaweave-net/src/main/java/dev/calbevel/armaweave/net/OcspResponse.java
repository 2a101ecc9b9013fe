/*
 * Parses a DER-encoded OCSP response and, separately, checks its signature, using the Der helper
 * for tag and length walking. basicSequence is the shared entry point: it enforces the outer
 * envelope and returns the BasicOCSPResponse header, or null for a non-successful status. parse
 * walks ResponseData, matches each SingleResponse's CertID against the subject and issuer, and
 * folds the matches through prefer. verifySignature reads the responder ID, signature algorithm
 * and embedded certificates, builds the candidate signers and tries each one over the ResponseData
 * bytes. The two entry points share no state, so callers may run them in either order.
 */
package dev.calbevel.armaweave.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Parses and authenticates an OCSP response (RFC 6960)
 *
 * <p>The more conclusive of several valid single responses wins; a final tie goes to the newer
 * {@code thisUpdate}. SHA-1 cert IDs are tolerated. The responder's AKI is not checked.
 */
final class OcspResponse {

    /**
     * MISSING is used both for a non-successful response status and for a successful response
     * where no SingleResponse matched the subject; rank puts it below every real status.
     */
    enum Status {GOOD, REVOKED, UNKNOWN, MISSING}

    /**
     * Parsed view of one response.
     *
     * @param responseStatus    OCSP ResponseStatus byte.
     * @param status            status of the matched {@code SingleResponse}.
     * @param thisUpdate        the matched {@code SingleResponse}'s {@code thisUpdate}.
     * @param nextUpdate        its {@code nextUpdate}, if present.
     * @param sha1              whether the matched {@code SingleResponse}'s CertID used SHA-1.
     */
    record Parsed(
            int responseStatus,
            Status status,
            Instant thisUpdate,
            Instant nextUpdate,
            boolean sha1
    ) {
    }

    /**
     * 0 — OCSP "successful".
     */
    static final int SUCCESSFUL = 0;
    /**
     * 3 — OCSP "tryLater".
     */
    static final int TRY_LATER = 3;

    /**
     * Allowed clock slop on every validity bound.
     */
    private static final Duration SLOP = Duration.ofDays(1);

    /**
     * Longest lifetime trusted when a response carries no {@code nextUpdate}.
     */
    private static final Duration NO_NEXT_UPDATE = Duration.ofDays(1);

    /**
     * Longest lifetime trusted for a {@code nextUpdate} claim.
     */
    private static final Duration MAX_LIFETIME = Duration.ofDays(10);

    /** id-pkix-ocsp-basic: 1.3.6.1.5.5.7.48.1.1. */
    private static final byte[] BASIC = {0x2b, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x01};

    /**
     * 1.3.14.3.2.26.
     */
    private static final byte[] SHA1 = {0x2b, 0x0e, 0x03, 0x02, 0x1a};
    /**
     * 2.16.840.1.101.3.4.2.1.
     */
    private static final byte[] SHA256 = {0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01};
    /**
     * 2.16.840.1.101.3.4.2.2.
     */
    private static final byte[] SHA384 = {0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02};
    /**
     * 2.16.840.1.101.3.4.2.3.
     */
    private static final byte[] SHA512 = {0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03};

    /**
     * id-kp-OCSPSigning 1.3.6.1.5.5.7.3.9.
     */
    private static final String OCSP_SIGNING_EKU = "1.3.6.1.5.5.7.3.9";

    /**
     * Not instantiable; every member is static.
     */
    private OcspResponse() {
    }

    /**
     * Parses an OCSP response: error status, responder identity, producedAt, and the most
     * conclusive valid {@code SingleResponse} whose CertID matches {@code subject} under {@code
     * issuer}. "Matched" means the issuer name hash, the issuer key hash and the certificate
     * serial number all agree.
     *
     * @throws IOException on any structural damage (bytes outside the {@code OCSPResponse}, a
     *                     bad status enumerated value, a malformed {@code SingleResponse})
     */
    static Parsed parse(byte[] ocsp, X509Certificate subject, X509Certificate issuer) throws IOException {
        // Uses the wall clock for the validity comparisons in prefer; the four-argument overload
        // takes an explicit instant instead.
        return parse(ocsp, subject, issuer, Instant.now());
    }

    /**
     * Parses with an injectable clock (deterministic tests); see {@link #parse(byte[],
     * X509Certificate, X509Certificate)} for the contract.
     */
    static Parsed parse(byte[] ocsp, X509Certificate subject, X509Certificate issuer, Instant now)
            throws IOException {
        // Validates the whole message first, so any trailing bytes or a wrong responseType throw
        // before ResponseData is read; a null return means the status byte was not SUCCESSFUL.
        int[] basic = basicSequence(ocsp); // whole-message strictness + the covered bytes
        if (basic == null) { // clean non-successful status (tryLater etc.)
            // responseBytes is absent because the responder errored
            int[] outer = Der.header(ocsp, 0, ocsp.length, Der.SEQUENCE);
            // basicSequence has already proved this ENUMERATED is exactly one byte with nothing
            // after it, so reading the single content byte is within bounds.
            int[] status = Der.header(ocsp, outer[0], Der.end(outer), Der.ENUMERATED);
            // The caller tells tryLater (3) and other errors apart by responseStatus; the times
            // are null because no SingleResponse exists.
            return new Parsed(ocsp[status[0]] & 0xff, Status.MISSING, null, null, false);
        }
        // BasicOCSPResponse
        int basicEnd = Der.end(basic);
        // ResponseData is the first element of BasicOCSPResponse; the signature fields after it
        // are left to verifySignature.
        int[] body = Der.header(ocsp, basic[0], basicEnd, Der.SEQUENCE);
        int p = body[0];
        int bodyEnd = Der.end(body);

        // The optional version [0] is skipped without reading its value.
        if (Der.is(ocsp, p, bodyEnd, 0xa0)) {
            p = Der.end(Der.header(ocsp, p, bodyEnd, 0xa0));
        }
        // Only the tag is checked here; the responder ID's content is matched against certificates
        // in verifySignature.
        if (!Der.is(ocsp, p, bodyEnd, 0xa1) && !Der.is(ocsp, p, bodyEnd, 0xa2)) {
            throw new IOException("No responder ID");
        }
        // Skips whichever responder ID form was found, byName or byKey, by reusing the tag byte at
        // p.
        p = Der.end(Der.header(ocsp, p, bodyEnd, ocsp[p] & 0xff));
        int[] produced = Der.header(ocsp, p, bodyEnd, Der.GENERALIZED_TIME);
        // producedAt is parsed only so a malformed time throws; its value is not kept.
        time(ocsp, produced); // producedAt
        p = Der.end(produced);
        // The SEQUENCE OF SingleResponse; its contents are walked after the trailing-bytes check
        // below.
        int[] singles = Der.header(ocsp, p, bodyEnd, Der.SEQUENCE);
        int q = Der.end(singles);
        // responseExtensions [1]: tolerated
        if (Der.is(ocsp, q, bodyEnd, 0xa1)) {
            q = Der.end(Der.header(ocsp, q, bodyEnd, 0xa1));
        }
        // Only responseExtensions may follow the responses, so any other element makes the whole
        // parse fail.
        if (q != bodyEnd) {
            throw new IOException("Trailing bytes in ResponseData");
        }

        // CertID matching inputs: the issuer's DER subject name, its raw public key bits as
        // OcspRequest.publicKeyBits extracts them, and the serial as minimal two's-complement
        // bytes, the same form as DER INTEGER content.
        byte[] issuerName = issuer.getSubjectX500Principal().getEncoded();
        byte[] issuerKey = OcspRequest.publicKeyBits(issuer.getPublicKey().getEncoded());
        byte[] serial = subject.getSerialNumber().toByteArray();
        Parsed best = null;
        // Each element must itself be a SEQUENCE; single throws on damage even for entries naming
        // another certificate, so one malformed entry fails the whole response.
        for (int p1 = singles[0]; p1 < Der.end(singles); ) {
            int[] single = Der.header(ocsp, p1, Der.end(singles), Der.SEQUENCE);
            p1 = Der.end(single);
            Parsed parsed = single(ocsp, single, issuerName, issuerKey, serial);
            if (parsed != null) {
                // Folds matches pairwise, so with three matching entries the result is
                // prefer(prefer(first, second), third).
                best = prefer(best, parsed, now);
            }
        }
        // A successful response with no matching entry still reports SUCCESSFUL, distinguishable
        // from error statuses by responseStatus.
        return best != null ? best : new Parsed(SUCCESSFUL, Status.MISSING, null, null, false);
    }

    /**
     * Chooses between two valid {@code SingleResponse}s: a future-dated response loses to any
     * sane one; otherwise more conclusive beats less; otherwise still-within its claimed validity
     * wins; otherwise the response claiming longer validity wins; remaining ties keep the later
     * {@code thisUpdate}.
     */
    private static Parsed prefer(Parsed a, Parsed b, Instant now) {
        // First match seen: nothing to compare yet.
        if (a == null) {
            return b;
        }

        // A response is sane when its thisUpdate is at most one day ahead of now; for example
        // thisUpdate = now + 25h is not sane, now + 23h is.
        boolean aSane = !a.thisUpdate().isAfter(now.plus(SLOP));
        boolean bSane = !b.thisUpdate().isAfter(now.plus(SLOP));
        if (aSane != bSane) {
            return bSane ? b : a;
        }
        // Only between two equally sane responses does status decide, so a future-dated REVOKED
        // loses to a sane GOOD.
        int ra = rank(a.status());
        int rb = rank(b.status());
        if (rb != ra) {
            return rb > ra ? b : a;
        }

        // Equal rank: compare how long each response can be trusted, capped and padded by
        // validThrough.
        Instant aUntil = validThrough(a);
        Instant bUntil = validThrough(b);
        boolean aValid = !now.isAfter(aUntil);
        boolean bValid = !now.isAfter(bUntil);
        if (aValid != bValid) {
            return bValid ? b : a;
        }

        // Both current or both expired: the one trusted until later wins.
        if (bUntil.isAfter(aUntil)) {
            return b;
        }
        if (aUntil.isAfter(bUntil)) {
            return a;
        }
        // Identical validity ends: the later thisUpdate wins, and a full tie keeps a, the
        // earlier-seen response.
        return b.thisUpdate().isAfter(a.thisUpdate()) ? b : a;
    }

    /**
     * Trusted end = min(nextUpdate, thisUpdate + 10 days) + 1 day, or thisUpdate + 2 days with no
     * nextUpdate; e.g. thisUpdate T with nextUpdate T+3d gives T+4d, and nextUpdate T+30d is
     * capped to T+11d.
     */
    private static Instant validThrough(Parsed response) {
        Instant from = response.thisUpdate();
        Instant asserted = response.nextUpdate();
        Instant cap = from.plus(asserted == null ? NO_NEXT_UPDATE : MAX_LIFETIME);
        return (asserted != null && !asserted.isAfter(cap) ? asserted : cap).plus(SLOP);
    }

    /**
     * Status rank for the tie-break: revoked above good above unknown above missing.
     */
    private static int rank(Status status) {
        // Higher is more conclusive: REVOKED 3 beats GOOD 2 beats UNKNOWN 1 beats MISSING 0.
        return switch (status) {
            case GOOD -> 2;
            case REVOKED -> 3;
            case UNKNOWN -> 1;
            case MISSING -> 0;
        };
    }

    /**
     * Verifies the OCSP {@code BasicOCSPResponse} signature against the issuing Certificate.
     *
     * @return null if the signature verifies, {@link OcspVerdict#INVALID_SIGNING_CERT} if no
     * acceptable signer matches the responder ID, else {@link OcspVerdict#INVALID}.
     */
    static OcspVerdict verifySignature(byte[] response, X509Certificate issuer, Instant now) {
        // Every parse or crypto failure below is reported as INVALID; this method never throws.
        try {
            int[] basic = basicSequence(response);
            // Error responses carry no signature, so they cannot verify.
            if (basic == null) {
                return OcspVerdict.INVALID;
            }
            int p = basic[0];
            int basicEnd = Der.end(basic);
            // p stays at the ResponseData header start, so the signed range at the verify call
            // covers its tag and length as well as its content.
            int[] data = Der.header(response, p, basicEnd, Der.SEQUENCE);
            int dataEnd = Der.end(data);
            int q = data[0];
            if (Der.is(response, q, dataEnd, 0xa0)) {
                q = Der.end(Der.header(response, q, dataEnd, 0xa0));
            }
            // A missing byte yields -1, which fails the tag test below.
            int ridTag = q < dataEnd ? response[q] & 0xff : -1; // per RFC 6960: 0xa1 byName / 0xa2 byKey
            if (ridTag != 0xa1 && ridTag != 0xa2) {
                return OcspVerdict.INVALID;
            }
            // Header of the responder ID; its content is read later by candidates.
            int[] rid = Der.header(response, q, dataEnd, ridTag); // before signatureAlgorithm
            // signatureAlgorithm begins exactly where ResponseData ends.
            int[] sigAlg = Der.header(response, dataEnd, basicEnd, Der.SEQUENCE);
            // Null means the algorithm or its parameters are unsupported, which is treated as an
            // invalid response.
            Signature verifier = signatureFor(response, sigAlg);
            if (verifier == null) {
                return OcspVerdict.INVALID;
            }
            int[] sig = Der.header(response, Der.end(sigAlg), basicEnd, Der.BIT_STRING);
            // The first BIT STRING content octet is the unused-bit count; it must exist and be
            // zero for a byte-aligned signature.
            if (sig[1] < 1 || response[sig[0]] != 0) { // unused-bit octet must be zero
                return OcspVerdict.INVALID;
            }
            // The raw signature, without the unused-bit octet.
            byte[] result = Arrays.copyOfRange(response, sig[0] + 1, Der.end(sig));

            // The optional certs field must run exactly to the end of BasicOCSPResponse.
            List<X509Certificate> certs = embeddedCerts(response, Der.end(sig), basicEnd);
            // Candidates are filtered by responder ID, key strength, validity and, for delegated
            // signers, issuance by the issuer.
            List<X509Certificate> candidates = candidates(response, ridTag, rid, issuer, certs, now);
            // No acceptable signer
            if (candidates.isEmpty()) {
                return OcspVerdict.INVALID_SIGNING_CERT;
            }
            // The same Signature object is reused; initVerify resets it for each candidate key.
            for (X509Certificate candidate : candidates) {
                try {
                    verifier.initVerify(candidate.getPublicKey());
                    // Signed bytes are the complete DER encoding of ResponseData, from its tag
                    // through dataEnd.
                    verifier.update(response, p, dataEnd - p); // ResponseData TBS
                    if (verifier.verify(result)) {
                        return null;
                    }
                } catch (GeneralSecurityException ignored) {
                    // try the next candidate
                }
            }
            // Candidates existed but none produced a verifying signature.
            return OcspVerdict.INVALID;
        } catch (IOException | GeneralSecurityException e) {
            return OcspVerdict.INVALID;
        }
    }

    /**
     * The BasicOCSPResponse bytes, with outer message and ResponseBytes strictness.
     *
     * @return {@code null} iff the response status is not successful.
     */
    private static int[] basicSequence(byte[] ocsp) throws IOException {
        // The whole input must be exactly one SEQUENCE.
        int[] response = Der.header(ocsp, 0, ocsp.length, Der.SEQUENCE);
        // Rejects any bytes after the outer SEQUENCE.
        if (Der.end(response) != ocsp.length) {
            throw new IOException("Bytes after the OCSP response");
        }
        int[] status = Der.header(ocsp, response[0], Der.end(response), Der.ENUMERATED);
        // The ENUMERATED status must be exactly one content byte.
        if (status[1] != 1) {
            throw new IOException("Bad OCSP response status");
        }
        // A non-successful response must end right after its status; null tells callers there is
        // no body.
        if ((ocsp[status[0]] & 0xff) != SUCCESSFUL) {
            if (Der.end(status) != Der.end(response)) {
                throw new IOException("Trailing bytes in non-successful OCSP response");
            }
            return null;
        }

        // responseBytes [0] must be the last element of OCSPResponse.
        int[] rbWrap = Der.header(ocsp, Der.end(status), Der.end(response), 0xa0);
        if (Der.end(rbWrap) != Der.end(response)) {
            throw new IOException("Trailing bytes in OCSPResponse");
        }
        int[] responseBytes = Der.header(ocsp, rbWrap[0], Der.end(rbWrap), Der.SEQUENCE);
        if (Der.end(responseBytes) != Der.end(rbWrap)) {
            throw new IOException("Trailing bytes in ResponseBytes");
        }
        int[] type = Der.header(ocsp, responseBytes[0], Der.end(responseBytes), Der.OID);
        // Arrays.equals over ranges also requires equal lengths, so a longer or shorter OID is
        // rejected.
        if (!Arrays.equals(ocsp, type[0], Der.end(type), BASIC, 0, BASIC.length)) {
            throw new IOException("Not a basic response");
        }
        // The response OCTET STRING must fill ResponseBytes exactly.
        int[] basicWrap = Der.header(ocsp, Der.end(type), Der.end(responseBytes), Der.OCTET_STRING);
        if (Der.end(basicWrap) != Der.end(responseBytes)) {
            throw new IOException("Trailing bytes in ResponseBytes sequence");
        }
        // The OCTET STRING must hold exactly one BasicOCSPResponse SEQUENCE.
        int[] basic = Der.header(ocsp, basicWrap[0], Der.end(basicWrap), Der.SEQUENCE);
        if (Der.end(basic) != Der.end(basicWrap)) {
            throw new IOException("Trailing bytes after BasicOCSPResponse");
        }
        return basic;
    }

    /**
     * The embedded candidate delegated-signing certificates to try.
     */
    private static List<X509Certificate> embeddedCerts(byte[] ocsp, int p, int end) throws IOException, GeneralSecurityException {
        // Nothing after the signature: no embedded certificates, only the issuer can sign.
        List<X509Certificate> certs = new ArrayList<>();
        if (p == end) {
            return certs;
        }
        // optional: certs [0] wrapper
        if (!Der.is(ocsp, p, end, 0xa0)) {
            // Anything other than the certs [0] field after the signature is rejected.
            throw new IOException("Trailing bytes in BasicOCSPResponse");
        }
        int[] wrap = Der.header(ocsp, p, end, 0xa0);
        if (Der.end(wrap) != end) {
            throw new IOException("Trailing bytes after BasicOCSPResponse certs");
        }
        int[] seq = Der.header(ocsp, wrap[0], Der.end(wrap), Der.SEQUENCE);
        if (Der.end(seq) != Der.end(wrap)) {
            throw new IOException("Trailing bytes in BasicOCSPResponse certs");
        }
        // Each embedded certificate is decoded from its exact DER slice, so the factory never
        // reads past that element.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int s = seq[0]; s < Der.end(seq); ) {
            int[] cert = Der.header(ocsp, s, Der.end(seq), Der.SEQUENCE);
            // The stream covers the full certificate from its header start s to its end.
            certs.add((X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(ocsp, s, Der.end(cert) - s)));
            s = Der.end(cert);
        }
        return certs;
    }

    /**
     * Certificates that may have signed the response.
     *
     * @return issuer, then delegated signers
     */
    private static List<X509Certificate> candidates(byte[] data, int tag, int[] rid, X509Certificate issuer, List<X509Certificate> certs, Instant now) throws IOException {
        // 0xa2 is byKey, 0xa1 is byName; the caller allowed only these two.
        boolean byKey = tag == 0xa2; // byKey: responder key hash
        // byKey compares the inner OCTET STRING's content, byName the whole DER Name inside the
        // explicit tag.
        byte[] want = byKey
                ? unwrapOctet(data, rid[0], Der.end(rid))
                : Arrays.copyOfRange(data, rid[0], Der.end(rid)); // byName: full DER Name
        // checkValidity takes a Date, so the clock instant is converted once here.
        Date at = Date.from(now);
        List<X509Certificate> candidates = new ArrayList<>();
        // The issuer signs directly only if it matches the responder ID, has an accepted key and
        // is valid now.
        if (matchesResponder(issuer, byKey, want) && keyAllowed(issuer.getPublicKey()) && validAt(issuer, at)) {
            candidates.add(issuer);
        }
        // A weak issuer key makes its signatures on delegated certificates meaningless, so none
        // are considered.
        if (!keyAllowed(issuer.getPublicKey())) {
            return candidates; // weak issuer key: no delegated signers
        }
        // Compared byte-wise against each candidate's issuer name below.
        byte[] issuerName = issuer.getSubjectX500Principal().getEncoded();
        for (X509Certificate certificate : certs) {
            if (!matchesResponder(certificate, byKey, want)) {
                continue;
            }
            // Exact encoded-name equality; differently encoded but equivalent names do not match.
            if (!Arrays.equals(certificate.getIssuerX500Principal().getEncoded(), issuerName)) {
                continue; // signer must be issued by the subject's issuer
            }
            // Checked by OID before any cryptographic verify, so disallowed algorithms never reach
            // verify.
            if (!ALLOWED_CERT_SIGS.contains(certificate.getSigAlgOID())) {
                continue; // signature algorithm not allowed
            }
            // The key must be strong enough and the extensions must mark it as an OCSP signer.
            if (!keyAllowed(certificate.getPublicKey()) || !delegatedExtensionsOk(certificate)) {
                continue;
            }
            try {
                // Validity is checked before the issuer signature; either failure drops only this
                // certificate.
                certificate.checkValidity(at);
                certificate.verify(issuer.getPublicKey());
                candidates.add(certificate);
            } catch (GeneralSecurityException ignored) {
                // skip, try others
            }
        }
        return candidates;
    }

    /**
     * Turns checkValidity's exceptions into a boolean for use inside the issuer condition.
     */
    private static boolean validAt(X509Certificate certificate, Date at) {
        try {
            certificate.checkValidity(at);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Whether a delegated signer carries the OCSP-signing EKU, a compatible KeyUsage and only
     * known critical extensions.
     */
    private static boolean delegatedExtensionsOk(X509Certificate certificate) {
        // The EKU must be present and list id-kp-OCSPSigning; an absent extension fails.
        try {
            List<String> eku = certificate.getExtendedKeyUsage();
            if (eku == null || !eku.contains(OCSP_SIGNING_EKU)) {
                return false;
            }
        } catch (GeneralSecurityException e) {
            return false;
        }

        // An absent KeyUsage is accepted; a present one needs digitalSignature or nonRepudiation
        // set.
        boolean[] ku = certificate.getKeyUsage(); // digitalSignature 0, nonRepudiation 1
        if (ku != null && (ku.length < 2 || !(ku[0] || ku[1]))) {
            return false;
        }

        // Any critical extension outside KNOWN_CRITICAL disqualifies the signer.
        Set<String> critical = certificate.getCriticalExtensionOIDs();
        if (critical != null) {
            for (String oid : critical) {
                if (!KNOWN_CRITICAL.contains(oid)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * RSA needs a modulus of at least 2048 bits, EC a group order of at least 224 bits; any EdDSA
     * key passes and every other key type is refused.
     */
    private static boolean keyAllowed(PublicKey key) {
        if (key instanceof RSAPublicKey rsa) {
            return rsa.getModulus().bitLength() >= 2048;
        }
        if (key instanceof ECPublicKey ec) {
            return ec.getParams().getOrder().bitLength() >= 224;
        }
        return key instanceof EdECPublicKey;
    }

    /**
     * Critical extensions a delegated signer may carry without being rejected.
     */
    private static final Set<String> KNOWN_CRITICAL = Set.of(
            "2.5.29.15",          //keyUsage
            "2.5.29.17",          //subjectAltName
            "2.5.29.19",          //basicConstraints
            "2.5.29.32",          //certificatePolicies
            "2.5.29.37",          //extendedKeyUsage
            "1.3.6.1.5.5.7.48.1.5" //ocsp-nocheck
    );

    /**
     * Signature algorithms accepted on a delegated signer's certificate.
     */
    private static final Set<String> ALLOWED_CERT_SIGS = Set.of(
            "1.2.840.113549.1.1.10", // RSASSA-PSS
            "1.2.840.113549.1.1.11", // sha256WithRSAEncryption
            "1.2.840.113549.1.1.12", // sha384WithRSAEncryption
            "1.2.840.113549.1.1.13", // sha512WithRSAEncryption
            "1.2.840.10045.4.3.2",   // ecdsa-with-SHA256
            "1.2.840.10045.4.3.3",   // ecdsa-with-SHA384
            "1.2.840.10045.4.3.4",   // ecdsa-with-SHA512
            "1.3.101.112",           // Ed25519
            "1.3.101.113"            // Ed448
    );

    /** id-RSASSA-PSS 1.2.840.113549.1.1.10. */
    private static final String OID_RSASSA_PSS = "1.2.840.113549.1.1.10";

    /** id-mgf1 1.2.840.113549.1.1.8. */
    private static final String OID_MGF1 = "1.2.840.113549.1.1.8";

    /**
     * The accepted {@link Signature} for the {@code signatureAlgorithm} OID.
     *
     * @return a fresh instance, or {@code null} for algorithms or parameters this verifier
     * doesn't support
     * @throws IOException             on a structurally bad {@code AlgorithmIdentifier}
     */
    private static Signature signatureFor(byte[] ocsp, int[] algorithm) throws IOException, GeneralSecurityException {
        // The OID must come first in the AlgorithmIdentifier; pos then points at any parameters.
        int algEnd = Der.end(algorithm);
        int[] oidTag = Der.header(ocsp, algorithm[0], algEnd, Der.OID);
        // Dotted form so the switch below can compare strings.
        String oid = oidString(ocsp, oidTag[0], oidTag[1]);
        int pos = Der.end(oidTag);
        // PSS needs explicit parameters; unsupported ones make the whole algorithm unsupported.
        if (OID_RSASSA_PSS.equals(oid)) {
            PSSParameterSpec spec = parsePssParams(ocsp, pos, algEnd);
            if (spec == null) {
                return null;
            }
            // The parsed parameters are set on this fresh instance, so each call gets its own
            // configuration.
            Signature signature = Signature.getInstance("RSASSA-PSS");
            signature.setParameter(spec);
            return signature;
        }
        // Any OID outside this list yields null and so an INVALID verdict.
        String name = switch (oid) {
            case "1.2.840.113549.1.1.11" -> "SHA256withRSA";
            case "1.2.840.113549.1.1.12" -> "SHA384withRSA";
            case "1.2.840.113549.1.1.13" -> "SHA512withRSA";
            case "1.2.840.10045.4.3.2" -> "SHA256withECDSA";
            case "1.2.840.10045.4.3.3" -> "SHA384withECDSA";
            case "1.2.840.10045.4.3.4" -> "SHA512withECDSA";
            case "1.3.101.112" -> "Ed25519";
            case "1.3.101.113" -> "Ed448";
            default -> null;
        };
        if (name == null) {
            return null;
        }

        // For RSA, parameters may be absent or one empty NULL with nothing after it.
        if (name.endsWith("withRSA")) {
            // RSA parameters may be absent or a single NULL
            if (pos != algEnd) {
                int[] nulTag = Der.header(ocsp, pos, algEnd, 0x05);
                if (nulTag[1] != 0 || Der.end(nulTag) != algEnd) {
                    return null;
                }
            }
        } else if (pos != algEnd) { // ECDSA/EdDSA params MUST be absent
            // Any parameters on ECDSA or EdDSA make the identifier unsupported.
            return null;
        }
        // A new instance each call, so verifySignature can init and reuse it freely.
        return Signature.getInstance(name);
    }

    /**
     * RSASSA-PSS parameters. Only SHA-2 hashes with MGF1 and trailer field 1 are accepted.
     *
     * @return the spec, or null for parameters this verifier does not support
     * @throws IOException on malformed DER
     */
    private static PSSParameterSpec parsePssParams(byte[] ocsp, int pos, int end) throws IOException {
        // Omitted parameters would mean SHA-1 defaults, which are refused.
        if (pos == end) {
            // absent parameters (SHA-1 defaults) are not supported
            return null;
        }
        // The parameter SEQUENCE must fill the rest of the AlgorithmIdentifier.
        int[] seq = Der.header(ocsp, pos, end, Der.SEQUENCE);
        if (Der.end(seq) != end) {
            return null;
        }
        int p = seq[0];
        int seqEnd = Der.end(seq);
        String hash = null;
        MGF1ParameterSpec mgf = null;
        // Defaults used when the saltLength or trailerField fields are omitted.
        int saltLength = 20;
        int trailer = 1;

        // Fields are read in tag order [0] to [3], each optional; an out-of-order field is left
        // unread and trips the p != seqEnd test.
        if (Der.is(ocsp, p, seqEnd, 0xa0)) {
            int[] hashTag = Der.header(ocsp, p, seqEnd, 0xa0);
            // An unsupported hash leaves hash null, rejected at the final check.
            hash = pssHashName(ocsp, hashTag[0], Der.end(hashTag));
            p = Der.end(hashTag);
        }

        // The mask generation function must be MGF1 over a SHA-2 hash.
        if (Der.is(ocsp, p, seqEnd, 0xa1)) {
            int[] maskTag = Der.header(ocsp, p, seqEnd, 0xa1);
            int[] maskSeq = Der.header(ocsp, maskTag[0], Der.end(maskTag), Der.SEQUENCE);
            if (Der.end(maskSeq) != Der.end(maskTag)) {
                return null;
            }
            int[] maskOid = Der.header(ocsp, maskSeq[0], Der.end(maskSeq), Der.OID);
            if (!OID_MGF1.equals(oidString(ocsp, maskOid[0], maskOid[1]))) {
                return null;
            }
            // The MGF1 hash may differ from the message hash; both must be SHA-2.
            String maskHash = pssHashName(ocsp, Der.end(maskOid), Der.end(maskSeq));
            mgf = mgfSpec(maskHash);
            p = Der.end(maskTag);
        }

        if (Der.is(ocsp, p, seqEnd, 0xa2)) {
            int[] saltTag = Der.header(ocsp, p, seqEnd, 0xa2);
            // The salt length must be one non-empty INTEGER filling its explicit tag.
            int[] saltLen = Der.header(ocsp, saltTag[0], Der.end(saltTag), Der.INTEGER);
            if (Der.end(saltLen) != Der.end(saltTag) || saltLen[1] < 1) {
                return null;
            }
            // BigInteger reads two's complement, so a negative encoding is caught below instead of
            // wrapping.
            BigInteger value = new BigInteger(Arrays.copyOfRange(ocsp, saltLen[0], Der.end(saltLen)));
            if (value.signum() < 0 || value.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
                return null;
            }
            saltLength = value.intValue();
            p = Der.end(saltTag);
        }

        // The trailer field must be a one-byte INTEGER.
        if (Der.is(ocsp, p, seqEnd, 0xa3)) {
            int[] trailerTag = Der.header(ocsp, p, seqEnd, 0xa3);
            int[] trailerField = Der.header(ocsp, trailerTag[0], Der.end(trailerTag), Der.INTEGER);
            if (Der.end(trailerField) != Der.end(trailerTag) || trailerField[1] != 1) {
                return null;
            }
            // Any value other than 1 is rejected at the final check.
            trailer = ocsp[trailerField[0]] & 0xff;
            p = Der.end(trailerTag);
        }

        // hashAlgorithm and maskGenAlgorithm are both required, so omitting either one is
        // unsupported.
        if (p != seqEnd || hash == null || mgf == null || trailer != 1) {
            return null;
        }

        // Built with MGF1 over the parsed mask hash and the parsed or default salt length.
        return new PSSParameterSpec(hash, "MGF1", mgf, saltLength, trailer);
    }

    /**
     * Returns null for malformed parameters or any hash other than SHA-256, SHA-384 or SHA-512,
     * SHA-1 included.
     */
    private static String pssHashName(byte[] ocsp, int pos, int end) throws IOException {
        int[] algorithm = Der.header(ocsp, pos, end, Der.SEQUENCE);
        if (Der.end(algorithm) != end) {
            return null;
        }
        int[] oidTag = Der.header(ocsp, algorithm[0], Der.end(algorithm), Der.OID);
        int pEnd = Der.end(oidTag);
        // Anything after the OID must be a single empty NULL ending the identifier.
        if (pEnd != Der.end(algorithm)) {
            // parameters, if present, must be a single NULL
            int[] nulTag = Der.header(ocsp, pEnd, Der.end(algorithm), 0x05);
            if (nulTag[1] != 0 || Der.end(nulTag) != Der.end(algorithm)) {
                return null;
            }
        }
        // Range equality also requires equal lengths, so only an exact OID matches.
        if (Arrays.equals(ocsp, oidTag[0], Der.end(oidTag), SHA256, 0, SHA256.length)) {
            return "SHA-256";
        }
        if (Arrays.equals(ocsp, oidTag[0], Der.end(oidTag), SHA384, 0, SHA384.length)) {
            return "SHA-384";
        }
        if (Arrays.equals(ocsp, oidTag[0], Der.end(oidTag), SHA512, 0, SHA512.length)) {
            return "SHA-512";
        }

        return null;
    }

    /**
     * A null or unknown hash gives a null spec, which parsePssParams rejects.
     */
    private static MGF1ParameterSpec mgfSpec(String hashName) {
        if (hashName == null) {
            return null;
        }
        return switch (hashName) {
            case "SHA-256" -> MGF1ParameterSpec.SHA256;
            case "SHA-384" -> MGF1ParameterSpec.SHA384;
            case "SHA-512" -> MGF1ParameterSpec.SHA512;
            default -> null;
        };
    }

    /**
     * The byKey form's OCTET STRING content.
     */
    private static byte[] unwrapOctet(byte[] ocsp, int pos, int end) throws IOException {
        // The byKey content must be exactly one OCTET STRING.
        int[] octet = Der.header(ocsp, pos, end, Der.OCTET_STRING);
        if (Der.end(octet) != end) {
            throw new IOException("Trailing bytes in ResponderID byKey");
        }
        return Arrays.copyOfRange(ocsp, octet[0], Der.end(octet));
    }

    /**
     * byName compares the encoded subject with the whole ResponderID content; byKey compares
     * OcspRequest.keyHash of the certificate with the unwrapped octets.
     */
    private static boolean matchesResponder(X509Certificate certificate, boolean byKey, byte[] want) throws IOException {
        if (!byKey) {
            return Arrays.equals(certificate.getSubjectX500Principal().getEncoded(), want);
        }
        return Arrays.equals(OcspRequest.keyHash(certificate), want);
    }

    /**
     * Decodes DER OID content bytes to dotted notation, rejecting non-canonical or oversized arcs.
     */
    private static String oidString(byte[] ocsp, int pos, int length) throws IOException {
        // DER OIDs have at least one content byte.
        if (length < 1) {
            throw new IOException("Empty OID");
        }

        // The final byte must end a subidentifier, so the loops below cannot stop mid-arc.
        if ((ocsp[pos + length - 1] & 0x80) != 0) {
            throw new IOException("Unterminated OID");
        }

        long optimized = 0;
        // A leading 0x80 byte is a padded, non-canonical subidentifier.
        if ((ocsp[pos] & 0xff) == 0x80) {
            throw new IOException("Non-canonical OID");
        }

        // The first subidentifier packs the first two arcs together.
        int i = 0;
        while (i < length) {
            int d = ocsp[pos + i++] & 0xff;
            // Checked before shifting, so seven more bits can never overflow the long.
            if (optimized > Long.MAX_VALUE >>> 7) {
                throw new IOException("OID overflow");
            }
            optimized = (optimized << 7) | d & 0x7f;
            if ((d & 0x80) == 0) {
                break;
            }
        }
        StringBuilder oid = new StringBuilder();
        // Splits the first subidentifier: 0x2a is 42, which gives "1.2"; 120 gives "2.40", since
        // everything from 80 up belongs under arc 2.
        if (optimized < 40) {
            oid.append("0.").append(optimized);
        } else if (optimized < 80) {
            oid.append("1.").append(optimized - 40);
        } else {
            oid.append("2.").append(optimized - 80);
        }

        // Remaining subidentifiers: base-128 with the high bit meaning continuation, e.g. bytes
        // 0x81 0x00 append ".128".
        long value = 0;
        boolean start = true;
        while (i < length) {
            int d = ocsp[pos + i++] & 0xff;
            // A subidentifier may not begin with a padding byte 0x80.
            if (start && d == 0x80) {
                throw new IOException("Non-canonical OID");
            }
            start = false;
            if (value > Long.MAX_VALUE >>> 7) {
                throw new IOException("OID overflow");
            }
            value = (value << 7) | d & 0x7f;
            if ((d & 0x80) == 0) {
                oid.append('.').append(value);
                value = 0;
                start = true;
            }
        }
        return oid.toString();
    }

    /**
     * One SingleResponse, or {@code null} if its CertID names a different certificate.
     *
     * <p>The CertID is matched with its own declared hash (SHA-1 or SHA-2); the SHA-1 case is
     * flagged in the result.
     */
    private static Parsed single(byte[] ocsp, int[] single, byte[] issuerName, byte[] issuerKeyBits, byte[] serial) throws IOException {
        // Returns null for a well-formed entry naming another certificate; throws when the entry
        // itself is malformed.
        int singleEnd = Der.end(single);
        int[] certId = Der.header(ocsp, single[0], singleEnd, Der.SEQUENCE);
        // Matched before the rest is parsed, but parsing still continues so a damaged non-matching
        // entry also throws.
        String matched = matchedHash(ocsp, certId, issuerName, issuerKeyBits, serial);
        int p = Der.end(certId);
        // good [0] and unknown [2] are primitive, revoked [1] is constructed; a missing byte
        // becomes -1 and is rejected.
        int statusTag = p < singleEnd ? ocsp[p] & 0xff : -1;
        Status status = statusTag == 0x80 ? Status.GOOD
                : statusTag == 0xa1 ? Status.REVOKED
                : statusTag == 0x82 ? Status.UNKNOWN
                : null;
        if (status == null) {
            throw new IOException("Bad certificate status");
        }
        // Revocation time and reason are skipped without validation.
        p = Der.end(Der.header(ocsp, p, singleEnd, statusTag)); // revoked content skipped
        int[] thisUpdateTag = Der.header(ocsp, p, singleEnd, Der.GENERALIZED_TIME);
        // thisUpdate must use the strict GeneralizedTime format.
        Instant thisUpdate = time(ocsp, thisUpdateTag);
        p = Der.end(thisUpdateTag);
        Instant nextUpdate = null;
        // The optional nextUpdate [0] must hold exactly one GeneralizedTime.
        if (Der.is(ocsp, p, singleEnd, 0xa0)) {
            int[] wrap = Der.header(ocsp, p, singleEnd, 0xa0);
            int[] nextTag = Der.header(ocsp, wrap[0], Der.end(wrap), Der.GENERALIZED_TIME);
            if (Der.end(nextTag) != Der.end(wrap)) {
                throw new IOException("Trailing bytes in nextUpdate");
            }
            nextUpdate = time(ocsp, nextTag);
            p = Der.end(wrap);
        }

        // singleExtensions are skipped; nothing else may follow.
        if (Der.is(ocsp, p, singleEnd, 0xa1)) {
            p = Der.end(Der.header(ocsp, p, singleEnd, 0xa1)); // singleExtensions: tolerated
        }
        if (p != singleEnd) {
            throw new IOException("Trailing bytes in SingleResponse");
        }

        // Non-matching entries are returned only after the structure checks above.
        if (matched == null) {
            return null;
        }

        // Ordering is checked only for matched entries.
        if (nextUpdate != null && nextUpdate.isBefore(thisUpdate)) {
            throw new IOException("nextUpdate precedes thisUpdate");
        }
        // Records whether the match came from a SHA-1 CertID so callers can treat it separately.
        return new Parsed(SUCCESSFUL, status, thisUpdate, nextUpdate, "SHA-1".equals(matched));
    }

    /**
     * The hash the {@code CertID} was made with, when its names and serial match the subject.
     */
    private static String matchedHash(byte[] ocsp, int[] certId, byte[] issuerName, byte[] issuerKeyBits, byte[] serial) throws IOException {
        // The hash OID is read first; the hash parameters are not checked.
        int end = Der.end(certId);
        int[] algId = Der.header(ocsp, certId[0], end, Der.SEQUENCE);
        int[] oidTag = Der.header(ocsp, algId[0], Der.end(algId), Der.OID);
        String hashName = hashName(ocsp, oidTag[0], Der.end(oidTag));
        int p = Der.end(algId);
        int[] nameHash = Der.header(ocsp, p, end, Der.OCTET_STRING);
        p = Der.end(nameHash);
        int[] keyHash = Der.header(ocsp, p, end, Der.OCTET_STRING);
        p = Der.end(keyHash);
        // The serial must be the last CertID field.
        int[] theirSerial = Der.header(ocsp, p, end, Der.INTEGER);
        if (Der.end(theirSerial) != end) {
            throw new IOException("Trailing bytes in CertID");
        }

        // Serial is compared first, cheapest; both sides are minimal two's-complement bytes, so
        // equal serials give equal arrays.
        if (!Arrays.equals(ocsp, theirSerial[0], Der.end(theirSerial), serial, 0, serial.length)) {
            return null;
        }

        // An unrecognised CertID hash cannot be recomputed, so the entry counts as not matching.
        if (hashName == null) {
            return null;
        }

        // Recomputes the name hash with the CertID's own algorithm via OcspRequest.digest.
        byte[] wantName = OcspRequest.digest(hashName, issuerName);
        if (!Arrays.equals(ocsp, nameHash[0], Der.end(nameHash), wantName, 0, wantName.length)) {
            return null;
        }

        // The key hash covers the issuer's key bits only, as publicKeyBits extracted them.
        byte[] wantKey = OcspRequest.digest(hashName, issuerKeyBits);
        if (!Arrays.equals(ocsp, keyHash[0], Der.end(keyHash), wantKey, 0, wantKey.length)) {
            return null;
        }

        return hashName;
    }

    /**
     * Unlike pssHashName, SHA-1 is accepted, since it is tolerated in CertIDs.
     */
    private static String hashName(byte[] ocsp, int pos, int end) {
        if (Arrays.equals(ocsp, pos, end, SHA1, 0, SHA1.length)) {
            return "SHA-1";
        }

        if (Arrays.equals(ocsp, pos, end, SHA256, 0, SHA256.length)) {
            return "SHA-256";
        }

        if (Arrays.equals(ocsp, pos, end, SHA384, 0, SHA384.length)) {
            return "SHA-384";
        }

        if (Arrays.equals(ocsp, pos, end, SHA512, 0, SHA512.length)) {
            return "SHA-512";
        }

        return null;
    }

    /**
     * Strict GeneralizedTime, Zulu, plain seconds (YYYYMMDDHHMMSSZ): no fraction or offset.
     */
    private static Instant time(byte[] ocsp, int[] tag) throws IOException {
        // Exactly 15 bytes ending in 'Z': 14 digits plus the zone letter, with no fraction or
        // offset.
        if (tag[1] != 15 || ocsp[tag[0] + 14] != 'Z') {
            throw new IOException("Bad GeneralizedTime");
        }
        int[] field = new int[6];
        // 4+2+2+2+2+2 = 14 digits: year, month, day, hour, minute, second.
        int[] width = {4, 2, 2, 2, 2, 2};
        int p = tag[0];
        for (int i = 0; i < field.length; i++) {
            for (int j = 0; j < width[i]; j++) {
                // Bytes outside '0'..'9' give a value outside 0..9, including bytes above 0x7f,
                // which are negative as Java bytes.
                int digit = ocsp[p++] - '0';
                if (digit < 0 || digit > 9) {
                    throw new IOException("Bad GeneralizedTime");
                }
                field[i] = field[i] * 10 + digit;
            }
        }
        // Fields are taken as UTC since the trailing 'Z' was required.
        try { // LocalDateTime.of rejects out-of-range fields such as second 60
            return LocalDateTime.of(
                    field[0], field[1], field[2], field[3], field[4], field[5]
            ).toInstant(ZoneOffset.UTC);
        } catch (DateTimeException e) {
            throw new IOException("Bad GeneralizedTime", e);
        }
    }

}
