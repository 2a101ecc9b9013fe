/*
 * Resolves a host to socket addresses, sending test hosts straight to loopback. Everything else is
 * filtered through AddressScreening under the given reach and filter, and what survives is
 * reordered so that address families alternate.
 */
package dev.calbevel.armaweave.net;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a host and its reach into the addresses worth dialling, after
 * {@link AddressScreening} has refused what it must.
 */
final class HostAddresses {
	private HostAddresses() {
	}

	/** The addresses worth dialling, under the reach and filter in the key. */
	static List<InetSocketAddress> resolve(NettyOrigin.Key key) throws IOException {
		return resolve(key.host(), key.port(), key.reach(), key.filter());
	}

	static List<InetSocketAddress> resolve(String host, int port, AddressSpace reach,
											AddressFilter filter) throws IOException {
		// Test hosts resolve straight to loopback.
		if (TestHooks.isTestHost(host)) {
			// The test shortcut skips screening as well as DNS.
			return List.of(new InetSocketAddress(TestHooks.loopback(host), port));
		}
		var all = new ArrayList<InetSocketAddress>();
		for (var a : InetAddress.getAllByName(host)) {
			all.add(new InetSocketAddress(a, port));
		}
		return interleave(AddressScreening.allowed(host, all, reach, filter));
	}

	/**
	 * Alternates address families (RFC 6555), so one black-holed family costs
	 * one connect timeout rather than all of them. The family of the first
	 * address goes first, and each family keeps its own order.
	 */
	private static List<InetSocketAddress> interleave(List<InetSocketAddress> in) {
		var first = new ArrayList<InetSocketAddress>();
		var second = new ArrayList<InetSocketAddress>();
		// Only the families present, so a single-stack host comes back untouched.
		var v6 = in.get(0).getAddress() instanceof Inet6Address;
		for (var a : in) {
			(a.getAddress() instanceof Inet6Address == v6 ? first : second).add(a);
		}
		var out = new ArrayList<InetSocketAddress>();
		// Example: [v6a, v6b, v6c, v4a] becomes [v6a, v4a, v6b, v6c], with the longer family's
		// extra entries trailing in order.
		for (var i = 0; i < Math.max(first.size(), second.size()); i++) {
			if (i < first.size()) {
				out.add(first.get(i));
			}
			if (i < second.size()) {
				out.add(second.get(i));
			}
		}
		return out;
	}
}
