// Stand-in for the game's sound manager: the sound event table and the engine that plays into WAV files.
package net.minecraft.client.sounds;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private final Map<Identifier, WeighedSoundEvents> registry = new ConcurrentHashMap<>();
    private final SoundEngine soundEngine;

    /** Plays into WAV files under {@code folder}, on the device the options name. */
    public SoundManager(Path folder, Options options) {
        soundEngine = new SoundEngine(this, folder, options);
    }

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return registry.get(id);
    }

    public void play(SoundInstance instance) {
        soundEngine.play(instance);
    }

    public void stop(SoundInstance instance) {
        soundEngine.stop(instance);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    public void updateSource(Camera camera) {
        soundEngine.updateSource(camera);
    }

    /** Starts the sound engine again, as a changed sound option does. */
    public void reload() {
        soundEngine.reload();
    }

    public void destroy() {
        soundEngine.destroy();
    }
}
