/*
 * Loads the optional HTTP/3 provider by class name once, when this class is first initialised, and
 * records either a usable provider or the reason it cannot be used. available and unavailable only
 * read that recorded reason. create asks the provider for a transport and turns every failure into
 * a null result and one log line per process.
 */
package dev.calbevel.armaweave.net;

import java.util.concurrent.atomic.AtomicBoolean;

/// The seam that keeps the HTTP/3 add-on optional: the provider is *loaded by name*, so without
/// `armaweave-net-http3` the class is simply absent and the engine goes on without HTTP/3.
/// Reflective construction also keeps a broken add-on visible: an add-on that does not link with the
/// Netty present fails *its* construction, and the reason is kept for [unavailable].
final class Http3Addon {

    /**
     * Non-null whenever UNAVAILABLE is null, since the only path that leaves the reason null has
     * already assigned a constructed provider.
     */
    private static final Provider PROVIDER;
    /**
     * Null means usable. Otherwise it holds a readable reason, which may be the provider's own
     * answer when it was built but reports it cannot run.
     */
    private static final String UNAVAILABLE;
    /**
     * Shared by every create call, so "HTTP/3 is off" is logged once per process even when later
     * failures have other reasons.
     */
    private static final AtomicBoolean TOLD = new AtomicBoolean();

    static {
        Provider found = null;
        String why;
        try {
            ClassLoader loader = Http3Addon.class.getClassLoader();
            // Passing true runs the provider's static setup inside this try, so a failing
            // initialiser surfaces as a LinkageError and is reported by the second catch.
            Class<?> c = Class.forName("dev.calbevel.armaweave.net.NettyH3Provider", true, loader);
            found = (Provider) c.getDeclaredConstructor().newInstance();
            why = found.unavailable();
        } catch (ClassNotFoundException e) {
            why = "the armaweave-net-http3 add-on is not on the class path";
        } catch (LinkageError e) {
            why = "the armaweave-net-http3 add-on does not link with the Netty present, which must be 4.2.21 (" + e + ")";
        } catch (ReflectiveOperationException | RuntimeException e) {
            why = "the armaweave-net-http3 add-on failed to start (" + e + ")";
        }
        PROVIDER = found;
        UNAVAILABLE = why;
    }

    private Http3Addon() {}

    static boolean available() {
        return UNAVAILABLE == null;
    }

    static String unavailable() {
        return UNAVAILABLE;
    }

    static Transport create(NetSettings settings, TlsDecisions tls, OcspCheck ocsp) {
        String why = UNAVAILABLE;
        if (why == null) {
            try {
                // Failures thrown while building are caught here, so a provider that passed its
                // own check can still end in a null transport.
                return PROVIDER.create(settings, tls, ocsp);
            } catch (RuntimeException | LinkageError e) {
                why = "the HTTP/3 transport could not start (" + e + ")";
            }
        }
        // Asked for, not there: the engine carries on without HTTP/3. The reason is logged once per
        // process, not once per caller.
        if (TOLD.compareAndSet(false, true)) {
            System.getLogger("dev.calbevel.armaweave.net").log(System.Logger.Level.INFO, "HTTP/3 is off: " + why);
        }
        // Null is the only failure signal; nothing is thrown to the caller.
        return null;
    }

    /// The add-on's side of the seam: an object that knows how to build an HTTP/3 transport, or says
    /// why it cannot.
    interface Provider {
        String unavailable();

        Transport create(NetSettings settings, TlsDecisions tls, OcspCheck ocsp);
    }
}
