/*
 * Handles players' text requests to the station they are watching. It checks the server account, a
 * cooldown per player and form, duplicates still in flight, and that the station on that screen is
 * live. It then sends the request and answers the player with the outcome. The cooldown starts
 * only when Hive365 reports the request as counted, and it outlives disconnects, so rejoining does
 * not reset it.
 */
package com.callaza.soundstage.hive365;

import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.hive365.FeaturedStation;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.hive365.TextRequest;
import com.callaza.soundstage.core.hive365.VoteOutcome;
import com.callaza.soundstage.core.hive365.VoteRequest;
import com.callaza.soundstage.core.hive365.VoteSender;
import com.callaza.soundstage.hive365.network.HiveTextC2SPacket;
import com.callaza.soundstage.hive365.network.HiveTextS2CPacket;

import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.network.Network;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Text requests to a station, as opposed to votes. */
public final class ServerRequests {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * A separate sender from ServerVotes' one, so text requests and votes never share in-flight
     * lanes.
     */
    private static final VoteSender SENDER = new VoteSender("Soundstage-Server-Request");

    /** How long each (player, form) must rest after a request Hive365 counted. */
    private static final long COOLDOWN_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /** Until when each player must wait before sending each form again. */
    private static final Map<UUID, Map<TextRequest.Form, Long>> COOLDOWN = new HashMap<>();

    private ServerRequests() {
    }

    /**
     * Sends a player's text request to Hive365 and answers them with how it came back.
     * <p>
     * The station is not trusted from the packet: it must be the one playing on that screen, for a player near it.
     *
     * @param player   the sender
     * @param request  the request packet the player sent
     */
    public static void handle(ServerPlayer player, HiveTextC2SPacket request) {
        TextRequest.Form form = request.form();
        String server = ServerVotes.serverName();
        // Drop every entry whose waits have all run out.
        long now = System.currentTimeMillis();
        // Pruned on every request so the map does not grow with past players. An empty waits map
        // also passes allMatch, so it is removed as well.
        COOLDOWN.values().removeIf(waits -> waits.values().stream().allMatch(until -> until <= now));
        // Created before the refusal checks, so a refused request can leave an empty map behind,
        // which the next prune drops.
        Map<TextRequest.Form, Long> mine = COOLDOWN.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(TextRequest.Form.class));
        if (server.isEmpty()) {
            answer(player, request, VoteOutcome.REFUSED);
            return;
        }
        // A form never used has no entry and reads as 0, which is never later than now.
        if (mine.getOrDefault(form, 0L) > now) {
            // Still cooling down: answered as counted without sending anything.
            answer(player, request, VoteOutcome.COUNTED);
            return;
        }
        // A duplicate of a request still on its way is dropped rather than sent again.
        String lane = player.getUUID() + "|" + form;
        // Each player and form gets its own lane, so different forms can be in flight at once; a
        // duplicate in the same lane gets no answer.
        if (SENDER.inFlight(lane)) return;

        // The station comes from the screen the player stands near and must match the packet's id;
        // the packet alone is not enough.
        FeaturedStation station = ServerVotes.showing(player, request.screenPos(), request.stationId());
        StationNowPlaying nowPlaying = station == null ? null : StationFeeds.last(station);
        // A station with no last now-playing state counts as not live and is refused.
        boolean live = nowPlaying != null && nowPlaying.live();

        // Attributed to the player under the configured server name, keyed with the configured
        // Hive365 key, and carrying the packet's two text fields.
        TextRequest text = station == null || !live ? null
                : TextRequest.keyed(station, form, VoteRequest.attributed(player.getScoreboardName(), server),
                        SoundstageConfig.settings().hive365Key(), request.first(), request.second());

        if (text == null) {
            answer(player, request, VoteOutcome.REFUSED);
            return;
        }

        CompletableFuture<VoteOutcome> future = SENDER.send(lane, lane, text);
        // A null future is answered FAILED, as ServerVotes does in the same case.
        if (future == null) {
            answer(player, request, VoteOutcome.FAILED);
            return;
        }
        // Captured now, so the completion does not need to read them from a player who may have
        // left.
        MinecraftServer gameServer = Players.level(player).getServer();
        String name = player.getScoreboardName();
        UUID id = player.getUUID();
        // The outcome is applied through the server's execute, so COOLDOWN is written on the
        // server thread rather than on the sender's thread.
        future.thenAccept(outcome -> gameServer.execute(() -> {
            // Counted means counted regardless of whether the player is still online: the cooldown applies either way.
            if (outcome.cast())
                COOLDOWN.computeIfAbsent(id, key -> new EnumMap<>(TextRequest.Form.class))
                        .put(form, System.currentTimeMillis() + COOLDOWN_MILLIS);
            LOGGER.info("Soundstage: {}'s {} to {} came back {}", name, form.name().toLowerCase(Locale.ROOT),
                    station.name(), outcome);
            if (!player.hasDisconnected()) answer(player, request, outcome);
        }));
    }

    /** A player left: their cooldowns are dropped unless one is still running. */
    public static void forget(UUID player) {
        // Kept while any wait is still running: leaving and rejoining inside it must not cut it short.
        long now = System.currentTimeMillis();
        Map<TextRequest.Form, Long> waits = COOLDOWN.get(player);
        // For example, with a wait ending at 5,000 and now at 3,000 the entry stays, and the prune
        // in handle removes it once it has passed.
        if (waits != null && waits.values().stream().allMatch(until -> until <= now)) COOLDOWN.remove(player);
    }

    private static void answer(ServerPlayer player, HiveTextC2SPacket request, VoteOutcome outcome) {
        Network.sendToPlayer(player, new HiveTextS2CPacket(request.stationId(), request.form(), outcome));
    }
}
