// Stand-in for the game's PCM audio stream.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /** Up to {@code size} bytes of PCM, or null at the end of the stream. */
    ByteBuffer read(int size) throws IOException;
}
