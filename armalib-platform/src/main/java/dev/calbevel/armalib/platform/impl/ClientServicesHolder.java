/*
 * Holds the loader's client services. This build runs on Fabric, so they are Fabric's.
 */
package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.platform.impl.fabric.FabricClientServices;

/**
 * The loader's half of the client side.
 */
public final class ClientServicesHolder {

    /** The running loader's client services. */
    public static final ClientServices CLIENT = new FabricClientServices();

    private ClientServicesHolder() {
    }
}
