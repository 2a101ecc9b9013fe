/*
 * Feeds PCM into a Media Foundation AAC encoder handle and emits each finished frame as a chunk
 * with a time computed here. encode reopens the handle if a flush or reset closed it and records
 * the first input's time as the origin. It converts float input to 16-bit, feeds the encoder and
 * drains it. flush ends the stream, drains the last frames, closes the handle and clears the
 * origin. The next encode therefore starts a new run: frame count zero and facts sent again.
 */
package dev.calbevel.armaweave.media.child.windows;

import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Media Foundation's AAC encoder behind the parent's {@link ChildProvider.SoundEncoder} seam.
 *
 * <p>The timing is this class's own: each output frame's time is the first input's time plus the
 * frame count times the frame span.
 */
final class MfSoundEncoder implements ChildProvider.SoundEncoder {

    private static final int FRAME = 1024;   // AAC's samples per frame per channel

    private final Msg.AudioEncodeSetup setup;
    private long handle;
    /**
     * Long.MIN_VALUE means no origin has been taken yet.
     */
    private long origin = Long.MIN_VALUE;
    private long frames;
    /**
     * Only ever grows, so it can be longer than the current samples; feedAudio0 gets the real
     * length.
     */
    private byte[] shorts = new byte[0];
    private boolean fresh;

    MfSoundEncoder(Msg.AudioEncodeSetup s) throws IOException {
        setup = s;
        open();
    }

    @Override public String implementation() { return "Microsoft AAC encoder"; }

    private void open() throws IOException {
        handle = WindowsEncNative.openAudio0(setup.sampleRate(), setup.channels(), setup.bitrate());
        frames = 0;
        fresh = true;
    }

    @Override
    public void encode(Msg.EncodeAudio a, ChildProvider.Chunks out) throws Exception {
        if (handle == 0) open();
        // Only the first input's time is used; later inputs' times never move the output clock.
        if (origin == Long.MIN_VALUE) origin = a.ptsNanos();
        // Format 0 is passed as it is; any other format is read as 32-bit floats.
        byte[] pcm = a.format() == 0 ? a.pcm() : toShorts(a.pcm());
        // Each 4-byte float becomes 2 bytes, so 4096 bytes of floats feed 2048 bytes from the
        // reused buffer.
        int length = a.format() == 0 ? pcm.length : a.pcm().length / 2;
        WindowsEncNative.feedAudio0(handle, pcm, length);
        drain(out);
    }

    /** 32-bit little-endian floats to 16-bit little-endian samples, into a reused buffer. */
    private byte[] toShorts(byte[] f32) {
        int n = f32.length / 4;
        // For example, 1024 floats need 2048 bytes; the buffer is replaced only when smaller.
        if (shorts.length < n * 2) shorts = new byte[n * 2];
        ByteBuffer in = ByteBuffer.wrap(f32).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer to = ByteBuffer.wrap(shorts).order(ByteOrder.LITTLE_ENDIAN);
        // Clamp to [-1, 1] before scaling so out-of-range samples do not wrap.
        for (int i = 0; i < n; i++) {
            // Examples: 0.5 scales to 16383.5 and rounds to 16384; 1.5 clamps to 1 and gives
            // 32767; -1 gives -32767.
            to.putShort(i * 2, (short) Math.round(Math.max(-1f, Math.min(1f, in.getFloat(i * 4))) * 32767f));
        }
        return shorts;
    }

    /** Lift whatever the encoder has ready into chunks on this class's own clock. */
    private void drain(ChildProvider.Chunks out) throws Exception {
        // A long, so the nanosecond products stay in long arithmetic.
        long rate = setup.sampleRate();
        byte[] f;
        while ((f = WindowsEncNative.nextAudio0(handle)) != null) {
            // The codec configuration is fetched only for the first chunk of each run.
            var facts = fresh
                    ? ChildProvider.Facts.sound(setup.sampleRate(), setup.channels(),
                            WindowsEncNative.audioConfig0(handle))
                    : null;
            fresh = false;
            // Frame k is placed at origin + k * 1024 * 1e9 / rate, multiplied before dividing so
            // rounding does not add up; at 48000 Hz each frame lasts 21_333_333 ns.
            out.chunk(origin + frames * FRAME * 1_000_000_000L / rate,
                    FRAME * 1_000_000_000L / rate, true, f, facts);
            frames++;
        }
    }

    @Override
    public void flush(ChildProvider.Chunks out) throws Exception {
        // Nothing is open after a previous flush or reset, so there is nothing to drain.
        if (handle == 0) return;
        WindowsEncNative.endAudio0(handle);
        drain(out);
        free();
        origin = Long.MIN_VALUE;   // the next one starts its own run of frames
    }

    /**
     * Frames still inside the encoder are dropped, not drained.
     */
    @Override public void reset() { free(); origin = Long.MIN_VALUE; }

    private void free() {
        // The zero check lets close follow flush or reset harmlessly.
        if (handle != 0) WindowsEncNative.closeAudio0(handle);
        handle = 0;
    }

    @Override public void close() { free(); }
}
