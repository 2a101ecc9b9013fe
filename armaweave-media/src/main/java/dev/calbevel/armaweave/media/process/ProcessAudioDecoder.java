/*
 * Turns AUDIO messages from the worker process into AudioData blocks and queues them for the
 * caller. The worker side is set up from the decoder config through setup. audio adds blocks to
 * the queue, and poll takes them out. A reset clears the queue through dropOutput.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.AudioData;
import dev.calbevel.armaweave.media.AudioDecoder;
import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.Fallback;
import dev.calbevel.armaweave.media.wire.Msg;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

/**
 * An {@link AudioDecoder} that lives in the {@code armaweave-media-process} JVM.
 *
 * <p>Decoded {@link AudioData} blocks are queued as they arrive and handed out by
 * {@link #poll}. The queue is unbounded; consuming is the caller's call.
 */
final class ProcessAudioDecoder extends RemoteDecoder implements AudioDecoder {

    /**
     * Read only by setup, so every setup message repeats the codec, description, rate and channels
     * from construction.
     */
    private final AudioDecoderConfig config;

    /** FIFO of decoded blocks, drained by the caller through {@link #poll}. */
    private final ConcurrentLinkedQueue<AudioData> blocks = new ConcurrentLinkedQueue<>();

    ProcessAudioDecoder(DecoderProcess process, AudioDecoderConfig config, List<String> order,
                        Supplier<DecoderProcess.Switches> list, Fallback fallback) {
        super(process, config.codec().name(), order, list, fallback);
        this.config = config;
    }

    @Override
    ByteBuffer setup(int id, String[] providerIds) {
        // Provider ids and pack files go with the codec fields, so one message gives the worker
        // everything it needs.
        return new Msg.AudioSetup(id, config.codec().name(), config.codecString(), config.description(),
                config.sampleRate(), config.channels(), providerIds, process.packFiles()).write();
    }

    @Override
    public AudioData poll() {
        // Runs before the queue is read, so any recovery happens before a block is handed out.
        recoverBeforeOutput();
        return blocks.poll();
    }

    @Override
    void dropOutput() {
        blocks.clear();
    }

    @Override
    void retire() {
    }

    void audio(Msg.Audio msg) {
        output();
        // output() is called first, so a message is still counted when it arrives during close or
        // reset and is then dropped.
        if (closed || resetting()) return;
        // Only format 0 (S16) and 1 (F32) are known
        if (msg.format() != 0 && msg.format() != 1) {
            // The fault carries the message id. For example, format 2 fails with "AUDIO in format
            // 2" and does not guess a sample type.
            throw new DecoderProcess.Fault(msg.id(), "AUDIO in format " + msg.format());
        }
        blocks.add(AudioData.builder()
                .format(msg.format() == 0 ? AudioData.Format.S16 : AudioData.Format.F32)
                .pcm(msg.pcm())
                .sampleRate(msg.sampleRate())
                .channels(msg.channels())
                .ptsNanos(msg.ptsNanos())
                .build());
    }
}
