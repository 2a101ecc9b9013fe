/*
 * Defines the client transport contract: send gives one future per request, and close releases
 * connections, with AutoCloseable making try-with-resources work. Connection closing, proxy
 * authorization and WebSockets all have defaults, so an implementation only has to supply send and
 * close. The WebSocket default hands back a connection built by WebSocketConnections that never
 * opens.
 */
package dev.calbevel.armaweave.net;

import java.util.concurrent.CompletableFuture;
import java.util.function.BinaryOperator;

/**
 * An HTTP client transport. Requests go out through {@link #send}; WebSockets through
 * {@link #webSocket}.
 */
public interface Transport extends AutoCloseable {
	
	/**
	 * Sends the request; the future completes with the response, or exceptionally with the
	 * request's error.
	 */
	CompletableFuture<Response> send(Request request);
	
	/**
	 * Closes the connections to {@code host}:{@code port}. Does nothing by default.
	 */
	default void closeConnections(String host, int port) {}
	
	/**
	 * Installs the function that supplies {@code Proxy-Authorization} values. Ignored by default.
	 */
	default void proxyAuthorization(BinaryOperator<String> value) {}
	
	/**
	 * Opens a WebSocket to the {@code request} address. By default the transport carries no
	 * WebSockets: an already-closed connection is returned, and the listener gets an error
	 * followed by a 1006 close.
	 */
	default WebSocketConnection webSocket(WebSocketRequest request, WebSocketListener listener) {
		return WebSocketConnections.unsupported(request, listener);
	}
	
	/**
	 * Releases the transport's connections.
	 */
	@Override
	void close();
	
}
