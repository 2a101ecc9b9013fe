/*
 * Client-only registration entry points that null-check their arguments and forward them to the
 * loader's client services through ClientServicesHolder. When a registration actually takes effect
 * is up to that service. keyCategory and keyMapping return what they registered so the result can
 * be kept in a field.
 */
package dev.calbevel.armalib.platform.client;

import com.mojang.serialization.MapCodec;

import dev.calbevel.armalib.platform.impl.ClientServicesHolder;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The registrations that exist only on a client, handed to the loader's client services.
 */
public final class ClientRegistration {

    private ClientRegistration() {}

    /** Create a key category and register it. */
    public static KeyMapping.Category keyCategory(Identifier id) {
        // The category is built here from the id, so a caller passes only an identifier and reuses
        // the returned category for its KeyMapping objects.
        KeyMapping.Category category = new KeyMapping.Category(Objects.requireNonNull(id, "id"));
        ClientServicesHolder.CLIENT.registerKeyCategory(category);
        return category;
    }

    /** Register a key mapping, returning it. */
    public static KeyMapping keyMapping(KeyMapping mapping) {
        // Returning the argument lets a mapping be declared and registered in one field
        // initialiser.
        ClientServicesHolder.CLIENT.registerKeyMapping(Objects.requireNonNull(mapping, "mapping"));
        return mapping;
    }

    /** Register a block entity's renderer. */
    public static <T extends BlockEntity, S extends BlockEntityRenderState> void blockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type,
            BlockEntityRendererProvider<T, S> provider) {
        // The type is passed as a Supplier and is not resolved here, so this call does not need
        // the block entity type to exist yet.
        ClientServicesHolder.CLIENT.registerBlockEntityRenderer(
                Objects.requireNonNull(type, "type"), Objects.requireNonNull(provider, "provider"));
    }

    /** Register a client reload listener. */
    public static void reloadListener(Identifier id, PreparableReloadListener listener) {
        // A null id or listener fails here with a NullPointerException that names the argument,
        // before the service is reached.
        ClientServicesHolder.CLIENT.registerReloadListener(
                Objects.requireNonNull(id, "id"), Objects.requireNonNull(listener, "listener"));
    }

    /** Register a HUD layer. */
    public static void hudLayer(Identifier id, HudLayer layer) {
        // As with the other registrations, a null argument is rejected by name before it reaches
        // the client service.
        ClientServicesHolder.CLIENT.registerHudLayer(
                Objects.requireNonNull(id, "id"), Objects.requireNonNull(layer, "layer"));
    }

    /** Register a special model renderer's codec under {@code id}. */
    public static void specialModelRenderer(Identifier id,
            MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
        // The codec is registered under the id, and both are null-checked by name first.
        ClientServicesHolder.CLIENT.registerSpecialModelRenderer(
                Objects.requireNonNull(id, "id"), Objects.requireNonNull(codec, "codec"));
    }
}
