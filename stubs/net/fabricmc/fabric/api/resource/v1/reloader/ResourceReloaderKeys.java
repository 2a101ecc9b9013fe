// Stand-in for Fabric API's ids of the game's own reload listeners, for ordering.
package net.fabricmc.fabric.api.resource.v1.reloader;

import net.minecraft.resources.Identifier;

public final class ResourceReloaderKeys {
    private ResourceReloaderKeys() {}

    public static final class Client {
        public static final Identifier SHADERS = Identifier.withDefaultNamespace("shaders");

        private Client() {}
    }
}
