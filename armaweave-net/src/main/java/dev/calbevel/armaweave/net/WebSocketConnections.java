/*
 * Builds connections that are closed from the start. unsupported passes a fixed IOException to
 * failed, which returns a Closed record at once and reports the error to the listener on another
 * thread.
 */
package dev.calbevel.armaweave.net;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Connections for transports that cannot open a WebSocket.
 */
final class WebSocketConnections {
	
	private WebSocketConnections() {
	}
	
	static WebSocketConnection unsupported(WebSocketRequest request, WebSocketListener listener) {
		return failed(request, listener, new IOException("This transport does not carry WebSockets"));
	}
	
	/**
	 * A {@link WebSocketConnection} already {@link WebSocketConnection.State#CLOSED}; the
	 * listener gets {@code onError} and a 1006 {@code onClose} asynchronously.
	 */
	static WebSocketConnection failed(WebSocketRequest request, WebSocketListener listener, IOException cause) {
		var c = new Closed(request.url());
		// runAsync uses the default async executor, and failed does not wait, so the caller gets
		// the connection while the callbacks run separately.
		CompletableFuture.runAsync(() -> {
			try {
				listener.onError(cause);
				listener.onClose(1006, "", false);
			} catch (RuntimeException failure) {
				// One try covers both callbacks: a throw from onError skips onClose, and the
				// exception is logged rather than left in an unread future.
				System.getLogger("dev.calbevel.armaweave.net.WebSocket")
						.log(System.Logger.Level.WARNING, "A WebSocket listener threw", failure);
			}
		});
		return c;
	}
	
	
	/**
	 * The url component supplies url(); state is always CLOSED and every send and close is a
	 * no-op.
	 */
	private record Closed(String url) implements WebSocketConnection {
		
		@Override
		public State state() {return State.CLOSED;}
		
		@Override
		public String protocol() {return "";}
		
		@Override
		public String extensions() {return "";}
		
		@Override
		public Map<String, List<String>> responseHeaders() {return Map.of();}
		
		@Override
		public long bufferedAmount() {return 0;}
		
		@Override
		public void sendText(String message) {
		}
		
		@Override
		public void sendBinary(byte[] message) {
		}
		
		@Override
		public void close(int code, String reason) {
		}
		
		@Override
		public void close() {
		}
	}
}
