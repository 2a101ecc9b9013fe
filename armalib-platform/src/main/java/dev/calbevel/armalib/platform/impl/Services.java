/*
 * Holds the loader's platform services. This build runs on Fabric, so they are Fabric's.
 */
package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.platform.impl.fabric.FabricPlatform;

/**
 * The loader's half of the platform layer.
 */
public final class Services {

    /** The running loader's platform services. */
    public static final PlatformServices PLATFORM = new FabricPlatform();

    private Services() {
    }
}
