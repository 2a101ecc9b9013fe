/*
 * Lets test suites steer name resolution and TLS trust through system properties. isTestHost and
 * loopback together send hosts in the test domain to the local machine, and addTestCa adds a CA to
 * a store that is being built.
 */
package dev.calbevel.armaweave.net;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/**
 * Hooks for test suites, each active only when its system property is set:
 * {@code armaweave.test.hostSuffix} names the domain of test hosts, and
 * {@code armaweave.test.caCert} adds a CA certificate to the trust store.
 */
final class TestHooks {

    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final String SUFFIX = System.getProperty("armaweave.test.hostSuffix");

    private TestHooks() {
    }

    /** Whether {@code host} is a test host, if a test suffix is set at all. */
    static boolean isTestHost(String host) {
        // With suffix test, a.test and test match but atest does not; the comparison is
        // case-sensitive.
        return SUFFIX != null && (host.equals(SUFFIX) || host.endsWith("." + SUFFIX));
    }

    /** The loopback address 127.0.0.1 carrying {@code host} as its name. */
    static java.net.InetAddress loopback(String host) {
        try {
            // getByAddress attaches the name without a lookup and throws UnknownHostException only
            // for an address of illegal length.
            return java.net.InetAddress.getByAddress(host, new byte[] {127, 0, 0, 1});
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds {@code armaweave.test.caCert} (a PEM certificate) to the trust store, when set. */
    static void addTestCa(KeyStore store) {
        String pem = System.getProperty("armaweave.test.caCert");
        if (pem == null) return;
        try (java.io.InputStream in = Files.newInputStream(Path.of(pem))) {
            java.security.cert.Certificate cert =
                CertificateFactory.getInstance("X.509").generateCertificate(in);
            // The fixed alias means a second call replaces the earlier test CA.
            store.setCertificateEntry("armaweave-test-ca", cert);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + pem, e);
        }
    }
}
