/*
 * Declares the native entry points of the decoder bridge, along with index constants into the info
 * arrays the native side fills. A video session comes from openVideo0 and is fed with decode0.
 * Each next0 result above zero means a picture is ready, which write0 or source0 then copies out.
 * flush0 drains the session, reset0 discards its contents, and close0 ends it. Pictures kept on
 * the card are described by card0 and are then reached by id through cardFds0, download0 and
 * release0. Audio follows the same pattern with its own open, feed, read, reset and close calls.
 * Each handle has to be closed with the close call that matches its kind.
 */
package dev.calbevel.armaweave.media.child.apple;

import java.io.IOException;
import java.nio.ByteBuffer;

// The bridge's decoder interface, ABI version 4.
public final class AppleNative {
    /**
     * Codec ids match AppleLibrary's CODECS order. The remaining names are slot positions in info
     * arrays; PLANE_BYTES and PLANE_ROWS are three apart, so each starts a run of several slots.
     */
    public static final int
            H264 = 0, HEVC = 1, AAC = 2, VP9 = 3, AV1 = 4,
            INFO = 18,
            WIDTH = 0, HEIGHT = 1, BIT_DEPTH = 2, LAYOUT = 3, BYTES_PER_SAMPLE = 4,
            PRIMARIES = 5, TRANSFER = 6, MATRIX = 7, RANGE = 8, PTS = 9,
            PLANES = 10, PLANE_BYTES = 11, PLANE_ROWS = 14,
            CARD = 17, CARD_INFO = 18,
            CARD_ID = 0, CARD_KIND = 1, CARD_OBJECTS = 2,
            CARD_SIZE = 3, CARD_OFFSET = 9, CARD_PITCH = 11, CARD_CODED = 16;

    private AppleNative() {
    }

    /** The ABI version of the library itself. */
    public static native int abi0();

    /**
     * Bit i is set when codec id i can be decoded.
     */
    public static native int codecs0();

    /**
     * Returns a session handle; AppleVideo passes its fitting plan as token. An output width and
     * height of 0 request no fitted size.
     */
    public static native long openVideo0(int codec, byte[] config, int width, int height,
                                         int bitDepth, boolean lowLatency, boolean forCard,
                                         int outputWidth, int outputHeight,
                                         int primaries, int transfer, int matrix,
                                         Object token, boolean forEncode) throws IOException;

    /** Whether this session was opened with a fit. */
    public static native boolean fitted0(long decoder);

    /** Whether frames from this session can be fitted on the card. */
    public static native boolean fitsCard0(long decoder);

    /** Why not, for this session. */
    public static native String fitWhy0(long decoder);

    /** Whether frames can be fitted at all — null, or why not. */
    public static native String fitReady0();

    public static native boolean source0(long decoder, ByteBuffer out, int yOffset, int yStride,
                                         int uvOffset, int uvStride, int[] info) throws IOException;

    public static native void decode0(long decoder, ByteBuffer data, int offset, int length, long pts) throws IOException;

    /**
     * AppleVideo treats a result above zero as a picture being ready.
     */
    public static native int next0(long decoder, long[] info) throws IOException;

    public static native void write0(long decoder, ByteBuffer out, int yOffset, int yStride,
                                     int uvOffset, int uvStride) throws IOException;

    public static native void card0(long decoder, long[] info) throws IOException;

    /**
     * Fills ports; AppleVideo ignores the returned int.
     */
    public static native int cardFds0(long decoder, long id, int[] ports) throws IOException;

    public static native void release0(long decoder, long id);

    public static native void download0(long decoder, long id, ByteBuffer out, int yOffset, int yStride,
                                        int uvOffset, int uvStride) throws IOException;

    public static native void flush0(long decoder) throws IOException;

    public static native void reset0(long decoder);

    public static native int held0(long decoder);

    public static native boolean onCard0(long decoder);

    public static native void close0(long decoder);

    public static native long openAudio0(int codec, byte[] config, int sampleRate, int channels) throws IOException;

    public static native void feed0(long decoder, ByteBuffer data, int offset, int length, long pts) throws IOException;

    public static native int read0(long decoder, ByteBuffer out, int offset, int length, int[] info) throws IOException;

    public static native void resetAudio0(long decoder);

    public static native void closeAudio0(long decoder);
}
