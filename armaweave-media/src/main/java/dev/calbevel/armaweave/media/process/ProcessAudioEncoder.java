/*
 * Sends PCM blocks to an encoder in the worker process and queues the encoded chunks that come
 * back. The current config is held in a volatile field. tryOrder, setup, encode and chunk each
 * read it once, so a configure call cannot change it partway through one of them. Provider choice
 * filters each candidate through EncoderRules with that config. Output is cleared through
 * dropOutput.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.AudioData;
import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.AudioEncoder;
import dev.calbevel.armaweave.media.AudioEncoderConfig;
import dev.calbevel.armaweave.media.AudioEncoderOutput;
import dev.calbevel.armaweave.media.CodecString;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.wire.Msg;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

/**
 * An {@link AudioEncoder} that lives in the {@code armaweave-media-process} JVM.
 *
 * <p>A PCM block crosses the wire inline as an {@code ENCODE_AUDIO}; encoded chunks
 * come back as {@code CHUNK} messages and are queued for {@link #poll}.
 */
final class ProcessAudioEncoder extends RemoteEncoder implements AudioEncoder {

    /**
     * Volatile because configure can replace it while encode or chunk are running on other
     * threads.
     */
    private volatile AudioEncoderConfig config;

    private final ConcurrentLinkedQueue<AudioEncoderOutput> chunks = new ConcurrentLinkedQueue<>();

    ProcessAudioEncoder(DecoderProcess process, AudioEncoderConfig config, List<String> order,
                        Supplier<DecoderProcess.Switches> list) {
        super(process, config.codec().name(), order, list);
        this.config = config;
    }

    @Override
    String[] tryOrder(Set<String> excluded) {
        // Reads the config once so the filter lambda checks every candidate provider against the
        // same config.
        AudioEncoderConfig config = this.config;
        return process.encoderOrder(codec, order, excluded,
                provider -> EncoderRules.audio(provider, EncoderRules.limits(provider), config)
                        != DecoderProvider.Support.NO,
                list.get());
    }

    @Override
    ByteBuffer setup(int id, String[] providerIds) {
        AudioEncoderConfig c = config;
        // Uses -1 when the codec string does not parse, so the worker can tell that no profile was
        // given.
        int profile = CodecString.parse(c.codecString()).map(CodecString::profile).orElse(-1);
        return new Msg.AudioEncodeSetup(id, c.codec().name(), c.codecString(), profile,
                c.sampleRate(), c.channels(), c.bitrate(), providerIds, process.packFiles()).write();
    }

    @Override
    public void configure(AudioEncoderConfig config) throws MediaException {
        // The config is swapped inside reopen, so the new value is in place for the setup that
        // reopen sends.
        reopen(() -> this.config = config);
    }

    @Override
    public void encode(AudioData data) {
        AudioEncoderConfig config = this.config;
        // Checked before the closed and failure tests, so a block that does not match still throws
        // on a closed encoder. For example, a 48000 Hz stereo block sent to a 44100 Hz stereo
        // encoder fails with "48000 Hz in 2 channels for a 44100 Hz, 2-channel encoder".
        if (data.sampleRate() != config.sampleRate() || data.channels() != config.channels()) {
            throw new IllegalArgumentException(data.sampleRate() + " Hz in " + data.channels()
                    + " channels for a " + config.sampleRate() + " Hz, " + config.channels() + "-channel encoder");
        }
        // After a close or a failure, valid blocks are dropped without an error.
        if (closed || failure != null) return;
        DecoderProcess.Instance instance = room();
        if (instance == null) return; // no instance to send to: the block is dropped
        // S16 goes on the wire as 0 and any other format as 1. This is the reverse of the
        // decoder's mapping.
        int format = data.format() == AudioData.Format.S16 ? 0 : 1;
        request(instance, new Msg.EncodeAudio(id, nextSeq(), data.ptsNanos(), data.sampleRate(),
                data.channels(), format, data.pcm()).write());
    }

    @Override
    public AudioEncoderOutput poll() {
        return chunks.poll();
    }

    @Override
    void dropOutput() {
        chunks.clear();
    }

    @Override
    void retire() {
    }

    void chunk(Msg.Chunk msg) {
        output();
        if (closed || resetting()) return;
        EncodedChunk chunk = EncodedChunk.builder().data(msg.data()).ptsNanos(msg.ptsNanos())
                .durationNanos(msg.durationNanos()).key(msg.key()).encodeNanos(msg.encodeNanos()).build();
        // The worker's reported encode time is passed on to timedWork, as well as being kept in
        // the chunk.
        timedWork(msg.encodeNanos());
        AudioEncoderConfig config = this.config;
        // A decoder config is attached only when the chunk announces a new one
        AudioDecoderConfig decoderConfig = !msg.newConfig() ? null
                : AudioDecoderConfig.builder().codec(config.codec()).codecString(config.codecString())
                        .description(msg.description()).sampleRate(msg.sampleRate()).channels(msg.channels()).build();
        chunks.add(AudioEncoderOutput.builder().chunk(chunk).decoderConfig(decoderConfig).build());
    }
}
