/*
 * Offers permessage-deflate with a cap on how much one message may inflate to, and remembers
 * whether the server agreed. Netty's handshaker is final, so it is wrapped rather than extended.
 */
package dev.calbevel.armaweave.net;

import io.netty.handler.codec.http.websocketx.extensions.WebSocketClientExtension;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketClientExtensionHandshaker;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketExtensionData;
import io.netty.handler.codec.http.websocketx.extensions.compression.PerMessageDeflateClientExtensionHandshaker;

/** permessage-deflate, capped at {@code maxAllocation} inflated bytes (0: no cap). */
final class CappedDeflateHandshaker implements WebSocketClientExtensionHandshaker {

    private final PerMessageDeflateClientExtensionHandshaker deflate;
    private volatile boolean agreed;

    CappedDeflateHandshaker(int maxAllocation) {
        // Netty's defaults: level 6, the largest server window, context takeover on both sides.
        deflate = new PerMessageDeflateClientExtensionHandshaker(6, false, 15, false, false, maxAllocation);
    }

    @Override
    public WebSocketExtensionData newRequestData() {
        return deflate.newRequestData();
    }

    @Override
    public WebSocketClientExtension handshakeExtension(WebSocketExtensionData data) {
        WebSocketClientExtension e = deflate.handshakeExtension(data);
        if (e != null) agreed = true;
        return e;
    }

    /** Whether the server accepted the extension. */
    boolean agreed() {
        return agreed;
    }
}
