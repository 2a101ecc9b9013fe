/*
 * Forwards Fabric's client callbacks to the library's client channels when the client mod
 * initialises: ticks, block entity loads, stopping and the after-solid-features render stage. That
 * stage fires through LevelRenderHooks, which does nothing until a camera has been captured. On
 * connecting, the client checks every required client-to-server channel and leaves a server that
 * lacks one before reporting a join. Otherwise the local player goes to
 * ClientPlayerEvents.fireJoin, whose joined flag later gates fireLeave on disconnect.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.ArmaLib;
import dev.calbevel.armalib.platform.client.event.ClientLifecycleEvents;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;
import dev.calbevel.armalib.platform.client.event.ClientTickEvents;
import dev.calbevel.armalib.platform.client.event.LevelRenderEvents;
import dev.calbevel.armalib.platform.impl.ClientPause;
import dev.calbevel.armalib.platform.impl.LevelRenderHooks;
import dev.calbevel.armalib.platform.network.Network;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientBlockEntityEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class ArmaLibFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Fabric's ClientTickEvents is written out in full because the library's own class of that
        // simple name is imported.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.START_CLIENT_TICK.register(client -> ClientTickEvents.PRE.invoke(l -> l.tick(client)));
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client -> ClientTickEvents.POST.invoke(l -> l.tick(client)));
        // The shared pause flag follows the client, read by threads that are not the client's.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.START_CLIENT_TICK.register(client -> ClientPause.paused = client.isPaused());

        // Queue freshly loaded block entities.
        ClientBlockEntityEvents.BLOCK_ENTITY_LOAD.register(FreshLoads::queue);

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Only a required payload is checked; a server lacking one is left rather than joined.
            List<String> missing = Network.missingRequired(
                    PayloadDirection.TO_SERVER,
                    ClientPlayNetworking::canSend);
            // Disconnecting before fireJoin leaves the joined flag unset, so the disconnect that
            // follows reports no leave.
            if (!missing.isEmpty()) {
                ArmaLib.LOGGER.warn("Leaving the server: it lacks required channels {}", missing);
                Component reason = Component.literal("This server lacks channels your mods require: " + missing);
                sender.disconnect(reason);
                return;
            }
            ClientPlayerEvents.fireJoin(client.player);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // The player is read before any hand-off, so a deferred leave reports the player
            // present at disconnect rather than whatever client.player holds when the task runs.
            LocalPlayer player = client.player;
            // When the callback arrives off the client thread, the leave is queued onto it with
            // execute, so leave listeners always run on the client thread.
            if (client.isSameThread()) {
                ClientPlayerEvents.fireLeave(player);
            } else {
                client.execute(() -> ClientPlayerEvents.fireLeave(player));
            }
        });
        // Fabric's ClientLifecycleEvents is written out in full because the library's own class
        // shares its simple name.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STOPPING.register(client -> ClientLifecycleEvents.STOPPING.invoke(l -> l.on(client)));

        // Fire the after-block-entities stage once the solid features are drawn.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.AFTER_SOLID_FEATURES.register(ctx -> LevelRenderHooks.fire(LevelRenderEvents.AFTER_BLOCK_ENTITIES));
        // Commands the local player sends reach the library's command channel.
        ClientSendMessageEvents.COMMAND.register(ClientPlayerEvents::fireCommandSent);

        // Fire the after-level stage once the level's main pass has ended.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.END_MAIN.register(ctx -> LevelRenderHooks.fire(LevelRenderEvents.AFTER_LEVEL));
    }
}
