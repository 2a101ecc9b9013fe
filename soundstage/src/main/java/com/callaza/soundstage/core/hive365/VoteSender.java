/*
 * Limits outbound vote and text calls so that each button sends no more than once per interval and
 * each lane has at most one call outstanding, then runs the call on a thread pool through a
 * screened HTTP client. Both public send overloads reduce to the private send. That method checks
 * the interval, claims the lane, records the press time and hands the call to the pool. Its
 * completion stage always releases the lane before turning the reply or failure into an outcome.
 * The two concurrent collections are the state shared between caller threads and pool threads, and
 * inFlight reads the lane set directly.
 */
package com.callaza.soundstage.core.hive365;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.net.ScreenedHttp;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The single-flight sender that carries a vote button's call to a radio's platform.
 *
 * <p>The caller supplies the request to make and a lane key the in-flight rule is scoped to,
 * alongside a clock. One send is outstanding per lane at a time, and a button may send at most
 * once per {@link #MIN_INTERVAL_MILLIS}.
 *
 * <p>A miss -- no reply, a timeout, a refusal -- is contained: it is logged and answered with an
 * outcome built from the failure rather than thrown to the caller.
 */
public final class VoteSender {
	private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

	/** The longest a platform gets to open a connection before the send is counted a miss. */
	public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

	/** How long one call may run end to end. */
	public static final Duration CALL_TIMEOUT = Duration.ofSeconds(10);

	/** The shortest gap between two sends for the same button. */
	public static final long MIN_INTERVAL_MILLIS = 2000;

	/** Bound on remembered buttons; past it, spent cooldowns are forgotten. */
	private static final int MAX_REMEMBERED = 256;

	private final ScreenedHttp http;
	private final Executor calls;
	private final Duration callTimeout;
	private final LongSupplier clock;

	/** The lanes with a send outstanding -- the single-flight rule. */
	private final Set<String> flying = ConcurrentHashMap.newKeySet();

	/** Each seen button's last send time, for the minimum interval. */
	private final Map<String, Long> pressedAt = new ConcurrentHashMap<>();

	public VoteSender(String threadName) {
		this(threadName, CALL_TIMEOUT, System::currentTimeMillis);
	}

	/** Takes the call timeout and the clock from the caller. */
	VoteSender(String threadName, Duration callTimeout, LongSupplier clock) {
		this(threadName, callTimeout, clock, rules().build());
	}

	/** Takes the HTTP client from the caller as well. */
	VoteSender(String threadName, Duration callTimeout, LongSupplier clock, ScreenedHttp http) {
		this.http = http;
		// Threads come from DaemonThreads.factory under the given name; a cached pool reuses idle
		// threads and adds one per concurrent call.
		this.calls = Executors.newCachedThreadPool(DaemonThreads.factory(threadName));
		this.callTimeout = callTimeout;
		this.clock = clock;
	}

	/**
	 * The rules behind every production send: any host is allowed, redirects are refused, and the
	 * connection has to open within {@link #CONNECT_TIMEOUT}.
	 */
	static ScreenedHttp.Builder rules() {
		// Zero redirects here and followRedirects(false) on each request together mean a 3xx reply
		// comes back as the outcome rather than being followed.
		return ScreenedHttp.builder().anyHost()
				.maxRedirects(0).userAgent("Soundstage").connectTimeout(CONNECT_TIMEOUT);
	}

	/**
	 * Sends one vote call for a lane. Null when nothing is sent -- no request, a second send to a
	 * button within the minimum interval, or a lane already in flight. Failures are observed
	 * internally and never propagated.
	 */
	public CompletableFuture<VoteOutcome> send(String lane, String button, VoteRequest request) {
		if (request == null) {
			return null;
		}
		return send(lane, button, request.uri(), "POST", request.body(), request.headers());
	}

	/** Sends one vote-name text replacement, under the same interval and lane rule as the count call. */
	public CompletableFuture<VoteOutcome> send(String lane, String button, TextRequest request) {
		if (request == null) {
			return null;
		}
		return send(lane, button, request.uri(), "PUT", request.body(), request.headers());
	}

	private CompletableFuture<VoteOutcome> send(String lane, String button,
			URI uri, String method, String body, Map<String, String> headers) {
		// The interval check records nothing, so a rejected press does not push back the button's
		// next allowed time. Example: after a press at 10000, a press at 11500 is 1500 ms later
		// and returns null, while one at 12000 is exactly 2000 ms later and goes through.
		long now = clock.getAsLong();
		Long last = pressedAt.get(button);
		if (last != null && now - last < MIN_INTERVAL_MILLIS) {
			return null;
		}

		// add is atomic on the concurrent set, so of two threads racing on one lane only one
		// claims it. The button's time is recorded only after the claim, so a press turned away by
		// a busy lane leaves no cooldown.
		if (!flying.add(lane)) {
			return null;
		}

		// Prune only when the map is full, which bounds the buttons ever remembered.
		if (pressedAt.size() >= MAX_REMEMBERED) {
			// Only entries whose interval has run out are dropped, so a map full of fresh presses
			// stays full and still grows by the put below.
			pressedAt.values().removeIf(at -> now - at >= MIN_INTERVAL_MILLIS);
		}
		pressedAt.put(button, now);

		// handle runs on success and failure alike, which makes the lane release unconditional;
		// the returned future completes normally with an outcome either way.
		return CompletableFuture
				.supplyAsync(() -> call(uri, method, body, headers), calls)
				.handle((status, error) -> {
					flying.remove(lane);
					if (error != null) {
						// Unwrap one level so the log names the root cause instead of the wrapper.
						Throwable cause = error instanceof java.util.concurrent.CompletionException
								&& error.getCause() != null ? error.getCause() : error;
						LOGGER.info("A send to {} was not delivered: {}", uri.getHost(), cause.toString());
						return VoteOutcome.of(cause);
					}
					LOGGER.debug("A {} send to {}{} came back {}",
							what(button), uri.getHost(), uri.getPath(), status);
					return status;
				});
	}

	/**
	 * Drives one call. Only an answer comes back as an outcome; an I/O failure or an interrupt
	 * comes back as a throw.
	 */
	private VoteOutcome call(URI uri, String method, String body, Map<String, String> headers) {
		// try-with-resources closes the response once the status has been read.
		try (ScreenedHttp.Response response = http.request(uri.toString())
				.method(method, body.getBytes(StandardCharsets.UTF_8), null)
				.headers(headers)
				.followRedirects(false)
				.deadline(callTimeout)
				.send()) {
			VoteOutcome outcome = VoteOutcome.of(response.status());
			LOGGER.debug("A send to {}{} was answered {}",
					uri.getHost(), uri.getPath(), response.status());
			return outcome;
		} catch (IOException e) {
			// Wrapping in CompletionException lets the checked failure leave the supplier; the
			// handle stage unwraps it again for the log and the outcome.
			throw new CompletionException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag on the pool thread before the call is given up.
			Thread.currentThread().interrupt();
			throw new CompletionException(e);
		}
	}

	/**
	 * The counted word for a button key, taken after its last {@code '|'}: {@code "pto|noise"} reads
	 * as "Noise", while {@code "DJFTW"} keeps its case.
	 */
	private static String what(String button) {
		// lastIndexOf gives -1 when there is no '|', so the whole key is used. Only the first
		// character keeps its case: "pto|nOISE" gives "n" plus "oise", which is "noise".
		String name = button.substring(button.lastIndexOf('|') + 1);
		return name.equals("DJFTW") ? name : name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
	}

	/** True while a send for the given lane key has no outcome yet. */
	public boolean inFlight(String lane) {
		return flying.contains(lane);
	}
}
