/*
 * Runs audio through the native AudioToolbox decoder behind NativeSound's hooks. One handle is
 * opened from the setup, fed packets, read into the caller's buffer, reset on a drop, and closed
 * at the end.
 */
package dev.calbevel.armaweave.media.child.apple;

import dev.calbevel.armaweave.media.child.NativeSound;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Audio through AudioToolbox. */
final class AppleSound extends NativeSound {
    private final long handle;

    AppleSound(Msg.AudioSetup s) throws IOException {
        // codec throws for a name the bridge does not know, so no handle is opened.
        handle = AppleNative.openAudio0(AppleLibrary.codec(s.codec()), s.description(),
                s.sampleRate(), s.channels());
    }

    @Override
    protected void feed(ByteBuffer data, int length, long pts) throws IOException {
        AppleNative.feed0(handle, data, 0, length, pts);
    }

    @Override
    protected void finish() {
    }

    @Override
    protected int pull(ByteBuffer out, int[] info) throws IOException {
        // Reads up to the buffer's full capacity from offset 0, ignoring its position, and returns
        // read0's count.
        return AppleNative.read0(handle, out, 0, out.capacity(), info);
    }

    @Override
    protected void drop() {
        AppleNative.resetAudio0(handle);
    }

    @Override
    public void close() {
        AppleNative.closeAudio0(handle);
    }
}
