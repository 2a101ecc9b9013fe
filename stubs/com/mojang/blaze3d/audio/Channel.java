// Stand-in for the game's OpenAL source: a streaming source of the stand-in's OpenAL device (see Library). It keeps
// up to four one-second buffers read from its stream queued, refills those the device has played, and writes all
// the PCM its stream hands it to a WAV file.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Channel {
    private static final Logger LOGGER = LoggerFactory.getLogger(Channel.class);
    /** Buffers kept queued on the source, each a second of the stream. */
    private static final int QUEUED_BUFFER_COUNT = 4;

    private final int source;
    private final Path file;
    private AudioStream stream;
    private int streamingBufferSize;
    private RandomAccessFile wav;
    private long written;
    private boolean closed;

    private Channel(int source, Path file) {
        this.source = source;
        this.file = file;
    }

    /** A new source writing to {@code file}, or null when the device has no source left. */
    static Channel create(Path file) {
        int[] source = new int[1];
        AL10.alGenSources(source);
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(source[0], file) : null;
    }

    public void attachBufferStream(AudioStream stream) {
        this.stream = stream;
        AudioFormat format = stream.getFormat();
        streamingBufferSize = format.getFrameSize() * (int) format.getSampleRate();
        AL10.alSourcei(source, AL10.AL_LOOPING, AL10.AL_FALSE);
        try {
            wav = new RandomAccessFile(file.toFile(), "rw");
            wav.setLength(0);
            wav.write(header(format, 0));
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", file, e);
        }
        pumpBuffers(QUEUED_BUFFER_COUNT);
    }

    public void play() {
        AL10.alSourcePlay(source);
    }

    public void pause() {
        if (state() == AL10.AL_PLAYING) AL10.alSourcePause(source);
    }

    public void unpause() {
        if (state() == AL10.AL_PAUSED) AL10.alSourcePlay(source);
    }

    public boolean playing() {
        return state() == AL10.AL_PLAYING;
    }

    public boolean stopped() {
        return closed || state() == AL10.AL_STOPPED;
    }

    private int state() {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
    }

    /** Unqueues and frees the buffers the device has played; how many. */
    private int removeProcessedBuffers() {
        int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        if (processed > 0) {
            int[] buffers = new int[processed];
            AL10.alSourceUnqueueBuffers(source, buffers);
            AL10.alDeleteBuffers(buffers);
        }
        return processed;
    }

    /** Refills as many buffers as the device has played. */
    public void updateStream() {
        if (stream != null && !closed) pumpBuffers(removeProcessedBuffers());
    }

    /** Reads up to {@code count} buffers from the stream, writes them to the file and queues them. */
    private void pumpBuffers(int count) {
        AudioFormat format = stream.getFormat();
        try {
            for (int i = 0; i < count; i++) {
                ByteBuffer pcm = stream.read(streamingBufferSize);
                if (pcm == null) return;
                if (!pcm.hasRemaining()) continue;
                ByteBuffer data = BufferUtils.createByteBuffer(pcm.remaining()).put(pcm.duplicate()).flip();
                byte[] bytes = new byte[pcm.remaining()];
                pcm.get(bytes);
                if (wav != null) wav.write(bytes);
                written += bytes.length;
                int buffer = AL10.alGenBuffers();
                AL10.alBufferData(buffer, OpenAlUtil.audioFormatToOpenAl(format), data, (int) format.getSampleRate());
                AL10.alSourceQueueBuffers(source, buffer);
            }
        } catch (IOException e) {
            LOGGER.warn("Reading the stream of source {} failed", source, e);
            stop();
        }
    }

    public void stop() {
        if (closed) return;
        closed = true;
        AL10.alSourceStop(source);
        removeProcessedBuffers();
        try {
            if (wav != null) {
                wav.seek(0);
                wav.write(header(stream.getFormat(), written));
                wav.close();
            }
            if (stream != null) stream.close();
        } catch (IOException e) {
            LOGGER.warn("Closing source {} failed", source, e);
        }
    }

    /** Stops and frees the source. */
    void destroy() {
        stop();
        AL10.alDeleteSources(source);
    }

    /** A RIFF WAVE header for {@code dataBytes} of PCM (integer or IEEE float) in {@code format}. */
    static byte[] header(AudioFormat format, long dataBytes) {
        boolean floats = format.getEncoding() == AudioFormat.Encoding.PCM_FLOAT;
        int channels = format.getChannels();
        int rate = (int) format.getSampleRate();
        int bits = format.getSampleSizeInBits();
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVE".getBytes());
        h.put("fmt ".getBytes()).putInt(16).putShort((short) (floats ? 3 : 1)).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        h.put("data".getBytes()).putInt((int) dataBytes);
        return h.array();
    }
}
