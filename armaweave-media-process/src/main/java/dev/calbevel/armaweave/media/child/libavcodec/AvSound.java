/*
 * Decodes one audio stream through the system libavcodec. The constructor opens a native decoder,
 * NativeSound drives feed, finish, pull and drop, and close releases it; every call passes true as
 * the audio flag.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.child.NativeSound;
import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.WaveFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Audio decode through the system libavcodec, one instance per open.
 */
final class AvSound extends NativeSound {

    private final long handle;

    AvSound(AvLibrary lib, Msg.AudioSetup s) throws IOException {
        int codec = AvProvider.codec(s.codec());
        // WMA1 and later ids carry a wave format description; AAC passes its config as is.
        WaveFormat w = codec >= AvNative.WMA1 ? WaveFormat.parse(s.description()) : null;
        // WMA2, id 18, is at or above WMA1's 17, so it parses; a null parse falls to the branch
        // below.
        if (w != null) {
            // bytesPerSecond times 8 gives the bit rate: 16000 bytes a second becomes 128000.
            handle = AvNative.openAudio0(lib.handle, codec,
                    w.extra(), w.sampleRate(), w.channels(), w.blockAlign(), w.bytesPerSecond() * 8);
        } else {
            // Only AAC passes its description as extradata; other codecs get null, and the zeros
            // leave the stream undescribed.
            handle = AvNative.openAudio0(lib.handle, codec,
                    codec == AvNative.AAC ? s.description() : null, 0, 0, 0, 0);
        }
    }

    @Override
    protected void feed(ByteBuffer data, int length, long ptsNanos) throws IOException {
        AvNative.feed0(handle, data, 0, length, ptsNanos);
    }

    @Override
    protected void finish() throws IOException {
        AvNative.flush0(handle, true);
    }

    @Override
    protected int pull(ByteBuffer out, int[] info) throws IOException {
        return AvNative.read0(handle, out, 0, out.capacity(), info);
    }

    @Override
    protected void drop() {
        AvNative.reset0(handle, true);
    }

    @Override
    public void close() {
        AvNative.close0(handle, true);
    }
}
