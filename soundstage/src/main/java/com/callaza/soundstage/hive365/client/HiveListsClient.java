/*
 * Keeps the client's decoded copy of each station's lists, fed part by part from server packets
 * and wiped when the player leaves. Each received part is decoded onto the station's current lists
 * and marked as heard. A shared stamp counter then moves, so readers such as the TV view can tell
 * cheaply that something changed. Map access is synchronized, while the stamp is volatile so it
 * can be polled without the lock.
 */
package com.callaza.soundstage.hive365.client;

import com.callaza.soundstage.core.hive365.HiveLists;
import com.callaza.soundstage.hive365.network.HiveListS2CPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client copy of the station lists the server sends. */
public final class HiveListsClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    /** Most stations kept at once; lists for further stations are dropped. */
    private static final int MAX_STATIONS = 32;
    private static final Map<String, HiveLists> LISTS = new HashMap<>();
    private static final Map<String, Map<HiveLists.Part, Boolean>> HEARD = new HashMap<>();
    /**
     * Written only inside the synchronized take() and clear(); volatile lets stamp() read it
     * without taking the lock.
     */
    private static volatile long stamp;

    private HiveListsClient() {}

    public static void register() {
        ClientNetwork.handle(HiveListS2CPacket.PAYLOAD, (payload, context) -> {
            context.queue(() -> take(payload.stationId(), payload.part(), payload.data()));
        });
        ClientPlayerEvents.LEAVE.register(player -> clear());
    }

    /** The last lists decoded for the station, or an empty shell before anything decoded. */
    public static synchronized HiveLists get(String stationId) {
        HiveLists lists = LISTS.get(stationId);
        return lists == null ? HiveLists.empty(stationId) : lists;
    }

    /** Whether the part has been decoded for the station. */
    public static synchronized boolean heard(String stationId, HiveLists.Part part) {
        return HEARD.getOrDefault(stationId, Map.of()).getOrDefault(part, false);
    }

    /** Bumps on every decoded part and every clear — the screen rebuilds lines when it moves. */
    public static long stamp() {
        return stamp;
    }

    public static synchronized void take(String stationId, HiveLists.Part part, byte[] data) {
        // A new station is ignored once 32 are held, but parts for a station already stored still
        // go through.
        if (!LISTS.containsKey(stationId) && LISTS.size() >= MAX_STATIONS) {
            return;
        }

        try {
            // For an unseen station get() returns the empty shell, so the first part decodes onto
            // it. If decoding throws, nothing is stored, marked or stamped, and the previous lists
            // stay.
            LISTS.put(stationId, get(stationId).decode(part, data));
            HEARD.computeIfAbsent(stationId, id -> new HashMap<>()).put(part, true);
            stamp++;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Soundstage: the server's {} list could not be read: {}", stationId, e.toString());
        }
    }

    public static synchronized void clear() {
        LISTS.clear();
        HEARD.clear();
        stamp++;
    }
}
