/*
 * Supplies the Fabric side of the platform services. Loader queries go straight to FabricLoader.
 * Registrations are queued by name and only created and registered when commit runs against the
 * built-in registry found by key. Block entity types are built with Fabric's builder. Creative tab
 * items are appended through a tab event. Declared payloads get their codecs registered, and
 * server-bound ones also get a global receiver that hands them to Network.dispatchToServer. A
 * RegistryEntry returned by add is only usable after commit has bound it.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.core.registry.BindOnce;
import dev.calbevel.armalib.platform.Permission;
import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.impl.OpOnlyBlockEntityTypes;
import dev.calbevel.armalib.platform.impl.PlatformServices;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.platform.registry.BlockEntityTypes;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The Fabric platform services.
 */
public final class FabricPlatform implements PlatformServices {

    @Override
    public Platform.Loader loader() {
        return Platform.Loader.FABRIC;
    }

    @Override
    public boolean isPhysicalClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Path gameDirectory() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public Path configDirectory() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <T> RegistrarBackend<T> registrar(String modId, ResourceKey<? extends Registry<T>> registry) {
        // The anonymous backend keeps modId and registry from this call. add only records entries;
        // nothing reaches the game registry until commit.
        return new RegistrarBackend<>() {
            /** Registry-agnostic entries, downcast only when the backing registry is known. */
            private final List<Pending<T, ?>> pending = new ArrayList<>();

            @Override
            public <V extends T> RegistryEntry<V> add(String name, Supplier<? extends V> factory) {
                // The key's namespace is modId and its path is name, so modId "mymod" and name
                // "widget" give mymod:widget inside the given registry.
                final Pending<T, V> entry =
                        new Pending<>(ResourceKey.create(registry, Identifier.fromNamespaceAndPath(modId, name)), factory);
                pending.add(entry);
                // The caller gets the pending entry itself, so its value and holder stay unbound
                // until commit registers it.
                return entry;
            }

            @Override
            public void commit() {
                // The registry is looked up in the root registry by the key's identifier. The
                // unchecked cast takes the element type only from the key's generic parameter.
                final Registry<T> target = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(keyId(registry));
                // A key with no matching registry fails the whole commit before any factory runs.
                if (target == null) {
                    throw new IllegalStateException("no registry " + keyId(registry));
                }
                // Entries are created in the order they were added, because each factory is called
                // here and not in add. Each commit call walks the whole list again.
                for (Pending<T, ?> entry : pending) {
                    entry.register(target);
                }
            }
        };
    }

    private static Identifier keyId(ResourceKey<?> key) {
        return key.identifier();
    }

    /** One deferred registration, bound to its value and holder by {@link #register}. */
    private static final class Pending<T, V extends T> implements RegistryEntry<V> {

        /**
         * The key is typed to the registry's element type T, while the entry hands out the subtype
         * V.
         */
        private final ResourceKey<T> key;
        private final Supplier<? extends V> factory;
        /**
         * Both slots start unbound. register fills them in.
         */
        private final BindOnce<V> value;
        private final BindOnce<Holder<V>> holder;

        Pending(ResourceKey<T> key, Supplier<? extends V> factory) {
            this.key = key;
            this.factory = factory;
            // The slots carry distinct labels, for example "mymod:widget" and "mymod:widget
            // (holder)".
            this.value = new BindOnce<>(keyId(key).toString());
            this.holder = new BindOnce<>(keyId(key) + " (holder)");
        }

        /** Fires the factory once, registers, and binds both the value and the holder. */
        void register(Registry<T> registry) {
            // The factory is called once per register call, at commit time.
            final V created = factory.get();
            // registerForHolder returns the reference holder for the new entry, which becomes the
            // value of holder().
            @SuppressWarnings("unchecked") final Holder.Reference<V> reference =
                    (Holder.Reference<V>) (Holder.Reference<?>) Registry.registerForHolder(registry, key, created);
            // The value is bound before the holder. If the factory or registration throws, neither
            // slot is bound.
            value.bind(created);
            holder.bind(reference);
        }

        @Override
        public Identifier id() {
            return keyId(key);
        }

        @SuppressWarnings("unchecked")
        @Override
        public ResourceKey<V> key() {
            // The cast only changes the generic view of the same key object.
            return (ResourceKey<V>) key;
        }

        @Override
        public boolean isBound() {
            // Only the value slot is checked. The holder is bound immediately after it in
            // register.
            return value.isBound();
        }

        @Override
        public Holder<V> holder() {
            return holder.get();
        }

        @Override
        public V get() {
            return value.get();
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityType<T> blockEntityType(
            BlockEntityTypes.Factory<? extends T> factory, boolean opOnlyData, Block... blocks) {
        // factory::create adapts the platform factory to Fabric's, and blocks lists the blocks the
        // type is valid for.
        final BlockEntityType<T> type =
                FabricBlockEntityTypeBuilder.<T>create(factory::create, blocks).build();
        // Op-only types are recorded only after they are built, so the recorded object is the same
        // one returned.
        if (opOnlyData) {
            OpOnlyBlockEntityTypes.add(type);
        }
        return type;
    }

    @Override
    public CreativeModeTab.Builder creativeTabBuilder() {
        return FabricCreativeModeTab.builder();
    }

    @Override
    public void appendToCreativeTab(
            ResourceKey<CreativeModeTab> tab, List<Supplier<? extends ItemLike>> items) {
        // The list is copied now, so later changes to the caller's list do not reach the tab.
        // List.copyOf also rejects null elements.
        final List<Supplier<? extends ItemLike>> copy = List.copyOf(items);
        // The listener runs whenever the tab's contents are built. Each supplier is resolved then,
        // so an item may be registered after this call.
        CreativeModeTabEvents.modifyOutputEvent(tab).register((FabricCreativeModeTabOutput entries) -> {
            for (Supplier<? extends ItemLike> item : copy) {
                entries.accept(item.get());
            }
        });
    }

    @Override
    public void checkHandlerThread(String id, HandlerThread thread) {
        // Nothing to check on Fabric.
    }

    @Override
    public void payloadDeclared(PayloadCatalog.Entry entry) {
        // Every declared entry is registered at once, with no deferral.
        register(entry);
    }

    /** Registers one catalog entry's codec and receiver for its declared direction. */
    private static <T extends CustomPacketPayload> void register(PayloadCatalog.Entry entry) {
        // These unchecked casts tie the entry's type and codec to one T so the Fabric calls
        // type-check. Both must describe the same payload class.
        @SuppressWarnings("unchecked") final CustomPacketPayload.Type<T> type =
                (CustomPacketPayload.Type<T>) entry.type();
        @SuppressWarnings("unchecked") final StreamCodec<? super RegistryFriendlyByteBuf, T> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, T>) entry.codec();

        // Server-bound payloads get a serverbound codec and a receiver that passes the payload and
        // sending player to Network.dispatchToServer. All other directions only get a clientbound
        // codec here.
        if (entry.direction() == PayloadDirection.TO_SERVER) {
            PayloadTypeRegistry.serverboundPlay().register(type, codec);
            ServerPlayNetworking.registerGlobalReceiver(type,
                    (payload, context) -> Network.dispatchToServer(entry, payload, context.player()));
        } else {
            PayloadTypeRegistry.clientboundPlay().register(type, codec);
        }
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public boolean canSendToPlayer(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Fabric reports whether that player's connection can receive this payload type.
        return ServerPlayNetworking.canSend(player, type);
    }

    @Override
    public boolean hasPermission(ServerPlayer player, Permission permission) {
        return FabricPermissions.check(player, permission);
    }
}
