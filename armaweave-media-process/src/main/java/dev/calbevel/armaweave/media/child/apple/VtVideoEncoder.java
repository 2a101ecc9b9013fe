/*
 * Configures and drives a VideoToolbox H.264 or HEVC encoder through AppleEncNative, filling in
 * the FrameEncoder hooks. The constructor packs the stream setup into a fixed int array. open()
 * then adds bit depth and colour fields, creates the native session and asks whether it got
 * hardware. Each frame locks a native pixel buffer, copies the picture into its two planes with
 * write, and submits it with its timing. end() and next() drain compressed output, and free()
 * releases the session.
 */
package dev.calbevel.armaweave.media.child.apple;

import dev.calbevel.armaweave.media.child.FrameEncoder;
import dev.calbevel.armaweave.media.child.Picture;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/** H.264 or HEVC encoding through VideoToolbox. */
final class VtVideoEncoder extends FrameEncoder {
    /**
     * Handed to open0 by position; slots 3 and 11 to 14 stay zero until open() fills them from the
     * chosen input and colour fields.
     */
    private final int[] settings = new int[AppleEncNative.SETTINGS];
    /**
     * Filled by lock0 for every frame; only the first four entries are read here: plane offsets at
     * 0 and 2, strides at 1 and 3.
     */
    private final int[] layout = new int[6];
    private final int[] strides = new int[2];
    private final ByteBuffer[] planes = new ByteBuffer[2];
    private final long bitrate;
    private long handle;
    /** Positive after creation when VideoToolbox granted a hardware encoder, 0 for a software one, -1 before. */
    private int hardware = -1;

    VtVideoEncoder(Msg.VideoEncodeSetup s) throws IOException {
        super(s);
        this.settings[AppleEncNative.CODEC] = s.codec().equals("HEVC") ? AppleEncNative.HEVC : AppleEncNative.H264;
        this.settings[AppleEncNative.WIDTH] = s.width();
        this.settings[AppleEncNative.HEIGHT] = s.height();
        this.settings[AppleEncNative.PROFILE] = Math.max(s.profile(), 0);
        this.settings[AppleEncNative.LEVEL] = Math.max(s.level(), 0);
        this.settings[AppleEncNative.CONSTANT] = s.bitrateMode() == 0 ? 1 : 0;
        double fps = s.framerate() > 0 ? s.framerate() : 30;
        // The rate is stored in thousandths so fractional rates survive as an int: 29.97 becomes
        // 29970, and a missing rate gives 30000.
        this.settings[AppleEncNative.FPS_NUM] = (int) Math.round(fps * 1000);
        this.settings[AppleEncNative.FPS_DEN] = 1000;
        this.settings[AppleEncNative.KEYFRAME_INTERVAL] = KEYFRAME_INTERVAL;
        this.settings[AppleEncNative.LOW_LATENCY] = s.latency() == 1 ? 1 : 0;
        this.bitrate = bitrate(s);
        start();
    }

    @Override public String implementation() {
        return hardware > 0 ? "VideoToolbox (hardware)"
                : hardware == 0 ? "VideoToolbox (software)" : "VideoToolbox";
    }

    @Override protected Input inputFor(int format, int depth) {
        return depth > 8 ? Input.P010 : Input.NV12;
    }

    @Override protected void open() throws IOException {
        // Bit depth follows the input format inputFor chose: 10 for P010, 8 for NV12.
        settings[AppleEncNative.BIT_DEPTH] = input == Input.P010 ? 10 : 8;
        settings[AppleEncNative.PRIMARIES] = primaries;
        settings[AppleEncNative.TRANSFER] = transfer;
        settings[AppleEncNative.MATRIX] = matrix;
        settings[AppleEncNative.RANGE] = range;
        handle = AppleEncNative.open0(settings, bitrate);
        hardware = AppleEncNative.hardware0(handle);
    }

    @Override protected void send(Picture p, boolean keyFrame) throws IOException {
        ByteBuffer b = AppleEncNative.lock0(handle, layout);
        // Luma runs from layout[0] up to the chroma offset layout[2], and the interleaved chroma
        // plane takes the rest of the buffer.
        planes[0] = b.slice(layout[0], layout[2] - layout[0]);
        planes[1] = b.slice(layout[2], b.capacity() - layout[2]);
        strides[0] = layout[1];
        strides[1] = layout[3];
        write(p, planes, strides);
        AppleEncNative.encode0(handle, p.ptsNanos(), p.durationNanos(), keyFrame);
    }

    @Override protected void end() throws IOException {
        AppleEncNative.end0(handle);
    }

    @Override protected byte[] next(long[] info) throws IOException {
        return AppleEncNative.next0(handle, info);
    }

    @Override protected void free() {
        AppleEncNative.close0(handle);
        // Zeroed so the released session handle is not kept.
        handle = 0;
    }
}
