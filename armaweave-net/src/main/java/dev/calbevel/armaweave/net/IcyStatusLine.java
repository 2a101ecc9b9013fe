/*
 * Rewrites a leading ICY status-line prefix in the raw inbound bytes of an armed channel into
 * HTTP/1.0, so the HTTP/1 codec downstream can parse it. expectStatusLine arms the handler, and
 * channelRead checks the first four bytes case-insensitively. A read too short to decide is held
 * until four bytes are visible; otherwise the bytes are rewritten or forwarded unchanged, and the
 * handler disarms either way. channelReadComplete keeps reads coming while bytes are held,
 * channelInactive hands them to the codec, and handlerRemoved releases them.
 */
package dev.calbevel.armaweave.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.charset.StandardCharsets;

/// Shoutcast/Icecast answers `ICY 200 OK` instead of `HTTP/1.x 200 OK`, so an HTTP/1 engine has to
/// accept the line or it treats a working audio stream as a protocol error.
///
/// The line is the only difference: the headers and the body behind it are ordinary HTTP/1.0. This
/// handler therefore *rewrites* the status line's `ICY ` prefix to `HTTP/1.0 ` and nothing else.
///
/// It sees the raw bytes before the codec parses them, and it only watches a channel after
/// [expectStatusLine] armed it, and only up to that channel's first status line.
final class IcyStatusLine extends ChannelInboundHandlerAdapter {

    /**
     * Matched against each byte after upper, so "icy " and "Icy " match as well.
     */
    private static final byte[] ICY = {'I', 'C', 'Y', ' '};
    private static final byte[] HTTP_10 = "HTTP/1.0 ".getBytes(StandardCharsets.US_ASCII);

    private boolean armed;
    /// Bytes of a line that could still turn out to be ICY, held until the whole prefix is visible.
    /// Null whenever nothing is suspect.
    private ByteBuf held;

    /// Arm this channel to check its next status line.
    void expectStatusLine() {
        armed = true;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Unarmed channels and non-buffer messages pass straight through with no copy.
        if (!(armed && msg instanceof ByteBuf in)) {
            ctx.fireChannelRead(msg);
            return;
        }
        ByteBuf b = in;
        if (held != null) {
            // Join what was held with what arrived; both source buffers are released here.
            b = ctx.alloc().buffer(held.readableBytes() + in.readableBytes())
                    .writeBytes(held).writeBytes(in);
            held.release();
            held = null;
            in.release();
        }
        // Only the bytes present are compared. A 2-byte read "IC" matches both and falls to the
        // hold below, while a read starting "HTTP" fails on the first byte and is forwarded
        // untouched.
        int n = Math.min(b.readableBytes(), ICY.length);
        for (int i = 0; i < n; i++) {
            if (upper(b.getByte(b.readerIndex() + i)) != ICY[i]) {
                armed = false;
                ctx.fireChannelRead(b);
                return;
            }
        }
        if (n < ICY.length) {
            // The held buffer keeps its reference until the next read joins and releases it,
            // channelInactive passes it on, or handlerRemoved releases it.
            held = b; // need one more read to know
            return;
        }
        armed = false;
        // For a 12-byte "ICY 200 OK\r\n", the new buffer is 9 + 12 - 4 = 17 bytes. Any headers or
        // body in the same read are copied behind "HTTP/1.0 " as well.
        ByteBuf line = ctx.alloc().buffer(HTTP_10.length + b.readableBytes() - ICY.length)
                .writeBytes(HTTP_10)
                .writeBytes(b, b.readerIndex() + ICY.length, b.readableBytes() - ICY.length);
        b.release();
        ctx.fireChannelRead(line);
    }

    /**
     * ASCII letters only; every other byte comes back unchanged.
     */
    private static byte upper(byte c) {
        return c >= 'a' && c <= 'z' ? (byte) (c - 'a' + 'A') : c;
    }

    /// With autoread off, keep asking while something is held so the rest of the prefix arrives.
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // With autoread on, the next bytes arrive without asking, so a read is requested only when
        // autoread is off.
        if (held != null && !ctx.channel().config().isAutoRead()) {
            ctx.read();
        }
        ctx.fireChannelReadComplete();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // No more bytes will come: pass whatever was held on to the codec rather than dropping it.
        ByteBuf b = held;
        held = null;
        armed = false;
        if (b != null) {
            ctx.fireChannelRead(b);
        }
        super.channelInactive(ctx);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        if (held != null) {
            held.release();
            held = null;
        }
    }
}
