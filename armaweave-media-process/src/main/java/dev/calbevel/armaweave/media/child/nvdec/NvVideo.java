/*
 * Adapts the NativeVideo decoder base to the NVDEC bridge. The constructor opens one native
 * decoder and keeps its handle, and every hook forwards to the matching NvNative call with that
 * handle. Plane layouts from the base arrive as offset and stride arrays, and only their first two
 * entries are passed on. closeDecoder, resources and releaseCard share the instance lock around
 * closed, so stats and releases stop reaching the bridge once the handle is closed.
 */
package dev.calbevel.armaweave.media.child.nvdec;

import dev.calbevel.armaweave.media.child.CardLink;
import dev.calbevel.armaweave.media.child.LengthPrefixed;
import dev.calbevel.armaweave.media.child.NativeVideo;
import dev.calbevel.armaweave.media.wire.FitRule;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>The child's access to the vendor's decoding on the graphics device's own hardware.</p>
 */
final class NvVideo extends NativeVideo {

    /** How many in-flight decode requests this decoder takes. */
    private static final int CARD_REQUESTS = 4;

    private final long    handle;
    private final boolean fitted;

    private boolean closed;

    NvVideo(Msg.VideoSetup s) throws IOException {
        super("NVDEC", LengthPrefixed.of(s.codec(), s.description()), s);
        /* Frames stay on the card only when the consumer takes CUDA and the bridge can hand them over. */
        final boolean card = s.takes("CUDA") && CardLink.available() && NvNative.cardOutput0();
       final FitRule fit = s.fit();
       final boolean sized = fit.cardSize();
       /* The fit size is passed only when the rule sizes on the card. */
        handle = NvNative.openVideo0(NvLibrary.codec(s.codec()), s.width(), s.height(), s.lowLatency(), card, sized ? fit.width() : 0,
                sized ? fit.height() : 0, planner(), checking());
        // Read once right after opening; fitsOutput reports this cached value from then on.
        fitted = NvNative.fitted0(handle);
    }

    @Override public boolean fitsOutput() { return fitted; }

    @Override protected void send(ByteBuffer data, int length, long ptsNanos) throws IOException {
        // The payload always starts at offset 0 of data and spans length bytes.
        NvNative.decode0(handle, data, 0, length, ptsNanos);
    }

    @Override protected void finish() throws IOException { NvNative.flush0(handle); }

    /**
     * Any count of zero or less reports false to the base.
     */
    @Override protected boolean pull(long[] info) throws IOException { return NvNative.next0(handle, info) > 0; }

    @Override protected void drop() { NvNative.reset0(handle); }

    @Override public int held() { return NvNative.held0(handle); }

    @Override protected synchronized void closeDecoder() {
        // closed is set before close0 so that, under this same lock, resources and releaseCard see
        // the flag and never pass the closed handle on.
        closed = true;
        NvNative.close0(handle);
    }

    @Override public synchronized boolean resources(long[] out) {
        // After close the stats are not read, and out is left untouched.
        if (closed) return false;
        NvNative.stats0(handle, out);
        return true;
    }

    /** {@inheritDoc} */
    @Override public int maxDecodeRequests() { return CARD_REQUESTS; }

    /** {@inheritDoc} */
    @Override public boolean onCard() { return true; }

    @Override protected void card(long[] desc) throws IOException { NvNative.card0(handle, desc); }

    @Override public int[] cardFds(long id) throws IOException {
        final int[] fds = new int[1];
        // The bridge writes one descriptor into the single slot; its int return value is not used.
        NvNative.cardFds0(handle, id, fds);
        return fds;
    }

    @Override public synchronized void releaseCard(long id) {
        if (!closed) NvNative.release0(handle, id);
    }

    @Override public void downloadCard(long id, ByteBuffer slot, int[] offsets, int[] strides) throws IOException {
        NvNative.download0(handle, id, slot, offsets[0], strides[0], offsets[1], strides[1]);
    }

    @Override protected void fill(ByteBuffer slot, int[] offsets, int[] strides) throws IOException {
        NvNative.write0(handle, slot, offsets[0], strides[0], offsets[1], strides[1]);
    }

    @Override protected boolean fitsCard() { return NvNative.fitsCard0(handle); }

    @Override protected boolean source(ByteBuffer to, int[] offsets, int[] strides, int[] signal) throws IOException {
        return NvNative.source0(handle, to, offsets[0], strides[0], offsets[1], strides[1], signal);
    }

    @Override protected String fitWhy() { return NvNative.fitWhy0(); }
}
