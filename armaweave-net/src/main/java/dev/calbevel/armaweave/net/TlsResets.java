/*
 * Netty inbound handler that watches a given SslHandler and reclassifies early connection ends as
 * SSLException. It notes whether any message has passed through. It consults the handshake future
 * and the certificateDeclined supplier to decide whether an error or a close counts as a TLS
 * failure.
 */
package dev.calbevel.armaweave.net;

/**
 * Turns an early end of a TLS connection into an SSLException: one that ends before any data was
 * read, while the handshake is unfinished or after our client certificate was declined.
 */
final class TlsResets extends io.netty.channel.ChannelInboundHandlerAdapter {

    private final io.netty.handler.ssl.SslHandler ssl;
    private final java.util.function.BooleanSupplier certificateDeclined;
    private boolean dataSeen;

    TlsResets(io.netty.handler.ssl.SslHandler ssl, java.util.function.BooleanSupplier certificateDeclined) {
        this.ssl = ssl;
        this.certificateDeclined = certificateDeclined;
    }

    @Override
    public void channelRead(io.netty.channel.ChannelHandlerContext ctx, Object msg) throws Exception {
        // Set before forwarding, so once any message has passed, later failures are reported
        // unchanged.
        dataSeen = true;
        super.channelRead(ctx, msg);
    }

    @Override
    public void exceptionCaught(io.netty.channel.ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // SSL and timeout errors always pass unchanged; others, such as a reset, are wrapped only
        // while tlsFailure holds.
        super.exceptionCaught(ctx, !(cause instanceof javax.net.ssl.SSLException)
            && !(cause instanceof java.net.SocketTimeoutException) && tlsFailure()
            ? new javax.net.ssl.SSLException("TLS connection ended early", cause) : cause);
    }

    @Override
    public void channelInactive(io.netty.channel.ChannelHandlerContext ctx) throws Exception {
        // A close before the handshake finishes raises nothing here; after the handshake, this
        // fires only when no data came and our certificate was declined.
        if (ssl.handshakeFuture().isDone() && tlsFailure()) {
            ctx.fireExceptionCaught(new javax.net.ssl.SSLException("TLS connection closed early"));
        }
        super.channelInactive(ctx);
    }

    /**
     * Whether no data has arrived and either the handshake has not finished or the peer declined
     * our client certificate.
     */
    private boolean tlsFailure() {
        return !dataSeen && (!ssl.handshakeFuture().isDone() || certificateDeclined.getAsBoolean());
    }
}
