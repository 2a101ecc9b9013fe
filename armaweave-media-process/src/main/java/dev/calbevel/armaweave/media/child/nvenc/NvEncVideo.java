/*
 * Drives one NVENC session for FrameEncoder. The constructor fills the stream settings, and open
 * adds the input format and colour fields before opening the native encoder. send copies each
 * picture into the bridge's locked input buffer and then submits it. The settings, layout, strides
 * and plane-view arrays are allocated once and reused on every frame.
 */
package dev.calbevel.armaweave.media.child.nvenc;

import dev.calbevel.armaweave.media.child.FrameEncoder;
import dev.calbevel.armaweave.media.child.Picture;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>Encoding through NVENC, with the codec picked from the list the driver reported.</p>
 */
final class NvEncVideo extends FrameEncoder {

    private final int version;
    private final int[] settings  = new int[NvEncNative.SETTINGS];
    private final int[] layout    = new int[6];
    private final int[] strides   = new int[3];
    private final ByteBuffer[] planes = new ByteBuffer[3];

    private long handle;

    NvEncVideo(Msg.VideoEncodeSetup s, int version) throws IOException {
        super(s);
        // A version of -1 means negotiation never succeeded, so no native call is attempted.
        if (version < 0) throw new IOException("NVENC is not available here");

        this.version = version;
        settings[NvEncNative.CODEC] = NvEncLibrary.codec(s.codec());
        settings[NvEncNative.WIDTH ] = s.width ();
        settings[NvEncNative.HEIGHT] = s.height();
        settings[NvEncNative.PROFILE  ] = s.profile();
        settings[NvEncNative.LEVEL    ] = s.level  ();
        settings[NvEncNative.HIGH_TIER] = s.highTier() ? 1 : 0;
        settings[NvEncNative.CONSTANT ] = s.bitrateMode() == 0 ? 1 : 0;
        // A missing framerate becomes 30, and the rate is sent as a fraction over 1000: 29.97
        // gives 29970/1000, and 0 gives 30000/1000.
        final double fps = s.framerate() > 0 ? s.framerate() : 30;
        settings[NvEncNative.FPS_NUM] = (int) Math.round(fps * 1_000);
        settings[NvEncNative.FPS_DEN] = 1_000;
        settings[NvEncNative.KEYFRAME_INTERVAL] = KEYFRAME_INTERVAL;
        settings[NvEncNative.LOW_LATENCY] = s.latency() == 1 ? 1 : 0;

        start();
    }

    @Override protected void open() throws IOException {
        settings[NvEncNative.BIT_DEPTH ] = input == Input.P010 ? 10 : 8;
        // The enum ordinal is what the bridge receives, so reordering Input changes the format it
        // is told.
        settings[NvEncNative.INPUT] = input.ordinal();
        settings[NvEncNative.PRIMARIES] = primaries;
        settings[NvEncNative.TRANSFER ] = transfer;
        settings[NvEncNative.MATRIX   ] = matrix;
        settings[NvEncNative.RANGE    ] = range;
        handle = NvEncNative.open0(version, settings, setup.bitrate());
    }

    @Override protected void send(Picture p, boolean keyFrame) throws IOException {
        final var buffer = NvEncNative.lock0(handle, layout);
        final int planeCount = input == Input.I420 ? 3 : 2;
        for (int i = 0; i < planeCount; i++) {
            /* Each plane ends where the next one begins; the last one at the end of the buffer. */
            final int end = i + 1 < planeCount ? layout[2 * i + 2] : buffer.capacity();
            planes[i]  = buffer.slice(layout[2 * i], end - layout[2 * i]);
            strides[i] = layout[2 * i + 1];
        }

        write(p, planes, strides);
        // encode0 runs only after write has filled the locked planes.
        NvEncNative.encode0(handle, p.ptsNanos(), p.durationNanos(), keyFrame);
    }

    @Override protected void end() throws IOException { NvEncNative.end0(handle); }

    @Override protected byte[] next(long[] info) throws IOException { return NvEncNative.next0(handle, info); }

    @Override protected void free() {
        NvEncNative.close0(handle);
        handle = 0;
    }
}
