/*
 * Fabric client entry point that registers the pipeline compiler as a client resource reload
 * listener, ordered after the vanilla shader reload.
 */
package dev.calbevel.armalib.render.impl.fabric;

import dev.calbevel.armalib.render.impl.Shaders;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.ResourceReloaderKeys;
import net.minecraft.server.packs.PackType;

public final class ArmaRenderFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ResourceLoader loader = ResourceLoader.get(PackType.CLIENT_RESOURCES);
        // The id registered here is the same one named in the ordering call below, which ties the
        // two together.
        loader.registerReloadListener(Shaders.PIPELINE_COMPILER_ID, Shaders.pipelineCompiler());
        // Gate on the vanilla shader reload, so the pipelines compile after the
        // shaders they point at.
        loader.addListenerOrdering(ResourceReloaderKeys.Client.SHADERS, Shaders.PIPELINE_COMPILER_ID);
    }
}
