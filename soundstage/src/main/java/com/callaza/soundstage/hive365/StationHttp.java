/*
 * Wraps `ScreenedHttp` for station traffic. Two clients are built from the same rules: `WEB`
 * serves song-info fetches and socket opens, and `LISTEN` adds 15 s answer and idle timeouts for
 * stream requests. `get` and `socket` move blocking calls onto their own daemon pools and return
 * futures that fail with `CompletionException`, which `why` turns into a short log reason.
 */
package com.callaza.soundstage.hive365;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.net.ScreenedHttp;
import dev.calbevel.armaweave.net.WebSocketConnection;
import dev.calbevel.armaweave.net.WebSocketListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * HTTP and WebSocket access for Hive365 stations, through {@link ScreenedHttp} with redirects disabled.
 */
public final class StationHttp {

	/** The largest body a fetch reads, and how long a fetch may take. */
	static final int MAX_BODY = 512 << 10;
	static final java.time.Duration DEADLINE = java.time.Duration.ofSeconds(20);

	/**
	 * Gets no timeouts of its own; fetches are bounded by the deadline passed to `read`.
	 */
	private static final ScreenedHttp WEB = rules().build();
	private static final ScreenedHttp LISTEN = rules()
			.answerTimeout(java.time.Duration.ofSeconds(15))
			.idleTimeout(java.time.Duration.ofSeconds(15))
			.build();

	/** A small pool for song-info fetches. */
	private static final ExecutorService FETCHES = fetches();
	/**
	 * Where WebSocket connections are opened.
	 */
	private static final ExecutorService SOCKET_WORK = java.util.concurrent.Executors.newCachedThreadPool(
			DaemonThreads.named("Soundstage-Hive365-Socket"));

	private StationHttp() {
	}

	/** The shared rules: any host, no redirects, and the plugin's user agent. */
	static ScreenedHttp.Builder rules() {
		// Each call starts a fresh builder, so the `LISTEN` settings never reach `WEB`.
		return ScreenedHttp.builder()
				.anyHost()
				.maxRedirects(0)
				.userAgent("Soundstage");
	}

	/**
	 * Sends a request for a station's stream.
	 *
	 * @param url the stream address
	 * @return the response
	 * @throws IOException if the request fails
	 * @throws InterruptedException if the thread is interrupted while waiting
	 */
	public static ScreenedHttp.Response listen(String url) throws IOException, InterruptedException {
		return LISTEN.request(url).send();
	}

	/**
	 * Sends a request for a station's stream with the given headers.
	 *
	 * @param url the stream address
	 * @param headers headers sent with the request
	 * @return the response
	 * @throws IOException if the request fails
	 * @throws InterruptedException if the thread is interrupted while waiting
	 */
	public static ScreenedHttp.Response listen(String url, Map<String, String> headers) throws IOException, InterruptedException {
		return LISTEN.request(url).headers(headers).send();
	}

	/**
	 * Fetches {@code url} as text off the calling thread; failures complete the future with a
	 * {@link CompletionException}.
	 *
	 * @param url the address to fetch
	 * @return the body, once read
	 */
	public static CompletableFuture<String> get(String url) {
		// At most four fetches run at once; the rest wait in the pool's unbounded queue.
		return CompletableFuture.supplyAsync(() -> text(WEB, url, DEADLINE), FETCHES);
	}

	static String text(ScreenedHttp http, String url, java.time.Duration deadline) {
		try {
			// The read stops at `MAX_BODY`, 512 << 10 = 524,288 bytes, and the bytes are decoded
			// as UTF-8.
			return new String(http.read(url, deadline, MAX_BODY), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Wrapping the checked exception lets it leave the supplier, and `supplyAsync`
			// completes the future exceptionally with it.
			throw new CompletionException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so the pool thread still sees it.
			Thread.currentThread().interrupt();
			throw new CompletionException(e);
		}
	}

	/**
	 * Opens a WebSocket to {@code url} off the calling thread.
	 *
	 * @param url the socket address
	 * @return the connection, once open
	 */
	public static CompletableFuture<WebSocketConnection> socket(String url, WebSocketListener listener) {
		// The cached pool starts a thread for each open that runs at the same time and reuses
		// threads once they are idle.
		return CompletableFuture.supplyAsync(() -> open(WEB, url, listener), SOCKET_WORK);
	}

	static WebSocketConnection open(ScreenedHttp http, String url, WebSocketListener listener) {
		try {
			return http.socket(url, 1L << 20, listener);
		} catch (IOException e) {
			throw new CompletionException(e);
		}
	}

	/** A short reason for {@code error}, unwrapping a {@link CompletionException}. */
	public static String why(Throwable error) {
		// Unwraps one level, and only when a cause exists: a `CompletionException` around an
		// `IOException` whose message is "timed out" yields "timed out".
		Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
		String message = cause.getMessage();
		// A cause without a message falls back to `toString`, which at least gives its class name.
		return message != null ? message : cause.toString();
	}

	/**
	 * A pool of four threads that time out when idle.
	 */
	private static ExecutorService fetches() {
		// With core and maximum both at 4 and an unbounded queue, the pool never grows past four
		// threads; `allowCoreThreadTimeOut` lets them all die after 30 idle seconds.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
				new java.util.concurrent.LinkedBlockingQueue<>(),
				DaemonThreads.named("Soundstage-Hive365-Http"));
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}
}
