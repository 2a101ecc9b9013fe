/*
 * The failure of an exchange whose host resolved only to addresses it may not reach: either less
 * public than the reach it was made from, or refused by its address filter. Only a reach refusal
 * can be overridden by the host's permission; a filter refusal is final.
 */
package dev.calbevel.armaweave.net;

import java.io.IOException;
import java.net.InetAddress;

/** A connection refused for the address it would reach. */
public final class AddressRefusedException extends IOException {

    private final String host;
    private final transient InetAddress address;
    private final AddressSpace reach;
    private final boolean byFilter;

    /** Refused because {@code address} is less public than {@code reach}. */
    public AddressRefusedException(String host, InetAddress address, AddressSpace reach) {
        this(host, address, reach, false);
    }

    AddressRefusedException(String host, InetAddress address, AddressSpace reach, boolean byFilter) {
        super((byFilter ? "The address filter refuses " : "Not allowed to reach ") + host
                + (address == null ? "" : " at " + address.getHostAddress())
                + (byFilter || reach == null ? "" : " from a " + reach.name().toLowerCase(java.util.Locale.ROOT) + " address"));
        this.host = host;
        this.address = address;
        this.reach = reach;
        this.byFilter = byFilter;
    }

    public String host() { return host; }

    /** The refused address. */
    public InetAddress address() { return address; }

    /** The reach the request was made from, or null. */
    public AddressSpace reach() { return reach; }

    /** Whether the request's address filter refused it, rather than its reach. */
    public boolean byFilter() { return byFilter; }
}
