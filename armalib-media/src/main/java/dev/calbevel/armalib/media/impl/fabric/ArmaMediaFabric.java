/*
 * On mod load, Fabric's common initialiser runs the shared media setup by calling ArmaMedia.init.
 */
package dev.calbevel.armalib.media.impl.fabric;

import dev.calbevel.armalib.media.ArmaMedia;

import net.fabricmc.api.ModInitializer;

/** Fabric entry point for the common media setup. */
public final class ArmaMediaFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        ArmaMedia.init();
    }
}
