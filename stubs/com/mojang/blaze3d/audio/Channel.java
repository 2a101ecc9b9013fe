// Stand-in for the game's OpenAL source: instead of a device, it writes the PCM it plays to a WAV file, read at the pace of playback.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Channel {
    private static final Logger LOGGER = LoggerFactory.getLogger(Channel.class);
    /** Each read asks for this much playback time, as the game's streaming buffers hold. */
    private static final int CHUNK_MILLIS = 1000;

    private final int source;
    private final Path file;
    private AudioStream stream;
    private RandomAccessFile wav;
    private long playedNanos;
    private long resumedAt = -1;
    private long written;
    private boolean stopped;

    Channel(int source, Path file) {
        this.source = source;
        this.file = file;
    }

    public void attachBufferStream(AudioStream stream) {
        this.stream = stream;
        try {
            wav = new RandomAccessFile(file.toFile(), "rw");
            wav.setLength(0);
            wav.write(header(stream.getFormat(), 0));
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", file, e);
            stop();
        }
    }

    public void play() {
        if (!stopped && resumedAt < 0) resumedAt = System.nanoTime();
    }

    public void pause() {
        if (resumedAt >= 0) {
            playedNanos += System.nanoTime() - resumedAt;
            resumedAt = -1;
        }
    }

    public void unpause() {
        play();
    }

    public boolean playing() {
        return resumedAt >= 0;
    }

    public boolean stopped() {
        return stopped;
    }

    /** Reads and writes the PCM that playback has reached by now. */
    public void updateStream() {
        if (stream == null || stopped || !playing()) return;
        AudioFormat format = stream.getFormat();
        long bytesPerSecond = (long) format.getFrameSize() * (long) format.getSampleRate();
        long due = (playedNanos + System.nanoTime() - resumedAt) * bytesPerSecond / 1_000_000_000L;
        int chunk = (int) (bytesPerSecond * CHUNK_MILLIS / 1000);
        chunk -= chunk % format.getFrameSize();
        try {
            while (written < due) {
                ByteBuffer pcm = stream.read(chunk);
                if (pcm == null) {
                    stop();
                    return;
                }
                byte[] bytes = new byte[pcm.remaining()];
                pcm.get(bytes);
                wav.write(bytes);
                written += bytes.length;
                if (bytes.length == 0) break;
            }
        } catch (IOException e) {
            LOGGER.warn("Reading the stream of source {} failed", source, e);
            stop();
        }
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        pause();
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
