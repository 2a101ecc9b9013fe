/*
 * On mod load, Fabric's common initialiser registers the config sync and the operator settings
 * page by calling ArmaConfig.init.
 */
package dev.calbevel.armalib.config.impl.fabric;

import dev.calbevel.armalib.config.ArmaConfig;

import net.fabricmc.api.ModInitializer;

/** Fabric entry point for the common config setup. */
public final class ArmaConfigFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        ArmaConfig.init();
    }
}
