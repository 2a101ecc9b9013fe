/*
 * Names, for the host's question, what was wrong with a server certificate, from the validation
 * failure inside an UntrustedCertificateException.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.net.NetHandler;
import dev.calbevel.armaweave.net.UntrustedCertificateException;

import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Locale;

/** The kind of a certificate failure. */
final class CertificateProblems {

    private CertificateProblems() {
    }

    /**
     * Walks the cause chain of u from its first cause and returns at the first throwable it
     * recognises. Exception types are tested before message text, so an expired certificate is
     * reported as EXPIRED even if a later cause would name a path-building failure. Anything
     * unmatched ends as OTHER.
     */
    static NetHandler.CertificateProblem of(UntrustedCertificateException u) {
        // The loop stops at a null cause or at a throwable that reports itself as its cause, so
        // such a chain cannot make it spin forever.
        for (Throwable c = u.getCause(); c != null && c.getCause() != c; c = c.getCause()) {
            if (c instanceof CertificateExpiredException) return NetHandler.CertificateProblem.EXPIRED;
            if (c instanceof CertificateNotYetValidException) return NetHandler.CertificateProblem.NOT_YET_VALID;
            // A validator exception with any reason other than these two falls through to the
            // builder and message checks below.
            if (c instanceof CertPathValidatorException v) {
                if (v.getReason() == CertPathValidatorException.BasicReason.EXPIRED) return NetHandler.CertificateProblem.EXPIRED;
                if (v.getReason() == CertPathValidatorException.BasicReason.NOT_YET_VALID) return NetHandler.CertificateProblem.NOT_YET_VALID;
            }
            if (c instanceof CertPathBuilderException) return NetHandler.CertificateProblem.UNKNOWN_AUTHORITY;
            // The message is lower-cased first, so a text such as "No subject alternative DNS name
            // matching h.test found" meets the first test.
            String m = c.getMessage() == null ? "" : c.getMessage().toLowerCase(Locale.ROOT);
            if (m.contains("no subject alternative") || m.contains("no name matching")) {
                return NetHandler.CertificateProblem.HOSTNAME_MISMATCH;
            }
            if (m.contains("unable to find valid certification path") || m.contains("path building failed")) {
                return NetHandler.CertificateProblem.UNKNOWN_AUTHORITY;
            }
        }
        // Reached when no cause matches, and also when u has no cause at all.
        return NetHandler.CertificateProblem.OTHER;
    }
}
