/*
 * Checks and relays station votes. The configured account must exist, and the player must stand
 * within range of a loaded screen whose receiver is playing the station the packet names. The vote
 * then goes out through a VoteSender, and the outcome comes back to the player on the server
 * thread. Text requests and list polling also use showing and station to resolve their station.
 */
package com.callaza.soundstage.hive365;

import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.hive365.FeaturedStation;
import com.callaza.soundstage.core.hive365.FeaturedStations;
import com.callaza.soundstage.core.hive365.VoteOutcome;
import com.callaza.soundstage.core.hive365.VoteRequest;
import com.callaza.soundstage.core.hive365.VoteSender;
import com.callaza.soundstage.hive365.network.StationVoteC2SPacket;
import com.callaza.soundstage.hive365.network.StationVoteS2CPacket;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.network.Network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Relays players' station votes to Hive365, checked on the server first. */
public final class ServerVotes {

    /** The distance from a screen's centre a player may vote from. */
    private static final double RANGE = 26;

    /**
     * One sender for every vote, with one lane per player.
     */
    private static final VoteSender SENDER = new VoteSender("Soundstage-Server-Vote");

    private ServerVotes() {
    }

    /** The account those votes are cast under, or empty when no server name or Hive365 key is configured. */
    public static String serverName() {
        String name = VoteRequest.serverName(SoundstageConfig.settings().voteServerName());
        String key = SoundstageConfig.settings().hive365Key();
        // Both must be set: a name with a blank key, or a key with an empty name, gives the empty
        // result and every request is refused.
        return name.isEmpty() || key.isBlank() ? "" : name;
    }

    /**
     * Sends one player's vote to Hive365 and answers them with how it came back.
     * <p>
     * The packet's station is checked against the one actually playing on that exact screen, for someone actually near it.
     *
     * @param player  the voter
     * @param vote    the vote as the player made it
     */
    public static void handle(ServerPlayer player, StationVoteC2SPacket vote) {
        String server = serverName();
        if (server.isEmpty()) {
            answer(player, vote, VoteOutcome.REFUSED);
            return;
        }

        FeaturedStation station = showing(player, vote.screenPos(), vote.stationId());
        VoteRequest request = station == null ? null : VoteRequest.keyed(station, vote.vote(),
                VoteRequest.attributed(player.getScoreboardName(), server), SoundstageConfig.settings().hive365Key());

        String lane = player.getUUID().toString();
        // The lane is the player's UUID, and the second key adds the vote to it, so all of a
        // player's votes share one lane. A null future is answered FAILED.
        CompletableFuture<VoteOutcome> future = SENDER.send(lane, lane + "|" + vote.vote(), request);
        if (future == null) {
            answer(player, vote, VoteOutcome.FAILED);
            return;
        }
        ServerLevel level = Players.level(player);
        // Answered on the server thread, and only while the player is still connected.
        future.thenAccept(outcome -> level.getServer().execute(() -> {
            if (!player.hasDisconnected()) answer(player, vote, outcome);
        }));
    }

    /**
     * The featured station this player is watching at {@code screenPos}, or null when they cannot be.
     * <p>
     * It is the station the screen's receiver is playing, and it has to match {@code stationId}.
     */
    static FeaturedStation showing(ServerPlayer player, BlockPos screenPos, String stationId) {
        // Measured from the eyes to the block's centre and compared squared. RANGE 26 gives 676,
        // so a player 20 blocks off on both x and y (800) is out of range even though each axis is
        // under 26.
        if (player.getEyePosition().distanceToSqr(screenPos.getX() + 0.5, screenPos.getY() + 0.5, screenPos.getZ() + 0.5) > RANGE * RANGE)
            return null;
        ServerLevel level = Players.level(player);
        // Anything other than a screen block entity at that position, including nothing, returns
        // null.
        if (!(WorldAccess.blockEntityIfLoaded(level, screenPos) instanceof ScreenBlockEntity screen)) return null;
        BlockPos receiverPos = screen.getReceiverPos();
        // A screen with no linked receiver, or a receiver with no scheduler, has nothing playing.
        TrackScheduler scheduler = receiverPos == null ? null : AudioManagerState.scheduler(receiverPos, level);
        FeaturedStation playing = scheduler == null ? null : scheduler.featuredStation();
        // Returns the registry entry for the id, not the scheduler's object, and only when the
        // scheduler's station id equals the packet's.
        return playing == null || !playing.id().equals(stationId) ? null : station(stationId);
    }

    /** A featured station's entry by id, or null when there is none. */
    public static FeaturedStation station(String id) {
        return FeaturedStations.byId(id);
    }

    private static void answer(ServerPlayer player, StationVoteC2SPacket vote, VoteOutcome outcome) {
        Network.sendToPlayer(player, new StationVoteS2CPacket(vote.stationId(), vote.vote(), outcome));
    }
}
