/*
 * Wraps one demux state that the bridge opens on a library context, reading a container through an
 * AvioCursor. Callers take the stream list with tracks, then pull packets in batches with read,
 * may seek between batches, and must call close to release the native state. Every call passes the
 * same long handle back to AvNative.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.child.AvioCursor;
import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.util.List;

/**
 * A container read by the system libavcodec: opens it over a cursor, builds the reply's
 * stream list, reads packets and seeks.
 */
final class AvDemux implements ChildProvider.Demux {

    /** The open container's state inside the bridge. */
    private final long handle;
    /** Scratch for the packet call's numeric fields, reused across reads. */
    private final long[] facts = new long[AvNative.PK_POS + 1];

    /**
     * Checking formatReady0 first turns a context without container support into an IOException
     * carrying the bridge's reason, before any demux state is opened.
     */
    AvDemux(AvLibrary lib, AvioCursor input) throws IOException {
        String why = AvNative.formatReady0(lib.handle);
        if (why != null) throw new IOException("no container reading: " + why);
        handle = AvNative.openFormat0(lib.handle, input);
    }

    @Override
    public Msg.Tracks tracks(int offset) {
        // Sized FM_REFUSED + 1, four slots, which matches AvNative.FORMAT_INFO.
        long[] info = new long[AvNative.FM_REFUSED + 1];
        String fragmented = AvNative.formatInfo0(handle, info);
        Msg.Stream[] streams = new Msg.Stream[(int) info[AvNative.FM_STREAMS]];
        for (int i = 0; i < streams.length; i++) {
            // Each stream gets fresh arrays because f and the extradata are handed to Msg.Stream
            // as they are, not copied here.
            long[] f = new long[AvNative.STREAM_INFO];
            String[] text = new String[3];
            byte[] extra = AvNative.formatStream0(handle, i, f, text);
            streams[i] = new Msg.Stream(text[0], extra, f, text[1], text[2]);
        }
        return new Msg.Tracks(offset, fragmented, info[AvNative.FM_DURATION], info[AvNative.FM_START],
                (int) info[AvNative.FM_REFUSED], streams);
    }

    @Override
    public boolean read(List<Msg.Packet> out, int count) throws IOException {
        long[] f = facts;
        for (int i = 0; i < count; i++) {
            byte[] data = AvNative.readFormat0(handle, f);
            // Packets added before the end stay in out, so a false return can follow a partly
            // filled batch.
            if (data == null) return false;       // end of content
            // f is reused, so each packet copies its fields out before the next call.
            out.add(new Msg.Packet((int) f[AvNative.PK_STREAM], f[AvNative.PK_PTS], f[AvNative.PK_DTS],
                    f[AvNative.PK_DURATION], f[AvNative.PK_KEY] != 0, f[AvNative.PK_POS], data));
        }
        // True means all count packets were read; the next call may still find the end at once.
        return true;
    }

    @Override
    public void seek(long timeMicros) throws IOException {
        AvNative.seekFormat0(handle, timeMicros);
    }

    @Override
    public void close() {
        // The handle is not cleared, so no call may follow close.
        AvNative.closeFormat0(handle);
    }
}
