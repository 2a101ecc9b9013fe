/*
 * Adapts a PcmFeed to the game's AudioStream, handing out 16-bit signed little-endian PCM in
 * chunks of at most the sample count the feed's format gives for 100 ms. When the feed has nothing
 * ready, it records an underrun and returns a short run of silence; once the feed is drained, it
 * returns null. The scratch array and the direct output buffer are reused across reads.
 */
package dev.calbevel.armalib.audio.client;

import dev.calbevel.armalib.audio.pcm.PcmFeed;
import dev.calbevel.armalib.audio.pcm.PcmFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

final class PcmAudioStream implements AudioStream {

    static final int CHUNK_MILLIS = 100;

    static final int SILENCE_MILLIS = 50;

    private final PcmFeed feed;

    private final AudioFormat format;

    private final short[] scratch;

    private final ByteBuffer output;

    PcmAudioStream(PcmFeed feed) {
        this.feed = feed;

        PcmFormat pcm = feed.format();
        this.format = new AudioFormat(pcm.sampleRate(), 16, pcm.channels(), true, false);
        this.scratch = new short[pcm.samples(CHUNK_MILLIS)];
        this.output = BufferUtils.createByteBuffer(scratch.length * 2);
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int size) {
        int channels = feed.format().channels();
        // size is in bytes, two per sample. For example, stereo with size 4098 gives 2049, which
        // the next line trims to 2048 so no frame is split.
        int max = Math.min(size / 2, scratch.length);
        // ask for a whole number of frames
        max -= max % channels;

        int count = feed.read(scratch, max);

        if (count == 0) {
            // nothing decoded yet: end the stream once the feed is drained, otherwise fill the gap
            if (feed.isDrained()) {
                return null;
            }
            feed.recordUnderrun();

            // a short stretch of silence, capped at the scratch size
            count = Math.min(feed.format().samples(SILENCE_MILLIS), scratch.length);
            Arrays.fill(scratch, 0, count, (short) 0);
        }

        // The same buffer comes back on every call, so its contents hold only until the next read.
        // asShortBuffer doesn't move output's position, which is why the limit is set by hand to
        // the bytes written.
        output.clear();
        output.asShortBuffer().put(scratch, 0, count);
        output.limit(count * 2);
        return output;
    }

    @Override
    public void close() {
        feed.release();
    }

}
