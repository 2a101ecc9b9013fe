/*
 * Declares the decoder bridge's natives together with the slot indices of the long[] that next0
 * fills. A decoder is used in order: load0, then open0 for a handle, then decode0 for each
 * compressed frame, with next0 polled afterwards. When next0 reports a picture, write0 copies it
 * into a caller's buffer. flush0 releases held pictures at the end of the stream, reset0 drops
 * codec state, and close0 ends the handle.
 */
package dev.calbevel.armaweave.media.child.openh264;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Every {@code native} method the OpenH264 decoder bridge exports, in one place.
 *
 * <ul>
 *   <li>Every method raises {@link UnsatisfiedLinkError} if the library failed to load or does not
 *       carry the method.</li>
 *   <li>{@code info} has {@link #INFO} slots, indexed by the constants below.</li>
 * </ul>
 */
public final class OhNative {
    /**
     * Arrays passed to next0 need at least this many slots; every index below is smaller.
     */
    public static final int INFO = 18;
    public static final int WIDTH = 0;
    public static final int HEIGHT = 1;
    public static final int BIT_DEPTH = 2;
    public static final int LAYOUT = 3;
    public static final int BYTES_PER_SAMPLE = 4;
    public static final int PRIMARIES = 5;
    public static final int TRANSFER = 6;
    public static final int MATRIX = 7;
    public static final int RANGE = 8;
    public static final int PTS = 9;
    public static final int PLANES = 10;
    /**
     * PLANE_BYTES and PLANE_ROWS are three slots apart.
     */
    public static final int PLANE_BYTES = 11;
    public static final int PLANE_ROWS = 14;

    private OhNative() {}

    /** The ABI number of the loaded library. */
    public static native int abi0();

    /**
     * Load the OpenH264 library at this path.
     *
     * @return null when OpenH264 can be used, otherwise the message to report.
     */
    public static native String load0(String path);

    /** Open a decoder. */
    public static native long open0() throws IOException;

    /** Feed one frame's compressed bytes. */
    public static native void decode0(long handle, ByteBuffer data, int offset, int length, long pts)
            throws IOException;

    /** Positive when a picture is ready and its description was written into {@code info}. */
    public static native int next0(long handle, long[] info);

    /** Write the ready picture's three planes into {@code d0}, each at its own offset and stride. */
    public static native void write0(long handle,
                                     ByteBuffer d0, long o0, int s0,
                                     long o1, int s1,
                                     long o2, int s2) throws IOException;

    /** Give the delayed pictures out at the end of the stream. */
    public static native void flush0(long handle) throws IOException;

    /** Put the codec state back to a fresh one. */
    public static native void reset0(long handle);

    /**
     * Backs held in the decoder adapter; the count comes straight from the native side.
     */
    public static native int held0(long handle);

    /**
     * The handle must not be passed to any other call after this.
     */
    public static native void close0(long handle);
}
