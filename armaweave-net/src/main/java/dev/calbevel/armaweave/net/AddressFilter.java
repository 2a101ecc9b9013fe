/*
 * Decides, per resolved address, whether an exchange may connect to it. Requests and WebSocket
 * requests carry one; AddressScreening applies it to literal hosts and resolved addresses alike.
 */
package dev.calbevel.armaweave.net;

import java.net.InetAddress;

/** Which addresses an exchange may connect to. */
@FunctionalInterface
public interface AddressFilter {
    /** Whether a connection to {@code address} is allowed. */
    boolean allows(InetAddress address);
}
