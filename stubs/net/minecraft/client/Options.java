// Stand-in for the game's client options, at their defaults.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

/**
 * Fixed in-memory defaults, unlike the game's, which loads its options file; volumes is never
 * filled, so every sound source reads 1.
 */
public class Options {
    public String languageCode = "en_us";
    public boolean hideGui;
    public final KeyMapping keyUse = new KeyMapping("key.use", 1, KeyMapping.Category.GAMEPLAY);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Boolean> highContrast = new OptionInstance<>(false);
    private final OptionInstance<String> soundDevice = new OptionInstance<>("");
    private final OptionInstance<Boolean> directionalAudio = new OptionInstance<>(false);
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Boolean> highContrast() {
        return highContrast;
    }

    /** The sound device to open, or "" for the default one. */
    public OptionInstance<String> soundDevice() {
        return soundDevice;
    }

    public OptionInstance<Boolean> directionalAudio() {
        return directionalAudio;
    }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1f);
    }
}
