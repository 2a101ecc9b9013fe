/*
 * Drives a Media Foundation card encoder through the FrameEncoder base class. The constructor
 * fills the settings array at WindowsEncNative's indices and calls start. open adds the depth and
 * colour the base class settled on and opens the handle. send locks the card's input buffer,
 * splits it into two plane slices, lets the base class write the picture into them and submits it.
 * end and next drain the encoder, and free closes the handle.
 */
package dev.calbevel.armaweave.media.child.windows;

import dev.calbevel.armaweave.media.child.FrameEncoder;
import dev.calbevel.armaweave.media.child.Picture;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Media Foundation's card video encoders, fed through {@link FrameEncoder}.
 */
final class MfVideoEncoder extends FrameEncoder {

    /**
     * Sized by SETTINGS so every index constant fits.
     */
    private final int[] settings = new int[WindowsEncNative.SETTINGS];
    private final int[] layout = new int[6];
    private final int[] strides = new int[2];
    private final ByteBuffer[] planes = new ByteBuffer[2];
    private final long bitrate;
    private long handle;

    MfVideoEncoder(Msg.VideoEncodeSetup s) throws IOException {
        super(s);
        // The codec name becomes its bridge codec id; -1 means no card encoder exists for that
        // name.
        settings[WindowsEncNative.CODEC] = WindowsEncoders.codec(s.codec());
        if (settings[WindowsEncNative.CODEC] < 0) throw new IOException("no card encoder makes " + s.codec());
        settings[WindowsEncNative.WIDTH] = s.width();
        settings[WindowsEncNative.HEIGHT] = s.height();
        // A negative profile is sent as 0.
        settings[WindowsEncNative.PROFILE] = Math.max(s.profile(), 0);
        settings[WindowsEncNative.CONSTANT] = s.bitrateMode() == 0 ? 1 : 0;
        double fps = s.framerate() > 0 ? s.framerate() : 30.0;
        // The framerate goes over as a fraction over 1000: 29.97 becomes 29970/1000, and no
        // framerate gives 30000/1000.
        settings[WindowsEncNative.FPS_NUM] = (int) Math.round(fps * 1000);
        settings[WindowsEncNative.FPS_DEN] = 1000;
        settings[WindowsEncNative.KEYFRAME_INTERVAL] = KEYFRAME_INTERVAL;
        settings[WindowsEncNative.LOW_LATENCY] = s.latency() == 1 ? 1 : 0;
        // Worked out once from the setup and reused by every open.
        bitrate = bitrate(s);
        start();
    }

    @Override
    protected FrameEncoder.Input inputFor(int format, int depth) {
        // Only the depth matters: above 8 bits the card gets P010, otherwise NV12, whatever the
        // source format.
        return depth > 8 ? FrameEncoder.Input.P010 : FrameEncoder.Input.NV12;
    }

    @Override
    protected void open() throws IOException {
        // Depth and colours are set on every open from the inherited fields, while the fixed
        // settings come from the constructor.
        settings[WindowsEncNative.BIT_DEPTH] = input == FrameEncoder.Input.P010 ? 10 : 8;
        settings[WindowsEncNative.PRIMARIES] = primaries;
        settings[WindowsEncNative.TRANSFER] = transfer;
        settings[WindowsEncNative.MATRIX] = matrix;
        settings[WindowsEncNative.RANGE] = range;
        handle = WindowsEncNative.open0(settings, bitrate);
    }

    @Override
    protected void send(Picture p, boolean requestKey) throws IOException {
        ByteBuffer b = WindowsEncNative.lock0(handle, layout);   // layout: plane 0 offset and stride, then plane 1's
        // Plane 0 runs from its offset to plane 1's, and plane 1 to the buffer's end; with offsets
        // 0 and 2_088_960, plane 0 is 2_088_960 bytes.
        planes[0] = b.slice(layout[0], layout[2] - layout[0]);
        planes[1] = b.slice(layout[2], b.capacity() - layout[2]);
        strides[0] = layout[1];
        strides[1] = layout[3];
        write(p, planes, strides);
        // Submitted only after write has filled the locked buffer.
        WindowsEncNative.encode0(handle, p.ptsNanos(), p.durationNanos(), requestKey);
    }

    @Override protected void end() throws IOException { WindowsEncNative.end0(handle); }
    @Override protected byte[] next(long[] info) throws IOException { return WindowsEncNative.next0(handle, info); }

    @Override
    protected void free() {
        WindowsEncNative.close0(handle);
        handle = 0;
    }
}
