/*
 * Turns encoded sound packets of a video track into 16-bit PCM and feeds them into LavaPlayer
 * audio pipelines. open wraps a per-codec decoder in Following, which can swap decoders when a new
 * part begins; a null track gets only Silence. Most decoders share an Out, which builds one
 * pipeline from the first decoded format, replays a start position recorded before that, and
 * splits sound with more than two channels between the SurroundTap and a stereo downmix. Opus up
 * to stereo and Vorbis feed their own pipeline or router instead, so they never reach the tap.
 * Callers are expected to call start, then sample or silence, then flush and close.
 */
package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.container.common.OpusPacketRouter;
import com.sedmelluq.discord.lavaplayer.container.flac.FlacStreamInfo;
import com.sedmelluq.discord.lavaplayer.container.flac.frame.FlacFrameReader;
import com.sedmelluq.discord.lavaplayer.filter.AudioPipeline;
import com.sedmelluq.discord.lavaplayer.filter.AudioPipelineFactory;
import com.sedmelluq.discord.lavaplayer.filter.PcmFormat;
import com.sedmelluq.discord.lavaplayer.natives.aac.AacDecoder;
import com.sedmelluq.discord.lavaplayer.natives.mp3.Mp3Decoder;
import com.sedmelluq.discord.lavaplayer.natives.vorbis.VorbisDecoder;
import com.sedmelluq.discord.lavaplayer.tools.io.BitStreamReader;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioProcessingContext;

import dev.calbevel.armaweave.media.AudioData;
import dev.calbevel.armaweave.media.AudioDecoder;
import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.container.MediaTrack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Decodes the sound of a video inside the server. AAC, MP3, FLAC, Vorbis and Opus up to stereo go through LavaPlayer's own
 * decoders; everything else goes through a module decoder opened by {@link Decoders}. Decoded audio passes through
 * LavaPlayer's processing pipeline and, for more than two channels, the {@link SurroundTap}.
 */
public final class ModuleSound {

    /** The rate of the silence between parts, and the rate Opus is decoded at. */
    private static final int SILENCE_RATE = 48000;
    private static final int OPUS_RATE = 48000;

    /**
     * Twenty milliseconds in nanoseconds; ByModule stamps packet n at n times this, so packet 50
     * gets 1 s.
     */
    private static final long PACKET_NANOS = 20_000_000L;

    private ModuleSound() {
    }

    /** Opens the sound of a video. A null track plays silence. */
    public static ModuleFeed.Sound open(AudioProcessingContext context, MediaTrack track, SurroundTap tap,
            Decoders decoders) throws IOException {
        // A missing track gets a plain Silence, not a Following, so no later part can replace it.
        if (track == null)
            return new Silence(context);
        // The first decoder is built here, so an unreadable first track fails open with an
        // IOException before any Following exists.
        return new Following(context, tap, decoders, decoder(context, track, tap, decoders));
    }

    private static ModuleFeed.Sound decoder(AudioProcessingContext context, MediaTrack track, SurroundTap tap,
            Decoders decoders) throws IOException {
        // The support check runs first, so a codec-and-channel combination ModuleSoundFormats
        // rejects never reaches a decoder constructor.
        if (!ModuleSoundFormats.reads(track))
            throw new IOException(track.codec + " sound is not read inside the server");
        // Tracks whose codec string names 16- or 24-bit PCM are handled by Pcm whatever their
        // codec id; other PCM falls through to the module case below.
        if (ModuleSoundFormats.isPcm(track)) return new Pcm(new Out(context, tap), track);
        return switch (track.codecId) {
            case AAC -> new Aac(new Out(context, tap), aacConfig(track.config, track.channels));
            case MP3 -> new Mp3(new Out(context, tap));
            case FLAC -> new Flac(new Out(context, tap), flacInfo(track.config));
            // Opus up to stereo goes to LavaPlayer's router, with a zero channel count read as
            // mono; wider Opus needs a module decoder, matching ModuleSoundFormats.byModule.
            case OPUS -> track.channels <= 2
                    ? new Opus(context, Math.max(1, track.channels))
                    : new ByModule(new Out(context, tap), decoders, track);
            case AC3, EAC3, DTS, TRUEHD, MP2, WMA1, WMA2, WMAPRO, ALAC, PCM -> new ByModule(new Out(context, tap), decoders, track);
            case VORBIS -> new Vorbis(context, track.config);
            default -> throw new IOException(track.codec + " sound is not read inside the server");
        };
    }

    /** The configuration a module decoder opens from; Opus is always decoded at its fixed rate. */
    public static AudioDecoderConfig moduleConfig(MediaTrack track) {
        // Opus always gets the codec string "opus" and 48000 Hz, whatever rate the track declares.
        boolean opus = track.codecId == Codec.OPUS;
        return AudioDecoderConfig.builder()
                .codec(track.codecId)
                .codecString(opus ? "opus" : track.codec)
                .description(track.config)
                .sampleRate(opus ? OPUS_RATE : track.sampleRate)
                .channels(track.channels)
                .build();
    }

    /** AAC from its raw packets with the given setup. */
    public static ModuleFeed.Sound aac(AudioProcessingContext context, byte[] config, SurroundTap tap) {
        // The setup is passed as given here; aacConfig's channel rewrite only happens on the path
        // through open.
        return new Aac(new Out(context, tap), config);
    }

    /**
     * Writes the track's channel count into a plain AudioSpecificConfig whose channel configuration is zero (eight channels
     * being configuration 7). Any other setup is kept, cut to at most eight bytes.
     */
    static byte[] aacConfig(byte[] config, int channels) {
        if (config == null || config.length < 2) return config;
        // The first five bits are the object type and the next four the sampling-rate index; the
        // value 31 or 15 means an escape field follows, which this code does not parse. Example:
        // bytes 0x12 0x00 give object type 2, rate index 4 and channel configuration 0.
        int objectType = (config[0] & 0xFF) >> 3;
        int rateIndex = ((config[0] & 7) << 1) | ((config[1] & 0xFF) >> 7);
        int layout = (config[1] >> 3) & 0xF;
        // Only a setup without escapes and without a channel configuration is rewritten.
        if (layout != 0 || objectType == 31 || rateIndex == 15 || channels < 1 || channels > 8 || channels == 7)
            return config.length <= 8 ? config : Arrays.copyOf(config, 8);
        // The channel configuration is four bits of the second byte, after the last bit of the rate index.
        return new byte[] { config[0], (byte) ((config[1] & 0x80) | ((channels == 8 ? 7 : channels) << 3)) };
    }

    /** The FLAC setup: an optional fLaC marker, then the streaminfo block with its four-byte header. */
    static FlacStreamInfo flacInfo(byte[] config) throws IOException {
        // The setup may start with the four-byte marker or go straight to the metadata block; at
        // is 4 or 0 accordingly.
        int at = config != null && config.length >= 4
                && "fLaC".equals(new String(config, 0, 4, StandardCharsets.US_ASCII)) ? 4 : 0;
        // Needs the four-byte block header plus 34 bytes of streaminfo; the low seven bits of the
        // header's first byte are the block type, which must be 0 for streaminfo, while the top
        // bit is ignored.
        if (config == null || config.length < at + 4 + 34 || (config[at] & 0x7F) != 0)
            throw new IOException("the FLAC setup has no stream information");
        // With the marker, bytes 8 through 41 are copied; without it, bytes 4 through 37.
        return new FlacStreamInfo(Arrays.copyOfRange(config, at + 4, at + 4 + 34), false);
    }

    /** Whatever opens a module codec. */
    @FunctionalInterface
    public interface Decoders {
        /**
         * Called once per ByModule, with the configuration from moduleConfig; an IOException here
         * fails the construction of that decoder.
         */
        AudioDecoder open(AudioDecoderConfig config) throws IOException;
    }

    /**
     * Where decoded audio goes: through the player's own processing, and through {@code tap} when there are more than two
     * channels. The pipeline is built on the first format and kept; sound with more than two channels is downmixed to stereo
     * for it.
     */
    private static final class Out {

        private final AudioProcessingContext context;
        private final SurroundTap tap;

        /**
         * Null until the first format call; pcm needs a format call before it, since it uses
         * pipeline and channels directly.
         */
        private AudioPipeline pipeline;
        private int channels;
        private int rate;
        /**
         * Grown, never shrunk, to hold one downmixed block of two shorts per frame.
         */
        private short[] stereo = new short[0];

        /** The last start positions, or -1 before the first start. */
        private long requested = -1L;
        private long provided = -1L;

        Out(AudioProcessingContext context, SurroundTap tap) {
            this.context = context;
            this.tap = tap;
        }

        void start(long requested, long provided) {
            this.requested = requested;
            this.provided = provided;
            // The tap is told the provided position even before a format exists.
            if (tap != null) tap.start(provided);
            // Before the first format there is no pipeline, so the positions kept above are
            // replayed in format.
            if (pipeline != null) pipeline.seekPerformed(requested, provided);
        }

        void format(int channels, int rate) {
            // the first format fixes the pipeline
            if (pipeline != null) return;
            this.channels = channels;
            this.rate = rate;
            // The pipeline is never wider than stereo; channel counts above two are downmixed in
            // pcm.
            pipeline = AudioPipelineFactory.create(context, new PcmFormat(Math.min(2, channels), rate));
            if (requested >= 0) pipeline.seekPerformed(requested, provided);
        }

        /** Interleaved PCM at the format's own rate and channel count. */
        void pcm(ShortBuffer in) throws InterruptedException {
            if (channels <= 2) {
                pipeline.process(in);
                return;
            }
            // Example: six channels with 6144 shorts remaining is 1024 frames, needing 2048 stereo
            // shorts.
            int frames = in.remaining() / channels;
            if (stereo.length < frames * 2) stereo = new short[frames * 2];
            // The tap gets the full multichannel block before the downmix reads it.
            if (tap != null) tap.write(in, channels, rate);
            Downmix.toStereo(in, channels, stereo);
            pipeline.process(stereo, 0, frames * 2);
        }

        void flush() throws InterruptedException {
            if (pipeline != null) pipeline.flush();
        }

        void close() {
            if (pipeline != null) pipeline.close();
        }
    }

    // region AAC, MP3 and FLAC: LavaPlayer's own decoders

    private static abstract class Direct implements ModuleFeed.Sound {
        /**
         * A direct buffer, because the native decoders and the Opus router read their input from
         * one; it is reused and only replaced when a packet is larger.
         */
        private ByteBuffer direct = ByteBuffer.allocateDirect(16_384);

        ByteBuffer direct(byte[] data) {
            if (direct.capacity() < data.length)
                direct = ByteBuffer.allocateDirect(Integer.highestOneBit(data.length) << 1);
            direct.clear();
            direct.put(data).flip();
            return direct;
        }

        /** Gaps are not filled. */
        @Override
        public void silence(int millis) {
        }
    }

    private static final class Aac extends Direct {

        private final Out out;
        private final byte[] config;
        private AacDecoder decoder;
        private ShortBuffer output;

        Aac(Out out, byte[] config) {
            this.out = out;
            this.config = config;
        }

        @Override
        public void start(long requested, long provided) {
            out.start(requested, provided);
        }

        @Override
        public void sample(byte[] data) throws InterruptedException {
            // The native decoder is made on the first packet, so a decoder that never receives
            // data is never created.
            if (decoder == null) {
                decoder = new AacDecoder();
                if (decoder.configure(config) != 0) throw new IllegalStateException("the AAC sound's setup is not valid");
            }
            decoder.fill(direct(data));
            if (output == null) {
                // the stream's shape is only known once the decoder has seen data
                var info = decoder.resolveStreamInfo();
                // Until the stream info resolves, no output is decoded and no format is set.
                if (info == null) return;
                out.format(info.channels, info.sampleRate);
                // Room for one frame of interleaved 16-bit samples: frameSize samples per channel,
                // two bytes each, in native order as the decoder writes them.
                output = ByteBuffer.allocateDirect(info.frameSize * info.channels * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            }
            // Each decoded frame is pushed out and the buffer cleared before the decoder fills it
            // again, until it reports no more output.
            while (decoder.decode(output, false)) {
                out.pcm(output);
                output.clear();
            }
        }

        @Override
        public void flush() throws InterruptedException {
            out.flush();
        }

        @Override
        public void close() {
            out.close();
            // The decoder may still be null if no packet ever arrived.
            if (decoder != null) decoder.close();
        }
    }

    private static final class Mp3 extends Direct {

        /**
         * An empty direct buffer given to the decoder after the first pass, so one packet's bytes
         * are not fed twice while remaining frames are drained.
         */
        private static final ByteBuffer NOTHING = ByteBuffer.allocateDirect(0);

        private final Out out;
        private final Mp3Decoder decoder = new Mp3Decoder();
        private ShortBuffer output;
        private int channels;
        private int frameSamples;

        Mp3(Out out) {
            this.out = out;
        }

        @Override
        public void start(long requested, long provided) {
            out.start(requested, provided);
        }

        @Override
        public void sample(byte[] data) throws InterruptedException {
            // A packet with a valid frame header gives the channel count, rate and frame size;
            // packets before the first such header are dropped.
            boolean header = data.length >= 4 && Mp3Decoder.isValidFrame(data, 0);
            if (output == null) {
                if (!header) return;
                channels = Mp3Decoder.getFrameChannelCount(data, 0);
                out.format(channels, Mp3Decoder.getFrameSampleRate(data, 0));
                // 1152 samples per channel is the most an MP3 frame holds
                output = ByteBuffer.allocateDirect(1_152 * channels * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            }
            // Packets without a header keep the last frame size. Example: a stereo MPEG-1 Layer
            // III frame gives 1152 samples times two channels, 2304 shorts.
            if (header) frameSamples = (int) Mp3Decoder.getSamplesPerFrame(data, 0) * channels;

            ByteBuffer in = direct(data);
            // The limit makes each decode call produce at most one frame's worth of interleaved
            // samples.
            while (decoder.decode(in, output.clear().limit(frameSamples)) > 0) {
                out.pcm(output);
                in = NOTHING;
            }
        }

        @Override
        public void flush() throws InterruptedException {
            out.flush();
        }

        @Override
        public void close() {
            out.close();
            decoder.close();
        }
    }

    private static final class Flac implements ModuleFeed.Sound {

        private final Out out;
        private final FlacStreamInfo info;
        private final int[][] raw;
        private final short[][] planar;
        private final int[] scratch = new int[32];
        private final short[] interleaved;
        private final ShortBuffer view;

        Flac(Out out, FlacStreamInfo info) {
            this.out = out;
            this.info = info;
            // Every buffer is sized for the largest block the stream information allows, so no
            // frame can overrun them.
            int channels = info.channelCount;
            this.raw = new int[channels][info.maximumBlockSize];
            this.planar = new short[channels][info.maximumBlockSize];
            this.interleaved = new short[channels * info.maximumBlockSize];
            this.view = ShortBuffer.wrap(interleaved);
            // the stream information already gives the format
            out.format(channels, info.sampleRate);
        }

        @Override
        public void start(long requested, long provided) {
            out.start(requested, provided);
        }

        @Override
        public void sample(byte[] data) throws InterruptedException {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            int samples;
            try {
                // Fills planar with one frame, a row per channel, and returns the samples per
                // channel.
                samples = FlacFrameReader.readFlacFrame(in, new BitStreamReader(in), info, raw, planar, scratch);
            } catch (IOException e) {
                // sample may only throw InterruptedException, so a frame that cannot be read is
                // rethrown unchecked.
                throw new IllegalStateException("a FLAC frame could not be read", e);
            }
            int channels = info.channelCount;
            for (int s = 0; s < samples; s++)
                for (int c = 0; c < channels; c++) interleaved[s * channels + c] = planar[c][s];
            // Only the frame's part of the shared array is exposed; example: 4096 samples in
            // stereo give a limit of 8192.
            view.clear().limit(samples * channels);
            out.pcm(view);
        }

        @Override
        public void silence(int millis) {
        }

        @Override
        public void flush() throws InterruptedException {
            out.flush();
        }

        @Override
        public void close() {
            out.close();
        }
    }

    // endregion

    /** Raw interleaved little-endian PCM, 16 or 24 bits wide, reduced to 16 bits. */
    private static final class Pcm implements ModuleFeed.Sound {

        private final Out out;
        private final int channels;
        private final int bytes;
        private short[] pcm = new short[0];
        private ShortBuffer view = ShortBuffer.wrap(pcm);

        Pcm(Out out, MediaTrack track) {
            this.out = out;
            this.channels = track.channels;
            // Any PCM codec string other than the 24-bit one is read as two bytes per sample.
            this.bytes = "pcm_s24le".equals(track.codec) ? 3 : 2;
            out.format(channels, track.sampleRate);
        }

        @Override
        public void start(long requested, long provided) {
            out.start(requested, provided);
        }

        @Override
        public void sample(byte[] data) throws InterruptedException {
            // A trailing partial frame is dropped. Example: 14 bytes of 24-bit stereo give 14 / 3
            // = 4 samples, rounded down to 4 whole samples of two frames.
            int samples = data.length / bytes / channels * channels;
            if (pcm.length < samples) {
                pcm = new short[samples];
                view = ShortBuffer.wrap(pcm);
            }
            // keeps the two most significant bytes of each sample
            for (int s = 0, at = bytes - 2; s < samples; s++, at += bytes)
                pcm[s] = (short) ((data[at] & 0xFF) | (data[at + 1] << 8));
            view.clear().limit(samples);
            out.pcm(view);
        }

        @Override
        public void silence(int millis) {
        }

        @Override
        public void flush() throws InterruptedException {
            out.flush();
        }

        @Override
        public void close() {
            out.close();
        }
    }

    // region Opus: LavaPlayer's own router and decoder

    private static final class Opus extends Direct {

        private final OpusPacketRouter router;

        Opus(AudioProcessingContext context, int channels) {
            // The router builds its own output from the context, so this sound bypasses Out and
            // never reaches the SurroundTap.
            router = new OpusPacketRouter(context, OPUS_RATE, channels);
        }

        @Override
        public void start(long requested, long provided) {
            // The seek goes straight to the router rather than through Out.
            router.seekPerformed(requested, provided);
        }

        @Override
        public void sample(byte[] data) throws InterruptedException {
            router.process(direct(data));
        }

        @Override
        public void flush() throws InterruptedException {
            router.flush();
        }

        @Override
        public void close() {
            router.close();
        }
    }

    // endregion

    /** Sound decoded by a module decoder, converted to 16-bit PCM. */
    private static final class ByModule implements ModuleFeed.Sound {

        private final Out out;
        private final AudioDecoder decoder;
        private final String codec;

        private int channels;
        private short[] pcm = new short[0];
        private ShortBuffer view = ShortBuffer.wrap(pcm);
        private long packets;

        ByModule(Out out, Decoders decoders, MediaTrack track) throws IOException {
            this.out = out;
            this.codec = track.codecId.name();
            // The module decoder is opened at construction, so a failure to open surfaces from the
            // decoder method and, in a later part, from setup.
            this.decoder = decoders.open(moduleConfig(track));
        }

        @Override
        public void start(long requested, long provided) {
            out.start(requested, provided);
        }

        @Override
        public void sample(byte[] data) throws InterruptedException {
            // timestamps are counted from the packets, 20 ms apart
            decoder.decode(EncodedChunk.builder().data(data).ptsNanos(packets++ * PACKET_NANOS).key(true).build());
            drain();
        }

        private void drain() throws InterruptedException {
            AudioData block;
            while ((block = decoder.poll()) != null) write(block);
            // Liveness is checked only after the available output is drained, so blocks decoded
            // before a failure are still delivered.
            if (!decoder.alive())
                throw new IllegalStateException("the " + codec + " sound could not be decoded: " + decoder.failure());
        }

        private void write(AudioData block) throws InterruptedException {
            int frames = block.frames();
            int blockChannels = block.channels();
            // The first block fixes the channel count and rate for Out; a later block with another
            // channel count is treated as an error, since the pipeline cannot change shape.
            if (channels == 0) {
                channels = blockChannels;
                out.format(channels, block.sampleRate());
            } else if (blockChannels != channels) {
                throw new IllegalStateException("the " + codec + " decoder went from " + channels + " to " + blockChannels + " channels");
            }
            // The buffer grows to the largest block seen and is reused after that.
            if (pcm.length < frames * channels) {
                pcm = new short[frames * channels];
                view = ShortBuffer.wrap(pcm);
            }

            // the decoded block is either 32-bit float or 16-bit little-endian samples
            ByteBuffer bytes = ByteBuffer.wrap(block.pcm()).order(ByteOrder.LITTLE_ENDIAN);
            boolean floats = block.format() == AudioData.Format.F32;
            for (int f = 0; f < frames; f++)
                for (int c = 0; c < channels; c++) {
                    int at = f * channels + c;
                    // Sample index at is converted to a byte offset, four bytes per float and two
                    // per short.
                    pcm[at] = floats ? toShort(bytes.getFloat(at * Float.BYTES)) : bytes.getShort(at * Short.BYTES);
                }
            view.clear().limit(frames * channels);
            out.pcm(view);
        }

        @Override
        public void silence(int millis) {
        }

        @Override
        public void flush() throws InterruptedException {
            // Flushing the decoder first lets its held-back output be drained into the pipeline
            // before the pipeline itself is flushed.
            decoder.flush();
            drain();
            out.flush();
        }

        @Override
        public void close() {
            decoder.close();
            out.close();
        }
    }

    private static short toShort(float sample) {
        // Scales by 32767, rounds and clamps: 0.5 gives 16384, -1.0 gives -32767, and 1.5 is
        // clamped to 32767.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * Short.MAX_VALUE)));
    }

    // region Vorbis

    private static final class Vorbis extends Direct {

        private final VorbisDecoder decoder = new VorbisDecoder();
        private final AudioPipeline pipeline;
        private final float[][] pcm;

        /** The headers come as Xiph lacing; the decoder reads the identification and setup packets bare. */
        Vorbis(AudioProcessingContext context, byte[] headers) throws IOException {
            try {
                // Expects exactly the identification, comment and setup packets; the comment packet is
                // never used.
                byte[][] packets = XiphLacing.split(headers);
                // Sixteen bytes are the least the identification header must have for the rate read
                // below, at bytes 12 to 15.
                if (packets.length != 3 || packets[0].length < 16) throw new IOException("the Vorbis setup is not valid");

                ByteBuffer info = ByteBuffer.allocateDirect(packets[0].length).put(packets[0]).flip();
                ByteBuffer setup = ByteBuffer.allocateDirect(packets[2].length).put(packets[2]).flip();
                decoder.initialise(info, setup);

                // the rate is a fixed field of the identification header, past the vorbis_version and the channel count
                int rate = ByteBuffer.wrap(packets[0], 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                int channels = decoder.getChannelCount();

                // Vorbis feeds its own pipeline at the stream's full channel count, with no downmix or
                // tap; ModuleSoundFormats only admits it up to stereo.
                pipeline = AudioPipelineFactory.create(context, new PcmFormat(channels, rate));
                // The decoder writes planar float samples, up to 4096 per channel per output call.
                pcm = new float[channels][4096];
            } catch (Throwable e) {
                decoder.close();
                throw e;
            }
        }

        @Override
        public void start(long requested, long provided) {
            pipeline.seekPerformed(requested, provided);
        }

        @Override
        public void sample(byte[] data) throws InterruptedException {
            decoder.input(direct(data));
            int count;
            while ((count = decoder.output(pcm)) > 0) pipeline.process(pcm, 0, count);
        }

        @Override
        public void flush() throws InterruptedException {
            pipeline.flush();
        }

        @Override
        public void close() {
            pipeline.close();
            decoder.close();
        }
    }

    // endregion

    /** Passes everything to the current decoder and replaces it with a new one when a new part is set up. */
    private static final class Following implements ModuleFeed.Sound {

        private final AudioProcessingContext context;
        private final SurroundTap tap;
        private final Decoders decoders;
        private ModuleFeed.Sound now;

        Following(AudioProcessingContext context, SurroundTap tap, Decoders decoders, ModuleFeed.Sound first) {
            this.context = context;
            this.tap = tap;
            this.decoders = decoders;
            this.now = first;
        }

        @Override
        public void start(long requested, long provided) throws InterruptedException {
            now.start(requested, provided);
        }

        @Override
        public void sample(byte[] data) throws InterruptedException {
            now.sample(data);
        }

        @Override
        public void silence(int millis) throws InterruptedException {
            now.silence(millis);
        }

        @Override
        public void flush() throws InterruptedException {
            now.flush();
        }

        @Override
        public void setup(MediaTrack part, long atMillis) throws IOException, InterruptedException {
            // The next decoder is built before anything is touched, so if it throws, the current
            // one stays in place and keeps playing.
            ModuleFeed.Sound next = part == null ? new Silence(context) : decoder(context, part, tap, decoders);
            ModuleFeed.Sound last = now;
            // The new decoder takes over before the old one is flushed; the finally closes the old
            // one even if its flush throws.
            now = next;
            try {
                last.flush();
            } finally {
                last.close();
            }
            // The new part starts at the given time for both the requested and the provided
            // position.
            now.start(atMillis, atMillis);
        }

        @Override
        public void close() {
            now.close();
        }
    }

    /** Plays nothing but the gaps it is asked to fill, as stereo zeros. */
    private static final class Silence implements ModuleFeed.Sound {

        private final AudioPipeline pipeline;
        private short[] zeros = new short[0];

        Silence(AudioProcessingContext context) {
            pipeline = AudioPipelineFactory.create(context, new PcmFormat(2, SILENCE_RATE));
        }

        @Override
        public void start(long requested, long provided) {
            pipeline.seekPerformed(requested, provided);
        }

        @Override
        public void sample(byte[] data) {
        }

        @Override
        public void silence(int millis) throws InterruptedException {
            // Forty-eight samples per millisecond, two channels: 20 ms gives 1920 shorts. The
            // zeros array is reallocated only when the length changes.
            int samples = (SILENCE_RATE / 1_000) * millis * 2;
            if (zeros.length != samples) zeros = new short[samples];
            pipeline.process(zeros, 0, samples);
        }

        @Override
        public void flush() throws InterruptedException {
            pipeline.flush();
        }

        @Override
        public void close() {
            pipeline.close();
        }
    }
}
