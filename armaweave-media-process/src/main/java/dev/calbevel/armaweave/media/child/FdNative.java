/*
 * The file-descriptor calls of the armaweave_os bridge, which CardLink uses to hand pictures in
 * graphics memory to the host. The library is loaded by NativeLoader before any call.
 */
package dev.calbevel.armaweave.media.child;

/** Passing file descriptors over a Unix socket. */
final class FdNative {

    private FdNative() {
    }

    /** Connects to the socket at path; the descriptor, or negative on failure. */
    static native int connect0(String path);

    /** Sends data with fds attached; 0 on success. */
    static native int send0(int socket, byte[] data, int[] fds);

    static native void close0(int fd);
}
