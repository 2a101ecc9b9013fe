/*
 * Declares the native entry points of the bundled audio decoder, all addressed by the long handle
 * open0 returns. BundledSound opens a stream with one of the codec constants below and feeds
 * compressed chunks with feed0. It then pulls PCM with read0 until that returns no more, and calls
 * flush0, reset0 and close0 at end of stream, on reset and on close.
 */
package dev.calbevel.armaweave.media.child.bundled;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Binds to the bundled audio decoding layer, {@code armaweave_media_audio} in the natives folder. */
public final class AudioNative {
    /** The audio decoding ABI this class speaks, the child refuses any other. */
    public static native int abi0();

    /** The codecs built into the audio library. */
    public static native String versions0();

    private AudioNative() {}
    /**
     * Codec selectors for open0, picked by BundledSound from the setup's codec name.
     */
    public static final int OPUS = 0;
    public static final int VORBIS = 1;
    public static final int FLAC = 2;
    public static final int MP3 = 3;

    /**
     * The description bytes come straight from the setup; for Opus, BundledSound also reads the
     * channel mapping family from them.
     */
    public static native long open0(int codec, byte[] description, int sampleRate, int channels) throws IOException;

    public static native void feed0(long handle, ByteBuffer data, int offset, int length) throws IOException;

    /** Interleaved 32 bit float PCM copied into {@code dst}, with rate and channels in {@code info}. */
    public static native int read0(long handle, ByteBuffer dst, int offset, int capacity, int[] info) throws IOException;

    public static native void flush0(long handle);

    public static native void reset0(long handle);

    public static native void close0(long handle);
}
