/*
 * Wraps a failed certificate check together with the endpoint and the chain the server presented.
 * Only this package can construct it; message and cause come from the wrapped
 * CertificateException.
 */
package dev.calbevel.armaweave.net;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A certificate was not trusted; carries the host, the port and the presented chain.
 */
public final class UntrustedCertificateException extends CertificateException {
	
	private final String host;
	private final int port;
	/**
	 * Transient, so serialization leaves the chain out.
	 */
	private final transient List<X509Certificate> chain;
	
	UntrustedCertificateException(String host, int port, List<X509Certificate> chain, CertificateException cause) {
		super(cause.getMessage(), cause);
		this.host = host;
		this.port = port;
		// List.copyOf stores an immutable copy and throws on a null list or null element.
		this.chain = List.copyOf(chain);
	}
	
	/**
	 * The host we were talking to.
	 */
	public String host() {
		return host;
	}
	
	/**
	 * The port we were talking to.
	 */
	public int port() {
		return port;
	}
	
	/**
	 * The chain the server presented.
	 */
	public List<X509Certificate> chain() {
		return chain;
	}
	
}
