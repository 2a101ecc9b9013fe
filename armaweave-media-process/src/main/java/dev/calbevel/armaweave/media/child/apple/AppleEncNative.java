/*
 * Declares the native entry points of the encoder side of the bridge, plus the index constants for
 * the int arrays that go in and out. caps0 describes every codec at once, open0 takes a settings
 * array and returns a handle, and the remaining calls take that handle until close0.
 */
package dev.calbevel.armaweave.media.child.apple;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The bridge's VideoToolbox encoders. ABI version 1.
 */
public final class AppleEncNative {
    /**
     * Codec ids, also used to find each codec's group in the caps array.
     */
    public static final int H264 = 0, HEVC = 1;

    // Slots of caps0's answer, one group of CAPS per codec.
    public static final int SUPPORTED = 0, DEPTH = 1, HARDWARE = 2, CAPS = 3;

    // Indices into the settings handed to open0.
    public static final int CODEC = 0, WIDTH = 1, HEIGHT = 2, BIT_DEPTH = 3,
            PROFILE = 4, LEVEL = 5, CONSTANT = 6, FPS_NUM = 7, FPS_DEN = 8,
            KEYFRAME_INTERVAL = 9, LOW_LATENCY = 10,
            PRIMARIES = 11, TRANSFER = 12, MATRIX = 13, RANGE = 14,
            SETTINGS = 15;

    private AppleEncNative() {
    }

    public static native int abi0();

    public static native int[] caps0() throws IOException;

    /**
     * Returns the handle that every later call takes as e.
     */
    public static native long open0(int[] settings, long maxDimension) throws IOException;

    public static native ByteBuffer lock0(long e, int[] lengths) throws IOException;

    public static native void encode0(long e, long source, long pts, boolean keyframe) throws IOException;

    public static native void end0(long e) throws IOException;

    public static native byte[] next0(long e, long[] five) throws IOException;

    public static native int hardware0(long e);

    public static native void close0(long e);
}
