/*
 * Declares an asynchronous HTTP transport that performs one exchange per call for the host,
 * returning a Reply that holds status, reason, headers, body, remote address and protocol version.
 */
package dev.calbevel.armaweave.net;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * One HTTP exchange with an origin, carried for the host.
 */
public interface HostTransport extends AutoCloseable {
	/** Performs one exchange. */
	CompletableFuture<Reply> send(String method, String url, List<Map.Entry<String, String>> headers,
								InputStream body);

	/**
	 * Redeclared without a throws clause, so closing a HostTransport throws no checked exception.
	 */
	@Override
	void close();

	/** What came back: status, reason, headers, body, and where it came from. */
	final class Reply {
		private final int status;
		private final String reason;
		private final Map<String, List<String>> headers;
		private final InputStream body;
		private final InetAddress remoteAddress;
		private final String version;

		/**
		 * Headers and body are required, so every Reply has a header map and a body stream; a null
		 * reason or version becomes empty, while a null remote address is kept as is.
		 */
		private Reply(int status, String reason, Map<String, List<String>> headers, InputStream body,
					InetAddress remoteAddress, String version) {
			this.status = status;
			this.reason = reason == null ? "" : reason;
			this.headers = Objects.requireNonNull(headers, "headers");
			this.body = Objects.requireNonNull(body, "body");
			this.remoteAddress = remoteAddress;
			this.version = version == null ? "" : version;
		}

		/**
		 * The only way to build a Reply, so the constructor's null rules always apply.
		 */
		public static Reply of(int status, String reason, Map<String, List<String>> headers,
								InputStream body, InetAddress remoteAddress, String version) {
			return new Reply(status, reason, headers, body, remoteAddress, version);
		}

		public int status() {
			return status;
		}

		/** The reason phrase, or empty when there was none. */
		public String reason() {
			return reason;
		}

		public Map<String, List<String>> headers() {
			return headers;
		}

		public InputStream body() {
			return body;
		}

		/** The address that answered, or {@code null} when it is not known. */
		public InetAddress remoteAddress() {
			return remoteAddress;
		}

		/** The protocol version, such as {@code HTTP/1.1}, or empty when not known. */
		public String version() {
			return version;
		}
	}
}
