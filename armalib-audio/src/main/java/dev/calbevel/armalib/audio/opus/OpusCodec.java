/*
 * Wraps lavaplayer's native Opus encoder and decoder for 48 kHz, 20 ms frames. Every constructor
 * first checks a one-time, synchronized probe of the native library, and the probe's result and
 * failure cause are cached in static fields. Encoder copies one frame of interleaved s16 samples,
 * from a short array or from big-endian bytes, into a reusable direct buffer and returns a new
 * packet array. Decoder does the reverse, into a short array or into little-endian bytes. Each
 * instance owns its native handle and buffers, serializes its calls on itself, and after close()
 * returns null instead of touching the freed handle.
 */
package dev.calbevel.armalib.audio.opus;

import com.sedmelluq.discord.lavaplayer.natives.opus.OpusDecoder;
import com.sedmelluq.discord.lavaplayer.natives.opus.OpusEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Opus encoding and decoding on top of lavaplayer's native Opus bindings.
 * Whether the native library can be used is probed once, by constructing
 * and closing a decoder, and the outcome is cached.
 */
public final class OpusCodec {

    /** Sample rate in Hz. */
    public static final int SAMPLE_RATE = 48_000;
    /**
     * Interleaved stereo, which the Encoder always uses, so each encode input is 960 * 2 = 1920
     * samples, or 3840 bytes in the byte form.
     */
    public static final int CHANNELS = 2;
    /** One 20 ms frame, in samples per channel. */
    public static final int FRAME_SIZE = 960;
    /** Largest packet accepted or produced, in bytes. */
    public static final int MAX_PACKET_SIZE = 4000;
    /** Third argument handed to the native encoder's constructor. */
    private static final int QUALITY = 10;

    /** Codec lookahead, in samples at 48 kHz. */
    public static final int LOOKAHEAD_SAMPLES = 312;

    /**
     * Null means not yet probed, which a boxed Boolean can tell apart from true and false; guarded
     * by the class lock together with unavailableCause.
     */
    private static Boolean available;
    private static Throwable unavailableCause;

    private OpusCodec() {}

    /** Probes the native library once and caches the result. */
    public static synchronized boolean available() {
        // The probe runs at most once per class load, and a failed result is cached too, so it is
        // never retried.
        if (available == null) {
            try {
                new OpusDecoder(SAMPLE_RATE, CHANNELS).close();
                available = true;
            } catch (Throwable t) {
                available = false;
                unavailableCause = t;
            }
        }
        return available;
    }

    /** Why Opus is unavailable, or null if it is available or not yet probed. */
    public static synchronized Throwable unavailableCause() {
        return unavailableCause;
    }

    /**
     * Each constructor calls this before creating any native object; the exception carries the
     * cached cause.
     */
    private static void requireAvailable() {
        if (!available()) {
            throw new IllegalStateException(
                "the Opus native library is not available here", unavailableCause());
        }
    }

    /** A direct short buffer in native byte order, as the native calls expect. */
    private static ShortBuffer directShorts(int count) {
        // count is in shorts, so the byte size is count * 2; the stereo frame buffer takes 1920 *
        // 2 = 3840 bytes.
        return ByteBuffer.allocateDirect(count * Short.BYTES)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer();
    }

    /**
     * Stereo 48 kHz s16 PCM in, one Opus packet out. After close() every
     * encode call returns null.
     */
    public static final class Encoder implements AutoCloseable {
        /**
         * Null once closed; the null check in each method is what makes calls after close() return
         * null.
         */
        private OpusEncoder encoder;
        private final ShortBuffer pcm = directShorts(FRAME_SIZE * CHANNELS);
        private final ByteBuffer out = ByteBuffer.allocateDirect(MAX_PACKET_SIZE);

        public Encoder() {
            OpusCodec.requireAvailable();
            encoder = new OpusEncoder(SAMPLE_RATE, CHANNELS, QUALITY);
        }

        /**
         * @param interleavedStereo at least FRAME_SIZE * CHANNELS samples
         *        (L, R, L, R, ...); only the first frame is encoded
         * @return the packet, or null if the encoder is closed, the input
         *         is too short or encoding failed
         */
        public synchronized byte[] encode(short[] interleavedStereo) {
            if (encoder == null || interleavedStereo.length < FRAME_SIZE * CHANNELS) return null;
            // Clear, put, flip leaves position 0 and limit 1920, exactly one frame; input samples
            // past the first frame are ignored.
            pcm.clear();
            pcm.put(interleavedStereo, 0, FRAME_SIZE * CHANNELS);
            pcm.flip();
            return encodeLoaded();
        }

        /**
         * The same frame given as channel-interleaved big-endian s16 bytes.
         *
         * @return the packet, or null as for {@link #encode}
         */
        public synchronized byte[] encodeBigEndian(byte[] interleavedStereo) {
            if (encoder == null || interleavedStereo.length < FRAME_SIZE * CHANNELS * Short.BYTES)
                return null;
            // Each pair of bytes is read high byte first, so 0x01, 0x00 becomes 256, then stored
            // in the native-order buffer.
            ByteBuffer in = ByteBuffer.wrap(interleavedStereo).order(ByteOrder.BIG_ENDIAN);
            pcm.clear();
            for (int i = 0; i < FRAME_SIZE * CHANNELS; i++) pcm.put(in.getShort());
            pcm.flip();
            return encodeLoaded();
        }

        private byte[] encodeLoaded() {
            out.clear();
            int length;
            try {
                // The second argument is samples per channel, not the total sample count.
                length = encoder.encode(pcm, FRAME_SIZE, out);
            } catch (IllegalStateException e) {
                // A failure in the native call is reported as null instead of being thrown to the
                // caller.
                return null;
            }
            // Zero or a negative error code yields no packet.
            if (length <= 0) return null;
            // Copies out of the reused direct buffer so the returned array stays valid after the
            // next encode.
            byte[] packet = new byte[length];
            out.get(packet);
            return packet;
        }

        @Override
        public synchronized void close() {
            // Calling close() twice is harmless, because the second call finds null.
            if (encoder != null) {
                encoder.close();
                encoder = null;
            }
        }
    }

    /**
     * One Opus packet in, one frame of interleaved samples out, or null
     * for a packet that cannot be decoded.
     */
    public static final class Decoder implements AutoCloseable {
        private OpusDecoder decoder;
        /**
         * Kept so reset() can rebuild the native decoder with the same channel count.
         */
        private final int channels;
        private final ByteBuffer in = ByteBuffer.allocateDirect(MAX_PACKET_SIZE);
        private final ShortBuffer pcm;

        /** A stereo decoder. */
        public Decoder() {
            this(CHANNELS);
        }

        /**
         * @param channels 1 or 2
         */
        public Decoder(int channels) {
            // Checked before the availability probe, so a bad argument is reported even where the
            // library is missing.
            if (channels != 1 && channels != 2)
                throw new IllegalArgumentException("channels must be 1 or 2: " + channels);
            OpusCodec.requireAvailable();
            this.channels = channels;
            // Room for one 20 ms frame: 960 shorts for mono, 1920 for stereo.
            pcm = directShorts(FRAME_SIZE * channels);
            decoder = new OpusDecoder(SAMPLE_RATE, channels);
        }

        /**
         * @return interleaved samples, or null if the decoder is closed or
         *         the packet is empty, too large or not decodable
         */
        public synchronized short[] decode(byte[] packet) {
            if (!decodeLoaded(packet)) return null;
            // The length is whatever pcm holds after the native call, bounded by its one-frame
            // capacity.
            short[] samples = new short[pcm.remaining()];
            pcm.get(samples);
            return samples;
        }

        /**
         * Decodes into channel-interleaved little-endian s16 bytes.
         *
         * @return the frame bytes, or null as for {@link #decode}
         */
        public synchronized byte[] decodeLittleEndian(byte[] packet) {
            if (!decodeLoaded(packet)) return null;
            // Two bytes per sample, so 1920 stereo samples become 3840 bytes, each written low
            // byte first.
            byte[] bytes = new byte[pcm.remaining() * Short.BYTES];
            ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .put(pcm);
            return bytes;
        }

        /** Replaces the native decoder with a fresh one, dropping its state. */
        public synchronized void reset() {
            // A closed decoder stays closed; reset() does not reopen it.
            if (decoder == null) return;
            decoder.close();
            decoder = new OpusDecoder(SAMPLE_RATE, channels);
        }

        private boolean decodeLoaded(byte[] packet) {
            // A packet larger than MAX_PACKET_SIZE would overflow the direct input buffer on put,
            // so it is rejected here first.
            if (decoder == null || packet == null || packet.length == 0
                || packet.length > MAX_PACKET_SIZE) return false;
            // Clear, put, flip exposes exactly the packet's bytes to the native decoder.
            in.clear();
            in.put(packet);
            in.flip();
            pcm.clear();
            try {
                // Only a positive sample count counts as decoded audio.
                int samples = decoder.decode(in, pcm);
                return samples > 0;
            } catch (IllegalStateException e) {
                return false;
            }
        }

        @Override
        public synchronized void close() {
            if (decoder != null) {
                decoder.close();
                decoder = null;
            }
        }
    }
}
