/*
 * Sets up the Hive365 features: list broadcasting, plus two client-to-server channels, one for
 * text requests and one for station votes. Each incoming packet is queued onto the main thread and
 * dropped if it has no player. It is handled only when VoteBudget allows it, so a player's text
 * requests and votes draw from one shared budget.
 */
package com.callaza.soundstage.hive365;

import com.callaza.soundstage.hive365.network.HiveTextC2SPacket;
import com.callaza.soundstage.hive365.network.HiveTextS2CPacket;
import com.callaza.soundstage.hive365.network.StationVoteC2SPacket;
import com.callaza.soundstage.hive365.network.StationVoteS2CPacket;
import com.callaza.soundstage.hive365.network.VoteBudget;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.network.Network;

import net.minecraft.server.level.ServerPlayer;

/** Registers everything the Hive365 listing needs. */
public final class Hive365 {

    private Hive365() {
    }

    public static void init() {
        // Registers the list packet and its own stop and leave cleanup before the request channels
        // below.
        HiveListsFeed.register();

        // A client sent a text request: relay it and send back the outcome.
        Network.playToClient(HiveTextS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToServer(HiveTextC2SPacket.PAYLOAD, HandlerThread.MAIN, (packet, ctx) -> ctx.queue(() -> {
            ServerPlayer player = ctx.player();
            // The budget is charged before the station or account is checked, so a request that is
            // refused later still counts against it.
            if (player != null && VoteBudget.tryTake(player.getUUID(), System.nanoTime()))
                ServerRequests.handle(player, packet);
        }));
        // Drops only the cooldowns that have already run out; a running one survives leaving.
        PlayerEvents.LEAVE.register(player -> ServerRequests.forget(player.getUUID()));

        // A client asked to vote for a station: relay it and send back the outcome.
        Network.playToClient(StationVoteS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToServer(StationVoteC2SPacket.PAYLOAD, HandlerThread.MAIN, (packet, ctx) -> ctx.queue(() -> {
            ServerPlayer player = ctx.player();
            // Same gate as text requests, so a burst of votes uses up the budget for text requests
            // too.
            if (player != null && VoteBudget.tryTake(player.getUUID(), System.nanoTime())) ServerVotes.handle(player, packet);
        }));
    }
}
