/*
 * Declares the JNI entry points of the NVDEC bridge and the integer codes exchanged with it. A
 * decoder is opened with openVideo0, which returns a handle that every per-stream call takes until
 * close0. abi0, init0, device0, prefer0, cardOutput0 and fitWhy0 take no handle.
 */
package dev.calbevel.armaweave.media.child.nvdec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>The link into the bridge for the NVDEC decoder over the vendor's stock GPU driver.</p>
 */
public final class NvNative {

    private NvNative() {}


    // <editor-fold defaultstate="collapsed" desc="codecs">
    public static final int H264 = 0, HEVC = 1, VP9 = 2, AV1 = 3;
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="indices passed to the bridge">
    public static final int INFO = 18;
    /**
     * The codec constants above follow the order of NvLibrary's codec list, so NvLibrary.codec
     * always returns one of them: "AVC" gives H264 = 0 and "VP9" gives VP9 = 2.
     */
    public static final int WIDTH = 0, HEIGHT = 1, BIT_DEPTH = 2, LAYOUT = 3, BYTES_PER_SAMPLE = 4, PRIMARIES = 5, TRANSFER = 6, MATRIX = 7, RANGE = 8,
            PTS = 9, PLANES = 10, PLANE_BYTES = 11, PLANE_ROWS = 14;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="bridge">
    /** @return the bridge's NVDEC interface version */
    public static native int abi0();

    /** @return {@code null} for a working host, or a sentence for why this driver cannot decode */
    public static native String init0();

    public static native String device0();

    public static native int[] caps0(int codec, int need);

    /**
     * Returns the handle for a new decoder; NvVideo passes the codec index from NvLibrary.codec,
     * and it passes zero for both fit dimensions unless the fit rule sizes on the card.
     */
    public static native long openVideo0(int codec, int width, int height, boolean lowLatency, boolean card, int fitWidth, int fitHeight, Object planner,
            boolean checking) throws IOException;

    public static native boolean fitsCard0(long handle);

    public static native String fitWhy0();

    /**
     * Each offset and stride pair here, in download0 and in write0 describes one of two planes in
     * the buffer; NvVideo passes the first two entries of its arrays.
     */
    public static native boolean source0(long handle, ByteBuffer to, int offset0, int stride0, int offset1, int stride1, int[] signal) throws IOException;

    public static native boolean fitted0(long handle);

    /** Prefers the GPU with the given UUID. */
    public static native void prefer0(byte[] gpuUuid);

    public static native boolean cardOutput0();

    public static native void card0(long handle, long[] desc) throws IOException;

    /**
     * Fills descriptor; NvVideo passes a one-element array and ignores the returned int.
     */
    public static native int cardFds0(long handle, long id, int[] descriptor) throws IOException;

    /**
     * NvVideo calls this only while the handle is still open.
     */
    public static native void release0(long handle, long id);

    public static native void download0(long handle, long id, ByteBuffer slot, int offset0, int stride0, int offset1, int stride1) throws IOException;

    public static native void decode0(long handle, ByteBuffer data, int offset, int length, long ptsNanos) throws IOException;

    /**
     * NvVideo treats a result above zero as a picture having been produced into info, and any
     * other result as none.
     */
    public static native int next0(long handle, long[] info) throws IOException;

    public static native void write0(long handle, ByteBuffer slot, int offset0, int stride0, int offset1, int stride1) throws IOException;

    public static native void flush0(long handle) throws IOException;

    public static native void reset0(long handle);

    public static native int held0(long handle);

    /**
     * NvVideo calls this only before close0, under the same lock that close uses.
     */
    public static native void stats0(long handle, long[] out);

    public static native void close0(long handle);
    // </editor-fold>
}
