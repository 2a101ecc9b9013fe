/*
 * Declares the native entry points of the bundled video decoder, all addressed by the long handle
 * open0 returns. BundledVideo submits chunks with decode0, then calls next0 until it returns 0. It
 * reads each picture's fields from the info array at the indices below, and write0 later copies
 * that picture's planes out. flush0 and reset0 serve end of stream and reset, and held0 backs
 * BundledVideo.held().
 */
package dev.calbevel.armaweave.media.child.bundled;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Binds to the bundled video decoding library, {@code armaweave_media} in the natives folder. */
public final class VideoNative {
    /** The video decoding ABI this class speaks, the child refuses any other. */
    public static native int abi0();

    /** The codecs built into the video library. */
    public static native String versions0();

    private VideoNative() {}
    /**
     * Codec selectors for open0, picked from the setup's codec name.
     */
    public static final int AV1 = 0;
    public static final int VP9 = 1;
    public static final int VP8 = 2;

    // Indices into the info array that next0() fills. From PLANE_W on come two longs per
    // plane, its width in samples and its rows.
    public static final int INFO = 19;
    public static final int WIDTH = 0;         // picture size
    public static final int HEIGHT = 1;
    public static final int BIT_DEPTH = 2;
    public static final int LAYOUT = 3;
    public static final int PLANES = 4;
    public static final int BYTES_PER_SAMPLE = 5;
    public static final int PRIMARIES = 6;
    public static final int TRANSFER = 7;
    public static final int MATRIX = 8;
    public static final int FULL_RANGE = 9;    // 1 when YUV is full range
    /**
     * BundledVideo looks up the picture's duration by this value, which it recorded under the pts
     * passed to decode0.
     */
    public static final int PTS = 10;
    /**
     * Three planes take indices 11 to 16 of the INFO sized array.
     */
    public static final int PLANE_W = 11;

    /**
     * BundledVideo passes the setup's description as initData and 0 frameThreads.
     */
    public static native long open0(int codec, byte[] initData, int frameThreads, boolean lowLatency) throws IOException;

    public static native void decode0(long handle, ByteBuffer data, int offset, int length, long pts) throws IOException;

    /** Fills {@code info} and returns a positive value when a picture is ready, 0 otherwise. */
    public static native int next0(long handle, long[] info);

    /** Writes the decoder's three planes into the slot at the given offsets and strides. */
    public static native void write0(long handle, ByteBuffer slot,
                                     long offset0, int stride0, long offset1, int stride1,
                                     long offset2, int stride2) throws IOException;

    public static native void flush0(long handle) throws IOException;

    public static native void reset0(long handle) throws IOException;

    public static native int held0(long handle);
    public static native void close0(long handle);
}
