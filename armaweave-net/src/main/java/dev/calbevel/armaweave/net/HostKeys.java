/*
 * Acts as the TLS key manager for client handshakes, consulting TlsDecisions by peer host and
 * port. A chosen certificate is exposed under a host:port alias that getCertificateChain and
 * getPrivateKey parse back. A decision without a certificate offers none. An undecided peer is
 * reported to TlsDecisions, with the server's issuer names and key types, before the handshake is
 * aborted. Socket-based and server-side lookups always return null.
 */
package dev.calbevel.armaweave.net;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * Gives the server a client certificate only once the host has chosen one.
 *
 * <p>When a server asks and the host has not decided yet, the request is
 * reported to the host and the handshake is aborted with {@link Undecided},
 * to be retried once the host has chosen.</p>
 */
final class HostKeys extends X509ExtendedKeyManager {
	private final TlsDecisions tls;

	HostKeys(TlsDecisions tls) {
		this.tls = tls;
	}

	@Override
	public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
		var host = engine.getPeerHost();
		if (host == null) {
			// No peer to ask about; presenting nothing is the only safe option.
			return null;
		}
		var port = engine.getPeerPort();
		// A chosen certificate is looked up again by its host:port alias.
		if (tls.chosen(host, port) != null) {
			return TlsDecisions.hostPort(host, port);
		}
		// Decided without a certificate: continue without offering one.
		if (tls.decided(host, port)) {
			return null;
		}
		// Only X500 issuer names are passed on, and null arrays become empty lists.
		var names = issuers == null ? List.<X500Principal>of()
				: Arrays.stream(issuers).filter(p -> p instanceof X500Principal).map(p -> (X500Principal) p).toList();
		tls.clientCertificateRequested(host, port,
				new TlsDecisions.Requested(names, keyTypes == null ? List.of() : List.of(keyTypes)));
		throw new Undecided(host, port);
	}

	/** The retryable refusal: abort this handshake and ask once it has been chosen for. */
	static final class Undecided extends RuntimeException {
		Undecided(String host, int port) {
			// Suppression and stack traces are disabled, which makes this cheap to throw as a
			// control-flow signal.
			super("The host has not chosen a client certificate for " + host + ":" + port, null, false, false);
		}
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		var c = chosen(alias);
		return c == null ? null : c.chain().toArray(X509Certificate[]::new);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		var c = chosen(alias);
		return c == null ? null : c.key();
	}

	private NetHandler.ClientCertificate chosen(String alias) {
		// The last colon splits host from port, so an IPv6 host with colons of its own still
		// parses; an alias with no colon or a non-numeric port yields no certificate.
		var colon = alias.lastIndexOf(':');
		if (colon < 0) {
			return null;
		}
		try {
			return tls.chosen(alias.substring(0, colon), Integer.parseInt(alias.substring(colon + 1)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Only engine-based client handshakes are offered a certificate. */
	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}
}
