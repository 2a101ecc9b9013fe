/*
 * Wraps an Apache HttpClient DnsResolver and filters each resolution through a predicate,
 * returning the permitted addresses in their original order. When none pass, it throws
 * PrivateAddressRefusedException. The exception is flagged false for an ordinary fetch and true
 * for a resolver built by platform, and PrivateNetworkAccess.messageFor turns the two into
 * different chat keys. Platform refusals also log one warning per host, shared across all
 * instances through a static set.
 */
package com.callaza.soundstage.core;

import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Makes the private-network guarantee hold against what a name actually resolves to.
///
/// Addresses that are not permitted are removed from a resolution; when none remain, the fetch is
/// refused before any socket is opened.
public final class ScreenedDnsResolver implements DnsResolver {

    /// Hosts already warned about, so each is logged once; bounded so the set cannot grow
    /// without limit.
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    /**
     * Once 256 hosts are recorded, no further host is added or warned about.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    private static final int MAX_WARNED = 256;

    private final DnsResolver underlying;

    /// What may remain of a resolution after the screen.
    private final Predicate<InetAddress> permitted;

    /// The platform source this resolver serves, or null for an ordinary fetch.
    private final String platform;

    public ScreenedDnsResolver(DnsResolver underlying, Predicate<InetAddress> permitted) {
        this(underlying, permitted, null);
    }

    private ScreenedDnsResolver(DnsResolver underlying, Predicate<InetAddress> permitted, String platform) {
        this.underlying = underlying;
        this.permitted = permitted;
        this.platform = platform;
    }

    /// The resolver for a platform's own fetches, which keeps only publicly routable addresses.
    public static ScreenedDnsResolver platform(String source) {
        return platform(source, SystemDefaultDnsResolver.INSTANCE);
    }

    static ScreenedDnsResolver platform(String source, DnsResolver underlying) {
        // Platform resolvers take no account of the server setting or the requester: only
        // UrlPolicy.isPubliclyRoutable decides.
        return new ScreenedDnsResolver(underlying, UrlPolicy::isPubliclyRoutable, source);
    }

    @Override
    public InetAddress[] resolve(String host) throws UnknownHostException {
        // Failures of the underlying lookup, such as UnknownHostException, pass through unchanged.
        var resolved = underlying.resolve(host);
        var kept = new ArrayList<InetAddress>();
        for (var address : resolved) {
            if (permitted.test(address)) {
                kept.add(address);
            }
        }
        // An empty underlying answer also keeps nothing and is refused like an all-private one.
        if (!kept.isEmpty()) {
            return kept.toArray(new InetAddress[0]);
        }
        if (platform == null) {
            // The false flag sends messageFor to the keys that depend on the server setting.
            throw new PrivateAddressRefusedException(host + " resolves only to non-public addresses, which Soundstage fetches from only for an operator, and only with allowPrivateNetworkHosts=true.", false);
        }
        // Built from the unfiltered answer, so the log and the message show every address the name
        // resolved to.
        var addresses = Arrays.toString(Arrays.stream(resolved).map(InetAddress::getHostAddress).toArray());
        // Size is checked before add, so a host is recorded only while there is room. add
        // returning false skips hosts already warned about.
        if (WARNED.size() < MAX_WARNED && WARNED.add(host)) {
            LOGGER.warn(
                    "Soundstage: the {} source refused {}, which resolved only to non-public addresses {}. "
                            + "A platform never needs a private address, so the usual cause is this server's DNS: "
                            + "a fake-IP DNS proxy (Clash, mihomo, sing-box, Surge in TUN mode) answers every name "
                            + "from 198.18.0.0/15, and then every platform load fails. Give the server a real "
                            + "resolver, or exclude it from the proxy's fake-IP mode.",
                    platform, host, addresses);
        }
        // The true flag makes messageFor answer REFUSED_PLATFORM whatever the server setting.
        throw new PrivateAddressRefusedException(host + " resolves only to non-public addresses " + addresses
                + ", which the " + platform + " source never fetches from.", true);
    }
}
