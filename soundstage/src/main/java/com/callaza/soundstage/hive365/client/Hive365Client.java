/*
 * Registers the client handlers for the station's server answers and resets every client-side
 * station store. init() wires the list packets through HiveListsClient and routes text and vote
 * answers to HiveRequests and StationVotes. clear() empties votes, requests, TV state and notices
 * in one call.
 */
package com.callaza.soundstage.hive365.client;

import com.callaza.soundstage.hive365.network.HiveTextS2CPacket;
import com.callaza.soundstage.hive365.network.StationVoteS2CPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;

/**
 * Client-only wiring for the Hive365 station: the handlers for the server's answers and the reset
 * of the client-side station state.
 */
public final class Hive365Client {
    private Hive365Client() {}

    public static void init() {
        HiveListsClient.register();
        // Each handler hands the update to context.queue instead of touching request or vote state
        // inside the handler itself.
        ClientNetwork.handle(HiveTextS2CPacket.PAYLOAD, (payload, context) -> {
            context.queue(() -> HiveRequests.answered(payload.stationId(), payload.form(), payload.outcome()));
        });
        ClientNetwork.handle(StationVoteS2CPacket.PAYLOAD, (payload, context) -> {
            context.queue(() -> StationVotes.answered(payload.stationId(), payload.vote(), payload.outcome()));
        });
    }

    // Resets votes, requests, screen state and notices so nothing carries over into the next world.
    public static void clear() {
        StationVotes.clear();
        HiveRequests.clear();
        HiveTvState.clear();
        StationButtons.clear();
    }
}
