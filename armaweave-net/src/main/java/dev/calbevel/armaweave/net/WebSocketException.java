/*
 * Reports a WebSocket failure with the HTTP status and any response headers that came with it. The
 * three-argument constructor fills the headers with an empty immutable map.
 */
package dev.calbevel.armaweave.net;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A WebSocket failure, with the status and headers of the response if any.
 */
public final class WebSocketException extends IOException {
	
	private final int status;
	private final Map<String, List<String>> headers;
	
	WebSocketException(String message, int status, Throwable cause) {
		this(message, status, cause, Map.of());
	}
	
	WebSocketException(String message, int status, Throwable cause, Map<String, List<String>> headers) {
		super(message, cause);
		this.status = status;
		this.headers = headers;
	}
	
	/**
	 * The response headers; empty when none were given.
	 */
	public Map<String, List<String>> headers() {
		return headers;
	}
	
	/**
	 * The response status code.
	 */
	public int status() {
		return status;
	}
}
