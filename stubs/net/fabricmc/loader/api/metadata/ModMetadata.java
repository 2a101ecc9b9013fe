// Stand-in for the Fabric loader's mod metadata (from fabric.mod.json).
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();

    String getName();

    String getVersion();
}
