/*
 * Runs one OpenH264 encoder handle behind the parent's video encoder interface. The constructor
 * opens the handle from the setup. Each encode call checks the picture and reopens the encoder
 * when the picture's colour description differs from the one it was opened with. It then hands the
 * planes to encode0 and, when bytes are ready, copies them out as one chunk. The fresh flag puts
 * the stream facts on the first chunk after each open, and reset only marks the next frame as a
 * key frame. The handle is zero once closed.
 */
package dev.calbevel.armaweave.media.child.openh264;

import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.child.FrameEncoder;
import dev.calbevel.armaweave.media.child.Picture;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;

/**
 * OpenH264's software AVC encoder, behind the parent's {@link ChildProvider.VideoEncoder} interface.
 */
final class OhEncoder implements ChildProvider.VideoEncoder {

    private static final int KEYFRAME_INTERVAL = 10_000;   // frames
    /**
     * Returned by maxEncodeRequests.
     */
    private static final int REQUESTS = 4;
    private static final double DEFAULT_FRAMERATE = 30.0;
    private static final long NANOS_PER_MILLI = 1_000_000;

    private final Msg.VideoEncodeSetup setup;
    /**
     * Reused on every encode; encode0 writes the frame type into slot 0.
     */
    private final int[] meta = new int[1];
    private long handle;
    /**
     * Kept in the order open0 takes and Facts.video receives: primaries, transfer, matrix, range;
     * reopen replaces it with a new array built from the picture.
     */
    private int[] colour = {2, 2, 2, 0};   // the stream's colours, unspecified until a frame says otherwise
    private boolean fresh;                 // the next chunk carries the stream's facts
    private boolean forceKey;

    /**
     * Opening here means a setup the encoder refuses fails the constructor instead of the first
     * frame.
     */
    OhEncoder(Msg.VideoEncodeSetup s) throws IOException {
        setup = s;
        open();
    }

    @Override public String implementation() { return "openh264"; }

    private void open() throws IOException {
        var s = setup;
        // A framerate of zero or less is replaced, so the encoder always gets a positive rate.
        double fps = s.framerate() > 0 ? s.framerate() : DEFAULT_FRAMERATE;
        long bits = FrameEncoder.bitrate(s);
        // The bitrate is clamped because open0 takes an int, so 3_000_000_000 goes in as
        // 2_147_483_647; bitrateMode 0 becomes rate mode 1, a non-positive profile becomes 0, and
        // only latency 1 sets low delay.
        handle = OhEncNative.open0(s.width(), s.height(), (float) fps,
                (int) Math.min(bits, Integer.MAX_VALUE),
                s.bitrateMode() == 0 ? 1 : 0,            // constant vs variable
                s.profile() > 0 ? s.profile() : 0,
                level(s.level()), KEYFRAME_INTERVAL, s.latency() == 1, colour);
        // Set on every open, including reopen, so facts for the new stream go out with its first
        // chunk.
        fresh = true;
    }

    /**
     * The level at H.264's 10x scale (5.1 is 51): 9 and 10 to 52 go through, anything else becomes 0
     * and lets the encoder choose.
     */
    static int level(int level) {
        // For example, 51 and 9 pass through unchanged, while 8, 53 and 11's negative pass to 0.
        return (level >= 10 && level <= 52) || level == 9 ? level : 0;
    }

    @Override public int maxEncodeRequests() { return REQUESTS; }

    @Override
    public void encode(Picture p, boolean requestKey, ChildProvider.Chunks out) throws Exception {
        // The encoder was opened at the setup's size, so a frame of any other size is refused, not
        // scaled.
        if (p.width() != setup.width() || p.height() != setup.height()) {
            throw new IOException("a " + p.width() + "x" + p.height() + " frame");
        }
        if (p.bitDepth() > 8) throw new IOException("OpenH264 takes 8-bit frames");
        // format 0 is I420, 1 is NV12
        if (p.format() != 0 && p.format() != 1) {
            throw new IOException("OpenH264 takes I420 or NV12 frames");
        }
        // changing colours means changing the stream, so the encoder is restarted into one
        if (p.primaries() != colour[0] || p.transfer() != colour[1]
                || p.matrix() != colour[2] || p.range() != colour[3]) reopen(p);

        // NV12 keeps both chroma channels interleaved in plane 1, so no third plane is passed and
        // its stride is 0.
        boolean i420 = p.format() == 0;
        // Timestamps are cut down to whole milliseconds, so 33_366_666 ns goes in as 33.
        int n = OhEncNative.encode0(handle,
                p.planes()[0], p.strides()[0],
                p.planes()[1], p.strides()[1],
                i420 ? p.planes()[2] : null, i420 ? p.strides()[2] : 0,
                requestKey || forceKey, p.ptsNanos() / NANOS_PER_MILLI, meta);
        // A forced key is used up by this call even when no bytes come out.
        forceKey = false;
        if (n == 0) return;                      // nothing ready yet

        // The array has exactly the length encode0 reported, which is what take0 fills.
        byte[] data = new byte[n];
        OhEncNative.take0(handle, data);
        // fresh is cleared only when a chunk is actually emitted, so if the first encode after an
        // open yields nothing, the facts wait for the next chunk.
        ChildProvider.Facts facts = fresh
                ? ChildProvider.Facts.video(setup.width(), setup.height(),
                        colour[0], colour[1], colour[2], colour[3])
                : null;
        fresh = false;
        // meta[0] holds the frame type; the flag is set for every type but 3
        out.chunk(p.ptsNanos(), p.durationNanos(), meta[0] != 3, data, facts);
    }

    private void reopen(Picture p) throws IOException {
        // The handle is zeroed before open runs again, so if that open throws, close skips the
        // already closed handle.
        OhEncNative.close0(handle);
        handle = 0;
        // The new colours are stored before open, so open0 gets them and the next chunk's facts
        // report them.
        colour = new int[] {p.primaries(), p.transfer(), p.matrix(), p.range()};
        open();
    }

    /**
     * Nothing is held back between calls here; each encode emits whatever encode0 reports ready.
     */
    @Override public void flush(ChildProvider.Chunks out) { }
    /**
     * The encoder is not restarted; only the next frame is forced to be a key frame.
     */
    @Override public void reset() { forceKey = true; }

    @Override public void close() {
        // The zero check makes close harmless to repeat and harmless after a failed reopen.
        if (handle != 0) OhEncNative.close0(handle);
        handle = 0;
    }
}
