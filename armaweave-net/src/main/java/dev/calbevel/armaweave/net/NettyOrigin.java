/*
 * Pools connections to one scheme, host and port, and queues requests that find none free. submit
 * tries a usable HTTP/2 connection, then an idle HTTP/1.1 one, and otherwise queues a Waiter and
 * calls connectMore, which opens Attempts through the transport's connector. Each attempt reports
 * tcpConnected when it reaches the host and connected when it ends, and connected hands the queue
 * to the new connection. All pool state is guarded by the origin's monitor, while starts, failures
 * and connector calls happen after the lock is released. When nothing is open, connecting or
 * waiting, the origin latches dropped and asks the transport to forget it.
 */
package dev.calbevel.armaweave.net;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The pool for one origin. Plain HTTP, or an origin known to speak HTTP/1.1,
 * gets up to six connections. Over TLS, until the origin is known to speak
 * HTTP/1.1, only one connection is opened, since it may turn out to be HTTP/2.
 *
 * <p>Requests without a connection wait in a queue. Each waiter has a connect
 * budget whose clock runs only while nothing is open and no attempt is
 * handshaking; once an attempt reaches the host, the clocks are paused.
 */
final class NettyOrigin {
    /**
     * Cap over plain HTTP or once HTTP/1.1 is known; connectMore counts attempts in flight and any
     * HTTP/2 connection against it.
     */
    private static final int MAX_H1 = 6;

    private final NettyTransport transport;
    private final Key key;
    private final boolean secure;
    /**
     * HTTP/1.1 connections with no exchange running, always also in open; submit takes them from
     * the end.
     */
    private final List<NettyH1Conn> idle = new ArrayList<>();
    /**
     * Every established connection until closed removes it; while it is non-empty, waiters' clocks
     * stay stopped.
     */
    private final List<NettyConn> open = new ArrayList<>();
    /**
     * Requests in arrival order; connected and release serve them from the head.
     */
    private final ArrayDeque<Waiter> waiting = new ArrayDeque<>();
    /**
     * Its size tells connectMore how many waiters at the head of the queue an attempt already
     * covers.
     */
    private final List<Attempt> connecting = new ArrayList<>();
    /** Attempts past TCP connect whose protocol has not been decided yet. */
    private int handshaking;
    /**
     * The connection new streams are multiplexed on, or null; retire and closed clear it, while
     * the connection may stay in open.
     */
    private NettyConn h2;
    /**
     * HTTP/1.1 connections in open, raised in connected and lowered in closed.
     */
    private int h1Count;
    /**
     * Protocol learned from the last successful attempt; H1 lifts the TLS cap of one connection.
     */
    private Known known = Known.UNKNOWN;
    /**
     * True only after shutdown(true): submit refuses, and connections finishing afterwards are
     * closed.
     */
    private boolean shut;
    /**
     * Set once the origin is unused and about to leave the transport's map, and
     * never cleared: work that still arrives here is sent back to the transport.
     */
    private volatile boolean dropped;

    NettyOrigin(NettyTransport transport, Key key) {
        this.transport = transport;
        this.key = key;
        secure = key.scheme().equals("https");
    }

    Key key() {
        return key;
    }

    String userAgent() {
        return transport.settings().userAgent();
    }

    boolean dropped() {
        return dropped;
    }

    /** Picks a connection under the lock; starting on it happens outside. */
    void submit(NettyExchange x) {
        NettyConn multiplexed = null;
        NettyH1Conn kept = null;
        boolean again;
        synchronized (this) {
            if (shut) {
                x.fail(new java.io.IOException("The network is closed"));
                return;
            }
            // A dropped origin serves no one; the exchange is routed back outside the lock, where
            // the transport finds or creates the successor.
            again = dropped;
            if (!again && h2 != null && h2.usable()) {
                multiplexed = h2;
            } else if (!again) {
                // The most recently released connection is tried first; unusable ones are removed
                // from idle and not tried again.
                while (kept == null && !idle.isEmpty()) {
                    NettyH1Conn c = idle.remove(idle.size() - 1);
                    if (c.usable()) kept = c;
                }
                if (kept == null) enqueue(x);
            }
        }
        if (again) {
            // This origin has been dropped: let the transport route to its successor.
            transport.submit(x);
        } else if (multiplexed != null) {
            multiplexed.start(x, false);
        } else if (kept != null) {
            kept.start(x, true);
        } else {
            // Queued above; connectMore may open an attempt for it, or arm its clock if nothing is
            // open or handshaking.
            connectMore();
        }
    }

    private void enqueue(NettyExchange x) {
        Waiter w = new Waiter(x);
        waiting.add(w);
        // Otherwise the waiter stays without a clock until connectMore sees nothing open or
        // handshaking.
        if (open.isEmpty() && handshaking == 0) arm(w, System.nanoTime());
    }

    private void arm(Waiter w, long now) {
        // Rounded up to whole milliseconds, at least one; the same value goes into the timeout
        // message of this arming.
        Duration left = w.remaining(now);
        w.armedAt = now;
        // schedule returns null when the event loop rejects the task, leaving the waiter without a
        // clock.
        w.timer = transport.schedule(() -> waitedTooLong(w, left), left);
    }

    /** The attempt reached the host: pauses the clocks of everyone waiting. */
    private void tcpConnected(Attempt a) {
        synchronized (this) {
            // Ignores attempts already finished by connected and repeated reports, so handshaking
            // counts each attempt once.
            if (!connecting.contains(a) || a.reached) return;
            a.reached = true;
            handshaking++;
            long now = System.nanoTime();
            // Example: a waiter armed with 10_000 ms that has run 3_000 ms banks 7_000 ms and
            // loses its timer.
            for (Waiter w : waiting) w.pause(now);
        }
    }

    private void waitedTooLong(Waiter w, Duration timeout) {
        boolean drop = false;
        synchronized (this) {
            // Already served, failed or taken elsewhere: this firing is stale.
            if (!waiting.contains(w)) return;
            w.timer = null;
            if (!w.x.live()) {
                waiting.remove(w);
                drop = dropIfUnused();
            } else {
                // A connection is open or a handshake is under way: keep waiting for it.
                if (!open.isEmpty() || handshaking > 0) return;
                // Stays queued with no timer; connectMore arms it again once nothing is open or
                // handshaking.
                waiting.remove(w);
            }
        }
        if (drop) {
            transport.forget(this);
            return;
        }
        if (!w.x.live()) return;
        // The reported timeout is the budget of this arming, not the full connect timeout.
        w.x.fail(new io.netty.channel.ConnectTimeoutException("connection timed out after "
                + timeout.toMillis() + " ms: " + key.host() + ":" + key.port()));
        // May start an attempt for the waiters behind this one, or drop the origin if none remain.
        connectMore();
    }

    /**
     * Drops cancelled waiters, fails those whose budget ran out while nothing could
     * start their clock, arms clocks when nothing is open or handshaking, and starts
     * attempts for uncovered waiters up to the connection limit.
     */
    private void connectMore() {
        List<Start> starts = new ArrayList<>();
        List<Waiter> expired = new ArrayList<>();
        boolean drop;
        synchronized (this) {
            long now = System.nanoTime();
            // Example: with one attempt past TCP connect this is false, so no clock is armed or
            // expired and new attempts get the full connect timeout.
            boolean waitConnect = open.isEmpty() && handshaking == 0;
            Iterator<Waiter> i = waiting.iterator();
            while (i.hasNext()) {
                Waiter w = i.next();
                if (!w.x.live()) {
                    w.cancel();
                    i.remove();
                } else if (waitConnect && w.remainingNanosNow(now) <= 0) {
                    // Already out of budget: arming would schedule at least one more millisecond.
                    w.cancel();
                    i.remove();
                    expired.add(w);
                } else if (waitConnect && w.timer == null) {
                    arm(w, now);
                }
            }
            // Example: over https with an unknown or HTTP/2 protocol the limit is 1; after an
            // HTTP/1.1 connection succeeds it becomes 6.
            int limit = secure && known != Known.H1 ? 1 : MAX_H1;
            // Waiters already covered by an attempt in flight are skipped.
            int covered = connecting.size();
            for (Waiter w : waiting) {
                // Example: 2 attempts in flight and 4 waiters: the first 2 are skipped, and the
                // 3rd and 4th get attempts while the total stays under the limit.
                if (covered-- > 0) continue;
                if (connecting.size() + h1Count + (h2 != null ? 1 : 0) >= limit) break;
                // An exchange that has its own attempt gets no second one, even after moving
                // toward the head.
                if (isConnecting(w.x)) continue;
                Attempt a = new Attempt(w.x);
                connecting.add(a);
                // While clocks run, the attempt gets only the waiter's remaining budget.
                starts.add(new Start(a, waitConnect ? w.remaining(now) : w.x.connectTimeout()));
            }
            // Checked after dead waiters were removed, so an origin whose last waiter cancelled is
            // dropped here.
            drop = dropIfUnused();
        }
        // Outside the lock.
        if (drop) transport.forget(this);
        for (Waiter w : expired) {
            w.x.fail(new io.netty.channel.ConnectTimeoutException("connection timed out after "
                    + w.x.connectTimeout().toMillis() + " ms: " + key.host() + ":" + key.port()));
        }
        for (Start s : starts) {
            // tcpConnected fires when TCP connect completes; connected when the connection is
            // ready or the attempt fails.
            transport.connector().connect(this, s.timeout(), () -> tcpConnected(s.attempt()))
                    .whenComplete((c, t) -> connected(s.attempt(), c, t));
        }
    }

    private boolean isConnecting(NettyExchange x) {
        for (Attempt a : connecting) if (a.x == x) return true;
        return false;
    }

    /**
     * Whether a connect failure applies to every request for this key rather
     * than only to the one the attempt was made for.
     */
    private static boolean keyWide(Throwable failure) {
        // Follows the cause chain, stopping on an exception that names itself as its cause.
        for (Throwable t = failure; t != null && t.getCause() != t; t = t.getCause()) {
            if (t instanceof AddressRefusedException
                    || t instanceof java.net.UnknownHostException
                    || t instanceof java.security.cert.CertificateException) return true;
        }
        return false;
    }

    /** Latches the drop if nothing is open, connecting, or waiting. */
    private boolean dropIfUnused() {
        // Returning true obliges the caller to call transport.forget outside the lock.
        if (dropped || shut || !open.isEmpty() || !connecting.isEmpty() || !waiting.isEmpty()) return false;
        dropped = true;
        return true;
    }

    private void connected(Attempt attempt, NettyConn conn, Throwable failure) {
        NettyExchange madeFor = attempt.x;
        List<NettyExchange> doomed = null;
        List<NettyExchange> toH2 = null;
        NettyExchange first = null;
        boolean close = false;
        synchronized (this) {
            connecting.remove(attempt);
            // Balances the increment made by tcpConnected.
            if (attempt.reached) handshaking--;
            if (failure != null && keyWide(failure)) {
                // Fails everyone waiting for this key.
                doomed = takeAll();
            } else if (failure != null) {
                // Fails only the exchange the attempt was made for.
                doomed = take(madeFor) ? List.of(madeFor) : List.of();
            } else if (shut || (conn.multiplexed() && h2 != null && h2.usable())) {
                // Shut, or a usable HTTP/2 connection already serves the origin.
                close = true;
            } else if (conn.multiplexed()) {
                known = Known.H2;
                h2 = conn;
                open.add(conn);
                // One HTTP/2 connection carries every waiter as a stream.
                toH2 = takeAll();
            } else {
                // Knowing H1 raises the TLS limit, so the connectMore at the end may open attempts
                // for the rest of the queue.
                known = Known.H1;
                h1Count++;
                open.add(conn);
                first = nextLive();
                // No live waiter: the fresh connection is parked for the next submit.
                if (first == null) idle.add((NettyH1Conn) conn);
            }
        }
        // Duplicate HTTP/2 connections, and ones finishing after a permanent shutdown, are closed
        // instead of pooled.
        if (close) conn.close();
        if (doomed != null) for (NettyExchange x : doomed) x.fail(failure);
        if (toH2 != null) for (NettyExchange x : toH2) conn.start(x, false);
        if (first != null) conn.start(first, false);
        // Runs after every outcome: a failure frees a slot and a success may raise the limit.
        connectMore();
    }

    /** Cancels every clock first: a timer must never toll for an exchange it no longer owns. */
    private List<NettyExchange> takeAll() {
        List<NettyExchange> all = new ArrayList<>(waiting.size());
        for (Waiter w : waiting) {
            w.cancel();
            all.add(w.x);
        }
        waiting.clear();
        return all;
    }

    /** Takes the waiter for one exchange, for an attempt made for it that failed. */
    private boolean take(NettyExchange x) {
        Iterator<Waiter> i = waiting.iterator();
        while (i.hasNext()) {
            Waiter w = i.next();
            // Identity match: the attempt holds the same exchange object its waiter was made for.
            if (w.x == x) {
                w.cancel();
                i.remove();
                return true;
            }
        }
        return false;
    }

    /** Returns null when everyone waiting has since cancelled. */
    private NettyExchange nextLive() {
        Waiter w;
        // Cancelled waiters are discarded, their clocks cancelled, until a live one is found or
        // the queue is empty.
        while ((w = waiting.poll()) != null) {
            w.cancel();
            if (w.x.live()) return w.x;
        }
        return null;
    }

    void release(NettyH1Conn conn) {
        NettyExchange next;
        synchronized (this) {
            next = nextLive();
            // Parked when no one waits, so submit can hand it out again.
            if (next == null) idle.add(conn);
        }
        if (next != null) conn.start(next, true);
    }

    /** Stops routing new streams to a connection, without closing it. */
    void retire(NettyConn conn) {
        synchronized (this) {
            // The connection stays in open and counted until closed reports it gone.
            if (h2 == conn) h2 = null;
        }
    }

    /** A connection is gone: forget it, and connect for whoever still waits. */
    void closed(NettyConn conn) {
        synchronized (this) {
            // Connections not in open are ignored, so repeated reports change nothing.
            if (!open.remove(conn)) return;
            if (conn instanceof NettyH1Conn c) {
                idle.remove(c);
                h1Count--;
            } else if (h2 == conn) {
                h2 = null;
            }
        }
        // After a permanent shutdown nothing reconnects; otherwise the freed slot may serve a
        // waiter.
        if (!shut) connectMore();
    }

    /** Called when an exchange fails on one of this origin's connections. */
    void failed(NettyExchange x, Throwable cause, boolean reused) {
        // Example: a request on a kept idle connection that fails is resubmitted; the same failure
        // on a fresh connection, or a SocketTimeoutException, fails the exchange.
        if (reused && x.canRetry() && !shut && !(cause instanceof java.net.SocketTimeoutException)) {
            // A reused connection may have been cut by the server while idle, so the
            // request is retried once, but not after a timeout.
            x.markRetried();
            submit(x);
        } else {
            x.fail(cause);
        }
    }

    /** The exchange was queued on a connection that then died before writing it. */
    void unsent(NettyExchange x) {
        // Goes through submit, which may pick another connection or queue it.
        if (shut) x.fail(new java.io.IOException("The network is closed"));
        else submit(x);
    }

    /**
     * Fails everything queued and closes every connection. With {@code permanent}
     * the origin also refuses later requests.
     */
    void shutdown(boolean permanent) {
        List<NettyConn> conns;
        List<NettyExchange> doomed;
        synchronized (this) {
            // open and h1Count are left for closed to clear as each connection reports, and
            // attempts in flight still finish through connected.
            shut = permanent;
            conns = new ArrayList<>(open);
            doomed = takeAll();
            idle.clear();
            h2 = null;
        }
        // The clocks were cancelled, so nothing else would answer the queued exchanges.
        for (NettyExchange x : doomed) {
            x.fail(new java.io.IOException("The connections to this host were closed"));
        }
        for (NettyConn c : conns) c.close();
    }

    /**
     * Identifies an origin: scheme, lower-cased host without brackets, port (or
     * the scheme's default), and the address rules it is reached under.
     */
    record Key(String scheme, String host, int port,
               dev.calbevel.armaweave.net.AddressSpace reach,
               dev.calbevel.armaweave.net.AddressFilter filter) {
        static Key of(dev.calbevel.armaweave.load.Url url,
                      dev.calbevel.armaweave.net.AddressSpace reach,
                      dev.calbevel.armaweave.net.AddressFilter filter) {
            String h = url.host();
            // Example: "[::1]" becomes "::1", matching hosts given without brackets.
            if (h.startsWith("[")) h = h.substring(1, h.length() - 1);
            // A negative port means none was given, so Url.defaultPort supplies the scheme's.
            int port = url.port() >= 0 ? url.port() : dev.calbevel.armaweave.load.Url.defaultPort(url.scheme());
            // Root-locale lower-casing puts "Example.COM" and "example.com" in one origin.
            return new Key(url.scheme(), h.toLowerCase(java.util.Locale.ROOT), port, reach, filter);
        }
    }

    private enum Known { UNKNOWN, H1, H2 }

    /** One waiting request's connect budget, paused while an attempt handshakes. */
    private static final class Waiter {
        final NettyExchange x;
        /** Armed or paused under the origin's lock; null while no clock runs. */
        java.util.concurrent.ScheduledFuture<?> timer;
        /** Budget left as of {@link #armedAt}, when the running timer was armed. */
        long remainingNanos, armedAt;

        Waiter(NettyExchange x) {
            this.x = x;
            // The full connect timeout, spent only while a clock runs.
            remainingNanos = x.connectTimeout().toNanos();
        }

        /** Banks the time this arming spent. No-op when no clock runs. */
        void pause(long now) {
            if (timer == null) return;
            // The max keeps a zero or backwards reading from adding budget.
            remainingNanos -= Math.max(0, now - armedAt);
            timer.cancel(false);
            timer = null;
        }

        void cancel() {
            if (timer != null) {
                timer.cancel(false);
                timer = null;
            }
        }

        /** The budget left now, counting the running arming without banking it. */
        long remainingNanosNow(long now) {
            return timer != null ? remainingNanos - Math.max(0, now - armedAt) : remainingNanos;
        }

        Duration remaining(long now) {
            // Example: 1_500_000 ns gives 2 ms; zero or a negative budget gives 1 ms.
            long leftMs = Math.max(1, (remainingNanosNow(now) + 999_999) / 1_000_000);
            return Duration.ofMillis(leftMs);
        }
    }

    /** An attempt in flight: the exchange it was opened for, and whether it has reached the host. */
    private static final class Attempt {
        final NettyExchange x;
        /** Set under the lock when the attempt's TCP connect completes. */
        boolean reached;

        Attempt(NettyExchange x) {
            this.x = x;
        }
    }

    /**
     * A connect to begin outside the lock, with the timeout chosen under it.
     */
    private record Start(Attempt attempt, Duration timeout) {}
}
