package dev.calbevel.armaweave.net;

import java.io.IOException;

/**
 * A {@link WebSocketConnection}'s events. Each default is a no-op, so implementations
 * override only what they need.
 */
public interface WebSocketListener {
	
	/**
	 * The connection is open.
	 */
	default void onOpen(WebSocketConnection webSocket) {
	}
	
	/**
	 * A text message.
	 */
	default void onText(String message) {
	}
	
	/**
	 * A binary message.
	 */
	default void onBinary(byte[] data) {
	}
	
	/**
	 * Queued data was written.
	 */
	default void onWritten() {
	}
	
	/**
	 * The connection failed.
	 */
	default void onError(IOException cause) {
	}
	
	/**
	 * The connection ended with {@code code} and {@code reason}; {@code cleaned} tells whether
	 * it closed cleanly.
	 */
	default void onClose(int code, String reason, boolean cleaned) {
	}
}
