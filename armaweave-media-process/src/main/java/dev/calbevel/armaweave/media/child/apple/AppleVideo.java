/*
 * Decodes video through VideoToolbox behind NativeVideo's hooks. A stream that comes with a
 * configuration record opens its native session in the constructor. An Annex B stream is rewritten
 * into a reusable direct buffer, and a session is opened once its parameter sets appear. Whenever
 * new parameter sets arrive, the current session is retired and flushed, and pull drains it before
 * reading the new one. source tracks which session produced the last picture, so copies read from
 * the right one. The closed flag and the synchronized close and release keep card releases from
 * reaching a closed session.
 */
package dev.calbevel.armaweave.media.child.apple;

import dev.calbevel.armaweave.media.child.AnnexB;
import dev.calbevel.armaweave.media.child.CardLink;
import dev.calbevel.armaweave.media.child.NativeVideo;
import dev.calbevel.armaweave.media.child.StreamDepth;
import dev.calbevel.armaweave.media.wire.FitRule;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Video through VideoToolbox. Annex B streams without a configuration record
 * are converted in Java ({@link AnnexB}) and the decoder is opened once their
 * parameter sets arrive.
 */
final class AppleVideo extends NativeVideo {
    /**
     * Used by maxDecodeRequests only while pictures stay on the card.
     */
    private static final int CARD_REQUESTS = 4;
    private final Msg.VideoSetup setup;
    private final AnnexB annexB;
    /**
     * Passed as forCard when opening. Annex B streams never keep card pictures.
     */
    private final boolean keep;

    /**
     * Holds the converted Annex B packet; it only grows and is reused for every packet.
     */
    private ByteBuffer prefixed;
    private long handle;
    private long retired;  // the session being drained after an in-band change
    /**
     * The session that produced the most recent picture, which source and fill read from. It is 0
     * until an Annex B stream's first session opens.
     */
    private long source;
    private boolean card;
    private boolean closed;
    /**
     * Before an Annex B stream has a session, this follows the setup's fit rule; after that, open
     * sets it from the session.
     */
    private boolean fitted;

    /**
     * Streams with a configuration record open their decoder here; Annex B
     * streams open it when their first parameter sets arrive.
     */
    AppleVideo(Msg.VideoSetup s) throws IOException {
        super("VideoToolbox", null, s);

        setup = s;
        annexB = AppleRecords.takesAnnexB(s.codec(), s.description())
                ? new AnnexB(s.codec().equals("HEVC")) : null;
        // Card pictures are only kept for streams opened from a record.
        keep = annexB == null && s.takes("IOSURFACE") && CardLink.available();
        fitted = annexB != null && s.fit().cardSize();

        if (annexB == null) {
            handle = open(AppleRecords.record(s.codec(), s.codecString(), s.description(), s.bitDepth()),
                    s.width(), s.height());
            // card is set only here, so Annex B streams report onCard false and one decode
            // request.
            card = AppleNative.onCard0(handle);
        }

        source = handle;
    }

    private long open(byte[] record, int coded0, int coded1) throws IOException {
        FitRule fit = setup.fit();
        // The fit size is passed only when the rule sizes to the card; otherwise 0 by 0 asks for
        // no fitted output.
        boolean downscale = fit.cardSize();
        long h = AppleNative.openVideo0(AppleLibrary.codec(setup.codec()), record, coded0, coded1,
                StreamDepth.of(setup.codec(), setup.codecString(), setup.bitDepth()),
                setup.lowLatency(), keep,
                downscale ? fit.width() : 0, downscale ? fit.height() : 0,
                setup.primaries(), setup.transfer(), setup.matrix(),
                planner(), checking());
        // Always reflects the session opened most recently.
        fitted = AppleNative.fitted0(h);

        return h;
    }

    @Override
    public boolean fitsOutput() {
        return fitted;
    }

    @Override
    protected boolean fitsCard() {
        // Without a session this answers from the library, and false whenever card pictures are
        // kept.
        return handle != 0 ? AppleNative.fitsCard0(handle)
                : !keep && AppleLibrary.fits();
    }

    @Override
    protected String fitWhy() {
        return handle != 0 ? AppleNative.fitWhy0(handle) : AppleLibrary.fitWhy();
    }

    @Override
    protected boolean source(ByteBuffer to, int[] off, int[] str, int[] info) throws IOException {
        return source != 0 && AppleNative.source0(source, to, off[0], str[0], off[1], str[1], info);
    }

    @Override
    public int maxDecodeRequests() {
        return card ? CARD_REQUESTS : 1;
    }

    @Override
    public boolean onCard() {
        return card;
    }

    @Override
    protected void send(ByteBuffer data, int length, long pts) throws IOException {
        if (annexB == null) {
            AppleNative.decode0(handle, data, 0, length, pts);

            return;
        }

        int need = AnnexB.capacity(length);

        if (prefixed == null || prefixed.capacity() < need) {
            // Grows to at least twice the old capacity. For example, a capacity of 1000 that needs
            // 1200 becomes 2000.
            prefixed = ByteBuffer.allocateDirect(Math.max(need, prefixed == null ? 0 : prefixed.capacity() * 2));
        }

        int n = annexB.convert(data, length, prefixed);
        byte[] record = annexB.record();

        // Reopening before decoding means the packet carrying new parameter sets goes to the
        // session built from them.
        if (record != null) {
            reopen(record);
        }

        // Only reached on the Annex B path, when pictures arrive before any parameter sets.
        if (handle == 0) {
            throw new IOException("no parameter sets before the first " + setup.codec() + " picture");
        }

        AppleNative.decode0(handle, prefixed, 0, n, pts);
    }

    /**
     * The new session opens first, so a failure there leaves handle and retired untouched.
     */
    private void reopen(byte[] record) throws IOException {
        int[] size = annexB.size();
        long fresh = open(record, size[0], size[1]);
        long old = handle;
        handle = fresh;

        if (old != 0) {
            // Only one retired session is kept: an older one still draining
            // is closed.
            if (retired != 0) {
                AppleNative.close0(retired);
            }

            retired = old;
            // Flushed so the old session gives up its remaining pictures to pull, which reads it
            // before the new one and keeps output order across the change.
            AppleNative.flush0(retired);
        }
    }

    @Override
    protected void finish() throws IOException {
        if (handle != 0) {
            AppleNative.flush0(handle);
        }
    }

    @Override
    protected boolean pull(long[] info) throws IOException {
        // When the retired session has no more pictures it is closed, and pull falls through to
        // the current session in the same call.
        if (retired != 0) {
            source = retired;

            if (AppleNative.next0(retired, info) > 0) {
                return true;
            }

            AppleNative.close0(retired);
            retired = 0;
        }

        // Set even when no picture comes, so source and fill always follow the last session asked.
        source = handle;

        return handle != 0 && AppleNative.next0(handle, info) > 0;
    }

    @Override
    protected void drop() {
        // A retired session is closed outright rather than reset, because nothing more will be fed
        // to it.
        if (retired != 0) {
            AppleNative.close0(retired);
        }

        retired = 0;

        if (handle != 0) {
            AppleNative.reset0(handle);
        }
    }

    @Override
    public int held() {
        // Counts pictures held by both sessions while a retired one is still draining.
        return (handle == 0 ? 0 : AppleNative.held0(handle))
                + (retired == 0 ? 0 : AppleNative.held0(retired));
    }

    @Override
    protected synchronized void closeDecoder() {
        // Set first, under the same lock as releaseCard, so a release that comes after closing
        // never reaches a closed handle.
        closed = true;

        if (retired != 0) {
            AppleNative.close0(retired);
        }

        if (handle != 0) {
            AppleNative.close0(handle);
        }
    }

    @Override
    protected void card(long[] d) throws IOException {
        // Card calls go to the current session. Only Annex B streams ever retire a session, and
        // they never keep card pictures.
        AppleNative.card0(handle, d);
    }

    @Override
    public int[] cardFds(long id) throws IOException {
        // Sized for the one value the native call fills in; its return value is ignored.
        int[] ports = new int[1];
        AppleNative.cardFds0(handle, id, ports);

        return ports;
    }

    @Override
    public synchronized void releaseCard(long id) {
        // Nothing is released into a decoder that is already closed.
        if (!closed) {
            AppleNative.release0(handle, id);
        }
    }

    @Override
    public void downloadCard(long id, ByteBuffer slot, int[] offsets, int[] strides) throws IOException {
        AppleNative.download0(handle, id, slot, offsets[0], strides[0], offsets[1], strides[1]);
    }

    @Override
    protected void fill(ByteBuffer slot, int[] offsets, int[] strides) throws IOException {
        // Writes from source, the session whose picture pull just returned.
        AppleNative.write0(source, slot, offsets[0], strides[0], offsets[1], strides[1]);
    }
}
