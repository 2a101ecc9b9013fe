/*
 * A sound that plays a live stream instead of a sound file. The engine asks for its stream through
 * getStream, which goes to openStream; by default that plays the PCM feed handed to the
 * constructor through a PcmAudioStream, and a subclass with its own stream overrides it. Without
 * a feed and without an override, opening fails.
 */
package dev.calbevel.armalib.audio.client;

import dev.calbevel.armalib.audio.pcm.PcmFeed;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * A tickable sound playing a stream.
 */
public abstract class StreamSoundInstance extends AbstractTickableSoundInstance {

    /** The PCM played by default, or null when a subclass opens its own stream. */
    private final PcmFeed feed;

    /** A sound whose subclass opens its own stream. */
    protected StreamSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event, source, random, null);
    }

    /** A sound playing {@code feed}. */
    protected StreamSoundInstance(SoundEvent event, SoundSource source, RandomSource random, PcmFeed feed) {
        super(event, source, random);
        this.feed = feed;
    }

    @Override
    public final CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return openStream(soundBuffers, sound, looping);
    }

    /** The stream the engine plays: the feed's PCM. */
    protected CompletableFuture<AudioStream> openStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        if (feed == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("a stream sound without a feed: " + getIdentifier()));
        }
        return CompletableFuture.completedFuture(new PcmAudioStream(feed));
    }
}
