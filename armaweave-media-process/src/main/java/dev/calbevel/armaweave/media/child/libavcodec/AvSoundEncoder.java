/*
 * Turns interleaved little-endian PCM chunks into encoded audio packets through the AvNative
 * calls. encode opens the encoder lazily, gather de-interleaves each chunk into per-channel float
 * queues, and send re-interleaves exactly one encoder frame into a direct buffer, submits it with
 * a sample-count timestamp and drains every ready packet. flush pushes the partial tail, ends the
 * stream and frees the handle, so the next encode reopens with a fresh sample count and a fresh
 * clock; reset drops everything without draining. Packet timestamps are sample counts converted to
 * nanoseconds and offset by the first input timestamp.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/** libavcodec audio encode: gather to the encoder's fixed frame, feed n, drain. */
final class AvSoundEncoder implements ChildProvider.SoundEncoder {
    /**
     * Frame size used when frameSize0 returns 0 or less, meaning the encoder takes frames of any
     * length.
     */
    private static final int ANY_SIZE = 1024;
    /**
     * Maps 16-bit samples into floats in [-1, 1): -32768 becomes -1.0 and 16384 becomes 0.5.
     */
    private static final float SHORT_SCALE = 1f / 32768;

    private final AvLibrary lib;
    private final Msg.AudioEncodeSetup setup;
    private final String name;
    private final boolean opus;
    /**
     * Filled by receive0 for each packet; drain reads packet[0] and packet[1] as sample counts and
     * converts them to nanoseconds, and packet[2] is not read here.
     */
    private final long[] packet = new long[3];
    /**
     * Native encoder handle; 0 means closed, and encode reopens whenever it finds 0.
     */
    private long handle;
    private int frameSize;
    private byte[] description;
    /** Per-channel leftover samples awaiting a full frame. */
    private float[][] pending;
    private int have;
    private ByteBuffer frame;
    /**
     * Samples submitted since the last open; it is the timestamp handed to sendAudio0, so
     * timestamps count samples from 0 after each open.
     */
    private long sent;
    /**
     * True from open until the first drained packet, which then carries the codec facts.
     */
    private boolean fresh;
    /** The first timestamp seen; output timestamps are offset from it. */
    private long origin = Long.MIN_VALUE;

    AvSoundEncoder(AvLibrary lib, Msg.AudioEncodeSetup setup) throws IOException {
        this.lib = lib;
        this.setup = setup;
        this.opus = setup.codec().equals("OPUS");
        String n = EncoderTable.sound(setup.codec());
        if (n == null || !lib.hasEncoder(n))
            throw new IOException("this libavcodec has no " + setup.codec() + " encoder");
        name = n;
        // Each channel queue starts with room for 4096 samples, and gather grows it on demand.
        pending = new float[setup.channels()][4096];
        open();
    }

    @Override
    public String implementation() {
        return name;
    }

    private void open() throws IOException {
        Msg.AudioEncodeSetup s = setup;
        // a bitrate of 0 leaves the encoder's own default
        String bitrate = s.bitrate() > 0 ? Long.toString(s.bitrate()) : null;
        // codecs other than Opus ask for profile 1
        String[] options = opus
                ? withBitrate(bitrate, "frame_duration", "20", "application", "audio")
                : withBitrate(bitrate, "profile", "1");
        handle = AvNative.openAudioEncoder0(lib.handle, name, s.sampleRate(), s.channels(), !opus, options);
        int probed = AvNative.frameSize0(handle);
        // A reported size of 960 means gather waits for 960 samples per channel before each send.
        frameSize = probed > 0 ? probed : ANY_SIZE;
        description = AvNative.extradata0(handle);
        int need = frameSize * s.channels() * Float.BYTES;
        // The interleaved float buffer is kept across reopens and reallocated only when too small:
        // 960 samples × 2 channels × 4 bytes needs 7680 bytes.
        if (frame == null || frame.capacity() < need) frame = ByteBuffer.allocateDirect(need).order(ByteOrder.nativeOrder());
        sent = 0;
        fresh = true;
    }

    private static String[] withBitrate(String bitrate, String... rest) {
        if (bitrate == null)
            return rest;
        // copyOf pads the two-entry head with nulls up to the full length, and the arraycopy then
        // overwrites those nulls: bitrate 128000 with profile 1 gives b, 128000, profile, 1.
        String[] out = Arrays.copyOf(new String[] { "b", bitrate }, 2 + rest.length);
        System.arraycopy(rest, 0, out, 2, rest.length);
        return out;
    }

    @Override
    public void encode(Msg.EncodeAudio audio, ChildProvider.Chunks out) throws Exception {
        // A flush or reset leaves handle 0, so the next chunk reopens the encoder with the sample
        // count restarted.
        if (handle == 0)
            open();
        // Only the first chunk after construction, flush or reset sets origin; later chunk
        // timestamps are ignored, and timing then comes from the sample count.
        if (origin == Long.MIN_VALUE)
            origin = audio.ptsNanos();
        gather(audio);
        // Only whole frames go out here; the remainder waits in pending for more input or for
        // flush.
        while (have >= frameSize)
            send(frameSize, out);
    }

    private void gather(Msg.EncodeAudio audio) {
        int channels = setup.channels();
        // Format 0 is 16-bit signed, anything else is 32-bit float. frames counts samples per
        // channel, so 3840 bytes of 2-channel 16-bit audio gives 960, and stray bytes past the
        // last whole frame are dropped by the division.
        int bytes = audio.format() == 0 ? Short.BYTES : Float.BYTES;
        int frames = audio.pcm().length / (channels * bytes);
        // Every queue grows to double its length, or to exactly what is needed if that is more, so
        // the writes below stay in bounds.
        if (have + frames > pending[0].length)
            for (int c = 0; c < channels; c++) pending[c] = Arrays.copyOf(pending[c], Math.max(pending[c].length * 2, have + frames));
        ByteBuffer in = ByteBuffer.wrap(audio.pcm()).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++) {
                // Sample i of channel c sits at byte (i × channels + c) × bytes of the interleaved
                // input.
                int at = (i * channels + c) * bytes;
                pending[c][have + i] = bytes == Short.BYTES ? in.getShort(at) * SHORT_SCALE : in.getFloat(at);
            }
        have += frames;
    }

    private void send(int n, ChildProvider.Chunks out) throws Exception {
        int channels = setup.channels();
        // clear resets the position so the float view starts at byte 0; absolute puts keep the
        // interleaved order, and only the first n × channels floats are meaningful.
        FloatBuffer floats = frame.clear().asFloatBuffer();
        for (int i = 0; i < n; i++)
            for (int c = 0; c < channels; c++) floats.put(i * channels + c, pending[c][i]);
        // Shifts the unsent samples down to index 0, so pending always starts at the next sample
        // to send.
        for (int c = 0; c < channels; c++) System.arraycopy(pending[c], n, pending[c], 0, have - n);
        have -= n;
        // The running sample count is the frame's timestamp, and it advances by n even for the
        // short tail frame from flush.
        AvNative.sendAudio0(handle, frame, n, channels, sent);
        sent += n;
        drain(out);
    }

    @Override
    public void flush(ChildProvider.Chunks out) throws Exception {
        if (handle == 0)
            return;
        // the trailing partial frame
        if (have > 0)
            send(have, out);
        // Ending the stream lets the encoder hand out its buffered packets, which drain collects
        // before the handle is freed.
        AvNative.endEncode0(handle);
        drain(out);
        free();
        origin = Long.MIN_VALUE; // a fresh output begins a fresh clock
    }

    @Override
    public void reset() {
        free(); // drops the encoder along with any buffered samples
        // Buffered samples are discarded here rather than encoded, unlike flush.
        have = 0;
        origin = Long.MIN_VALUE;
    }

    private void drain(ChildProvider.Chunks out) throws Exception {
        long rate = setup.sampleRate();
        byte[] data;
        while ((data = AvNative.receive0(handle, packet)) != null) {
            // codec facts ride on the first packet after each open
            ChildProvider.Facts facts = fresh ? ChildProvider.Facts.sound(setup.sampleRate(), setup.channels(), description) : null;
            fresh = false;
            // At 48000 Hz a packet position of 960 samples becomes 20,000,000 ns before origin is
            // added; multiplying before dividing keeps sub-second precision.
            long pts = packet[0] * 1_000_000_000L / rate;
            out.chunk(origin + pts, packet[1] * 1_000_000_000L / rate, true, data, facts);
        }
    }

    private void free() {
        // The handle is closed only when live and then zeroed, so free may run twice, as flush
        // followed by close does.
        if (handle != 0)
            AvNative.closeEncoder0(handle);
        handle = 0;
    }

    @Override
    public void close() {
        free();
    }
}
