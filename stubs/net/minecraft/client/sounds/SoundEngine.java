// Stand-in for the game's sound engine: plays each sound instance by opening its stream and writing what it reads to a WAV file.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundEngine.class);

    private final SoundManager soundManager;
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final Options options;
    private final Library library;
    private final SoundEngineExecutor executor;
    private final Map<SoundInstance, Channel> instanceToChannel = new ConcurrentHashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();
    private boolean loaded;

    public SoundEngine(SoundManager soundManager, Path folder, Options options) {
        this.soundManager = soundManager;
        this.options = options;
        this.library = new Library(folder);
        this.executor = new SoundEngineExecutor(this::updateStreams);
        executor.execute(() -> {
            library.init(options.soundDevice().get(), options.directionalAudio().get());
            loaded = true;
        });
    }

    /** Stops every sound and opens the device again with the current options. */
    public void reload() {
        stopAll();
        executor.execute(() -> {
            library.cleanup();
            library.init(options.soundDevice().get(), options.directionalAudio().get());
        });
    }

    /**
     * Unlike the game's engine, this neither waits for the device to be loaded nor holds back a
     * sound with a delay, so every sound starts at once.
     */
    public void play(SoundInstance instance) {
        WeighedSoundEvents events = instance.getOrResolve(soundManager);
        Sound sound = instance.getSound();
        if (events == null || sound == null) {
            LOGGER.warn("Unable to play unknown sound {}", instance.getIdentifier());
            return;
        }
        // Only the instance's own volume counts here, where the game's engine first scales it by
        // the source and master volume options.
        if (instance.getVolume() <= 0f && !instance.canStartSilent()) return;
        String name = instance.getIdentifier().getNamespace() + "_" + instance.getIdentifier().getPath().replace('/', '_');
        // Every sound is opened as a stream, even where shouldStream is false, where the game's
        // engine reads such sounds into whole buffers.
        instance.getStream(soundBuffers, sound, instance.isLooping()).whenComplete((stream, failure) -> executor.execute(() -> {
            if (failure != null) {
                LOGGER.warn("Failed to open the stream of {}", instance.getIdentifier(), failure);
                return;
            }
            Channel channel = library.acquireChannel(name);
            if (channel == null) {
                LOGGER.warn("No free channel for {}", instance.getIdentifier());
                return;
            }
            channel.attachBufferStream(stream);
            channel.play();
            instanceToChannel.put(instance, channel);
        }));
        if (instance instanceof TickableSoundInstance tickable) tickingSounds.add(tickable);
    }

    public void stop(SoundInstance instance) {
        tickingSounds.remove(instance);
        executor.execute(() -> {
            Channel channel = instanceToChannel.remove(instance);
            if (channel != null) library.releaseChannel(channel);
        });
    }

    public void stopAll() {
        for (SoundInstance instance : List.copyOf(instanceToChannel.keySet())) stop(instance);
        tickingSounds.clear();
    }

    /** Ticks the tickable sounds and stops those that ask to stop; a paused game pauses every channel. */
    public void tick(boolean paused) {
        executor.execute(() -> instanceToChannel.values().forEach(paused ? Channel::pause : Channel::unpause));
        if (paused) return;
        for (TickableSoundInstance sound : List.copyOf(tickingSounds)) {
            sound.tick();
            if (sound.isStopped()) stop(sound);
        }
    }

    /** Moves the listener to the camera; the stand-in does not place sounds. */
    public void updateSource(Camera camera) {
    }

    private void updateStreams() {
        library.render();
        instanceToChannel.entrySet().removeIf(entry -> {
            entry.getValue().updateStream();
            if (!entry.getValue().stopped()) return false;
            library.releaseChannel(entry.getValue());
            return true;
        });
    }

    public void destroy() {
        stopAll();
        executor.execute(library::cleanup);
        try {
            executor.shutDown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
