/*
 * Turns raw PCM chunks into AudioData, one chunk at a time. of and takes accept a configuration
 * only when its codec is PCM and PcmFormat.of recognises its codec string. decode converts the
 * whole frames of a chunk at once and queues the result, and poll drains that queue. The queue is
 * guarded by synchronizing decode, poll and reset, and close only flips the flag that alive
 * reports.
 */
package dev.calbevel.armaweave.media.codec;

import dev.calbevel.armaweave.media.AudioData;
import dev.calbevel.armaweave.media.AudioDecoder;
import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.PcmFormat;

import java.util.ArrayDeque;

/**
 * Decodes uncompressed {@link Codec#PCM} configurations into {@link AudioData} by converting
 * whole frames with the configuration's {@link PcmFormat}.
 */
final class PcmDecoder implements AudioDecoder {

    private final PcmFormat format;
    private final int sampleRate;
    private final int channels;
    private final ArrayDeque<AudioData> ready = new ArrayDeque<>();
    private volatile boolean open = true;

    private PcmDecoder(PcmFormat format, AudioDecoderConfig config) {
        this.format = format;
        this.sampleRate = config.sampleRate();
        // A configuration with zero or negative channels is treated as one channel, so a frame is
        // always at least one sample wide.
        this.channels = Math.max(1, config.channels());
    }

    /** A decoder for {@code config}, or null when it is not a PCM configuration this decoder handles. */
    static PcmDecoder of(AudioDecoderConfig config) {
        PcmFormat f = config.codec() == Codec.PCM ? PcmFormat.of(config.codecString()) : null;
        return f == null ? null : new PcmDecoder(f, config);
    }

    /** Whether {@code config} is a PCM configuration this decoder handles, without building one. */
    static boolean takes(AudioDecoderConfig config) {
        return config.codec() == Codec.PCM && PcmFormat.of(config.codecString()) != null;
    }

    @Override
    public synchronized void decode(EncodedChunk chunk) {
        byte[] data = chunk.data();
        // For example, with bytesPerSample 2 and 2 channels a frame is 4 bytes, so a 10-byte chunk
        // converts 8 bytes and drops the last 2.
        int frame = format.bytesPerSample() * channels; //one sample across every channel
        int length = data.length - data.length % frame; //drop a trailing partial frame
        // A chunk shorter than one frame gives no output.
        if (length == 0) return;
        ready.add(AudioData.builder()
                .format(format.output())
                .pcm(format.convert(data, 0, length))
                .sampleRate(sampleRate)
                .channels(channels)
                .ptsNanos(chunk.ptsNanos())
                .build());
    }

    @Override
    public synchronized AudioData poll() {
        return ready.poll();
    }

    @Override
    public void flush() {
        //nothing buffers: every decode yields its output immediately
    }

    @Override
    public synchronized void reset() {
        // Drops converted output that has not yet been polled.
        ready.clear();
    }

    @Override
    public boolean alive() {
        return open;
    }

    @Override
    public String provider() {
        return "pcm";
    }

    @Override
    public void close() {
        // Only the flag reported by alive changes; the ready queue is left as it is.
        open = false;
    }
}
