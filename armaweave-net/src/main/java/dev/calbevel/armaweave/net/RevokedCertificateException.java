/*
 * Certificate failure for a revoked server certificate, carrying a fixed message and the
 * underlying cause.
 */
package dev.calbevel.armaweave.net;

/**
 * Thrown when the server presents a certificate that has been revoked.
 */
public final class RevokedCertificateException extends java.security.cert.CertificateException {

    public RevokedCertificateException(Throwable cause) {
        super("The server's certificate was revoked", cause);
    }

}
