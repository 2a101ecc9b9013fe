package dev.calbevel.armalib.platform.impl;

import com.mojang.serialization.MapCodec;

import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.platform.client.HudLayer;

import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The loader-specific half of the client side, implemented separately per loader.
 */
public interface ClientServices {

    /** Registers a keybind. */
    void registerKeyMapping(KeyMapping mapping);

    /** Registers a keybind category. */
    void registerKeyCategory(KeyMapping.Category category);

    /** Registers a block entity renderer for a type. */
    <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type,
            BlockEntityRendererProvider<T, S> provider);

    /** Registers a client resource reload listener. */
    void registerReloadListener(Identifier id, PreparableReloadListener listener);

    /** Registers a HUD layer. */
    void registerHudLayer(Identifier id, HudLayer layer);

    /**
     * Registers a special model renderer under {@code id}, with the codec of its unbaked form.
     */
    void registerSpecialModelRenderer(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec);

    /** Reports a client play handler as attached. */
    void clientHandlerAttached(PayloadCatalog.Entry entry);

    /** Sends a payload to the server. */
    void sendToServer(CustomPacketPayload payload);

    /** Whether {@link #sendToServer} would reach a receiver. */
    boolean canSendToServer(CustomPacketPayload.Type<?> type);
}
