/*
 * Bridges Netty's event loop and a blocking reader: the loop offers chunks and signals the end or
 * a failure, while a reader thread waits on this object's monitor for data. The queued byte count
 * drives backpressure through the channel's auto-read flag, and an optional per-read wait turns a
 * silent connection into a timeout. Ownership of a chunk passes to the body on offer, and the
 * chunk is released once drained, dropped or closed. The ended callback runs once, whether the
 * body finishes or fails; abandon runs only when the reader closes before the end.
 */
package dev.calbevel.armaweave.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The response body as a blocking stream over the channel's inbound buffers. The channel's
 * auto-read pauses while more than {@value #HIGH} bytes are queued and resumes once fewer than
 * {@value #LOW} remain.
 */
final class NettyBody extends InputStream {

    /**
     * With 1,048,576 and 262,144 bytes the flag has hysteresis: after pausing just over 1 MiB,
     * reading only resumes auto-read below 256 KiB, so the flag does not flip on every chunk.
     */
    private static final long HIGH = 1 << 20;
    private static final long LOW = 256 * 1024;

    private final Channel channel;
    private final Runnable abandon;
    private final Runnable ended;
    private final long readWait;
    private final Consumer<IOException> stalled;

    private final ArrayDeque<ByteBuf> queue = new ArrayDeque<>();
    private long queued;
    private boolean done;
    private boolean closed;
    private Throwable failure;

    /**
     * @param channel the channel whose autoread pauses when the body runs ahead of the reader
     * @param abandon called when the body is closed before it ended
     * @param ended called once the body ends or fails
     * @param readWait how long, in nanoseconds, a read may wait without a single byte arriving;
     *                 {@code 0} or less waits without limit
     * @param stalled called with the timeout before the stalled body fails
     */
    NettyBody(Channel channel, Runnable abandon, Runnable ended, long readWait,
              Consumer<IOException> stalled) {
        this.channel = channel;
        this.abandon = abandon;
        this.ended = ended;
        this.readWait = readWait;
        this.stalled = stalled;
    }

    NettyBody(Channel channel, Runnable abandon, Runnable ended) {
        this(channel, abandon, ended, 0, e -> {});
    }

    /** Event-loop side: takes ownership of {@code chunk}. */
    synchronized void offer(ByteBuf chunk) {
        // Chunks that arrive after close or after the end, or that carry no bytes, are released at
        // once because the queue would never free them.
        if (closed || done || !chunk.isReadable()) {
            chunk.release();
            return;
        }
        queue.add(chunk);
        queued += chunk.readableBytes();
        notifyAll();
        if (queued > HIGH) channel.config().setAutoRead(false);
    }

    /**
     * Event-loop side: no further chunks will come.
     */
    void finish() {
        synchronized (this) {
            // The done check makes finish, fail and abort exclusive and one-shot; ended runs after
            // the lock is let go.
            if (done) return;
            done = true;
            notifyAll();
        }
        ended.run();
    }

    void fail(Throwable t) {
        end(t, false);
    }

    /** Fails the body and drops the chunks still queued. */
    void abort(Throwable t) {
        end(t, true);
    }

    /**
     * fail keeps the queued chunks, so the reader drains them before head throws the failure;
     * abort drops them, so the failure shows on the next read.
     */
    private void end(Throwable t, boolean drop) {
        synchronized (this) {
            if (done) return;
            failure = t;
            done = true;
            if (drop) release();
            notifyAll();
        }
        ended.run();
    }

    synchronized boolean complete() {
        return done;
    }

    /** The head chunk, waiting for it when none is queued. Null means the body ended cleanly. */
    private ByteBuf head() throws IOException {
        // since is local, so the wait restarts with each read call and measures silence within one
        // call, not across the whole body.
        long since = 0;
        boolean waited = false;
        while (true) {
            if (closed) throw new IOException("The response body was closed");
            ByteBuf b = queue.peek();
            // Queued data is returned before any failure is reported.
            if (b != null) return b;
            if (failure != null) {
                throw failure instanceof IOException ioe ? ioe : new IOException(failure);
            }
            if (done) return null;
            try {
                if (readWait <= 0) {
                    wait();
                } else {
                    long now = System.nanoTime();
                    if (!waited) {
                        since = now;
                        waited = true;
                    }
                    // For example, a readWait of 30 s with 10 s already waited leaves 20 s; a
                    // wakeup by notifyAll rechecks the queue and then waits only the remainder.
                    long left = readWait - (now - since);
                    if (left > 0) {
                        TimeUnit.NANOSECONDS.timedWait(this, left);
                    } else {
                        var e = new SocketTimeoutException(
                                "No data arrived for " + TimeUnit.NANOSECONDS
                                        .toMillis(readWait) + " ms");
                        stalled.accept(e);
                        // abort sets the failure, so the next pass of the loop throws this
                        // timeout.
                        abort(e);
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the wait is converted to
                // InterruptedIOException.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
    }

    @Override
    public synchronized int read() throws IOException {
        ByteBuf b = head();
        if (b == null) return -1;
        int v = b.readByte() & 0xFF;
        took(b, 1);
        return v;
    }

    @Override
    public synchronized int read(byte[] out, int off, int len) throws IOException {
        // A zero-length read returns 0 without waiting, even at end of stream.
        if (len == 0) return 0;
        ByteBuf b = head();
        if (b == null) return -1;
        int n = Math.min(len, b.readableBytes());
        b.readBytes(out, off, n);
        took(b, n);
        return n;
    }

    @Override
    public synchronized int available() {
        // Counts only the head chunk, which is a lower bound on the bytes queued.
        ByteBuf b = queue.peek();
        return b == null ? 0 : b.readableBytes();
    }

    private void took(ByteBuf b, int n) {
        queued -= n;
        if (!b.isReadable()) {
            queue.poll();
            b.release();
        }
        // Auto-read is turned back on only while more chunks may still come.
        if (queued < LOW && !done && !channel.config().isAutoRead()) {
            channel.config().setAutoRead(true);
        }
    }

    private void release() {
        ByteBuf b;
        while ((b = queue.poll()) != null) b.release();
        queued = 0;
    }

    @Override
    public void close() {
        boolean cancel;
        synchronized (this) {
            if (closed) return;
            closed = true;
            // Closing before the end means the rest of the body is unwanted, so abandon runs after
            // the lock is let go; queued chunks are released either way.
            cancel = !done;
            release();
            notifyAll();
        }
        if (cancel) abandon.run();
    }
}
