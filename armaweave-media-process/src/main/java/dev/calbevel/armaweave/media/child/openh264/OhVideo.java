/*
 * Adapts the OpenH264 decoder natives to the NativeVideo base class. The avcC record is given to
 * LengthPrefixed for the base class, and the constructor opens one native decoder. Every hook
 * forwards to the matching OhNative call with that handle, so the base class decides when to send,
 * pull, fill, flush and close.
 */
package dev.calbevel.armaweave.media.child.openh264;

import dev.calbevel.armaweave.media.child.LengthPrefixed;
import dev.calbevel.armaweave.media.child.NativeVideo;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * OpenH264's software H.264 decoder behind {@link NativeVideo}.
 */
final class OhVideo extends NativeVideo {
    private final long handle;

    OhVideo(byte[] avcC) throws IOException {
        super(LengthPrefixed.of("AVC", avcC));
        handle = OhNative.open0();
    }

    /**
     * One compressed frame is in flight at a time.
     */
    @Override public int maxDecodeRequests() { return 1; }

    @Override public boolean onCard() { return false; }

    @Override
    protected void send(ByteBuffer data, int length, long pts) throws IOException {
        // Offset 0: the data always starts at the buffer's beginning, with length bytes used.
        OhNative.decode0(handle, data, 0, length, pts);
    }

    @Override protected void finish() throws IOException { OhNative.flush0(handle); }

    @Override protected boolean pull(long[] info) { return OhNative.next0(handle, info) > 0; }

    @Override protected void drop() { OhNative.reset0(handle); }
    @Override public int held() { return OhNative.held0(handle); }
    @Override protected void closeDecoder() { OhNative.close0(handle); }

    @Override
    protected void fill(ByteBuffer slot, int[] offsets, int[] strides) throws IOException {
        OhNative.write0(handle, slot,
                offsets[0], strides[0], offsets[1], strides[1], offsets[2], strides[2]);
    }
}
