/*
 * Fabric's client initialiser registers the media config screen and client-stop shutdown through
 * MediaPages.init.
 */
package dev.calbevel.armalib.media.impl.fabric;

import dev.calbevel.armalib.media.client.MediaPages;

import net.fabricmc.api.ClientModInitializer;

public final class ArmaMediaFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        MediaPages.init();
    }
}
