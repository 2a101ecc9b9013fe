/*
 * Holds the screening policy a ScreenedHttp fixes at build time: which schemes, hosts and ports a
 * URL may use, whether its addresses must pass the address filter, and a host spelling that lets
 * allowlist entries compare with parsed hosts. refusal and screened are asked on each hop. lookUp
 * and literal test addresses without sending a request, and limit attaches the filter to an
 * outgoing HTTP or WebSocket request so the filter travels with it.
 */
package dev.calbevel.armalib.net;

import dev.calbevel.armalib.core.ui.PublicAddress;
import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.AddressFilter;
import dev.calbevel.armaweave.net.Request;
import dev.calbevel.armaweave.net.WebSocketRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

/**
 * The screening a {@link ScreenedHttp} applies: host policy and address policy.
 */
final class Rules {

    /**
     * The default filter, used by Builder.build; it hands each address to
     * PublicAddress.isPubliclyRoutable.
     */
    static final AddressFilter PUBLIC = PublicAddress::isPubliclyRoutable;

    private final Set<String> hosts;
    /**
     * Trusted hosts pass the allowlist just as hosts do, and they also skip the address filter.
     */
    private final Set<String> trusted;
    private final boolean anyHost;
    private final boolean plainHttp;
    private final boolean privateNetwork;
    private final AddressFilter filter;

    Rules(final Collection<String> hosts, final Collection<String> trusted, final boolean anyHost,
            final boolean plainHttp, final boolean privateNetwork, final AddressFilter filter) {
        // Set.copyOf takes a fixed, unmodifiable snapshot, so later changes to the builder's sets
        // do not reach built rules; it also rejects null elements.
        this.hosts = Set.copyOf(hosts);
        this.trusted = Set.copyOf(trusted);
        this.anyHost = anyHost;
        this.plainHttp = plainHttp;
        this.privateNetwork = privateNetwork;
        this.filter = filter;
    }

    /**
     * Names a host the way the host policy compares it.
     */
    static String canonical(final String name) {
        // A bracket opens an address literal, so the colon inside one is its own, not a port.
        final boolean bracketed = name.startsWith("[");
        // "[::1]" is bare because its ']' is last, while "[::1]:443" is not; an unbracketed
        // "example.com:443" fails on the colon. Any path, query, fragment, userinfo or backslash
        // character also fails.
        final boolean bare = bracketed ? name.indexOf(']') == name.length() - 1 : name.indexOf(':') < 0;
        if (!bare || name.isEmpty() || name.chars().anyMatch(c -> "/?#@\\".indexOf(c) >= 0)) {
            throw new IllegalArgumentException("a host is a name or address alone, with no port or path: " + name);
        }
        // The URL parser's spelling of the host, so allowlist entries compare equal to parsed hosts.
        final Url url = Url.parse("http://" + name + "/");
        // When the parser yields no host, the lower-cased input is kept as the canonical name
        // instead.
        return url == null || url.host() == null || url.host().isEmpty()
                ? name.toLowerCase(Locale.ROOT) : url.host();
    }

    Set<String> hosts() {
        return hosts;
    }

    /**
     * The reason {@code url} must not be fetched, or {@code null} when none holds.
     */
    ScreenedHttp.Failure refusal(final Url url, final boolean socket) {
        final String secure = socket ? "wss" : "https";
        final String plain = socket ? "ws" : "http";
        // With plainHttp off, only https passes (wss for a socket); with it on, http or ws passes
        // too. Any other scheme, such as ftp, is refused as lasting.
        if (!url.scheme().equals(secure) && !(plainHttp && url.scheme().equals(plain))) {
            final String allowed = plainHttp ? secure + " and " + plain : secure;
            return new ScreenedHttp.Failure(
                    "only " + allowed + " addresses are fetched: " + url.href(), -1, true);
        }
        final String host = url.host();
        // Embedded credentials or an explicit port 0 refuse the address even when the host is
        // allowed.
        if (host == null || host.isEmpty() || !url.username().isEmpty() || !url.password().isEmpty()
                || url.port() == 0) {
            return new ScreenedHttp.Failure("not a plain web address: " + url.href(), -1, true);
        }
        // The parsed host is compared as it is, which is why canonical stores entries in the
        // parser's spelling.
        if (!anyHost && !hosts.contains(host) && !trusted.contains(host)) {
            return new ScreenedHttp.Failure(host + " is not a host these downloads use", -1, true);
        }
        return null;
    }

    /**
     * Whether requests to {@code url} go through the address filter.
     */
    boolean screened(final Url url) {
        // privateNetwork turns the filter off for every host; otherwise only trusted hosts go
        // unfiltered.
        return !privateNetwork && !trusted.contains(url.host());
    }

    /**
     * Resolves {@code host} and refuses it when any of its addresses is blocked.
     */
    ScreenedHttp.Failure lookUp(final String host) {
        // An IPv6 literal loses its brackets before the lookup.
        final String name = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
        final InetAddress[] all;
        try {
            // Every address is resolved, and one blocked address refuses the whole host, so a name
            // resolving to both a public and a private address fails. An unknown host is not
            // lasting, since a later lookup may succeed.
            all = InetAddress.getAllByName(name);
        } catch (UnknownHostException e) {
            return new ScreenedHttp.Failure("unknown host " + host, -1, false);
        }
        for (final InetAddress a : all) {
            if (!filter.allows(a)) {
                return ScreenedHttp.Failure.refusedAddress(host, null);
            }
        }
        return null;
    }

    /**
     * The refusal of the literal address a URL names, when it names one and it is blocked.
     */
    ScreenedHttp.Failure literal(final String host) {
        final boolean v6 = host.startsWith("[");
        // A name that is neither bracketed nor made of digits and three dots goes unchecked here
        // and returns null.
        if (!v6 && !dottedQuad(host)) {
            return null;
        }
        try {
            // getByName parses address literals without a lookup.
            final InetAddress address = InetAddress.getByName(v6
                    ? host.substring(1, host.length() - 1) : host);
            return filter.allows(address) ? null : ScreenedHttp.Failure.refusedAddress(host, null);
        } catch (UnknownHostException malformed) {
            // A name getByName rejects yields null here, not a refusal.
            return null;
        }
    }

    /**
     * Whether {@code host} is made of digits and exactly three dots.
     */
    private static boolean dottedQuad(final String host) {
        int dots = 0;
        for (int i = 0; i < host.length(); i++) {
            final char c = host.charAt(i);
            if (c == '.') {
                dots++;
            } else if (c < '0' || c > '9') {
                return false;
            }
        }
        return dots == 3;
    }

    Request limit(final Request request) {
        return request.withAddressFilter(filter);
    }

    WebSocketRequest.Builder limit(final WebSocketRequest.Builder socket) {
        return socket.addressFilter(filter);
    }
}
