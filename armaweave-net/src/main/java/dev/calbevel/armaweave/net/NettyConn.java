/*
 * Base for one connection to an origin: it holds the channel and the origin, treats an active
 * channel as usable, and leaves starting an exchange to each subclass. The static streamBody
 * pushes a request body onto a channel from its own daemon thread, using a FrameFactory so that
 * each connection flavor supplies its own frame shapes.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.embed.Body;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * One established connection to an origin.
 */
abstract class NettyConn {

    final Channel channel;
    final NettyOrigin origin;

    NettyConn(Channel channel, NettyOrigin origin) {
        this.channel = channel;
        this.origin = origin;
    }

    boolean usable() {
        // The connection is usable only while the channel is active; a closed or failed channel is
        // not.
        return channel.isActive();
    }

    void close() {
        channel.close();
    }

    /** Whether concurrent exchanges share the connection. */
    boolean multiplexed() {
        // By default only one exchange uses the connection at a time; a subclass returns true to
        // share it.
        return false;
    }

    /** Starts one exchange on this connection. */
    abstract void start(NettyExchange exchange, boolean acceptGzip);

    /**
     * Streams a request body into the channel through one frame factory on a daemon thread,
     * waiting for each write to complete; a failure is fired down the channel's pipeline.
     */
    static void streamBody(Body body, Channel target, FrameFactory factory) {
        Thread t = new Thread(() -> {
            try (InputStream in = body.open()) {
                byte[] buf = new byte[16 * 1024];
                int n;
                // Each chunk is copied out of the reused array and written, and the thread waits
                // for that write before reading more, so at most one chunk is in flight.
                while ((n = in.read(buf)) >= 0) {
                    // A zero-byte read sends no frame.
                    if (n == 0) continue;
                    ByteBuf chunk = Unpooled.copiedBuffer(buf, 0, n);
                    ChannelFuture f = target.writeAndFlush(factory.data(chunk, false));
                    f.syncUninterruptibly();
                }
                ChannelFuture end = target.writeAndFlush(factory.last());
                // The listener is attached before the wait, so it sees the write of the last
                // frame.
                if (factory.afterLast() != null) end.addListener(factory.afterLast());
                end.syncUninterruptibly();
            } catch (IOException | RuntimeException e) {
                // A read or write failure is reported into the pipeline for the channel's handlers
                // instead of being lost on this thread.
                target.pipeline().fireExceptionCaught(e);
            }
        }, "armaweave-net-body");
        // As a daemon, this thread does not keep the JVM running if the body never ends.
        t.setDaemon(true);
        t.start();
    }

    /** Wraps content bytes into the wire frames one connection flavor requires. */
    interface FrameFactory {
        Object data(ByteBuf chunk, boolean end);
        Object last();

        /** A listener added to the write of the last frame, or {@code null} for none. */
        default ChannelFutureListener afterLast() {
            return null;
        }
    }
}
