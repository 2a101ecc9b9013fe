/*
 * Hands out one of two shared TCP transports built from the same settings, which differ only in
 * soft-fail revocation. Each lives in its own nested holder class, so the JVM builds it at most
 * once, thread-safely, on the first call to of that picks it, and the other is never built unless
 * asked for.
 */
package dev.calbevel.armalib.net;

import dev.calbevel.armaweave.net.NetSettings;
import dev.calbevel.armaweave.net.ProxySettings;
import dev.calbevel.armaweave.net.Transport;
import dev.calbevel.armaweave.net.Transports;

import java.time.Duration;

/**
 * The two process-wide transports: one with the default revocation checks,
 * the other with soft-fail revocation. Each is built lazily on first use.
 */
final class SharedTransports {

    /** How long a connection may take to open. */
    static final Duration CONNECT = Duration.ofSeconds(15);

    /** How long a connection may sit idle. */
    static final Duration IDLE = Duration.ofSeconds(300);

    /** Our identity on every socket. */
    static final String USER_AGENT = "ArmaLib";

    private SharedTransports() { }

    /**
     * The process-wide transport: the standard one by default, the soft-fail
     * revocation one when asked for.
     */
    static Transport of(boolean softFail) {
        return softFail ? SoftFail.TRANSPORT : Standard.TRANSPORT;
    }

    /**
     * Both transports start from these settings: HTTP/3 off, no proxy, the shared user agent, the
     * JDK's default trust, and the connect and idle limits.
     */
    private static NetSettings settings() {
        return NetSettings.defaults()
                .withHttp3(false)
                .withProxy(ProxySettings.NONE)
                .withUserAgent(USER_AGENT)
                .withTrust(NetSettings.TrustSource.JDK_DEFAULT)
                .withTimeouts(CONNECT, IDLE, Duration.ZERO);
    }

    private static final class Standard {
        static final Transport TRANSPORT = Transports.tcp(settings());
    }

    private static final class SoftFail {
        static final Transport TRANSPORT = Transports.tcp(settings().withRevocation(NetSettings.Revocation.SOFT_FAIL));
    }
}
