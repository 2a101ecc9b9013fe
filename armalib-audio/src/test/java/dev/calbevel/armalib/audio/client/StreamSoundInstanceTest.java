/*
 * Drives a stream sound from its feed to its close through one scripted feed. The feed gives one
 * block, then nothing, then ends. The test checks the bytes of the block, the silence that fills
 * the gap and the underrun it records, then the end of stream and the release.
 */
package dev.calbevel.armalib.audio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.audio.pcm.PcmFeed;
import dev.calbevel.armalib.audio.pcm.PcmFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

class StreamSoundInstanceTest {

    /** Hands out one block of samples, then nothing for a while, then ends. */
    static final class Feed implements PcmFeed {
        short[] pending = {1, -1, 2, -2, 3, -3};
        boolean ended;
        int underruns;
        boolean released;

        @Override public PcmFormat format() { return new PcmFormat(48_000, 2); }

        /**
         * Copies the pending block once and then empties it, so every later read returns 0 until
         * the test marks the feed ended.
         */
        @Override
        public int read(short[] into, int max) {
            int n = Math.min(max, pending.length);
            System.arraycopy(pending, 0, into, 0, n);
            pending = new short[0];
            return n;
        }

        @Override public boolean isDrained() { return ended; }
        @Override public void recordUnderrun() { underruns++; }
        @Override public void release() { released = true; }
    }

    @Test
    void playsTheFeedThenSilenceOnUnderrunThenEnds() throws Exception {
        Feed feed = new Feed();
        // The anonymous subclass only supplies tick. With a feed given, openStream needs neither
        // the buffers nor the sound, so null is passed for both.
        StreamSoundInstance sound = new StreamSoundInstance(
                new SoundEvent(Identifier.fromNamespaceAndPath("armalib_test", "feed")), SoundSource.RECORDS,
                SoundInstance.createUnseededRandom(), feed) {
            @Override
            public void tick() {
            }
        };
        AudioStream stream = sound.getStream(null, null, false).get();
        assertEquals(48_000f, stream.getFormat().getSampleRate());
        assertEquals(2, stream.getFormat().getChannels());

        // Six shorts make 12 bytes, and the last one, -3, sits at byte offset 10 in little-endian
        // order.
        ByteBuffer first = stream.read(4096).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(12, first.remaining());
        assertEquals(-3, first.getShort(10));

        ByteBuffer gap = stream.read(1 << 20);
        // Each 16-bit sample takes 2 bytes. For 50 ms at 48 kHz stereo, samples gives 2400 frames
        // times 2 channels, which is 4800 samples or 9600 bytes.
        assertEquals(feed.format().samples(PcmAudioStream.SILENCE_MILLIS) * 2, gap.remaining(), "50 ms of silence");
        assertEquals(0, gap.getShort(0));
        assertEquals(1, feed.underruns);

        // Once the feed reports drained, a read gives null rather than more silence.
        feed.ended = true;
        assertNull(stream.read(4096));
        stream.close();
        assertTrue(feed.released);
    }
}
