/*
 * The Fabric client entry point. It installs the appearance config spec, then runs the shared
 * client initialization, in that order.
 */
package com.callaza.soundstage.platforms.fabric;

import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.config.AppearanceConfigSpec;
import com.callaza.soundstage.config.SoundstageAppearance;

import net.fabricmc.api.ClientModInitializer;

public final class SoundstageFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        SoundstageAppearance.install(new AppearanceConfigSpec());
        SoundstageClientInit.clientEntrypoint();
    }
}
