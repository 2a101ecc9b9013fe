// Stand-in for the game's OpenAL device: hands out channels that write WAV files into a folder, up to a fixed number of sources.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public class Library {
    private static final int SOURCES = 256;

    private final Path folder;
    private final Set<Channel> open = new HashSet<>();
    private int nextSource = 1;

    public Library(Path folder) {
        this.folder = folder;
    }

    public void init() {
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getChannelCount() {
        return SOURCES;
    }

    /** A channel writing to {@code <name>-<source>.wav}, or null when every source is in use. */
    public Channel acquireChannel(String name) {
        if (open.size() >= getChannelCount()) return null;
        int source = nextSource++;
        Channel channel = new Channel(source, folder.resolve(name + "-" + source + ".wav"));
        open.add(channel);
        return channel;
    }

    public void releaseChannel(Channel channel) {
        channel.stop();
        open.remove(channel);
    }
}
