/*
 * The contract every decoder and encoder source in this process keeps. Child creates each provider,
 * runs init once with the bootstrap, reports it in Hello, and a Session opens its decoders,
 * encoders or container readers by the host's order. What a provider leaves out reads as nothing:
 * no limits, no encoders, no demuxing.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * One source of decoders (and possibly encoders and container readers) in the media process.
 */
public interface ChildProvider {

    /** The name the host knows the provider by. */
    String id();

    /** What the provider is to the host: 0 the system's, 1 bundled, 2 a pack (see ProcessProvider). */
    int kind();

    /** Whether it works on the graphics card. */
    boolean hardware();

    /** Loads what the provider needs; a failure leaves it with no codecs. */
    void init(Msg.Bootstrap boot);

    /** The codecs it decodes (or encodes, for an encoder-only provider), by wire name. */
    String[] codecs();

    /** The names of the libraries it loads, to blame it when one of them crashes. */
    String[] libraries();

    Video openVideo(Msg.VideoSetup setup) throws Exception;

    Sound openAudio(Msg.AudioSetup setup) throws Exception;

    /** Finer limits on what it decodes; a codec without one is taken whole. */
    default Limit[] limits() {
        return new Limit[0];
    }

    default boolean onByDefault() {
        return true;
    }

    default boolean decodes() {
        return true;
    }

    default boolean demuxes() {
        return false;
    }

    default boolean scalesOutput() {
        return false;
    }

    default boolean convertsOutput() {
        return false;
    }

    /** Finds the encoders, once the host asks for them. */
    default void prepareEncoders() {
    }

    /** Finds the encoders, knowing the providers ranked before this one. */
    default void prepareEncoders(List<ChildProvider> earlier) {
        prepareEncoders();
    }

    default String[] encodes() {
        return new String[0];
    }

    default Limit[] encodeLimits() {
        return new Limit[0];
    }

    default VideoEncoder openVideoEncoder(Msg.VideoEncodeSetup setup) throws Exception {
        throw new IllegalStateException(id() + " encodes no video");
    }

    default SoundEncoder openAudioEncoder(Msg.AudioEncodeSetup setup) throws Exception {
        throw new IllegalStateException(id() + " encodes no audio");
    }

    default Demux openDemux(Msg.DemuxSetup setup, AvioCursor input) throws Exception {
        throw new IllegalStateException(id() + " reads no containers");
    }

    /** Where a decoder hands what it made. */
    interface Output {
        void picture(Picture p) throws Exception;

        void pcm(long ptsNanos, int sampleRate, int channels, int format, byte[] pcm);
    }

    /** Where an encoder hands what it made; facts ride only on the first chunk after an open. */
    interface Chunks {
        void chunk(long ptsNanos, long durationNanos, boolean key, byte[] data, Facts facts);
    }

    /** What the host must know to decode the chunks that follow. */
    record Facts(int width, int height, int primaries, int transfer, int matrix, int range,
            int sampleRate, int channels, byte[] description) {

        public static Facts video(int width, int height, int primaries, int transfer, int matrix, int range) {
            return new Facts(width, height, primaries, transfer, matrix, range, 0, 0, null);
        }

        public static Facts sound(int sampleRate, int channels, byte[] description) {
            return new Facts(0, 0, 0, 0, 0, 0, sampleRate, channels, description);
        }
    }

    /** One video decoder. */
    interface Video {
        void decode(Msg.Decode chunk, Output out) throws Exception;

        void flush(Output out) throws Exception;

        void reset() throws Exception;

        void close();

        /** Pictures the decoder holds. */
        int held();

        int maxDecodeRequests();

        /** Whether its pictures stay in graphics memory. */
        boolean onCard();

        default boolean fitsOutput() {
            return false;
        }

        default boolean convertsOutput() {
            return false;
        }

        /** Fills pinned, refused, device and blocks; false when it keeps no such account. */
        default boolean resources(long[] out) {
            return false;
        }

        default void releaseCard(long id) {
        }

        default int[] cardFds(long id) throws IOException {
            throw new IOException("no pictures in graphics memory");
        }

        default void downloadCard(long id, ByteBuffer slot, int[] offsets, int[] strides) throws IOException {
            throw new IOException("no pictures in graphics memory");
        }
    }

    /** One audio decoder. */
    interface Sound {
        void decode(Msg.Decode chunk, Output out) throws Exception;

        void flush(Output out) throws Exception;

        void reset() throws Exception;

        void close();
    }

    /** One video encoder. */
    interface VideoEncoder {
        void encode(Picture p, boolean keyFrame, Chunks out) throws Exception;

        void flush(Chunks out) throws Exception;

        void reset() throws Exception;

        void close();

        /** The encoder's own name, or null when it gives none. */
        default String implementation() {
            return null;
        }

        default int maxEncodeRequests() {
            return 1;
        }
    }

    /** One audio encoder. */
    interface SoundEncoder {
        void encode(Msg.EncodeAudio audio, Chunks out) throws Exception;

        void flush(Chunks out) throws Exception;

        void reset() throws Exception;

        void close();

        String implementation();
    }

    /** One container being read. */
    interface Demux {
        /** The streams, in a Tracks message for the session id. */
        Msg.Tracks tracks(int id);

        /** Adds up to count packets; false at the end of the content. */
        boolean read(List<Msg.Packet> out, int count) throws IOException;

        void seek(long timeMicros) throws IOException;

        void close();
    }
}
