/*
 * Sorts addresses into the three address spaces of local-network access checks: loopback, private
 * and public, from least to most public. of classifies a resolved address; literal and ofLiteral
 * read a host that is itself an address, without any name lookup.
 */
package dev.calbevel.armaweave.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Where an address lies: on this machine, on a private network, or on the public internet.
 */
public enum AddressSpace {
    /** This machine: 127.0.0.0/8, ::1 and the unspecified addresses. */
    LOOPBACK,
    /** A private network: RFC 1918, shared (100.64/10), link-local and unique-local addresses. */
    PRIVATE,
    /** Everything else. */
    PUBLIC;

    /** Whether this space is less public than {@code other}; public is the most public. */
    public boolean lessPublicThan(AddressSpace other) {
        return ordinal() < other.ordinal();
    }

    /** The space of a resolved address. */
    public static AddressSpace of(InetAddress a) {
        byte[] b = a.getAddress();
        if (a instanceof Inet6Address) {
            // IPv4-mapped (::ffff:a.b.c.d) and IPv4-compatible forms are judged by their IPv4 part.
            boolean mapped = true;
            for (int i = 0; i < 10; i++) mapped &= b[i] == 0;
            if (mapped && (b[10] & 0xff) == 0xff && (b[11] & 0xff) == 0xff) {
                return ofV4(new byte[] {b[12], b[13], b[14], b[15]});
            }
            if (a.isLoopbackAddress() || a.isAnyLocalAddress()) return LOOPBACK;
            // fc00::/7 unique local, fe80::/10 link-local, fec0::/10 site-local.
            if ((b[0] & 0xfe) == 0xfc || a.isLinkLocalAddress() || a.isSiteLocalAddress()) return PRIVATE;
            return PUBLIC;
        }
        return ofV4(b);
    }

    private static AddressSpace ofV4(byte[] b) {
        int x = b[0] & 0xff, y = b[1] & 0xff;
        if (x == 127 || x == 0) return LOOPBACK;
        if (x == 10 || x == 172 && (y & 0xf0) == 16 || x == 192 && y == 168
                || x == 169 && y == 254 || x == 100 && (y & 0xc0) == 64) return PRIVATE;
        return PUBLIC;
    }

    /** The address a host names literally (a dotted quad, or IPv6 with or without brackets), or null. */
    public static InetAddress literal(String host) {
        if (host == null || host.isEmpty()) return null;
        String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        try {
            // Only literals parse: a name is never looked up here.
            return h.indexOf(':') >= 0 ? Inet6Address.ofLiteral(h)
                    : h.matches("\\d{1,3}(\\.\\d{1,3}){3}") ? Inet4Address.ofLiteral(h) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The space of a literal host, or null when the host is a name. */
    public static AddressSpace ofLiteral(String host) {
        InetAddress a = literal(host);
        return a == null ? null : of(a);
    }
}
