/*
 * Fabric entry point that starts the native audio setup with the game directory when the mod
 * initializes.
 */
package dev.calbevel.armalib.audio.impl.fabric;

import dev.calbevel.armalib.audio.ArmaAudio;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class ArmaAudioFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        ArmaAudio.setUp(FabricLoader.getInstance().getGameDir());
    }

}
