/*
 * The handle on a WebSocket: it reports lifecycle state and what the handshake negotiated, takes
 * outgoing text and binary messages, and starts closing. Events travel the other way, through the
 * WebSocketListener supplied when the connection is opened. Implementations that don't treat
 * going-away differently from a normal close need not override closeGoingAway.
 */
package dev.calbevel.armaweave.net;

import java.util.List;
import java.util.Map;

/**
 * A WebSocket connection.
 */
public interface WebSocketConnection {
	
	/**
	 * Where the connection is in its life. {@code CONNECTING} covers the handshake; the other
	 * states read as their names.
	 */
	public enum State {
		CONNECTING, OPEN, CLOSING, CLOSED
	}
	
	/**
	 * The current position in the connection's life, see {@link State}.
	 */
	State state();
	
	/**
	 * The URL this connection was opened for.
	 */
	String url();
	
	/**
	 * The subprotocol the server selected, or {@code ""} when none was negotiated.
	 */
	String protocol();
	
	/**
	 * The extensions negotiated; {@code ""} when none.
	 */
	String extensions();
	
	/**
	 * The handshake response's headers.
	 */
	Map<String, List<String>> responseHeaders();
	
	/**
	 * The amount of data queued but not yet sent.
	 */
	long bufferedAmount();
	
	void sendText(String message);
	
	void sendBinary(byte[] message);
	
	/**
	 * Closes with the given code and reason.
	 */
	void close(int code, String reason);
	
	/**
	 * The normal close.
	 */
	void close();
	
	/**
	 * Closes as an endpoint going away; by default the same as {@link #close()}.
	 */
	default void closeGoingAway() {
		this.close();
	}
}
