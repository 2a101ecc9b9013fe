/*
 * Finds the CA certificates to trust for TLS and caches them for the process. result resolves them
 * once through loadFrom, which uses os.name to choose a Linux PEM bundle or a native Windows or
 * macOS KeyStore. Otherwise loadFrom falls back to the JDK's accepted issuers. Every path copies
 * certificates into a fresh store of the default type, so callers get one kind of KeyStore plus a
 * source label and a count for diagnostics.
 */
package dev.calbevel.armaweave.net;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The operating system's TLS trust. Loaded per platform: Windows and macOS read their native
 * stores, and Linux reads the first certificate bundle found at one of the conventional
 * locations. When none of these is readable, the JDK's own default trust is returned instead.
 */
public final class SystemTrust {

    /** Conventional locations of the Linux CA bundle, tried in order. */
    static final java.util.List<Path> LINUX_BUNDLES = java.util.List.of(
        Path.of("/etc/ssl/certs/ca-certificates.crt"),
        Path.of("/etc/pki/tls/certs/ca-bundle.crt"),
        Path.of("/etc/ssl/ca-bundle.pem"),
        Path.of("/var/lib/ca-certificates/ca-bundle.pem"),
        Path.of("/etc/ssl/cert.pem"));

    /**
     * store holds only trusted-certificate entries; count is the number copied into it.
     */
    public record Result(KeyStore store, String source, int count) {
    }

    /**
     * Limits the fallback warning to one per process, even when loadFrom runs several times.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean LOGGED = new java.util.concurrent.atomic.AtomicBoolean();

    /**
     * Volatile so that a Result published under the lock is seen in full by threads that read it
     * without taking the lock.
     */
    private static volatile Result system;

    private SystemTrust() {
    }

    /** The operating system's trust as a KeyStore. */
    public static KeyStore load() {
        // Returns the cached store itself, so an entry added to it is seen by every later caller.
        return result().store();
    }

    /** Description of where trust came from, for diagnostics. */
    public static String source() {
        return result().source();
    }

    /** Amount of certificates in the loaded trust. */
    public static int count() {
        return result().count();
    }

    /** The operating-system trust with full diagnostics, resolved once per process. */
    public static Result result() {
        Result r = system;
        if (r == null) {
            synchronized (SystemTrust.class) {
                // Checked again under the lock, so two racing first callers load only once.
                if (system == null) {
                    system = loadFrom(System.getProperty("os.name", ""), LINUX_BUNDLES);
                }
                r = system;
            }
        }
        return r;
    }

    /** The JDK's default trust. */
    public static Result jdkDefault() {
        try {
            return jdkDefault("JDK default trust");
        } catch (Exception e) {
            throw new IllegalStateException("JDK default trust unreadable", e);
        }
    }

    /** Resolves trust for an OS name and Linux bundle list, falling back to the JDK default. */
    static Result loadFrom(String osName, java.util.List<Path> linuxBundles) {
        String os = osName.toLowerCase(Locale.ROOT);
        String why;
        try {
            // os.name is lower-cased first, so Linux, Windows 10 and Mac OS X all match.
            if (os.contains("linux")) {
                for (Path p : linuxBundles) {
                    if (Files.isReadable(p) && Files.isRegularFile(p)) {
                        Result r = fromPem(p);
                        // A bundle that parses to no certificates is skipped and the next location
                        // is tried. An exception from any bundle instead ends the search and goes
                        // to the fallback.
                        if (r.count() > 0) {
                            return r;
                        }
                    }
                }
                // why feeds both the warning and the fallback's source label.
                why = "no readable CA bundle with certificates among " + linuxBundles;
            } else if (os.contains("windows")) {
                return fromStore("Windows-ROOT");
            } else if (os.contains("mac")) {
                return fromStore("KeychainStore-ROOT");
            } else {
                why = "no system store known for " + osName;
            }
        } catch (Exception e) {
            // Any failure, such as an unknown native store type or an empty store, is kept as text
            // and leads to the JDK default.
            why = e.toString();
        }
        if (LOGGED.compareAndSet(false, true)) {
            System.getLogger(SystemTrust.class.getName()).log(System.Logger.Level.WARNING,
                "System trust unavailable, using the JDK default trust: " + why);
        }
        try {
            return jdkDefault("JDK default trust (fallback: " + why + ")");
        } catch (Exception e) {
            throw new IllegalStateException("no trust store available", e);
        }
    }

    /** The certificates in a PEM bundle as a fresh trust-only store. */
    static Result fromPem(Path file) throws Exception {
        KeyStore ks = emptyStore();
        int n = 0;
        try (InputStream in = Files.newInputStream(file)) {
            for (java.security.cert.Certificate c :
                    CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                // Aliases run sys0, sys1 and onward in file order, so n ends as the count.
                ks.setCertificateEntry("sys" + n++, c);
            }
        }
        return new Result(ks, file.toString(), n);
    }

    /** Copy of the certificates in an OS certificate store, loaded without a password. */
    private static Result fromStore(String type) throws Exception {
        KeyStore src = KeyStore.getInstance(type);
        // Native stores are loaded with no input stream and no password.
        src.load(null, null);
        KeyStore ks = emptyStore();
        int n = 0;
        java.util.Enumeration<String> e = src.aliases();
        while (e.hasMoreElements()) {
            java.security.cert.Certificate c = src.getCertificate(e.nextElement());
            // only X.509 certificates are copied
            if (c instanceof X509Certificate) {
                ks.setCertificateEntry("sys" + n++, c);
            }
        }
        // An empty native store counts as a failure, so loadFrom falls back instead of trusting
        // nothing.
        if (n == 0) {
            throw new IllegalStateException(type + " holds no certificates");
        }
        return new Result(ks, type, n);
    }

    /** The JDK's own accepted issuers, as the fallback when no OS store is readable. */
    private static Result jdkDefault(String label) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JDK's default trust.
        tmf.init((KeyStore) null);
        KeyStore ks = emptyStore();
        int n = 0;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager x) {
                for (X509Certificate c : x.getAcceptedIssuers()) {
                    // Aliases here run ca0, ca1 and onward.
                    ks.setCertificateEntry("ca" + n++, c);
                }
            }
        }
        return new Result(ks, label, n);
    }

    private static KeyStore emptyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        return ks;
    }
}
