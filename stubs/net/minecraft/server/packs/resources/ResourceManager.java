// Stand-in for the game's resource manager: here the class path's assets/NAMESPACE/PATH files.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * Resources come from the class path alone; the game searches its loaded packs.
 */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    static ResourceManager classPath(PackType type) {
        return id -> {
            URL url = ResourceManager.class.getClassLoader()
                    .getResource(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
            return url == null ? Optional.empty() : Optional.of(url::openStream);
        };
    }
}
