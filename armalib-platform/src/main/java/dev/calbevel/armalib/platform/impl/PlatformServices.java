/*
 * Declares every loader-specific operation that the shared platform layer delegates to:
 * environment queries, paths, registration, creative tabs, networking and permission checks.
 * Registration works in two steps. registrar returns a backend for one mod namespace and registry;
 * add registers entries under paths and returns RegistryEntry handles, and commit applies them.
 * Each send is paired with a can-send query, so callers can test whether the receiver has the
 * channel first. hasPermission is where a loader plugs in its check; the Fabric one falls back to
 * operator levels.
 */
package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.platform.Permission;
import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.registry.BlockEntityTypes;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The loader-specific half of the platform layer, implemented separately per loader.
 *
 * <p>Everything above this interface is loader-neutral.</p>
 */
public interface PlatformServices {

    /**
     * Identifies the active loader as one of the Platform.Loader constants.
     */
    Platform.Loader loader();

    /** True on the physical client; false on a dedicated server. */
    boolean isPhysicalClient();

    /**
     * Reports whether a mod with the given id is present in the running game.
     */
    boolean isModLoaded(String modId);

    /** The running instance's directory. */
    Path gameDirectory();

    /** The on-disk config directory. */
    Path configDirectory();

    /**
     * A registration pass for one mod namespace in one registry. The loader decides how entries reach
     * the game.
     */
    <T> RegistrarBackend<T> registrar(String modId, ResourceKey<? extends Registry<T>> registryKey);

    /**
     * Builds a block entity type for the given blocks.
     */
    <T extends BlockEntity> BlockEntityType<T> blockEntityType(BlockEntityTypes.Factory<? extends T> factory, boolean strict, Block... blocks);

    /** A creative tab builder. */
    CreativeModeTab.Builder creativeTabBuilder();

    /**
     * Appends items to a creative tab by tab key.
     */
    void appendToCreativeTab(ResourceKey<CreativeModeTab> tabKey, List<Supplier<? extends ItemLike>> items);

    /** Declaration-time check of a packet's handler thread. */
    void checkHandlerThread(String packetId, HandlerThread thread);

    /**
     * Registers a payload with this loader's network system. The loader decides how it reaches the
     * receivers.
     */
    void payloadDeclared(PayloadCatalog.Entry entry);

    /** Sends a server-to-client payload. */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /** Whether {@link #sendToPlayer} would reach the receiver: whether its client has the channel. */
    boolean canSendToPlayer(ServerPlayer player, CustomPacketPayload.Type<?> type);

    /** Whether {@code player} holds {@code permission}. */
    boolean hasPermission(ServerPlayer player, Permission permission);

    /** One registration pass; see {@link #registrar}. */
    interface RegistrarBackend<T> {

        /** Registers an entry under {@code path}. */
        <V extends T> RegistryEntry<V> add(String path, Supplier<? extends V> supplier);

        /** Applies the registrations. */
        void commit();

    }
}
