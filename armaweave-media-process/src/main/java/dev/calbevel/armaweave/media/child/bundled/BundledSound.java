/*
 * Decodes one Opus, Vorbis, FLAC or MP3 stream through AudioNative into PCM for the output. Each
 * decode copies the chunk into a direct buffer and feeds it. emit then drains every ready PCM
 * block and joins them, trims the requested discard at both ends, fixes multichannel order and
 * stamps the result with PcmClock. flush drains the tail with no trimming, and reset clears both
 * the decoder and the clock.
 */
package dev.calbevel.armaweave.media.child.bundled;

import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.child.PcmClock;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * One audio stream decoded by the bundled codec libraries, which produce interleaved
 * 32 bit float PCM.
 */
final class BundledSound implements ChildProvider.Sound {
    private static final int FORMAT_F32 = 1;

    private final long handle;
    private final String codec;
    private final boolean vorbis;
    /** The Opus channel mapping family from the identification header, 0 when there is none. */
    private final int opusFamily;
    private final int[] info = new int[2];
    /**
     * Holds one read0 pull of up to 64 KiB; several pulls are joined in block.
     */
    private final ByteBuffer read = ByteBuffer.allocateDirect(1 << 16).order(ByteOrder.nativeOrder());
    /**
     * Grows to the largest chunk seen, at least doubling: a 4096 byte buffer meeting a 5000 byte
     * chunk becomes 8192.
     */
    private ByteBuffer in = ByteBuffer.allocateDirect(4096);
    /**
     * Collects every pull of one emit; it is reused across calls and never shrinks.
     */
    private byte[] block = new byte[1 << 14];
    /** Stamps the decoded PCM with presentation times. */
    private final PcmClock clock = new PcmClock();

    BundledSound(Msg.AudioSetup s) throws IOException {
        this.codec = s.codec();
        this.vorbis = codec.equals("VORBIS");
        int c = switch (codec) {
            case "OPUS" -> AudioNative.OPUS;
            case "VORBIS" -> AudioNative.VORBIS;
            case "FLAC" -> AudioNative.FLAC;
            case "MP3" -> AudioNative.MP3;
            default -> throw new IllegalArgumentException("the bundled audio decoders do not take " + codec);
        };
        this.handle = AudioNative.open0(c, s.description(), s.sampleRate(), s.channels());
        this.opusFamily = ChannelOrder.opusFamily(s.description());
    }

    @Override public void decode(Msg.Decode chunk, ChildProvider.Output out) throws Exception {
        // A chunk the clock refuses is dropped before anything reaches the decoder.
        if (!clock.begin(chunk.ptsNanos(), chunk.durationNanos())) return;
        byte[] data = chunk.data();
        if (in.capacity() < data.length) in = ByteBuffer.allocateDirect(Math.max(data.length, in.capacity() * 2));
        in.clear();
        in.put(data);
        AudioNative.feed0(handle, in, 0, data.length);
        emit(out, chunk.discardStartNanos(), chunk.discardEndNanos());
        if (vorbis && clock.givenNothing()) clock.reset();
    }

    @Override public void flush(ChildProvider.Output out) throws Exception {
        AudioNative.flush0(handle);
        // No discard applies to the drained tail.
        emit(out, 0, 0);
    }

    @Override public void reset() {
        AudioNative.reset0(handle);
        clock.reset();
    }

    @Override public void close() {
        AudioNative.close0(handle);
    }

    /**
     * Pulls everything the decoder has ready, trims the discarded ends and hands the rest on.
     * Rate and channels are read after the pull rather than trusted from the setup.
     */
    private void emit(ChildProvider.Output out, long discardStartNanos, long discardEndNanos) throws IOException {
        int used = 0;
        int n;
        while ((n = AudioNative.read0(handle, read, 0, read.capacity(), info)) > 0) {
            // Grows to double or to exactly what is needed, whichever is larger, so the copy below
            // always fits.
            if (used + n > block.length) block = Arrays.copyOf(block, Math.max(block.length * 2, used + n));
            read.get(0, block, used, n);
            used += n;
        }
        int rate = info[0];
        int channels = info[1];
        // Nothing is sent without PCM and a positive rate and channel count, which also keeps the
        // division below from dividing by zero.
        if (used == 0 || rate <= 0 || channels <= 0) return;
        // Four bytes per float sample: 7680 bytes of stereo make 960 frames.
        int frames = used / (4 * channels);
        int all = PcmClock.trimmed(frames, rate, discardEndNanos);
        // trimmed drops frames from the end for discardEndNanos, then front counts the frames to
        // skip from the start of what remains; the copy covers front up to all.
        int front = PcmClock.front(all, rate, discardStartNanos);
        frames = all - front;
        if (frames == 0) return;
        byte[] pcm = Arrays.copyOfRange(block, front * 4 * channels, all * 4 * channels);
        int[] perm = ChannelOrder.permutation(codec, channels, opusFamily);
        // The scratch array holds one frame of every channel for apply.
        if (perm != null) ChannelOrder.apply(pcm, frames, channels, perm, new byte[4 * channels]);
        out.pcm(clock.stamp(frames, rate), rate, channels, FORMAT_F32, pcm);
    }
}
