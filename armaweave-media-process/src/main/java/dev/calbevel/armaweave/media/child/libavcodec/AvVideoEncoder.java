/*
 * Drives a libavcodec video encoder through the FrameEncoder loop, trying each candidate encoder
 * name until one starts. open builds the option list and timing from the setup and opens the
 * native handle. send copies a picture into the encoder's own input planes and submits it, and
 * next pulls packets back, giving each the exact input timestamp that was queued for it. free
 * closes the handle and forgets the queued timestamps. Software encoders take planar input and
 * microsecond timestamps, and other encoders take the layout written by write and nanoseconds.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.child.FrameEncoder;
import dev.calbevel.armaweave.media.child.FramePlanes;
import dev.calbevel.armaweave.media.child.Picture;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;

/** libavcodec video encode: the {@link FrameEncoder} loop over the encoder handle. */
final class AvVideoEncoder extends FrameEncoder {
    private final AvLibrary lib;
    private final boolean software;
    // the encoder's input planes, filled in by planes0
    private final ByteBuffer[] planes = new ByteBuffer[3];
    private final int[] strides = new int[3];
    private final long[] packet = new long[3];
    /** Microseconds are what the software path carries, ptsNanos is what comes back out. */
    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    private String name;
    private long handle;

    AvVideoEncoder(AvLibrary lib, Msg.VideoEncodeSetup setup, String[] names, boolean software)
            throws IOException {
        super(setup);
        this.lib = lib;
        this.software = software;
        // Names are tried in the given order, and the first one this library has that also starts
        // wins. A failed start moves on to the next name; if every start fails the last failure is
        // thrown, or a no-encoder message when no name was present.
        IOException last = null;
        for (String n : names)
            if (lib.hasEncoder(n)) {
                name = n;
                try {
                    start();
                    return;
                } catch (IOException failure) {
                    last = failure;
                }
            }
        throw last != null ? last
                : new IOException("this libavcodec has no "
                        + (software ? "software" : "hardware") + " encoder for " + setup.codec());
    }

    @Override
    public String implementation() {
        return name;
    }

    private boolean vaapi() {
        return name.endsWith("_vaapi");
    }

    @Override
    protected Input inputFor(int chroma, int depth) {
        // software, vaapi and qsv encoders are fed NV12, or P010 above 8 bits
        boolean bridged = software || vaapi() || name.endsWith("_qsv");
        return bridged
                ? (depth > 8 ? Input.P010 : Input.NV12) : super.inputFor(chroma, depth);
    }

    @Override
    protected void open() throws IOException {
        Msg.VideoEncodeSetup setup = this.setup;
        // VAAPI caps are read only for names ending in _vaapi; lowPower is true only where those
        // caps list the codec as low-power only.
        VaapiCaps caps = vaapi() ? VaapiCaps.read() : null;
        boolean lowPower = caps != null && caps.has(setup.codec()) && caps.codec(setup.codec()).lowPowerOnly();
        List<String> options = EncoderOptions.video(name, setup, software, lowPower);

        // A framerate of 0 or less falls back to 30 fps for the rate pair.
        double fps = setup.framerate() > 0 ? setup.framerate() : 30;
        long[] rate = EncoderOptions.rate(fps);
        // The time base matches the units send passes: microseconds for software encoders,
        // nanoseconds for the others.
        handle = AvNative.openVideoEncoder0(lib.handle, name, setup.width(), setup.height(), format(),
                software ? 1_000_000 : 1_000_000_000, (int) rate[0], (int) rate[1],
                new int[] { primaries, transfer, matrix, range },
                caps != null ? caps.node() : null, options.toArray(new String[0]));
    }

    /**
     * Format codes as openVideoEncoder0 takes them: software encoders use 0 and 1 for 8- and
     * 10-bit planar input, other encoders use 2 for NV12, 3 for P010 and 0 for I420.
     */
    private int format() {
        if (software)
            return input == Input.P010 ? 1 : 0;
        return switch (input) {
            case NV12 -> 2;
            case P010 -> 3;
            case I420 -> 0;
        };
    }

    @Override
    protected void send(Picture p, boolean keyframe) throws IOException {
        // The native input planes are fetched again for every frame before anything is written
        // into them.
        AvNative.planes0(handle, planes, strides);
        if (software)
            FramePlanes.toPlanar(p, planes, strides, input == Input.P010 ? 2 : 1);
        else
            write(p, planes, strides);
        // The exact nanosecond timestamp is queued, because 33,366,666 ns goes to a software
        // encoder as 33,366 µs and would come back as only 33,366,000 ns.
        pending.add(p.ptsNanos());
        AvNative.sendVideo0(handle, software ? p.ptsNanos() / 1_000 : p.ptsNanos(), keyframe);
    }

    @Override
    protected void end() throws IOException {
        AvNative.endEncode0(handle);
    }

    @Override
    protected byte[] next(long[] out) throws IOException {
        byte[] data = AvNative.receive0(handle, packet);
        if (data == null)
            return null;
        // Packets take queued timestamps first in, first out; packet[0] is converted back to
        // nanoseconds only when the queue is empty.
        Long sent = pending.poll();
        out[0] = sent != null ? sent : (software ? packet[0] * 1_000 : packet[0]);
        // The third packet field is passed on unchanged as out[1].
        out[1] = packet[2];
        return data;
    }

    @Override
    protected void free() {
        if (handle != 0)
            AvNative.closeEncoder0(handle);
        handle = 0;
        // Clearing the queue keeps the timestamps of a closed encoder from pairing with packets
        // after a reopen.
        pending.clear();
    }
}
