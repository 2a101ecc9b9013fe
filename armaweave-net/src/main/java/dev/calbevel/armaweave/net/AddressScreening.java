/*
 * Applies a request's reach and address filter. refusal looks at what can be judged before any
 * connection: a literal host, and a named host that a proxy would resolve for us, which is resolved
 * here so that the proxy cannot carry the request somewhere the filter forbids. allowed keeps, of
 * the resolved addresses, those the rules permit, and refuses the host when none remain.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.load.Url;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Screening of target addresses under a reach and an address filter. */
final class AddressScreening {

    private AddressScreening() {
    }

    /** Why {@code request} must not be sent, or null. */
    static IOException refusal(NetSettings settings, Request request) {
        return refusal(settings, request.url(), request.reach(), request.addressFilter());
    }

    /** Why a connection to {@code url} must not be made, or null. */
    static IOException refusal(NetSettings settings, Url url, AddressSpace reach, AddressFilter filter) {
        if (reach == null && filter == null) return null;
        String host = url.host() == null ? "" : url.host();
        String bare = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
        if (TestHooks.isTestHost(bare)) return null;
        InetAddress literal = AddressSpace.literal(host);
        try {
            if (literal != null) {
                allowed(bare, List.of(new InetSocketAddress(literal, 0)), reach, filter);
            } else if (settings.proxy().active() && !settings.proxy().bypasses(bare)) {
                // The proxy resolves the name, so the connector never screens it: do it here.
                var all = new ArrayList<InetSocketAddress>();
                for (InetAddress a : InetAddress.getAllByName(bare)) all.add(new InetSocketAddress(a, 0));
                allowed(bare, all, reach, filter);
            }
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    /** The addresses the rules permit, in order; throws when none remain. */
    static List<InetSocketAddress> allowed(String host, List<InetSocketAddress> all, AddressSpace reach,
                                           AddressFilter filter) throws IOException {
        var out = new ArrayList<InetSocketAddress>();
        AddressRefusedException first = null;
        for (InetSocketAddress s : all) {
            InetAddress a = s.getAddress();
            boolean filtered = filter != null && !filter.allows(a);
            if (!filtered && (reach == null || !AddressSpace.of(a).lessPublicThan(reach))) {
                out.add(s);
            } else if (first == null) {
                first = new AddressRefusedException(host, a, reach, filtered);
            }
        }
        if (out.isEmpty()) {
            throw first != null ? first : new java.net.UnknownHostException(host);
        }
        return out;
    }
}
