/*
 * Holds the process's one connection to the host for pictures in graphics memory. open loads the
 * native library and connects once from the boot message, storing the link in a volatile static
 * that get and available read. send writes a small header and passes file descriptors through the
 * native call, closing them afterwards.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.Msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The socket to the host for pictures in graphics memory, handed across as file descriptors. Absent when the boot
 * names no socket or the link cannot be made; callers then do without it.
 */
public final class CardLink {

    private static volatile CardLink current;
    private final int socket;

    private CardLink(int socket) {
        this.socket = socket;
    }

    /** Connects once when the boot names a socket; a failure is reported on stderr. */
    static void open(Msg.Bootstrap boot) {
        if (boot.cardSocket() == null) {
            return;
        }

        // A null result means the library loaded; any other value is the reason, printed as it is.
        var why = NativeLoader.load(boot.nativesFolder(), "armaweave_os");

        try {
            // No connect is tried when the load failed, and a negative descriptor counts as
            // failure.
            var s = why == null ? FdNative.connect0(boot.cardSocket()) : -1;

            if (s >= 0) {
                current = new CardLink(s);
            } else {
                System.err.println("pictures in graphics memory: no link to the host: " + (why != null ? why : "connect failed"));
            }
        } catch (LinkageError e) { // the native library loaded but lacks what is called
            System.err.println("pictures in graphics memory: no link to the host: " + e);
        }
    }

    static CardLink get() {
        return current;
    }

    /** Whether the link to the host is open. */
    public static boolean available() {
        return current != null;
    }

    /**
     * Sends a little-endian header (decoder, id, kind, the count of sizes, the sizes) with |fds| attached; true when
     * the send succeeded. The fds are closed here either way. Synchronised so that concurrent sends do not interleave.
     */
    synchronized boolean send(int decoder, long pts, int stream, long[] sizes, int[] fds) {
        // 20 bytes hold decoder (4), pts (8), stream (4) and the count (4), then 8 per size, so
        // two sizes make 36 bytes.
        var b = ByteBuffer.allocate(20 + 8 * sizes.length).order(ByteOrder.LITTLE_ENDIAN);

        b.putInt(decoder).putLong(pts).putInt(stream).putInt(sizes.length);
        for (var size : sizes) {
            b.putLong(size);
        }

        try {
            return FdNative.send0(socket, b.array(), fds) == 0;
        } finally {
            // Closed in finally, so they are released even when send0 fails or throws; the caller
            // must not use them afterwards.
            for (var fd : fds) {
                FdNative.close0(fd);
            }
        }
    }

}
