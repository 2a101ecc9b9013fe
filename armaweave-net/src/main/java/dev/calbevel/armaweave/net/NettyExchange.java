/*
 * Tracks one request from start to response. `create` schedules a total timer that only bounds the
 * wait for headers, and a deadline timer that keeps running through the body. `respond` builds the
 * `Response` and hands it over, while `expire` and `fail` end the exchange early. All completion
 * of `out` runs on the dispatch executor, or on the calling thread when it refuses. `stopped` and
 * `body` are decided together under the exchange's monitor, so a late response and an expiry
 * cannot both take effect.
 */
package dev.calbevel.armaweave.net;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/// One [Request] in flight over Netty: its timers, its cancellation, and the delivery of its response or failure on the
/// dispatch executor.
final class NettyExchange {

    /// The request's deadline passed, before the connection was up or while the response was being received.
    static final class DeadlinePassed extends SocketTimeoutException {
        DeadlinePassed() {
            super("The request's deadline passed");
        }
    }


    /// The methods that are harmless to repeat.
    private static final Set<String> SAFE = Set.of("GET", "HEAD", "OPTIONS");


    final Request request;
    final CompletableFuture<Response> out = new CompletableFuture<>();


    private final NetSettings settings;
    private final Executor dispatch;


    /// Whether the exchange was given up: its time ran out or it was cancelled.
    private volatile boolean stopped;


    /// Releases what the request holds for its connection; set by [#onCancel].
    private volatile Runnable cancel = () -> {};


    /// Whether a response has arrived.
    private volatile boolean responded;

    /// Whether the request was already retried once.
    private volatile boolean retried;

    /// The response body, once it exists. Set under the exchange's lock.
    private volatile NettyBody body;


    private volatile ScheduledFuture<?> headersTimer;
    private volatile ScheduledFuture<?> deadlineTimer;


    NettyExchange(NetSettings settings, Executor dispatch, Request request) {
        this.settings = settings;
        this.dispatch = dispatch;
        this.request = request;

        // The listener reads the timer fields when it runs, so it sees the timers that `create`
        // assigns after construction.
        out.whenComplete((r, t) -> {
            cancelTimer(headersTimer);
            if (t != null) cancelTimer(deadlineTimer); // on success, the deadline keeps running for the body
            if (out.isCancelled()) stop();             // a cancellation of `out` stops the exchange
        });
    }

    /// Creates the exchange with its total timeout and deadline scheduled. It may be complete already - when the deadline has
    /// passed, or when the event loops refuse the timers.
    static NettyExchange create(NetSettings settings, EventLoopGroup group, Executor dispatch, Request request) {
        var x = new NettyExchange(settings, dispatch, request);
        var deadline = request.deadline();
        // -1 only marks "no deadline"; `millisUntil` never returns a negative value.
        long left = deadline == null ? -1 : millisUntil(deadline);
        if (left == 0) {              // the deadline has already passed
            x.stopped = true;
            x.out.completeExceptionally(new DeadlinePassed());
            return x;
        }

        var total = settings.totalTimeout();
        try {

            // A zero or negative total timeout schedules no total timer.
            if (!total.isZero() && !total.isNegative()) x.headersTimer = group.next().schedule(
                    () -> x.expire(new TimeoutException("Total timeout"), false), total.toMillis(), TimeUnit.MILLISECONDS);

            if (deadline != null) x.deadlineTimer = group.next().schedule(
                    () -> x.expire(new DeadlinePassed(), true), left, TimeUnit.MILLISECONDS);

        } catch (RejectedExecutionException e) {
            // The event loops are shut down.
            x.stopped = true;
            // The total timer may already be scheduled when the deadline's scheduling is refused.
            cancelTimer(x.headersTimer);
            x.out.completeExceptionally(new IOException("The network is closed", e));
        }
        return x;
    }

    /// The connect timeout of this exchange: the request's own, or else the settings'.
    Duration connectTimeout() {
        return request.connectTimeout() != null ? request.connectTimeout() : settings.connectTimeout();
    }


    /// Sets the action described in [#cancel]; runs it at once if the exchange was already stopped and completed.
    void onCancel(Runnable r) {
        cancel = r;
        // Runs at once for an exchange already stopped and completed, so its connection is
        // released even though it registered late.
        if (stopped && out.isDone()) r.run();
    }


    /// Whether the exchange is neither stopped nor complete.
    boolean live() {
        return !stopped && !out.isDone();
    }


    /// Stops the exchange: cancels its timers and runs the cancel action.
    private void stop() {
        stopped = true;
        cancelTimer(headersTimer);
        cancelTimer(deadlineTimer);
        cancel.run();
    }

    private static void cancelTimer(ScheduledFuture<?> timer) {
        if (timer == null) return;   // never scheduled
        try {
            timer.cancel(false);
        } catch (RejectedExecutionException e) {
            // The event loop is shutting down; there is nothing left to cancel.
        }
    }

    /// The milliseconds left until `deadline`, never negative; a deadline too far away to count gives a large value instead
    /// of an arithmetic error.
    private static long millisUntil(Instant deadline) {
        try {

            // A past deadline gives a negative count, which is clamped to 0. A deadline 0.4 ms
            // away also truncates to 0, and `create` treats that as passed.
            return Math.max(0, Instant.now().until(deadline, ChronoUnit.MILLIS));

        } catch (ArithmeticException e) {

            // Half of `Long.MAX_VALUE`, a delay no real timer reaches.
            return deadline.isBefore(Instant.now()) ? 0 : Long.MAX_VALUE >> 1;

        }
    }


    /// Ends the exchange because its time ran out. Once a body exists, only the deadline (`throughBody`) ends it, by aborting
    /// the body if it is not complete yet; before that, `out` fails with `cause` on the dispatch executor.
    void expire(Exception cause, boolean throughBody) {
        NettyBody b;
        // Pairs with the block in `respond`: either `respond` sees `stopped` and aborts its body,
        // or this sees the body and leaves `out` alone.
        synchronized (this) {
            b = body;
            if (b == null) stopped = true;
        }
        if (b != null) {
            // The total timer never ends a body, and a body already complete is not aborted.
            if (throughBody && !b.complete()) {
                // A `TimeoutException` is wrapped in an `IOException` that keeps its message.
                b.abort(cause instanceof IOException io ? io : new IOException(cause.getMessage(), cause));
                stop();
            }

            return;
        }

        dispatchSafely(() -> {
            out.completeExceptionally(cause);
            stop();
        });
    }


    /// Whether a response has arrived.
    boolean responded() {
        return responded;
    }

    /// Whether the request may be retried: no response yet, not retried before, still live, no body, and a safe method.
    boolean canRetry() {
        // The root locale keeps case mapping fixed, so "get" matches `GET` in every default
        // locale.
        return !responded && !retried && live() && request.body() == null && SAFE.contains(request.method().toUpperCase(Locale.ROOT));
    }

    /// Marks the request as retried: from here on a failure ends it.
    void markRetried() {
        retried = true;
    }


    /// Builds the [Response] from the received status and headers, with the channel's remote address, and delivers it
    /// through `out`. Returns the body the response reads from.
    NettyBody respond(int status, Map<String, List<String>> headers, Channel channel, String version, String reason) {
        // A remote address that is not an `InetSocketAddress` gives a null address.
        InetAddress remote = channel.remoteAddress() instanceof InetSocketAddress isa ? isa.getAddress() : null;
        return respond(status, headers, channel, remote, version, reason);
    }

    /// Builds the [Response] with the given remote address and delivers it through `out`. Returns the body the response
    /// reads from.
    NettyBody respond(int status, Map<String, List<String>> headers, Channel channel, InetAddress remote, String version, String reason) {
        // Set before the `stopped` check, so even a response that arrives too late still blocks a
        // retry.
        responded = true;
        Duration wait = request.readTimeout();
        // No read timeout when the request sets none.
        var body = new NettyBody(
                channel, this::stop, this::ended, wait == null ? 0 : wait.toNanos(),
                e -> expire(e, true)
        );
        boolean late;
        synchronized (this) {

            // The exchange may have been stopped meanwhile; then the body is given up.
            late = stopped;
            if (!late) this.body = body;

        }
        if (late) {
            body.abort(new IOException("The request was given up before its response arrived"));
            return body;
        }

        try {

            var r = ContentDecoding.response(status, headers, remote, version, body, reason, settings.maxBodyBytes());
            dispatchSafely(() -> {
                // If `out` was already completed by an expiry or a cancellation, the unused body
                // is closed.
                if (!out.complete(r)) body.close();
            });

        } catch (IOException | RuntimeException e) {

            body.close();
            // Goes through `fail`, so a proxy refusal among the causes still becomes a 407.
            fail(e);

        }
        return body;
    }

    /// Called by the [NettyBody] when the body ends: the deadline no longer applies.
    private void ended() {
        cancelTimer(deadlineTimer);
    }


    /// Fails the exchange with `t` on the dispatch executor. A proxy's refusal among its causes is answered instead as a
    /// `407` response, and the deadline is cancelled since that response is complete.
    void fail(Throwable t) {
        Response refusal = proxyRefusal(t);
        // Cancelled at once, not on the dispatch executor, so the deadline cannot fire before the
        // 407 is delivered.
        if (refusal != null) cancelTimer(deadlineTimer);

        dispatchSafely(() -> {
            if (refusal != null) out.complete(refusal);
            else out.completeExceptionally(t);
        });
    }


    /// Runs `task` on the dispatch executor, or on this thread when the executor refuses it.
    private void dispatchSafely(Runnable task) {
        try {
            dispatch.execute(task);
        } catch (RejectedExecutionException e) {
            // Running inline still completes `out` after the executor has shut down.
            task.run();
        }
    }


    /// The `407` [Response] for a proxy's refusal found among the causes of `failure`, with the refusal's headers in lower
    /// case and an empty body; `null` when there is none.
    private static Response proxyRefusal(Throwable failure) {
        // Walks the cause chain from the outermost failure inward, stopping at the first refusal.
        for (var c = failure; c != null; c = c.getCause()) {
            if (c instanceof ProxyConnector.Refused p) {
                Map<String, List<String>> headers = new TreeMap<>();
                // Keys are folded to lower case, so "Proxy-Authenticate" and "proxy-authenticate"
                // values merge into one list in arrival order.
                p.headers.forEach(e -> headers.computeIfAbsent(e.getKey().toLowerCase(Locale.ROOT),
                        k -> new ArrayList<>()).add(e.getValue()));
                return new Response(
                        407, Response.lowerCased(headers), null, "http/1.1", InputStream.nullInputStream()
                );
            }

            if (c.getCause() == c) break; // a cause that points at itself
        }
        return null;
    }
}
