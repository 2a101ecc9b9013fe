// Stand-in for the game's OpenAL device: OpenAL Soft's loopback device (no sound card is needed), whose mix the
// sound thread renders at the pace of playback and drops, so sources play their queued buffers in real time. It
// hands out channels that write WAV files into a folder, from a pool of static sources and a pool of streaming
// sources sized at init from the device's count. init takes the game's arguments (device name, directional audio) and
// creates the context with the loopback format's attributes alone.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.util.Mth;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.SOFTLoopback;

public class Library {
    private static final int RATE = 48_000;
    /** The most sample frames one render call mixes. */
    private static final int RENDER_FRAMES = 4_800;

    private final Path folder;
    private ChannelPool staticChannels = new ChannelPool(0);
    private ChannelPool streamingChannels = new ChannelPool(0);
    private int nextSource = 1;
    private long device;
    private long context;
    private long startNanos;
    private long renderedFrames;
    private final ShortBuffer mix = BufferUtils.createShortBuffer(RENDER_FRAMES * 2);

    public Library(Path folder) {
        this.folder = folder;
    }

    /** Opens the device, the named one or the default for "", and makes its context with the given attributes. */
    public void init(String deviceName, boolean directionalAudio) {
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        device = SOFTLoopback.alcLoopbackOpenDeviceSOFT(deviceName.isEmpty() ? null : deviceName);
        if (device == 0) throw new IllegalStateException("OpenAL's loopback device could not be opened");
        context = ALC10.alcCreateContext(device, new int[] {SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_STEREO_SOFT,
                SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT, ALC10.ALC_FREQUENCY, RATE, 0});
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
        startNanos = System.nanoTime();
        renderedFrames = 0;
        int sources = getChannelCount();
        int streaming = Mth.clamp((int) Math.sqrt(sources), 2, 8);
        staticChannels = new ChannelPool(sources - streaming);
        streamingChannels = new ChannelPool(streaming);
    }

    public int getChannelCount() {
        return ALC10.alcGetInteger(device, ALC11.ALC_MONO_SOURCES);
    }

    /** Mixes what the device has played by now: its sources move on through their queued buffers. */
    public void render() {
        if (device == 0) return;
        long due = (System.nanoTime() - startNanos) * RATE / 1_000_000_000L;
        while (renderedFrames < due) {
            int frames = (int) Math.min(RENDER_FRAMES, due - renderedFrames);
            mix.clear();
            SOFTLoopback.alcRenderSamplesSOFT(device, mix, frames);
            renderedFrames += frames;
        }
    }

    /** A streaming channel writing to {@code <name>-<source>.wav}, or null when the pool is full. */
    public Channel acquireChannel(String name) {
        return streamingChannels.acquire(() -> Channel.create(folder.resolve(name + "-" + nextSource++ + ".wav")));
    }

    public void releaseChannel(Channel channel) {
        channel.destroy();
        if (!staticChannels.release(channel)) streamingChannels.release(channel);
    }

    /** Closes the device. */
    public void cleanup() {
        if (device == 0) return;
        ALC10.alcMakeContextCurrent(0);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
        device = 0;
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
            if (channel != null) open.add(channel);
            return channel;
        }

        boolean release(Channel channel) {
            return open.remove(channel);
        }
    }
}
