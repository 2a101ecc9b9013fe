/*
 * Passes each NativeSound hook straight to a native audio decoder, whose handle is opened in the
 * constructor and released by close; NativeSound decides when each hook runs.
 */
package dev.calbevel.armaweave.media.child.windows;

import dev.calbevel.armaweave.media.child.NativeSound;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/** One audio track through a Media Foundation decoder. All bookkeeping is in
 *  {@link NativeSound}. */
final class WindowsSound extends NativeSound {

    private final long handle;

    WindowsSound(Msg.AudioSetup setup) throws IOException {
        handle = WindowsNative.openAudio0(setup.description(), setup.sampleRate(),
                setup.channels());
    }

    @Override protected void feed(ByteBuffer access, int size, long dts) throws IOException {
        // The data always starts at index 0 of access, whatever the buffer's position.
        WindowsNative.feed0(handle, access, 0, size, dts);
    }

    @Override protected void finish() throws IOException {
        WindowsNative.finishAudio0(handle);
    }

    @Override protected int pull(ByteBuffer sink, int[] info) throws IOException {
        // Offers the sink's whole capacity from index 0, ignoring its position and limit.
        return WindowsNative.read0(handle, sink, 0, sink.capacity(), info);
    }

    @Override protected void drop() {
        WindowsNative.resetAudio0(handle);
    }

    @Override public void close() {
        WindowsNative.closeAudio0(handle);
    }
}
