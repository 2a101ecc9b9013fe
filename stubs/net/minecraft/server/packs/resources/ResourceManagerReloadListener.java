// Stand-in for the game's reload listener that just reads the resource manager.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default CompletableFuture<Void> reload(ResourceManager manager, Executor executor) {
        return CompletableFuture.runAsync(() -> onResourceManagerReload(manager), executor);
    }
}
