// Stand-in for the game's sound file cache: the stand-in ships no sound files, so only streams a sound instance opens itself can play.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.Identifier;

public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(Identifier location, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException("No sound file " + location));
    }
}
