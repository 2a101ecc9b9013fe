/*
 * Checks a web socket address and opens the socket only if every check passes. The caller's
 * message bound is range-checked, then the address is parsed and run through the refusal check
 * and, for screened addresses, the literal-host check, and the first failure is thrown. The
 * request then carries the shared user agent and handshake deadline, gets the rules' limits when
 * screened, and goes to the fetch's transport.
 */
package dev.calbevel.armalib.net;

import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.WebSocketConnection;
import dev.calbevel.armaweave.net.WebSocketListener;
import dev.calbevel.armaweave.net.WebSocketRequest;

import java.io.IOException;

/**
 * Opens a web socket only once its address passes the {@link ScreenedHttp}
 * rules: the refusal check, and for screened addresses the literal-host
 * check. Screened sockets also get the rules' limits applied to the request.
 * The socket shares the fetch's user agent and handshake deadline.
 */
final class ScreenedSocket {

    /** The largest message bound a caller may ask for. */
    static final long MAX_MESSAGE = 4L << 20;

    private ScreenedSocket() { }

    /**
     * Opens the socket against the screen, or throws a {@link ScreenedHttp.Failure}
     * naming why it did not open; no socket is built until the screen clears.
     */
    static WebSocketConnection open(
            ScreenedHttp http, String url, long maxMessageBytes, WebSocketListener listener)
            throws IOException {
        // Accepts 1 through 4194304 bytes (4L << 20), so 0, a negative bound or 4194305 fail here
        // before the address is even parsed.
        if (maxMessageBytes < 1 || maxMessageBytes > MAX_MESSAGE) {
            throw new IllegalArgumentException(
                    "a message bound is 1 to " + MAX_MESSAGE + " bytes, not " + maxMessageBytes);
        }
        Url target = Url.parse(url);
        // A null parse means the text is no web address, so nothing is screened or opened.
        if (target == null) {
            throw new ScreenedHttp.Failure("not a web address: " + url, -1, true);
        }
        ScreenedHttp.Failure refused = http.rules.refusal(target, true);
        boolean screened = http.rules.screened(target);
        // The literal-host check runs only when the refusal check passed and the address is
        // screened, so a refusal always wins.
        if (refused == null && screened) {
            refused = http.rules.literal(target.host());
        }
        if (refused != null) {
            throw refused;
        }
        WebSocketRequest.Builder request = WebSocketRequest.builder(target.serialize(true))
                .header("User-Agent", http.userAgent)
                .compression(false)
                .maxMessageBytes(maxMessageBytes)
                .handshakeTimeout(http.answerTimeout);
        // Unscreened addresses keep the request exactly as built above.
        if (screened) {
            request = http.rules.limit(request);
        }
        return http.transport().webSocket(request.build(), listener);
    }
}
