/*
 * Wires a libavcodec decoder handle into the NativeVideo decode loop, with each protected hook
 * forwarding to one AvNative call on the handle opened in the constructor. The constructor uses
 * the device bit mask to decide whether decoding runs on a card, whether frames stay on the card
 * for DMA_BUF targets and whether the card scales to the fit size. It then asks the native side
 * once whether the decoder fits frames itself. Card frame access goes through the same handle, and
 * close and release share a lock so no release reaches a closed handle.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.child.CardLink;
import dev.calbevel.armaweave.media.child.NativeVideo;
import dev.calbevel.armaweave.media.wire.FitRule;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** libavcodec video: the {@link NativeVideo} base over the decoder handle. */
final class AvVideo extends NativeVideo {
    /**
     * Decode threads never exceed 16, so a 32-core machine still opens with 16.
     */
    private static final int MAX_THREADS = 16;
    private static final int CARD_REQUESTS = 4;
    /**
     * Only the low four device bits make the base receive the setup; a higher bit alone still
     * marks decoding as on the card.
     */
    private static final int FIT_DEVICES = 0xf;
    private final long handle;
    private final boolean card; // decoding runs on a device
    private final boolean fitted; // the decoder itself fits frames to the output
    private boolean closed;

    AvVideo(AvLibrary lib, Msg.VideoSetup setup, int devices, String device) throws IOException {
        // the base gets the setup only when one of the device bits is set
        super(device, null, (devices & FIT_DEVICES) != 0 ? setup : null);
        card = devices != 0;
        // decode threads, capped
        int threads = Math.min(Runtime.getRuntime().availableProcessors(), MAX_THREADS);
        // frames stay on the card only when the target takes DMA_BUF and the link is there
        boolean keep = (devices & AvNative.DEVICE_VAAPI) != 0 && setup.takes("DMA_BUF") && CardLink.available();
        // the card scales to the fitted size when the fit rule asks for it
        FitRule fit = setup.fit();
        // The device bit with value 2 gates both keeping frames on the card and card-side scaling;
        // without sized, the native open gets 0 for width and height.
        boolean sized = (devices & AvNative.DEVICE_VAAPI) != 0 && fit.cardSize();
        handle = AvNative.openVideo0(lib.handle, AvProvider.codec(setup.codec()), setup.description(),
                setup.width(), setup.height(), threads, setup.lowLatency(), devices, null,
                keep, sized ? fit.width() : 0, sized ? fit.height() : 0, planner(), checking());
        // Queried once after open; fitsOutput reports this value from then on.
        fitted = AvNative.fitted0(handle);
    }

    @Override
    public boolean fitsOutput() {
        return fitted;
    }

    @Override
    public int maxDecodeRequests() {
        // A card decoder may have up to four decode requests in flight, a software one only a
        // single request.
        return card ? CARD_REQUESTS : 1;
    }

    @Override
    public boolean onCard() {
        return card;
    }

    @Override
    protected void send(ByteBuffer data, int size, long ptsNanos) throws IOException {
        AvNative.decode0(handle, data, 0, size, ptsNanos);
    }

    @Override
    protected void finish() throws IOException {
        AvNative.flush0(handle, false);
    }

    @Override
    protected boolean pull(long[] meta) throws IOException {
        // next0 fills meta and returns a positive count when a frame is ready; 0 or less means
        // none is waiting.
        return AvNative.next0(handle, meta) > 0;
    }

    @Override
    protected void drop() {
        AvNative.reset0(handle, false);
    }

    @Override
    public int held() {
        return AvNative.held0(handle);
    }

    @Override
    protected synchronized void closeDecoder() {
        closed = true;
        AvNative.close0(handle, false);
    }

    @Override
    protected void card(long[] desc) throws IOException {
        AvNative.card0(handle, desc);
    }

    @Override
    public int[] cardFds(long frame) throws IOException {
        // Up to four descriptors are filled, and the array is trimmed to the count cardFds0
        // returns, so 2 gives a two-element array.
        int[] fds = new int[4];
        return Arrays.copyOf(fds, AvNative.cardFds0(handle, frame, fds));
    }

    @Override
    public synchronized void releaseCard(long frameId) {
        if (!closed)
            AvNative.release0(handle, frameId);
    }

    @Override
    public void downloadCard(long frame, ByteBuffer planes, int[] offsets, int[] strides)
            throws IOException {
        // Only the first two planes' offsets and strides are passed, so both arrays must hold at
        // least two entries.
        AvNative.download0(handle, frame, planes, offsets[0], strides[0], offsets[1], strides[1]);
    }

    @Override
    protected void fill(ByteBuffer slot, int[] offsets, int[] strides) throws IOException {
        // two-plane layouts pass no third plane
        boolean three = offsets.length > 2;
        AvNative.write0(handle, slot, offsets[0], strides[0], offsets[1], strides[1],
                three ? offsets[2] : 0, three ? strides[2] : 0);
    }

    @Override
    protected boolean fitsCard() {
        return AvNative.fitsCard0(handle);
    }

    @Override
    protected String fitWhy() {
        return AvNative.fitWhy0(handle);
    }

    @Override
    protected boolean source(ByteBuffer slot, int[] offsets, int[] strides, int[] control) throws IOException {
        return AvNative.source0(handle, slot, offsets[0], strides[0], offsets[1], strides[1], control);
    }
}
