/*
 * Opens one native video decoder in the constructor and answers NativeVideo's hooks by passing
 * that handle to the bridge. The constructor works out the stream's bit depth and the output size
 * to ask for, opens the decoder, and then reads back whether it ended up on the card and whether
 * its output is already fitted. Both answers stay fixed for the life of the stream. Frames leave
 * either through fill, which copies two planes, or through source, which converts them on the
 * card.
 */
package dev.calbevel.armaweave.media.child.windows;

import dev.calbevel.armaweave.media.child.LengthPrefixed;
import dev.calbevel.armaweave.media.child.NativeVideo;
import dev.calbevel.armaweave.media.child.StreamDepth;
import dev.calbevel.armaweave.media.wire.FitRule;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/** One video stream through a Media Foundation decoder, in software or on
 *  the card. */
final class WindowsVideo extends NativeVideo {

    /** Decode requests in flight on the card. */
    private static final int CARD_REQUESTS = 4;

    private final long decoder;
    private final boolean card;
    /** Whether the decoder's output is already fitted, as the bridge reports. */
    private final boolean fitted;

    WindowsVideo(Msg.VideoSetup setup, boolean card) throws IOException {
        // The setup is handed to NativeVideo only for the card; a software decoder gets null.
        super("Media Foundation",
                LengthPrefixed.of(setup.codec(), setup.description()),
                card ? setup : null);
        // For HEVC the depth is also read from the description; other codecs use only the codec
        // string and the stated depth.
        int depth = setup.codec().equals("HEVC")
                ? StreamDepth.hevc(setup.description(), setup.codecString(), setup.bitDepth())
                : StreamDepth.of(setup.codec(), setup.codecString(), setup.bitDepth());
        int[] size = askedSize(setup.fit(), card);
        decoder = WindowsNative.openVideo0(WindowsLibrary.codec(setup.codec()),
                LengthPrefixed.nativeRecord(setup.codec(), setup.description()),
                setup.width(), setup.height(), depth, setup.lowLatency(), card,
                size[0], size[1], planner(), checking());
        // The bridge may fall back to software, so ask where it ended up.
        this.card = WindowsNative.onCard0(decoder);
        this.fitted = WindowsNative.fitted0(decoder);
    }

    /** The output size asked of the card; zero keeps the stream's own. */
    static int[] askedSize(FitRule fit, boolean card) {
        // Example: with card true and a fit rule of 1280 by 720 that allows a card size, this
        // gives {1280, 720}; in software it gives {0, 0}, which keeps the stream's size.
        boolean ask = card && fit.cardSize();
        return new int[]{ask ? fit.width() : 0, ask ? fit.height() : 0};
    }

    @Override public boolean fitsOutput() {
        return fitted;
    }

    @Override public int maxDecodeRequests() {
        // Follows the card field read back from the bridge, so a decoder that fell back to
        // software gets one request.
        return card ? CARD_REQUESTS : 1;
    }

    @Override public boolean onCard() {
        return card;
    }

    @Override protected void send(ByteBuffer access, int size, long dts) throws IOException {
        WindowsNative.decode0(decoder, access, 0, size, dts);
    }

    @Override protected void finish() throws IOException {
        WindowsNative.flush0(decoder);
    }

    @Override protected boolean pull(long[] out) throws IOException {
        // Zero or a negative answer from next0 means no frame is ready.
        return WindowsNative.next0(decoder, out) > 0;
    }

    @Override protected void drop() {
        WindowsNative.reset0(decoder);
    }

    @Override public int held() {
        return WindowsNative.held0(decoder);
    }

    @Override protected void closeDecoder() {
        WindowsNative.close0(decoder);
    }

    @Override protected void fill(ByteBuffer region, int[] offsets, int[] strides)
            throws IOException {
        // Only the first two offsets and strides are used, as the luma and chroma planes.
        WindowsNative.write0(decoder, region, offsets[0], strides[0],
                offsets[1], strides[1]);
    }

    @Override protected boolean fitsCard() {
        return WindowsNative.fitsCard0(decoder);
    }

    @Override protected String fitWhy() {
        return WindowsNative.fitWhy0(decoder);
    }

    @Override protected boolean source(ByteBuffer to, int[] offsets, int[] strides, int[] signal)
            throws IOException {
        return WindowsNative.source0(decoder, to, offsets[0], strides[0], offsets[1],
                strides[1], signal);
    }
}
