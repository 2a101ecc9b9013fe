/*
 * Declares the native Media Foundation encoder calls and the int layouts they share with Java:
 * indices into open0's settings, slots in caps0's answer, and the codec ids whose bits codecs0
 * sets. Video runs open0, then for each frame lock0, writing the planes, and encode0; end0
 * finishes, next0 is polled until null, and close0 closes. Audio runs openAudio0, then feedAudio0
 * with nextAudio0 polled until null after each feed. endAudio0 and a final drain finish it, and
 * closeAudio0 closes.
 */
package dev.calbevel.armaweave.media.child.windows;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Media Foundation and the video card's encoders, {@code native} and nothing else.
 *
 * <p>Settings go in one int[], the layout comes back in another.
 *
 * <p>Every method here raises {@link UnsatisfiedLinkError} when the bridge could not be loaded or
 * does not carry it.
 */
public final class WindowsEncNative {

    private WindowsEncNative() {}

    /** The encoder ABI number. */
    public static native int abi0();

    /** Which codecs the bridge encodes, one bit {@code 1 << id} per codec id below. */
    public static native int codecs0();

    /** Capabilities: for each video codec, {@link #CAPS} ints: supported, then the deepest bit depth. */
    public static native int[] caps0() throws IOException;

    /** Open an encoder; settings is indexed by the setting constants below. */
    public static native long open0(int[] settings, long bitrate) throws IOException;

    /** The card input buffer as one span; fills layout with plane 0's offset and stride, then plane 1's. */
    public static native ByteBuffer lock0(long h, int[] outLayout) throws IOException;

    /**
     * Submits the picture written into the buffer from the last lock0, with its time and duration;
     * key asks for a key frame.
     */
    public static native void encode0(long h, long pts, long dur, boolean key) throws IOException;

    /**
     * No more input follows; the remaining frames are then taken with next0.
     */
    public static native void end0(long h) throws IOException;

    /** The next encoded frame, or null when there is none. */
    public static native byte[] next0(long h, long[] outInfo) throws IOException;

    public static native void close0(long h);

    /**
     * Video codec slot k has its support flag at k * CAPS + SUPPORTED and its deepest depth at k *
     * CAPS + DEPTH.
     */
    public static final int SUPPORTED = 0, DEPTH = 1, CAPS = 2;   // per-codec slots in caps0's answer
    /**
     * VIDEO times CAPS is 10 ints in all.
     */
    public static final int VIDEO = 5;                             // video codecs in caps0's answer

    // indices into open0's settings
    public static final int CODEC = 0, WIDTH = 1, HEIGHT = 2, BIT_DEPTH = 3, PROFILE = 4, CONSTANT = 5;
    public static final int FPS_NUM = 6, FPS_DEN = 7, KEYFRAME_INTERVAL = 8, LOW_LATENCY = 9;
    public static final int PRIMARIES = 10, TRANSFER = 11, MATRIX = 12, RANGE = 13;
    /**
     * The settings array length, one past RANGE.
     */
    public static final int SETTINGS = 14;

    // codec ids; codecs0 reports each as bit 1 << id
    public static final int H264 = 0, HEVC = 1, AAC = 2, VP9 = 3, AV1 = 4, VP8 = 5;

    // --- audio: AAC ---

    /** Open one; feed, drain after every feed, end at the end. */
    public static native long openAudio0(int sampleRate, int channels, long bitrate) throws IOException;

    /** The codec configuration, handed over with the first chunk. */
    public static native byte[] audioConfig0(long h);

    /** Feed 16-bit PCM; length in bytes. */
    public static native void feedAudio0(long h, byte[] pcm, int length) throws IOException;

    /**
     * No more PCM follows; the remaining frames are then taken with nextAudio0.
     */
    public static native void endAudio0(long h) throws IOException;

    /** One AAC frame, or null when none is ready. */
    public static native byte[] nextAudio0(long h) throws IOException;

    /**
     * The handle must not be used after this.
     */
    public static native void closeAudio0(long h);
}
