/*
 * On client start, Fabric's client initialiser starts the UI module by calling ArmaUi.initClient.
 */
package dev.calbevel.armalib.ui.impl.fabric;

import dev.calbevel.armalib.ui.ArmaUi;

import net.fabricmc.api.ClientModInitializer;

/** Fabric entry point for the UI module. */
public final class ArmaUiFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ArmaUi.initClient();
    }
}
