/*
 * Connects Fabric's server-side callbacks to the library's own event channels when the mod
 * initialises. Lifecycle, tick, command registration and block entity load callbacks are forwarded
 * one to one. Player connections get extra handling. A joining player whose client lacks a
 * required server-to-client channel is disconnected before any join event. A static set of
 * accepted players' UUIDs makes only those players produce a leave on disconnect. Permission
 * declarations are frozen when the server starts.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.ArmaLib;
import dev.calbevel.armalib.platform.event.CommandEvents;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.event.TickEvents;
import dev.calbevel.armalib.platform.impl.PermissionRegistry;
import dev.calbevel.armalib.platform.network.Network;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;

public final class ArmaLibFabric implements ModInitializer {

    /**
     * The players whose join was accepted, so only their disconnect reports as a
     * {@link PlayerEvents#LEAVE leave}.
     */
    private static final Set<UUID> JOINED = ConcurrentHashMap.newKeySet();

    /**
     * Runs once when Fabric loads the mod, so every registration below is in place before any
     * server starts.
     */
    @Override
    public void onInitialize() {
        // Declared permissions are gathered as the server starts, which closes further declarations.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> PermissionRegistry.INSTANCE.gather());
        // Registered after the gather listener on the same callback; Fabric runs listeners of one
        // phase in registration order, so permissions are frozen before library listeners see
        // SERVER_STARTING.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> LifecycleEvents.SERVER_STARTING.invoke(l -> l.on(server)));
        ServerLifecycleEvents.SERVER_STARTED.register(server -> LifecycleEvents.SERVER_STARTED.invoke(l -> l.on(server)));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> LifecycleEvents.SERVER_STOPPING.invoke(l -> l.on(server)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LifecycleEvents.SERVER_STOPPED.invoke(l -> l.on(server)));

        // Fabric's start and end server ticks map to the library's pre and post tick channels
        // respectively.
        ServerTickEvents.START_SERVER_TICK.register(server -> TickEvents.SERVER_PRE.invoke(l -> l.tick(server)));
        ServerTickEvents.END_SERVER_TICK.register(server -> TickEvents.SERVER_POST.invoke(l -> l.tick(server)));

        // Queue the freshly loaded block entities.
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register(FreshLoads::queue);

        // The three callback arguments pass unchanged to each REGISTER listener.
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) ->
                CommandEvents.REGISTER.invoke(l -> l.register(dispatcher, buildContext, environment)));

        // canSend is asked for each required payload type on this player's connection before the
        // player counts as joined.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // A client that cannot receive a required payload is refused rather than letting a later
            // send strand both sides.
            List<String> missing = Network.missingRequired(
                    PayloadDirection.TO_CLIENT,
                    type -> ServerPlayNetworking.canSend(handler.player, type));
            // For example, if one required TO_CLIENT payload is unsupported, missing holds an
            // entry for it, and the player is refused without touching JOINED or
            // PlayerEvents.JOIN.
            if (!missing.isEmpty()) {
                ArmaLib.LOGGER.warn("Refusing {}: their client lacks required channels {}",
                        handler.player.getScoreboardName(), missing);
                Component reason = Component.literal("This server requires channels your client does not have: "
                        + missing + ". Install the mod that provides them.");
                sender.disconnect(reason);
                // Returning here keeps the refused player out of JOINED, so their later disconnect
                // fires no LEAVE.
                return;
            }
            // The UUID is added before listeners run, so a disconnect during a join listener still
            // counts as a leave.
            JOINED.add(handler.player.getUUID());
            PlayerEvents.JOIN.invoke(l -> l.on(handler.player));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // remove returns true only for a tracked UUID and drops it in the same step, so an
            // accepted join yields at most one LEAVE and a refused player yields none.
            if (JOINED.remove(handler.player.getUUID())) {
                PlayerEvents.LEAVE.invoke(l -> l.on(handler.player));
            }
        });
    }
}
