/*
 * Declares the bridge library's Java side: static native methods that take and return opaque long
 * handles, plus constants naming slots in the fact arrays they fill. A library handle from system0
 * or open0 goes to the format, decoder and encoder opens; each returns its own handle for the
 * matching calls until closeFormat0, close0 or closeEncoder0. Codec ids double as mask bit
 * positions, so HEVC, id 1, is bit 1 << 1 = 2; device kinds are distinct bits 1 to 16. Callers
 * size fact arrays, e.g. FM_REFUSED + 1 = FORMAT_INFO = 4 and PK_POS + 1 = PACKET_FACTS = 6.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Direct calls into the per-platform bridge library over libavcodec.
 */
public final class AvNative {

    /** Codec ids; an id is also the codec's bit in the decoder masks. */
    public static final int H264 = 0, HEVC = 1, AAC = 2, VP9 = 3, AV1 = 4, AC3 = 5, EAC3 = 6, DTS = 7, TRUEHD = 8, MPEG1 = 9, MPEG2 = 10, MPEG4 = 11, WMV1 = 12, WMV2 = 13, WMV3 = 14, VC1 = 15, MP2 = 16, WMA1 = 17, WMA2 = 18, WMAPRO = 19, MSMPEG4V2 = 20, MSMPEG4V3 = 21, H263 = 22, FLV1 = 23, MSMPEG4V1 = 24;
    /** Hardware device kinds. */
    public static final int DEVICE_CUDA = 1, DEVICE_VAAPI = 2, DEVICE_VIDEOTOOLBOX = 4, DEVICE_D3D11VA = 8, DEVICE_DXVA2 = 16;
    /** System-memory pixel formats. */
    public static final int YUV420P = 0, YUV420P10 = 1, NV12 = 2, P010 = 3;
    /** Sizes and slots of the fact arrays. */
    public static final int INFO = 18, WIDTH = 0, HEIGHT = 1, BIT_DEPTH = 2, LAYOUT = 3, BYTES_PER_SAMPLE = 4, PRIMARIES = 5, TRANSFER = 6, MATRIX = 7, RANGE = 8, PTS = 9, PLANES = 10, PLANE_BYTES = 11, PLANE_ROWS = 14, PACKET_INFO = 3, FORMAT_INFO = 4, STREAM_INFO = 21, PACKET_FACTS = 6;
    /** Indices into {@link #formatInfo0}'s slots. */
    public static final int FM_STREAMS = 0, FM_DURATION = 1, FM_START = 2, FM_REFUSED = 3;
    /** Indices into {@link #readFormat0}'s slots. */
    public static final int PK_STREAM = 0, PK_PTS = 1, PK_DTS = 2, PK_DURATION = 3, PK_KEY = 4, PK_POS = 5;

    /**
     * No instances, since every member is static. The native methods bind only after the bridge
     * library is loaded, and a call made before then throws UnsatisfiedLinkError, which is why
     * AvLibrary guards its first native call.
     */
    private AvNative() {}

    /** The bridge's interface version. */
    public static native int abi0();

    /** Opens the system libavcodec, or throws. */
    public static native long system0() throws IOException;

    /** Opens libavcodec from the named files, or throws. */
    public static native long open0(String[] support, String[] libraries, String format, String label) throws IOException;

    /** Null when the context can read containers, or what it lacks. */
    public static native String formatReady0(long handle);

    /** Opens the demux state over a cursor, or throws. */
    public static native long openFormat0(long handle, Object cursor) throws IOException;

    /** Fills the container's facts into {@code info} and returns its name. */
    public static native String formatInfo0(long handle, long[] info);

    /** Fills stream {@code index}'s facts and strings, returning its codec extradata. */
    public static native byte[] formatStream0(long handle, int index, long[] info, String[] text);

    /** Reads one packet's facts into {@code info}, returning its payload, or null at the end. */
    public static native byte[] readFormat0(long handle, long[] info) throws IOException;

    /** Seeks to a time in microseconds. */
    public static native void seekFormat0(long handle, long timeMicros) throws IOException;

    /** Closes the demux state. */
    public static native void closeFormat0(long handle);

    /** The context's identity line for the log. */
    public static native String describe0(long handle);

    /** One bit per codec id with an opening software decoder. */
    public static native int decoders0(long handle);

    /** One bit per codec id with an opening decoder on the given device kind. */
    public static native int hardware0(long handle, int device);

    /** Whether the named encoder exists. */
    public static native boolean hasEncoder0(long handle, String name);

    /** Opens a video decoder, or throws. */
    public static native long openVideo0(long handle, int codec, byte[] extra, int width, int height, int device,
            boolean lowDelay, int threads, String deviceName, boolean toCard, int outWidth, int outHeight,
            Object target, boolean convert) throws IOException;

    /** Whether the decoder's surfaces fit the card. */
    public static native boolean fitsCard0(long decoder);

    /** Why the decoder's surfaces do not fit the card, or null. */
    public static native String fitWhy0(long decoder);

    /** Why this library cannot fit surfaces to the card, or null when it can. */
    public static native String fitReady0();

    /** Why CUDA surfaces cannot be fitted, or null when they can. */
    public static native String cudaFitReady0();

    /**
     * Like decode0 and feed0, it takes a region of a ByteBuffer by offset and length, and it
     * reports through the caller's int array besides its boolean result.
     */
    public static native boolean source0(long decoder, ByteBuffer input, int offset, int length, int width,
            int height, int[] info) throws IOException;

    /**
     * Takes only a decoder handle, as returned by openVideo0.
     */
    public static native boolean fitted0(long decoder);

    /**
     * Fills a long array that the caller allocates; no slot constants here name its entries.
     */
    public static native void card0(long decoder, long[] facts) throws IOException;

    /**
     * Takes a surface id along with the decoder handle, as release0 and download0 do, and fills
     * the caller's int array.
     */
    public static native int cardFds0(long decoder, long id, int[] facts) throws IOException;

    /** Returns a surface to the decoder's pool. */
    public static native void release0(long decoder, long id);

    /** Copies a surface into {@code out}. */
    public static native void download0(long decoder, long id, ByteBuffer out, int offset, int width, int height,
            int stride) throws IOException;

    /** Feeds one sample to a video decoder. */
    public static native void decode0(long decoder, ByteBuffer sample, int offset, int length, long ptsNanos)
            throws IOException;

    /** The next decoded frame's facts. */
    public static native int next0(long decoder, long[] facts) throws IOException;

    /** Writes the current frame into {@code out}. */
    public static native void write0(long decoder, ByteBuffer out, int offset, int width, int height, int stride,
            int format, int range) throws IOException;

    /** Signals end of input and drains. */
    public static native void flush0(long decoder, boolean audio) throws IOException;

    /** Drops what is in flight. */
    public static native void reset0(long decoder, boolean audio);

    /** How many frames the decoder holds. */
    public static native int held0(long decoder);

    /** Closes a decoder. */
    public static native void close0(long decoder, boolean audio);

    /** Opens an audio decoder; nonzero rate, channels, block align and bit rate describe the stream. */
    public static native long openAudio0(long handle, int codec, byte[] extra, int sampleRate, int channels,
            int blockAlign, int bitRate) throws IOException;

    /** Feeds one sample to an audio decoder. */
    public static native void feed0(long decoder, ByteBuffer sample, int offset, int length, long ptsNanos)
            throws IOException;

    /** Reads decoded audio into {@code out}, with its facts in {@code info}. */
    public static native int read0(long decoder, ByteBuffer out, int offset, int capacity, int[] info)
            throws IOException;

    /** Opens a named video encoder, or throws. */
    public static native long openVideoEncoder0(long handle, String name, int width, int height, int rateNum,
            int rateDen, int bitRate, int keyInterval, int[] facts, String label, String[] options)
            throws IOException;

    /** Opens a named audio encoder, or throws. */
    public static native long openAudioEncoder0(long handle, String name, int sampleRate, int channels,
            boolean interleaved, String[] options) throws IOException;

    /** The encoder's samples per frame. */
    public static native int frameSize0(long encoder);

    /** The encoder's extradata. */
    public static native byte[] extradata0(long encoder);

    /** The encoder's input planes and their strides. */
    public static native int planes0(long encoder, ByteBuffer[] planes, int[] strides) throws IOException;

    /** Sends the filled planes as one frame. */
    public static native void sendVideo0(long encoder, long pts, boolean key) throws IOException;

    /** Sends audio samples. */
    public static native void sendAudio0(long encoder, ByteBuffer samples, int offset, int length, long pts)
            throws IOException;

    /** Signals end of input. */
    public static native void endEncode0(long encoder) throws IOException;

    /** The next encoded packet with its facts, or null. */
    public static native byte[] receive0(long encoder, long[] facts) throws IOException;

    /** Closes the encoder. */
    public static native void closeEncoder0(long encoder);
}
