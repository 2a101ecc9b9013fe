/*
 * On client start, Fabric's client initialiser sets up the client side of the config sync by
 * calling ArmaConfig.initClient.
 */
package dev.calbevel.armalib.config.impl.fabric;

import dev.calbevel.armalib.config.ArmaConfig;

import net.fabricmc.api.ClientModInitializer;

/** Fabric entry point for the client config setup. */
public final class ArmaConfigFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ArmaConfig.initClient();
    }
}
