/*
 * Runs one framed message connection over a SocketChannel. Each frame is an 8-byte little-endian
 * header, type then length, followed by length bytes of body. The read thread hands each body to
 * Handler.message in arrival order; the write thread takes buffers from an unbounded queue and
 * writes them one after another. end is the single shutdown path: the ended flag lets only its
 * first call close the channel, wake the writer with STOP and call closed.
 */
package dev.calbevel.armaweave.media.wire;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One connection: a socket, a dedicated read thread, and a dedicated write
 * thread draining an outgoing queue. Messages are written in the order they
 * were sent.
 */
public final class Link {

    /** Messages arrive in order from the read thread; closed is called exactly once. */
    public interface Handler {
        /**
         * An exception thrown here ends the link, with that exception passed to closed.
         */
        void message(int type, In payload) throws Exception;
        void closed(Throwable reason);
    }

    /**
     * Found by identity, so an ordinary empty message sent by a caller is not mistaken for it.
     */
    private static final ByteBuffer STOP = ByteBuffer.allocate(0);

    private final SocketChannel channel;
    private final Handler handler;
    private final LinkedBlockingQueue<ByteBuffer> queue = new LinkedBlockingQueue<>();
    private final AtomicBoolean ended = new AtomicBoolean();
    private final Thread reader;
    private final Thread writer;

    public Link(SocketChannel channel, String name, Handler handler) {
        this.channel = channel;
        this.handler = handler;
        this.reader = new Thread(this::readLoop, name + "-read");
        this.writer = new Thread(this::writeLoop, name + "-write");
        // Daemon threads do not keep the JVM alive once other threads finish.
        reader.setDaemon(true);
        writer.setDaemon(true);
    }

    public void start() {
        writer.start();
        reader.start();
    }

    public void send(ByteBuffer message) {
        // After the link ends, sends are dropped silently; each buffer is written from its
        // position to its limit.
        if (!ended.get()) queue.add(message);
    }

    public boolean ended() { return ended.get(); }

    /** Close from our side; the handler's closed runs on the calling thread. */
    public void close() { end(null); }

    private void end(Throwable cause) {
        // Only the first caller passes, which keeps closed to a single call even when the reader,
        // the writer and close race.
        if (!ended.compareAndSet(false, true)) return;
        // Wakes the writer if it is blocked in take.
        queue.add(STOP);
        try { channel.close(); } catch (IOException ignored) { }
        // Runs on whichever thread reached end first: the reader, the writer, or the caller of
        // close.
        handler.closed(cause);
    }

    private void readLoop() {
        var head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (true) {
                head.clear();
                // End of stream before any header byte is a clean close; end of stream partway
                // through the header throws instead.
                if (!fill(head, true)) {
                    end(null);
                    return;
                }
                head.flip();
                int type = head.getInt();
                int length = head.getInt();
                // A negative length ends the link with this exception as the cause.
                if (length < 0) throw new IOException("bad message length " + length);

                var body = readBody(length);
                body.flip();
                handler.message(type, new In(body));
            }
        } catch (Throwable t) {
            // When the link has already ended, for example when close shut the channel under a
            // blocked read, no cause is passed, and end returns early in any case.
            end(ended.get() ? null : t);
        }
    }

    /** Reads a body of the given length, growing the buffer only as its bytes arrive. */
    private ByteBuffer readBody(int length) throws IOException {
        // The first buffer is capped at 65536 bytes so that a large declared length does not
        // allocate it all at once; a 200000-byte body grows 65536, 131072, 200000.
        var body = ByteBuffer.allocate(Math.min(length, 1 << 16));
        while (true) {
            fill(body, false);
            // A length of 0 returns at once with an empty buffer.
            if (body.capacity() == length) return body;
            int next = (int) Math.min(length, (long) body.capacity() * 2);
            // flip then put copies the bytes already read and leaves the position after them, so
            // the next fill continues from there.
            body = ByteBuffer.allocate(next).put(body.flip());
        }
    }

    /** False for a clean end of stream at a message boundary. */
    private boolean fill(ByteBuffer b, boolean endAllowed) throws IOException {
        while (b.hasRemaining()) {
            if (channel.read(b) < 0) {
                // A position of 0 means no byte of this header arrived.
                if (endAllowed && b.position() == 0) return false;
                throw new EOFException("message cut short");
            }
        }
        return true;
    }

    private void writeLoop() {
        try {
            while (true) {
                var m = queue.take();
                // The writer returns on STOP without writing anything more.
                if (m == STOP) return;
                while (m.hasRemaining()) channel.write(m);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the link is not ended on this path.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // A write failure ends the link and passes the exception to closed.
            end(e);
        }
    }
}
