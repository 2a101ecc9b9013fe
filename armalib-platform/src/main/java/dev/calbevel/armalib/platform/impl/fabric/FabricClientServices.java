/*
 * Supplies the Fabric side of the client services. Key mappings, HUD layers and special model
 * renderers go to Fabric API's registries, block entity renderers to the game's table, reload
 * listeners to Fabric's client resource loader. A client handler attached to a payload gets a
 * global receiver that hands arrivals to ClientNetwork.dispatch; sends and their checks go through
 * Fabric's client play networking.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import com.mojang.serialization.MapCodec;

import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.client.HudLayer;
import dev.calbevel.armalib.platform.impl.ClientServices;
import dev.calbevel.armalib.platform.impl.HudLayers;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialModelRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The Fabric client services.
 */
public final class FabricClientServices implements ClientServices {

    @Override
    public void registerKeyMapping(KeyMapping mapping) {
        KeyMappingHelper.registerKeyMapping(mapping);
    }

    @Override
    public void registerKeyCategory(KeyMapping.Category category) {
        KeyMappingHelper.registerCategory(category);
    }

    @Override
    public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type, BlockEntityRendererProvider<T, S> provider) {
        // Client registration runs after the common registrations committed, so the type is bound.
        BlockEntityRenderers.register(type.get(), provider);
    }

    @Override
    public void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(id, listener);
    }

    @Override
    public void registerHudLayer(Identifier id, HudLayer layer) {
        HudElementRegistry.addLast(id, (graphics, partialTick) -> HudLayers.draw(layer, graphics, partialTick));
    }

    @Override
    public void registerSpecialModelRenderer(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
        SpecialModelRendererRegistry.register(id, codec);
    }

    @Override
    public void clientHandlerAttached(PayloadCatalog.Entry entry) {
        receive(entry);
    }

    private static <T extends CustomPacketPayload> void receive(PayloadCatalog.Entry entry) {
        @SuppressWarnings("unchecked") final CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) entry.type();
        // The entry is the one carrying the handler, so dispatch finds it.
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> ClientNetwork.dispatch(entry, payload));
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }

    @Override
    public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        return ClientPlayNetworking.canSend(type);
    }
}
