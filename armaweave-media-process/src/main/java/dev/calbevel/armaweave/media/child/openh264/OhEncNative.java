/*
 * Declares the native entry points of the OpenH264 encoder bridge as static methods on a class
 * that cannot be instantiated. The encoder side calls them in a fixed order. load0 gets the
 * library path first, then open0 returns a handle. Each frame goes to encode0, followed by take0
 * into an array sized from encode0's count. close0 ends the handle. Every handle argument is the
 * long that open0 returned.
 */
package dev.calbevel.armaweave.media.child.openh264;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Every {@code native} call the OpenH264 encoder makes, in one place.
 *
 * <p>Calls that hand back a packet return how many bytes are ready (0 when nothing is) and fill the
 * metadata array themselves. Every call out of here may throw for an encoding failure, so callers
 * must handle the checked errors and not only linkage ones.
 */
final class OhEncNative {
    /**
     * Only the static natives are used, so no instance is ever made.
     */
    private OhEncNative() {}

    /** The encoder ABI number. */
    static native int abi0();

    /** Load the OpenH264 library at this path; an error message, or null when it loaded. */
    static native String load0(String path);

    /** Open an encoder. colour is the stream's {primaries, transfer, matrix, range}. */
    static native long open0(int width, int height, float fps, int bitrate, int rateMode,
                             int profile, int level, int keyInterval, boolean lowDelay,
                             int[] colour) throws IOException;

    /** Hand one frame over. metaOut[0] gets the frame type. Returns bytes ready, 0 when none. */
    static native int encode0(long handle, ByteBuffer yPlane, int yStride,
                              ByteBuffer uPlane, int uStride, ByteBuffer vPlane, int vStride,
                              boolean forceKey, long ptsMillis, int[] metaOut) throws IOException;

    /** Copy out the ready bytes, length from encode0. */
    static native void take0(long handle, byte[] into) throws IOException;

    /** Close the encoder. */
    static native void close0(long handle);
}
