/*
 * Routes each request either straight to the TCP transport or first to the h3 transport. h3 is
 * tried only when the origin is https, has an h3 alternative cached for its partition, and has no
 * host TLS decision. The h3 attempt runs under its own timeout. Success records the origin as
 * working in the shared AltSvcCache, while a failure is sorted into refusal, passed deadline,
 * unsafe timeout or plain breakage before any TCP retry. Both paths feed alt-svc headers back into
 * the cache, and connection closing fans out to both transports.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.load.Url;

import java.time.Instant;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BinaryOperator;

/**
 * Upgrades an origin to HTTP/3 when it advertises that, and falls back to TCP
 * when the upgrade fails.
 *
 * <p>Non-idempotent methods are the one exception, and only when the h3
 * attempt timed out: that timeout does not say the origin received nothing,
 * and replaying a body could run a side effect twice.</p>
 *
 * <p>A refusal is never retried either. A revoked certificate or an address
 * the screen refused must be refused by every path, or dialling the
 * advertised one is how the screen is walked around.</p>
 */
public final class DiscoveringTransport implements Transport {
	/** The methods whose replay cannot change anything. */
	private static final Set<String> SAFE = Set.of("GET", "HEAD", "OPTIONS");

	private final Transport tcp;
	private final Transport h3;
	private final AltSvcCache altSvc;
	private final long h3TimeoutMs;
	private final TlsDecisions tls;

	public DiscoveringTransport(Transport tcp, Transport h3, AltSvcCache altSvc, long h3TimeoutMs) {
		this(tcp, h3, altSvc, h3TimeoutMs, new TlsDecisions());
	}

	/** Origins {@code tls} already covers are never sent over HTTP/3. */
	public DiscoveringTransport(Transport tcp, Transport h3, AltSvcCache altSvc, long h3TimeoutMs, TlsDecisions tls) {
		this.tls = tls;
		this.tcp = tcp;
		this.h3 = h3;
		this.altSvc = altSvc;
		this.h3TimeoutMs = h3TimeoutMs;
	}

	@Override
	public CompletableFuture<Response> send(Request request) {
		// A null partition maps to the empty key, so the cache calls always get a partition
		// string.
		var partition = request.partition() == null ? "" : request.partition();
		var url = request.url();
		// Only https origins with a known h3 alternative, and no TLS decision
		// already made for them, are tried over h3.
		boolean wantH3 = h3 != null && url.scheme().equals("https") && !coveredByDecision(url)
				&& !altSvc.h3For(partition, url).isEmpty();
		if (!wantH3) {
			return viaTcp(request, partition);
		}
		// out is completed by hand, so every branch below, the TCP fallback included, settles the
		// same future the caller holds.
		var out = new CompletableFuture<Response>();
		CompletableFuture<Response> attempt;
		try {
			// Only this attempt is budgeted, so a timeout means that h3 went
			// unanswered. The TCP fallback keeps the request's own deadline.
			attempt = h3.send(request).orTimeout(h3TimeoutMs, TimeUnit.MILLISECONDS);
		} catch (RuntimeException e) {
			// A synchronous throw from h3.send becomes a failed attempt, so it takes the same path
			// as an asynchronous failure.
			attempt = CompletableFuture.failedFuture(e);
		}
		attempt.whenComplete((resp, t) -> {
			if (t == null) {
				// Record that h3 worked for this origin, then learn what the
				// response advertises.
				altSvc.markWorking(partition, url);
				altSvc.learn(partition, url, resp.header("alt-svc"));
				out.complete(resp);
				return;
			}
			var refusal = rootRefusal(t);
			if (refusal != null) {
				out.completeExceptionally(refusal);
				return;
			}
			// A passed deadline is the caller's budget, not evidence that h3 is
			// broken, and a TCP attempt would start with no time left.
			if (deadlinePassed(request, t)) {
				out.completeExceptionally(t);
				return;
			}
			// The origin is marked broken before the replay check, so even a timeout that is not
			// replayed steers later requests to TCP.
			altSvc.markBroken(partition, url);
			// A timeout does not mean the origin never saw the request, so a
			// method that is not safe to replay is not resent over TCP.
			boolean subtle = t instanceof TimeoutException
					|| t.getCause() instanceof TimeoutException;
			// Example: a POST whose h3 attempt timed out fails with that timeout, while a GET with
			// the same timeout is resent over TCP.
			if (subtle && !SAFE.contains(request.method().toUpperCase(Locale.ROOT))) {
				out.completeExceptionally(t);
				return;
			}
			viaTcp(request, partition).whenComplete((r2, t2) -> {
				if (t2 != null) {
					out.completeExceptionally(t2);
				} else {
					out.complete(r2);
				}
			});
		});
		return out;
	}

	/**
	 * Whether the host already made a TLS decision for this origin, in which
	 * case it stays on TCP.
	 */
	private boolean coveredByDecision(Url url) {
		// IPv6 literals arrive bracketed in the URL host, so the brackets are stripped before the
		// decision lookup; a missing port means the https default of 443.
		var host = url.host().startsWith("[") ? url.host().substring(1, url.host().length() - 1) : url.host();
		return tls.covers(host, url.port() >= 0 ? url.port() : 443);
	}

	private CompletableFuture<Response> viaTcp(Request request, String partition) {
		return tcp.send(request).thenApply(resp -> {
			// A TCP response may advertise an alternative service too; learning
			// it lets a later request to this origin try h3.
			altSvc.learn(partition, request.url(), resp.header("alt-svc"));
			return resp;
		});
	}

	/**
	 * Whether the failure was the request's own deadline passing, rather than
	 * route trouble that TCP may well survive.
	 */
	private static boolean deadlinePassed(Request request, Throwable t) {
		// The walk stops at a null cause or at a throwable that reports itself as its own cause.
		for (var c = t; c != null && c.getCause() != c; c = c.getCause()) {
			if (c instanceof NettyExchange.DeadlinePassed) {
				return true;
			}
		}
		var deadline = request.deadline();
		// Without a marker in the chain, the clock decides: a deadline equal to now already counts
		// as passed.
		return deadline != null && !Instant.now().isBefore(deadline);
	}

	/**
	 * The first refusal anywhere in the causal chain, or {@code null}.
	 *
	 * <p>Deliberately the whole chain: the throwable arriving here is routinely
	 * a {@code CompletionException} wrapping the real cause, and checking only
	 * the wrapper would find nothing.</p>
	 */
	private static Throwable rootRefusal(Throwable t) {
		for (var c = t; c != null && c.getCause() != c; c = c.getCause()) {
			if (c instanceof AddressRefusedException || c instanceof RevokedCertificateException) {
				return c;
			}
		}
		return null;
	}

	public AltSvcCache altSvc() {
		return altSvc;
	}

	@Override
	public void closeConnections(String host, int port) {
		// Both transports may hold connections to the same origin, so both are told to close them.
		tcp.closeConnections(host, port);
		if (h3 != null) {
			h3.closeConnections(host, port);
		}
	}

	/** WebSockets are carried by the TCP transport. */
	@Override
	public WebSocketConnection webSocket(WebSocketRequest request, WebSocketListener listener) {
		return tcp.webSocket(request, listener);
	}

	/** The proxy credential is handed to the TCP transport. */
	@Override
	public void proxyAuthorization(BinaryOperator<String> value) {
		tcp.proxyAuthorization(value);
	}

	@Override
	public void close() {
		// The finally block closes h3 even if closing TCP throws.
		try {
			tcp.close();
		} finally {
			if (h3 != null) {
				h3.close();
			}
		}
	}
}
