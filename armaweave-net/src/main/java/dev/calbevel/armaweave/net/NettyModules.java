/*
 * Checks at class load which optional Netty pieces link in this runtime and keeps the answers as
 * constant flags. HTTP/2 is tested by building its real pipeline through NettyH2Conn.probe, and
 * the proxy and SOCKS modules are tested by loading one class of each. missingFor turns the flags
 * into the module name to put in the error for a proxy type.
 */
package dev.calbevel.armaweave.net;

import io.netty.handler.codec.socksx.v5.Socks5Message;
import io.netty.handler.proxy.ProxyHandler;

import java.util.function.Supplier;

/**
 * Which optional Netty modules can be linked in this runtime, asked of the classes themselves, so the transport copes with a jar
 * missing or declining to link.
 */
final class NettyModules {

    /** Whether HTTP/2 links here. */
    static final boolean HTTP2 = http2Links();

    /** Whether the handler-based proxy support is present. */
    static final boolean PROXY = present(() -> ProxyHandler.class);

    /** Whether the SOCKS codec is present. */
    static final boolean SOCKS = present(() -> Socks5Message.class);

    private NettyModules() {}

    /** The module to name in the error an unmet requirement raises, or null when {@code type} is met. */
    static String missingFor(ProxySettings.Type type) {
        // Proxy handler support is checked first, because every proxy type needs it. Example: an
        // HTTP proxy with the handler present gives null, and SOCKS5 additionally needs the socks
        // codec.
        if (!PROXY) return "netty-handler-proxy";
        return type == ProxySettings.Type.SOCKS5 && !SOCKS ? "netty-codec-socks" : null;
    }

    /**
     * {@link NettyH2Conn#probe()} proves the codec builds its pipeline here, so a Netty whose frame classes do not
     * line up with ours is caught before a user's request is the one that finds out.
     */
    private static boolean http2Links() {
        try {
            NettyH2Conn.probe();
            return true;
        } catch (LinkageError | RuntimeException e) {
            // The failure is logged and HTTP/2 turned off; any other Throwable still propagates
            // out of class initialisation.
            System.getLogger("dev.calbevel.armaweave.net").log(System.Logger.Level.INFO,
                "HTTP/2 is off, so requests use HTTP/1.1: Netty's codec-http2 is missing or does not link here (" + e + ")");
            return false;
        }
    }

    private static boolean present(Supplier<Class<?>> type) {
        // The class literal is resolved inside the supplier, so a missing jar shows up as a
        // LinkageError here and yields false.
        try { return type.get() != null; } catch (LinkageError e) { return false; }
    }
}
