/*
 * An immutable description of a WebSocket to open, made through a Builder that checks each value
 * as it is set. builder parses and checks the address first; protocol and header reject bad
 * tokens, duplicate subprotocols and handshake-owned headers; build copies the lists into the
 * request. withUrl makes the same request at another address, reusing every setting.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.load.Url;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * What a WebSocket connection needs to be opened: the address, the subprotocols offered, extra
 * handshake headers, and the limits that bound it. The handshake's own headers
 * ({@code Host}, {@code Upgrade}, the key, the version and the extensions list, among others)
 * are not settable here; attempting to set one is an error.
 */
public final class WebSocketRequest {
	
	/**
	 * Lower-case names, matched against the lower-cased header name, so "Sec-WebSocket-Key"
	 * becomes "sec-websocket-key" and is rejected.
	 */
	private static final Set<String> OWNED = Set.of("host", "upgrade", "connection", "content-length", "transfer-encoding", "keep-alive", "te", "proxy-connection", "sec-websocket-key", "sec-websocket-version", "sec-websocket-accept", "sec-websocket-protocol", "sec-websocket-extensions");
	
	private final Url url;
	private final List<String> protocols;
	private final List<Map.Entry<String, String>> headers;
	private final AddressSpace reach;
	private final AddressFilter addressFilter;
	private final boolean compression;
	private final Duration closeTimeout;
	private final Duration handshakeTimeout;
	private final long maxMessageBytes;
	
	private WebSocketRequest(Builder b) {
		this.url = b.url;
		// Copies freeze the lists, so later Builder calls don't alter a built request and one
		// Builder can build several.
		this.protocols = List.copyOf(b.protocols);
		this.headers = List.copyOf(b.headers);
		this.reach = b.reach;
		this.addressFilter = b.addressFilter;
		this.compression = b.compression;
		this.closeTimeout = b.closeTimeout;
		this.handshakeTimeout = b.handshakeTimeout;
		this.maxMessageBytes = b.maxMessageBytes;
	}
	
	public static Builder builder(String url) {
		return new Builder(url);
	}
	
	/**
	 * The address the request opens.
	 */
	public String url() {
		return url.href();
	}
	
	/**
	 * The subprotocols offered, in the order given.
	 */
	public List<String> protocols() {
		return protocols;
	}
	
	/**
	 * The extra handshake headers.
	 */
	public List<Map.Entry<String, String>> headers() {
		return headers;
	}
	
	/**
	 * The address space this connection may use; {@code null} when not set.
	 */
	public AddressSpace reach() {
		return reach;
	}
	
	/**
	 * The filter judging addresses; {@code null} for none.
	 */
	public AddressFilter addressFilter() {
		return addressFilter;
	}
	
	/**
	 * The largest message accepted, unbounded ({@link Long#MAX_VALUE}) by default.
	 */
	public long maxMessageBytes() {
		return maxMessageBytes;
	}
	
	/**
	 * Whether to offer compression; on by default.
	 */
	public boolean compression() {
		return compression;
	}
	
	/**
	 * How long to wait for the close handshake; 60 seconds by default.
	 */
	public Duration closeTimeout() {
		return closeTimeout;
	}
	
	/**
	 * The handshake timeout set by {@link Builder#handshakeTimeout}, {@code null} when not set.
	 */
	public Duration handshakeTimeout() {
		return handshakeTimeout;
	}
	
	Url parsedUrl() {
		return url;
	}
	
	/**
	 * A copy at another address with every other setting of this request.
	 */
	WebSocketRequest withUrl(Url other) {
		// Uses the Url constructor, so the ws/wss and host checks in parse are not applied to
		// other.
		Builder b = new Builder(other);
		b.protocols.addAll(protocols);
		b.headers.addAll(headers);
		b.reach = reach;
		b.addressFilter = addressFilter;
		b.compression = compression;
		b.closeTimeout = closeTimeout;
		b.handshakeTimeout = handshakeTimeout;
		b.maxMessageBytes = maxMessageBytes;
		return new WebSocketRequest(b);
	}
	
	public static final class Builder {
		
		private final Url url;
		private final List<String> protocols = new ArrayList<>();
		private final List<Map.Entry<String, String>> headers = new ArrayList<>();
		private AddressSpace reach;
		private long maxMessageBytes = Long.MAX_VALUE;
		private AddressFilter addressFilter;
		private boolean compression = true;
		private Duration closeTimeout = Duration.ofSeconds(60);
		private Duration handshakeTimeout;
		
		private Builder(String address) {
			this(parse(address));
		}
		
		private Builder(Url url) {
			this.url = url;
		}
		
		private static Url parse(String address) {
			Url u = Url.parse(Objects.requireNonNull(address, "url"));
			if (u == null || u.host() == null || u.host()
					.isEmpty())
				throw new IllegalArgumentException("Not a WebSocket address: " + address);
			if (!u.scheme()
					.equals("ws") && !u.scheme()
					.equals("wss"))
				throw new IllegalArgumentException("Not a ws or wss address: " + address);
			return u;
		}
		
		/**
		 * Adds a subprotocol to offer; each may be offered once.
		 */
		public Builder protocol(String name) {
			// Token check first, then duplicates by exact equality: offering "chat" twice throws,
			// but "chat" and "Chat" are both accepted.
			if (!isToken(name))
				throw new IllegalArgumentException("Not a valid subprotocol: " + name);
			if (protocols.contains(name))
				throw new IllegalArgumentException("Subprotocol offered twice: " + name);
			protocols.add(name);
			return this;
		}
		
		/**
		 * Adds a handshake header, stored under its lower-case name.
		 */
		public Builder header(String name, String value) {
			// The token check runs on the name as given, the value is not checked, and the same
			// name may be added more than once because headers is a list.
			String lower = name.toLowerCase(Locale.ROOT);
			if (!isToken(name) || OWNED.contains(lower))
				throw new IllegalArgumentException("Header not allowed: " + name);
			headers.add(Map.entry(lower, value));
			return this;
		}
		
		/**
		 * The address space this connection may use.
		 */
		public Builder reach(AddressSpace reach) {
			this.reach = reach;
			return this;
		}
		
		/**
		 * The filter judging addresses.
		 */
		public Builder addressFilter(AddressFilter filter) {
			this.addressFilter = filter;
			return this;
		}
		
		/**
		 * Whether to offer compression; on by default.
		 */
		public Builder compression(boolean offer) {
			this.compression = offer;
			return this;
		}
		
		/**
		 * How long to wait for the close handshake; 60 seconds by default.
		 */
		public Builder closeTimeout(Duration timeout) {
			// Only null is rejected; the duration's sign is not checked.
			this.closeTimeout = Objects.requireNonNull(timeout, "timeout");
			return this;
		}
		
		/**
		 * Bounds the handshake; must be positive.
		 */
		public Builder handshakeTimeout(Duration timeout) {
			Objects.requireNonNull(timeout, "timeout");
			// Zero is rejected as well as negative durations.
			if (timeout.isNegative() || timeout.isZero())
				throw new IllegalArgumentException("handshakeTimeout must be positive: " + timeout);
			this.handshakeTimeout = timeout;
			return this;
		}
		
		/**
		 * The largest message accepted; must be positive. Unbounded by default.
		 */
		public Builder maxMessageBytes(long max) {
			// Zero is rejected, so there is no way to set "no messages".
			if (max <= 0)
				throw new IllegalArgumentException("maxMessageBytes must be positive: " + max);
			this.maxMessageBytes = max;
			return this;
		}
		
		public WebSocketRequest build() {
			return new WebSocketRequest(this);
		}
		
		// An HTTP token: visible ASCII without separators.
		private static boolean isToken(String s) {
			if (s == null || s.isEmpty())
				return false;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Visible ASCII from 33 to 126, minus separators: "chat.v1" passes, but "a b"
				// (space), "x/y" and any non-ASCII character fail.
				boolean ok = c > 32 && c < 127 && "()<>@,;:\\\"/[]?={}".indexOf(c) < 0;
				if (!ok)
					return false;
			}
			return true;
		}
	}
}
