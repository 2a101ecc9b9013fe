/*
 * Decodes one AV1, VP9 or VP8 stream with the bundled software library and hands each finished
 * 4:2:0 picture to the output. decode copies the chunk into a direct buffer, records its duration
 * under its timestamp, submits it and drains every ready picture. Each Picture carries size,
 * strides and colour plus this object as its filler. write then copies the decoder's planes into a
 * slot at the offsets the caller passes.
 */
package dev.calbevel.armaweave.media.child.bundled;

import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.child.Durations;
import dev.calbevel.armaweave.media.child.Picture;
import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.SlotLayout;

import java.io.IOException;
import java.nio.ByteBuffer;

/** One video stream decoded by the bundled software decoders. */
final class BundledVideo implements ChildProvider.Video, Picture.Filler {
    /**
     * Every plane stride is rounded up to a multiple of this many bytes.
     */
    private static final int ROW_ALIGN = 64;

    private final long handle;
    private final long[] info = new long[VideoNative.INFO];
    /**
     * Keyed by chunk timestamp, so each picture gets the duration of the chunk whose pts it
     * reports.
     */
    private final Durations durations = new Durations();
    private ByteBuffer in = ByteBuffer.allocateDirect(1 << 16);

    BundledVideo(Msg.VideoSetup s) throws IOException {
        int c = switch (s.codec()) {
            case "AV1" -> VideoNative.AV1;
            case "VP9" -> VideoNative.VP9;
            case "VP8" -> VideoNative.VP8;
            default -> throw new IllegalArgumentException("the bundled video decoders do not take " + s.codec());
        };
        // Zero frame threads are always passed.
        handle = VideoNative.open0(c, s.description(), 0, s.lowLatency());
    }

    @Override public int maxDecodeRequests() { return 1; }
    @Override public boolean onCard() { return false; }

    @Override public void decode(Msg.Decode chunk, ChildProvider.Output out) throws Exception {
        byte[] data = chunk.data();
        // Grows to the chunk size or to double the old capacity, whichever is larger.
        if (in.capacity() < data.length) in = ByteBuffer.allocateDirect(Math.max(data.length, in.capacity() * 2));
        in.clear();
        in.put(data);
        durations.put(chunk.ptsNanos(), chunk.durationNanos());
        VideoNative.decode0(handle, in, 0, data.length, chunk.ptsNanos());
        drain(out);
    }

    @Override public void flush(ChildProvider.Output out) throws Exception {
        VideoNative.flush0(handle);
        drain(out);
    }

    /**
     * reset() cannot throw a checked exception, so a failing native reset surfaces as
     * IllegalStateException, and the durations are then left uncleared.
     */
    @Override public void reset() {
        try {
            VideoNative.reset0(handle);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        durations.clear();
    }

    @Override public int held() { return VideoNative.held0(handle); }
    @Override public void close() { VideoNative.close0(handle); }

    /**
     * Each picture is built from info exactly as next0 just filled it, so picture() must run
     * before the next call to next0.
     */
    private void drain(ChildProvider.Output out) throws Exception {
        while (VideoNative.next0(handle, info) > 0) out.picture(picture());
    }

    private Picture picture() throws IOException {
        int w = (int) info[VideoNative.WIDTH];
        int h = (int) info[VideoNative.HEIGHT];
        int depth = (int) info[VideoNative.BIT_DEPTH];
        long layout = info[VideoNative.LAYOUT];
        // The decoder reports 4:2:0 as layout 1, the slot layout calls it 0.
        if (layout != 1 || info[VideoNative.PLANES] != 3) {
            throw new IOException("only 4:2:0 pictures are supported, this one has layout " + layout);
        }
        int bytes = (int) info[VideoNative.BYTES_PER_SAMPLE];
        int[] strides = new int[3];
        for (int i = 0; i < 3; i++) {
            // Plane i keeps its width at PLANE_W + 2i and its rows at the index after that: plane
            // 1 reads indices 13 and 14.
            int rows = (int) info[VideoNative.PLANE_W + 2 * i + 1];
            // A plane the decoder thinks is a different height would shear, refuse it rather than guess.
            if (rows != SlotLayout.planeRows(0, i, h)) {
                throw new IOException("plane " + i + " has " + rows + " rows");
            }
            int sw = (int) info[VideoNative.PLANE_W + 2 * i] * bytes;
            // (sw + 63) & -64 rounds up: a 500 byte row gets a 512 byte stride, and 960 stays 960.
            strides[i] = sw + ROW_ALIGN - 1 & -ROW_ALIGN;
        }
        long pts = info[VideoNative.PTS];
        // Layout 0 is the slot layout's 4:2:0; a full range value of 1 becomes range 2, anything
        // else range 1.
        return new Picture(0, depth, w, h, null, strides,
                pts, durations.take(pts),
                (int) info[VideoNative.PRIMARIES], (int) info[VideoNative.TRANSFER],
                (int) info[VideoNative.MATRIX], info[VideoNative.FULL_RANGE] == 1 ? 2 : 1, 0, this);
    }

    @Override public void write(ByteBuffer slot, int[] offsets, int[] strides) throws IOException {
        VideoNative.write0(handle, slot,
                offsets[0], strides[0], offsets[1], strides[1], offsets[2], strides[2]);
    }
}
