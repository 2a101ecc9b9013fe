/*
 * Declares the JNI entry points of the NVENC bridge and the index constants for the flat arrays it
 * exchanges. abi0 and init0 check the bridge, then driverVersion0, versions0 and caps0 negotiate a
 * revision and probe it. open0 returns a handle; each frame is then lock0 followed by encode0,
 * with next0 draining output, end0 at the end of the stream and close0 last.
 */
package dev.calbevel.armaweave.media.child.nvenc;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>The JNI entry points of the bridge for hardware encoding through NVENC.</p>
 *
 * <p>Every index this class names is a field of the bridge's flat arrays, not of the vendor's structs.</p>
 */
public final class NvEncNative {

    private NvEncNative() {}


    // <editor-fold defaultstate="collapsed" desc="codecs">
    public static final int H264 = 0, HEVC = 1, AV1 = 2, CODECS = 3;
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="indices passed to the bridge">
    /** The {@code int[]} from {@link #caps0} is {@code CODECS} codecs by {@code CAPS} fields. */
    public static final int SUPPORTED = 0, PROFILES = 1, DEPTH = 2, MIN_WIDTH = 3, MIN_HEIGHT = 4, MAX_WIDTH = 5, MAX_HEIGHT = 6, CAPS = 7;

    /** Indices into the {@code int[SETTINGS]} passed to {@link #open0}. */
    public static final int CODEC = 0, WIDTH = 1, HEIGHT = 2, BIT_DEPTH = 3, INPUT = 4, PROFILE = 5, LEVEL = 6, HIGH_TIER = 7, CONSTANT = 8, FPS_NUM = 9,
            FPS_DEN = 10, KEYFRAME_INTERVAL = 11, LOW_LATENCY = 12, PRIMARIES = 13, TRANSFER = 14, MATRIX = 15, RANGE = 16, SETTINGS = 17;
    // </editor-fold>

    // <editor-fold desc="bridge">
    /** @return the bridge's NVENC interface revision */
    public static native int abi0();

    /** @return {@code null} once the bridge can reach the driver, or why not */
    public static native String init0();

    /** @return the packed NVENC API version the driver speaks */
    public static native int driverVersion0() throws IOException;

    /** @return the packed API revisions this build supports */
    public static native int[] versions0();

    /** @return {@code int[CODECS * CAPS]} on the given API revision */
    public static native int[] caps0(int version) throws IOException;

    /**
     * settings is an int[SETTINGS] indexed by the constants above, and CODEC takes the 0 to 2
     * index that NvEncLibrary.codec returns. The returned handle is what every later call takes.
     */
    public static native long open0(int version, int[] settings, long bitrate) throws IOException;

    /** Locks the input buffer and fills {@code layout} with each plane's offset and stride, in pairs. */
    public static native ByteBuffer lock0(long handle, int[] layout) throws IOException;

    /**
     * NvEncVideo calls this right after filling the buffer it got from lock0, passing the
     * picture's own times.
     */
    public static native void encode0(long handle, long ptsNanos, long durationNanos, boolean keyFrame) throws IOException;

    /** Drains everything still in flight. */
    public static native void end0(long handle) throws IOException;

    /**
     * NvEncVideo passes both the returned bytes and the filled info straight through to its base.
     */
    public static native byte[] next0(long handle, long[] info) throws IOException;

    public static native void close0(long handle);
    // </editor-fold>
}
