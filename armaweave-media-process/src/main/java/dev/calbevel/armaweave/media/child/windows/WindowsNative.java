/*
 * Declares the Java side of the native bridge: every method is static and native, and each decoder
 * is named by a long handle that an open method returns and the other methods take. A video handle
 * goes through openVideo0, then repeated decode0 and next0 calls, with each ready frame copied out
 * by write0 or converted by source0, then flush0 at the end and close0 once done. Audio follows
 * the same shape through openAudio0, feed0, read0, finishAudio0 and closeAudio0. abi0 and start0
 * must run before any handle is opened, as WindowsLibrary does.
 */
package dev.calbevel.armaweave.media.child.windows;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The Media Foundation decoders, bridged through native code. */
public final class WindowsNative {

    /** Codec numbers, matching the bits of {@link #codecs0}. */
    public static final int H264 = 0, HEVC = 1, AAC = 2, VP9 = 3, AV1 = 4;
    public static final int INFO = 18;

    /** The bridge's interface version. */
    public static native int abi0();

    /** @throws IOException when Media Foundation will not start. */
    public static native void start0() throws IOException;

    /** The mask of codecs the machine decodes. */
    public static native int codecs0();

    /** Whether a card decoder can be made on this machine. */
    public static native boolean cardPossible0();

    // --- video decoding ---------------------------------------------------

    /** Opens a video decoder and returns its handle.
     *
     *  @throws IOException when no decoder will take the stream */
    public static native long openVideo0(int codec, byte[] record, int width, int height,
            int streamBits, boolean lowLatency, boolean onCard, int fitWidth,
            int fitHeight, Object planner, boolean checking) throws IOException;

    /** Whether this decoder runs on the card. */
    public static native boolean onCard0(long handle);

    /** Whether the decoder's output is already fitted. */
    public static native boolean fitted0(long handle);

    /**
     * Backs WindowsVideo.fitsCard, and fitWhy0 below backs its fitWhy.
     */
    public static native boolean fitsCard0(long handle);

    public static native String fitWhy0(long handle);

    /** Why a stream cannot be fitted on the card, or null or empty when it can. */
    public static native String fitReady0();

    /** Converts the current frame into {@code to} on the card. */
    public static native boolean source0(long handle, ByteBuffer to, int lumaOffset,
            int lumaStride, int chromaOffset, int chromaStride, int[] signal)
            throws IOException;

    /** Whether the card's scaler is usable. */
    public static native boolean scaler0();

    /**
     * WindowsVideo always passes offset 0, so the data starts at index 0 of access and runs for
     * size bytes.
     */
    public static native void decode0(long handle, ByteBuffer access, int offset, int size,
            long dts) throws IOException;

    /** Fetches the next output; a positive answer means a frame is ready. */
    public static native int next0(long handle, long[] out) throws IOException;

    /** Writes the current frame's planes into {@code region}. */
    public static native void write0(long handle, ByteBuffer region, int lumaOffset,
            int lumaStride, int chromaOffset, int chromaStride) throws IOException;

    /** Drains what the decoder holds back at the end of the stream. */
    public static native void flush0(long handle) throws IOException;

    /**
     * Called by WindowsVideo.drop to discard what the decoder holds without closing the handle.
     */
    public static native void reset0(long handle);

    /** The number of frames the decoder holds. */
    public static native int held0(long handle);

    /**
     * WindowsVideo calls this from closeDecoder.
     */
    public static native void close0(long handle);

    // --- audio decoding ---------------------------------------------------

    /** Opens an audio decoder and returns its handle.
     *
     *  @throws IOException when Media Foundation will not decode the stream */
    public static native long openAudio0(byte[] description, int sampleRate, int channelCount)
            throws IOException;

    /**
     * The audio counterpart of decode0, called by WindowsSound.feed with offset 0.
     */
    public static native void feed0(long handle, ByteBuffer access, int offset, int size,
            long dts) throws IOException;

    /** Writes decoded audio into {@code slot}. */
    public static native int read0(long handle, ByteBuffer slot, int offset, int capacity,
            int[] info) throws IOException;

    /** Drains what the decoder holds back at the end of the stream. */
    public static native void finishAudio0(long handle) throws IOException;

    /**
     * Called by WindowsSound.drop; the handle stays open.
     */
    public static native void resetAudio0(long handle);

    /**
     * Called by WindowsSound.close.
     */
    public static native void closeAudio0(long handle);

    /**
     * Never instantiated; the class only groups the native entry points.
     */
    private WindowsNative() {}
}
