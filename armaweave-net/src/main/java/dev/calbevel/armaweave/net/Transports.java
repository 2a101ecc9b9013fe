/*
 * Static factories that assemble transports from NetSettings: tcp gives the NettyTransport alone,
 * and standard wraps it in a DiscoveringTransport with an optional HTTP/3 transport beside it.
 * Overloads taking a TlsDecisions let several transports share one.
 */
package dev.calbevel.armaweave.net;

/**
 * Builds transports from settings.
 */
public final class Transports {
	
	private Transports() {
	}
	
	
	public static Transport tcp(NetSettings settings) {
		// A fresh TlsDecisions on each call, so transports built this way share no TLS decisions.
		return tcp(settings, new TlsDecisions());
	}
	
	/**
	 * The TCP transport, without the HTTP/3 discovery {@link #standard} layers on top.
	 */
	static NettyTransport tcp(NetSettings settings, TlsDecisions tls) {
		return new NettyTransport(settings, tls);
	}
	
	/**
	 * The default transport: {@link #tcp} with HTTP/3 added through alternative-service
	 * discovery when {@link NetSettings#http3} allows it.
	 */
	public static Transport standard(NetSettings settings) {
		return standard(settings, new TlsDecisions());
	}
	
	/**
	 * As {@link #standard(NetSettings)}, sharing the given {@link TlsDecisions}.
	 */
	public static Transport standard(NetSettings settings, TlsDecisions tls) {
		var tcp = tcp(settings, tls);
		/* HTTP/3 only when enabled and no proxy is active. */
		Transport h3 = settings.http3() && !settings.proxy().active()
				? Http3Addon.create(settings, tls, tcp.ocsp())
				: null;
		// h3 may be null here, and a new AltSvcCache is created for every standard transport.
		return new DiscoveringTransport(tcp, h3, new AltSvcCache(), 8000L, tls);
	}
}
