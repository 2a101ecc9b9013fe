/*
 * Tells addresses on the public internet from the rest: this machine, private and link-local
 * networks (as the engine's AddressSpace sorts them), multicast, and the ranges reserved for
 * documentation, benchmarks and future use, which no public host answers on.
 */
package dev.calbevel.armalib.core.ui;

import dev.calbevel.armaweave.net.AddressSpace;

import java.net.Inet4Address;
import java.net.InetAddress;

/** Whether an address is publicly routable. */
public final class PublicAddress {

    private PublicAddress() {
    }

    /** Whether {@code address} is a public unicast address. */
    public static boolean isPubliclyRoutable(final InetAddress address) {
        if (AddressSpace.of(address) != AddressSpace.PUBLIC || address.isMulticastAddress()) {
            return false;
        }
        final byte[] b = address.getAddress();
        if (address instanceof Inet4Address) {
            final int x = b[0] & 0xff, y = b[1] & 0xff, z = b[2] & 0xff;
            // 240/4 reserved and broadcast, 192.0.0/24, 192.0.2/24, 198.18/15, 198.51.100/24, 203.0.113/24.
            return x < 240 && !(x == 192 && y == 0 && (z == 0 || z == 2))
                    && !(x == 198 && (y & 0xfe) == 18) && !(x == 198 && y == 51 && z == 100)
                    && !(x == 203 && y == 0 && z == 113);
        }
        // 2001:db8::/32 is for documentation.
        return !((b[0] & 0xff) == 0x20 && (b[1] & 0xff) == 0x01 && (b[2] & 0xff) == 0x0d && (b[3] & 0xff) == 0xb8);
    }
}
