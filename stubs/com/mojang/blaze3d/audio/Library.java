// Stand-in for the game's OpenAL device: hands out channels that write WAV files into a folder, from
// a pool of static sources and a pool of streaming sources sized at init from the device's count.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.util.Mth;

public class Library {
    private static final int SOURCES = 256;

    private final Path folder;
    private ChannelPool staticChannels = new ChannelPool(0);
    private ChannelPool streamingChannels = new ChannelPool(0);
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
        int sources = getChannelCount();
        int streaming = Mth.clamp((int) Math.sqrt(sources), 2, 8);
        staticChannels = new ChannelPool(sources - streaming);
        streamingChannels = new ChannelPool(streaming);
    }

    public int getChannelCount() {
        return SOURCES;
    }

    /** A streaming channel writing to {@code <name>-<source>.wav}, or null when the pool is full. */
    public Channel acquireChannel(String name) {
        return streamingChannels.acquire(() -> {
            int source = nextSource++;
            return new Channel(source, folder.resolve(name + "-" + source + ".wav"));
        });
    }

    public void releaseChannel(Channel channel) {
        channel.stop();
        if (!staticChannels.release(channel)) streamingChannels.release(channel);
    }

    /** A fixed number of sources. */
    static final class ChannelPool {
        private final int limit;
        private final Set<Channel> open = new HashSet<>();

        ChannelPool(int limit) {
            this.limit = limit;
        }

        Channel acquire(java.util.function.Supplier<Channel> make) {
            if (open.size() >= limit) return null;
            Channel channel = make.get();
            open.add(channel);
            return channel;
        }

        boolean release(Channel channel) {
            return open.remove(channel);
        }
    }
}
