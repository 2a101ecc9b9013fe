/*
 * Serves positioned reads from one open file channel, sized by the file's length at open. Each
 * read fills a fresh buffer with positional channel reads, so calls share no file pointer.
 * Failures are latched for failure(), and the bytes read so far are returned. close ends the
 * channel for every later read.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.container.ByteSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * A byte source over a local file through one channel, read at the requested positions.
 */
public final class FileSource implements ByteSource, FailingSource {

    private final FileChannel channel;
    private final long length;

    private volatile IOException failure;

    public FileSource(Path file) throws IOException {
        channel = FileChannel.open(file, StandardOpenOption.READ);
        // The length is fixed here, so growth after open is never read.
        length = channel.size();
    }

    @Override
    public long length() { return length; }

    @Override
    public byte[] read(long position, int maxBytes) {
        // Out-of-range positions and non-positive sizes give an empty array, never an exception.
        if (position < 0 || position >= length || maxBytes <= 0) return new byte[0];
        // Capped at the bytes left, so a full buffer means the whole request was served.
        var buffer = ByteBuffer.allocate((int) Math.min(maxBytes, length - position));
        try {
            // Positional reads leave the channel's own position alone; a -1 ends the loop early if
            // the file has shrunk, which gives a short result.
            while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) >= 0) {
                //keep reading until the hunk is full or the file ends
            }
        } catch (IOException e) {
            //latch the failure for the stream's error path; a read can only deliver bytes
            if (failure == null) failure = e;
            return Arrays.copyOf(buffer.array(), buffer.position());
        }
        // A full buffer is returned as it is; a short one is copied to its filled length.
        return buffer.position() == buffer.capacity() ? buffer.array()
                : Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public IOException failure() { return failure; }

    @Override
    public void close() {
        try { channel.close(); } catch (IOException ignored) {}
    }
}
