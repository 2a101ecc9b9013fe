/*
 * Builds the bytes an OCSP responder is asked with and pulls the responder address out of a
 * certificate, writing and reading DER through the package's Der helpers. certId feeds both encode
 * and OcspCheck, which keys its cache on the same bytes, so the request and the cache agree on one
 * identifier. responder walks the Authority Information Access extension and rejects a malformed
 * one with IOException.
 */
package dev.calbevel.armaweave.net;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Encodes an OCSP request and reads the OCSP responder address an X.509 certificate names.
 *
 * <p>Only the {@code id-ad-ocsp} access description and its {@code uniformResourceIdentifier} are read; a responder
 * name that is not an address has nowhere to connect.
 */
final class OcspRequest {

    /**
     * The {@code uniformResourceIdentifier} GeneralName tag.
     */
    private static final int URI = 134;

    /**
     * The Authority Information Access extension OID.
     */
    private static final String AIA = "1.3.6.1.5.5.7.1.1";

    /**
     * The longest responder address accepted.
     */
    static final int MAX_RESPONDER = 1024;

    private OcspRequest() {
    }

    /**
     * Builds the DER bytes of a single-certificate, unsigned request.
     *
     * @param cert the certificate being checked
     * @param issuer the certificate the responder signs for
     * @throws IOException when the issuer's public key cannot be read
     */
    static byte[] encode(X509Certificate cert, X509Certificate issuer) throws IOException {
        // Each wrap adds one enclosing layer around the identifier, from the single entry out to
        // the whole request; only the identifier is carried, with no extensions or signature.
        byte[] request = Der.tlv(Der.SEQUENCE, certId(cert, issuer));
        byte[] tbsRequest = Der.tlv(Der.SEQUENCE, Der.tlv(Der.SEQUENCE, request));
        return Der.tlv(Der.SEQUENCE, tbsRequest);
    }

    /**
     * The DER bytes of a request's {@code CertID}: the issuer name hash, the issuer key hash, and the subject's
     * serial, with the hashes under SHA-1.
     *
     * @param cert the certificate being checked
     * @param issuer the certificate the responder signs for
     * @throws IOException when the issuer's public key cannot be read
     */
    static byte[] certId(X509Certificate cert, X509Certificate issuer) throws IOException {
        // The serial comes from BigInteger.toByteArray, which is minimal two's-complement, so a
        // serial whose top bit is set keeps a leading zero byte.
        return Der.tlv(Der.SEQUENCE, SHA1_ID,
                Der.tlv(Der.OCTET_STRING, sha1(issuer.getSubjectX500Principal().getEncoded())),
                Der.tlv(Der.OCTET_STRING, keyHash(issuer)), Der.tlv(Der.INTEGER, cert.getSerialNumber().toByteArray()));
    }

    /**
     * The SHA-1 of an issuer's public key, taken over the subject public key's bit-string contents without the
     * leading unused-bit octet.
     */
    static byte[] keyHash(X509Certificate issuer) throws IOException {
        // publicKeyBits throws IOException on an encoding it cannot walk, and certId passes that
        // on to its caller.
        return sha1(publicKeyBits(issuer.getPublicKey().getEncoded()));
    }

    /**
     * The {@code uniformResourceIdentifier} of the certificate's OCSP responder, or {@code null} when it names none.
     *
     * @param cert the certificate to read
     * @throws IOException when the AIA extension is malformed, or an OCSP responder address in it exceeds
     *         {@value #MAX_RESPONDER} bytes or contains a NUL
     */
    static String responder(X509Certificate cert) throws IOException {
        byte[] ext = cert.getExtensionValue(AIA);
        if (ext == null) {
            return null;
        }
        // getExtensionValue returns the value still wrapped in an octet string, so that outer
        // layer is read first and must span the whole array. The header arrays are used as content
        // start and content length.
        int[] wrapped = Der.header(ext, 0, ext.length, Der.OCTET_STRING);
        if (wrapped[0] + wrapped[1] != ext.length) {
            throw new IOException("Trailing bytes in AIA extension");
        }
        // The access-description list must fill that wrapper exactly; trailing bytes at either
        // level are refused rather than ignored.
        int[] list = Der.header(ext, wrapped[0], wrapped[0] + wrapped[1], Der.SEQUENCE);
        int end = list[0] + list[1];
        if (end != wrapped[0] + wrapped[1]) {
            throw new IOException("Trailing bytes in AIA sequence");
        }
        int at = list[0];
        while (at < end) {
            // at moves to the end of each description before its parts are read, so a description
            // whose method is not OCSP, or whose name is not a URI, is skipped whole.
            int[] description = Der.header(ext, at, end, Der.SEQUENCE);
            at = description[0] + description[1];
            int[] method = Der.header(ext, description[0], at, Der.OID);
            int nameAt = method[0] + method[1];
            // nameAt < at makes sure a name byte exists before it is read; only the first OCSP
            // description with a URI name is returned, and later ones are never looked at.
            if (Arrays.equals(ext, method[0], nameAt, AD_OCSP, 0, AD_OCSP.length) && nameAt < at
                    && (ext[nameAt] & 0xff) == URI) {
                int[] uri = Der.header(ext, nameAt, at, URI);
                if (uri[0] + uri[1] != at) {
                    throw new IOException("Trailing bytes in AIA access description");
                }
                // Size and NUL are checked on the raw bytes before decoding, so an over-long or
                // NUL-bearing address is an error rather than a truncated string.
                if (uri[1] > MAX_RESPONDER) {
                    throw new IOException("OCSP responder address exceeds " + MAX_RESPONDER + " bytes");
                }
                for (int i = uri[0]; i < uri[0] + uri[1]; i++) {
                    if (ext[i] == 0) {
                        throw new IOException("A NUL in the OCSP responder address");
                    }
                }
                // Bytes above 127 are not rejected here; US_ASCII decoding replaces them.
                return new String(ext, uri[0], uri[1], StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    /**
     * The contents of a subjectPublicKeyInfo's BIT STRING, after the algorithm identifier: the bytes after the
     * single leading unused-bit octet. An empty bit string has no octet to drop and is malformed.
     */
    static byte[] publicKeyBits(byte[] spki) throws IOException {
        int[] info = Der.header(spki, 0, spki.length, Der.SEQUENCE);
        int infoEnd = info[0] + info[1];
        int[] algorithm = Der.header(spki, info[0], infoEnd, Der.SEQUENCE);
        // The algorithm identifier is skipped by its length, whatever it holds; only the bit
        // string after it is taken.
        int[] bits = Der.header(spki, algorithm[0] + algorithm[1], infoEnd, Der.BIT_STRING);
        if (bits[1] < 1) {
            throw new IOException("Empty public key");
        }
        // For bit-string contents 00 AA BB this returns AA BB.
        return Arrays.copyOfRange(spki, bits[0] + 1, bits[0] + bits[1]);
    }

    /** The encoded {@code AlgorithmIdentifier} for SHA-1, with its NULL parameters. */
    private static final byte[] SHA1_ID = {0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00};

    /** The body of the {@code id-ad-ocsp} access-method OID, 1.3.6.1.5.5.7.48.1. */
    private static final byte[] AD_OCSP = {0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01};

    static byte[] sha1(byte[] data) {
        return digest("SHA-1", data);
    }

    /** A digest the platform always provides, so its absence is a broken runtime rather than an input. */
    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
