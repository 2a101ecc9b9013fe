/*
 * Answers a player's request to browse a media receiver with the folder names and the library
 * tabs. handle passes the throttle, records the receiver in LAST, and sends. refreshOpen resends
 * to every recorded player who still qualifies, and forget drops the record. send reads the folder
 * gate and builds the tabs on the calling thread, lists the folder on a single daemon executor,
 * then posts the reply back through the server's execute.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.api.receiver.Action;
import com.callaza.soundstage.audio.ReceiverActions;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.MediaListing;
import com.callaza.soundstage.network.MediaBrowseReplyS2CPacket;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.network.Network;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * The server half of a player's request to browse a media receiver: list the configured media
 * folder's names and the library tabs, and answer them.
 *
 * <p>The listing runs off the main thread on its own executor, so a slow folder never stalls the
 * server. Requests are paced per player by {@link MediaBrowseThrottle}.
 */
public final class MediaBrowseRequests {

    /**
     * A single thread means listings run one at a time in the order they are queued.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(
                    DaemonThreads.named("Soundstage-Media-Browse"));

    /** The receiver each player last browsed, so open views can be refreshed. */
    private record Browsed(ResourceKey<Level> dimension,
                           BlockPos pos) {}
    /**
     * One entry per player, overwritten by each accepted request and read by refreshOpen.
     */
    private static final Map<UUID, Browsed> LAST = new ConcurrentHashMap<>();

    private MediaBrowseRequests() {
    }

    /** Answer one request. Returns immediately; the reply is sent from the server thread. */
    public static void handle(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // A throttled request is dropped silently: no reply is sent and LAST is not updated.
        if (!MediaBrowseThrottle.tryAcquire(player.getUUID())) {
            return;
        }
        // The position is stored immutable so later changes to the caller's BlockPos cannot alter
        // it.
        LAST.put(player.getUUID(), new Browsed(level.dimension(), pos.immutable()));
        send(level, player, pos);
    }

    /** Re-answer every player's last browsed receiver that they are still in the same
     * dimension as, in control range of, and allowed to add to. Returns how many were sent. */
    public static int refreshOpen(MinecraftServer server) {
        int refreshed = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Browsed open = LAST.get(player.getUUID());
            if (open == null) {
                continue;
            }
            ServerLevel level = Players.level(player);
            // Each recorded receiver must be in the player's current dimension, within control
            // range, loaded as an IAudioReceiver, and free of any ADD refusal; otherwise it is
            // skipped and its record kept.
            if (!level.dimension().equals(open.dimension())
                    || !IAudioReceiver.withinControlRange(player, open.pos())
                    || !(WorldAccess.blockEntityIfLoaded(level, open.pos()) instanceof IAudioReceiver receiver)
                    || ReceiverActions.refusal(level, open.pos(), receiver, player,
                            Action.ADD) != null) {
                continue;
            }
            // Refreshes bypass the throttle and do not touch LAST.
            send(level, player, open.pos());
            refreshed++;
        }
        return refreshed;
    }

    /** Drop a player's browse bookkeeping. */
    public static void forget(UUID player) {
        LAST.remove(player);
    }

    private static void send(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // The folder gate and the library tabs are read on the calling thread; only the
        // folder listing runs on the executor.
        boolean folder = SoundstageConfig.enableMediaFolder();
        // Addon providers are asked for titles and icons here, before the executor is involved.
        List<MediaBrowseReplyS2CPacket.Tab> libraries = LibraryBrowseRequests
                .tabs(player.getUUID(), IAudioReceiver.operator(player));
        EXECUTOR.execute(() -> {
            // Nothing is listed without the folder.
            MediaListing.Result r = folder ? MediaFolder.listNames() : null;
            level.getServer().execute(() -> Network.sendToPlayer(player,
                    new MediaBrowseReplyS2CPacket(pos, r == null ? List.of() : r.names(),
                            r != null && r.truncated(), folder,
                            r != null && r.unreadable(), libraries)));
        });
    }
}
