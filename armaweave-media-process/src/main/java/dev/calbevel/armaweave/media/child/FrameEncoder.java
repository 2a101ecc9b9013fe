/*
 * Base for persistent video encoders that pulls format handling out of the codec-specific
 * subclasses. encode compares each picture's layout, depth and colour signaling against the open
 * encoder and calls reopen when they differ. reopen flushes the old session before it records the
 * new settings and calls start. Subclasses supply open, send, end, next and free. drain pulls
 * finished chunks after every send, matches their durations by pts, and attaches stream facts to
 * the first chunk of each session. The open and fresh flags keep this order of calls correct
 * across flush, reset and close.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The skeleton persistent encoders build on. The encoder opens for the format,
 * bit depth and colour signaling of the picture it is given; a later picture
 * that differs in any of these drains and closes it and opens it again.
 * The first chunk after each open carries the stream's facts.
 */
public abstract class FrameEncoder implements ChildProvider.VideoEncoder {
    /** The interval between keyframes, in frames. */
    public static final int KEYFRAME_INTERVAL = 10_000;

    /**
     * Used only when the setup names no framerate, for the default bitrate.
     */
    public static final int DEFAULT_FRAMERATE = 30;

    /** How many encode requests the encoder accepts at once. */
    private static final int REQUESTS = 4;

    /** Bits per pixel per frame used when the setup names no bitrate. */
    private static final double DEFAULT_BITS_PER_PIXEL = 0.1;

    /** The picture layouts the persistent encoders open for. */
    public enum Input { I420, NV12, P010 }

    /**
     * Fixed for the encoder's life; every frame must match its width and height.
     */
    protected final Msg.VideoEncodeSetup setup;

    /** Frame durations by pts, taken back as chunks come out. */
    private final Durations durations = new Durations();

    /** {@link #next}'s out-slots: pts and keyframe flag, reused across calls. */
    private final long[] info = new long[2];
    /**
     * True between start and shut; free is only called while it is set.
     */
    private boolean open;
    /**
     * Set by start and cleared by the first drained chunk, so facts go out exactly once per open.
     */
    private boolean fresh;

    /** What the open encoder was opened for. */
    private int format;
    /**
     * Never below 8, since both the constructor and encode raise smaller depths to 8.
     */
    private int depth;
    protected Input input;

    /** The open encoder's colour signaling; a mismatch reopens. */
    protected int primaries = 2;
    protected int transfer = 2;
    protected int matrix = 2;
    protected int range;

    /**
     * Nothing is opened here; the first encode finds open false and goes through reopen.
     */
    protected FrameEncoder(Msg.VideoEncodeSetup s) {
        setup = s;
        // Starts as semi-planar; the first picture's own format replaces it in reopen.
        format = 1;
        depth = s.bitDepth() > 8 ? s.bitDepth() : 8;
    }

    /** Opens the encoder for the current format and depth. */
    protected final void start() throws IOException {
        // input must be chosen before open, since subclasses open for the active input.
        input = inputFor(format, depth);
        open();
        open = true;
        fresh = true;
    }

    /** Opens the underlying encoder for the active {@link #input}, which is
        already chosen. */
    protected abstract void open() throws IOException;

    /** Submits one frame. */
    protected abstract void send(Picture picture, boolean keyFrame) throws IOException;

    /** Asks the encoder to flush whatever it has buffered. */
    protected abstract void end() throws IOException;

    /** One compressed chunk, or null when none is ready yet. */
    protected abstract byte[] next(long[] info) throws IOException;

    /** Releases the opened encoder's resources. */
    protected abstract void free();

    /** Releases what outlives an open encoder; called on close only. */
    protected void release() {
    }

    /**
     * The bitrate in bits/second: the setup's own when set, otherwise the
     * pixel count times the framerate ({@link #DEFAULT_FRAMERATE} when the
     * setup names none) times {@link #DEFAULT_BITS_PER_PIXEL}.
     */
    public static long bitrate(Msg.VideoEncodeSetup s) {
        // At 1920x1080 with no framerate or bitrate given: 1920*1080*30*0.1 = 6,220,800
        // bits/second.
        double fps = s.framerate() > 0 ? s.framerate() : DEFAULT_FRAMERATE;
        return s.bitrate() > 0
                ? s.bitrate()
                : (long) ((double) s.width() * s.height() * fps * DEFAULT_BITS_PER_PIXEL);
    }

    /** The layout the encoder opens for, given a picture format (0 planar,
        otherwise semi-planar) and bit depth. */
    protected Input inputFor(int format, int depth) {
        // Every depth above 8 maps to P010, whatever the picture format.
        if (depth > 8) return Input.P010;
        return format == 0 ? Input.I420 : Input.NV12;
    }

    /** Writes one frame into the encoder's planes, interleaving planar chroma
        when the input is semi-planar; anything else goes through the plain copy. */
    protected final void write(Picture p, ByteBuffer[] planes, int[] strides) {
        // Planar 10-bit and 8-bit sources are interleaved into the semi-planar target; all other
        // cases go through the plain copy at two or one bytes per sample.
        if (input == Input.P010 && p.format() == 0)
            FramePlanes.i010ToP010(p, planes[0], strides[0], planes[1], strides[1]);
        else if (input == Input.NV12 && p.format() == 0)
            FramePlanes.i420ToNv12(p, planes[0], strides[0], planes[1], strides[1]);
        else
            FramePlanes.copy(p, planes, strides,
                    input == Input.P010 ? 2 : 1);
    }

    @Override
    public int maxEncodeRequests() {
        return REQUESTS;
    }

    @Override
    public final void encode(Picture p, boolean keyFrame, ChildProvider.Chunks out) throws Exception {
        // A size change is an error, not a reopen, since the setup's size is fixed.
        if (p.width() != setup.width() || p.height() != setup.height()) {
            throw new IOException("a " + p.width() + "x" + p.height() + " frame");
        }
        // Depth is raised to 8 the same way the constructor does, so 8-bit and smaller sources
        // compare equal.
        int d = p.bitDepth() > 8 ? p.bitDepth() : 8;
        // Comparing inputFor's result rather than the raw format means formats that map to the
        // same layout do not force a reopen.
        if (!open || inputFor(p.format(), d) != input || d != depth
                || p.primaries() != primaries || p.transfer() != transfer
                || p.matrix() != matrix || p.range() != range) {
            reopen(p.format(), d, p, out);
        }
        // Recorded before send so drain can pair chunks that come out during this call with their
        // durations.
        durations.put(p.ptsNanos(), p.durationNanos());
        send(p, keyFrame);
        drain(out);
    }

    /** Drains and closes the open encoder, if any, then opens it for the
        picture's format, depth and colour signaling. */
    private void reopen(int f, int d, Picture p, ChildProvider.Chunks out) throws Exception {
        // The old session is ended and drained before the fields change, so its chunks still carry
        // the old signaling in their facts.
        if (open) {
            end();
            drain(out);
            shut();
        }
        // Fields are set before start so inputFor and the facts for the first new chunk use the
        // new values.
        format = f;
        depth = d;
        primaries = p.primaries();
        transfer = p.transfer();
        matrix = p.matrix();
        range = p.range();
        start();
    }

    @Override
    public final void flush(ChildProvider.Chunks out) throws Exception {
        // After a flush the encoder is closed, so the next encode reopens it.
        if (!open) return;
        end();
        drain(out);
        shut();
    }

    @Override
    public final void reset() {
        // No end or drain here, so nothing buffered is emitted; stored durations are cleared so
        // old pts cannot match later chunks.
        shut();
        durations.clear();
    }

    private void drain(ChildProvider.Chunks out) throws Exception {
        byte[] data;
        // next fills info with the chunk's pts in slot 0 and a non-zero keyframe flag in slot 1.
        while ((data = next(info)) != null) {
            // Only the first chunk after an open carries the stream's facts.
            ChildProvider.Facts facts = fresh
                    ? ChildProvider.Facts.video(setup.width(), setup.height(),
                            primaries, transfer, matrix, range)
                    : null;
            // Cleared on the first chunk, so later chunks from the same session send null facts.
            fresh = false;
            // The duration is looked up by the chunk's pts, so output that comes back in a
            // different order still gets the right value.
            out.chunk(info[0], durations.take(info[0]), info[1] != 0, data, facts);
        }
    }

    private void shut() {
        // Calling this more than once is harmless: free only runs while open is set.
        if (open) free();
        open = false;
    }

    @Override
    public final void close() {
        // The open encoder is freed first, then release drops whatever the subclass keeps across
        // reopens.
        shut();
        release();
    }

}
