/*
 * Keeps a map of which receiver each player is viewing in the Video Decoders panel, and runs one
 * scheduled ticker only while that map has entries. handleRequest checks permission and the
 * throttle, records the viewer, starts the ticker and may send an immediate snapshot. Each tick
 * prunes stale viewers, builds the server stats and one set of receiver stats per distinct place,
 * then hands the sending to the server thread with execute. There, each viewer is checked again
 * and either sent a packet or removed. start, stop, stopIfIdle and forgetAll synchronize on the
 * class so that creating and shutting down the ticker cannot interleave.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.audio.media.PanelStats;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.core.video.backend.ReceiverStats;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.platform.Operators;
import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.network.Network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Which players have the Video Decoders panel open, and at which receiver.
 *
 * While anyone is watching, a once-a-second pass sends each viewer a {@link VideoServerStatsS2CPacket}
 * with the server's stats and those of the receiver they are anchored to. A viewer who closes the
 * panel, leaves, changes dimension, loses access, or is not heard from for
 * {@link #FORGET_AFTER_MILLIS} is dropped, and the pass stops once no one is left.
 */
public final class VideoStatsViewers {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** Where a viewer's panel is anchored, and when its request was last seen. */
    private record Viewer(ResourceKey<Level> dimension, BlockPos pos, long seenMillis) {
        /**
         * Drops seenMillis, so two viewers at the same dimension and position compare equal
         * whenever they last sent a request.
         */
        Place place() {
            return new Place(dimension, pos);
        }
    }

    /**
     * A watched receiver: everyone anchored here is shown the same receiver stats, so they are
     * measured only once per pass.
     */
    private record Place(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * Viewers whose {@code seenMillis} is older than this (in milliseconds) are treated as gone
     * and dropped. Guards against a missed close packet.
     */
    public static final long FORGET_AFTER_MILLIS = 15_000;

    /**
     * One anchor per player UUID, and a newer request replaces the older one. The map is read and
     * changed by the request handler, the ticker thread and the server thread, which is why it is
     * concurrent.
     */
    private static final Map<UUID, Viewer> VIEWERS = new ConcurrentHashMap<>();

    /** The once-a-second ticker; null while nobody is watching, so an idle server has no thread. */
    private static ScheduledExecutorService ticker;
    /** The server the ticker serves; set when a viewer registers. */
    private static volatile MinecraftServer server;

    private VideoStatsViewers() {}

    /** How many players currently have the Video Decoders panel open. */
    public static int viewers() {
        return VIEWERS.size();
    }

    /**
     * Register a request from a client. A closed window clears the player; an open one remembers
     * the player and, on a new anchor, hands them a snapshot now, so the window does not show a gap
     * until the next pass.
     *
     * Does nothing when the player may not view that receiver, or when the request is throttled.
     */
    static void handleRequest(ServerPlayer player, VideoServerStatsRequestC2SPacket packet) {
        // A close is applied before the permission and throttle checks, so a player who has lost
        // operator status can still remove themselves.
        if (!packet.open()) {
            VIEWERS.remove(player.getUUID());
            return;
        }

        if (!mayView(player, packet.pos()))
            return;

        // The throttle gets a monotonic millisecond clock from nanoTime, while seenMillis below
        // uses wall time. A throttled request returns here, so it does not refresh seenMillis.
        if (!PacketThrottle.tryAcquire(PacketThrottle.Kind.VIDEO_STATS_REQUEST, player.getUUID(), System.nanoTime() / 1_000_000))
            return;

        // immutable() keeps a mutable position from the packet out of the map.
        Viewer viewer = new Viewer(Players.level(player).dimension(), packet.pos().immutable(), System.currentTimeMillis());
        Viewer before = VIEWERS.put(player.getUUID(), viewer);
        // If a ticker already exists, start only updates the stored server reference.
        start(Players.level(player).getServer());

        // Only a new or moved anchor gets an immediate snapshot; a repeat for the same place waits
        // for the next pass.
        if (before == null || !before.place().equals(viewer.place()))
            Network.sendToPlayer(player, new VideoServerStatsS2CPacket(packet.pos(), PanelStats.build(), PanelStats.receiver(viewer.dimension(), viewer.pos())));
    }

    /** Forget a player: they have no window to be sent to. */
    public static void forgetPlayer(UUID player) {
        VIEWERS.remove(player);
    }

    /** Whether this player is an operator, the level required to open the panel. */
    public static boolean operator(ServerPlayer player) {
        return Operators.isOperator(player);
    }

    /**
     * What a request must clear before it is acted on: an operator, close enough to use the
     * receiver, and a loaded audio receiver actually there. The range check matters because a
     * {@link VideoServerStatsRequestC2SPacket} names its own position.
     */
    static boolean mayView(ServerPlayer player, BlockPos pos) {
        // All three checks must pass. send runs this again on every pass, so a viewer who loses
        // operator status, walks out of range or whose receiver is gone is dropped.
        return operator(player)
            && IAudioReceiver.withinControlRange(player, pos)
            && WorldAccess.blockEntityIfLoaded(Players.level(player), pos) instanceof IAudioReceiver;
    }

    /** Forget every viewer and stop the ticker. */
    public static synchronized void forgetAll() {
        // server is cleared last, after the ticker is stopped, so a later pushNow() finds no
        // server and returns.
        VIEWERS.clear();
        stop();
        server = null;
    }

    /** Push a snapshot to the current viewers now. */
    public static void pushNow(net.minecraft.server.MinecraftServer from) {
        if (VIEWERS.isEmpty())
            return;

        // The stats are built on the calling thread and captured in the lambda. Only the sending
        // runs on the server thread.
        ServerVideoStats stats = PanelStats.build();
        Map<Place, ReceiverStats> receivers = receivers();
        from.execute(() -> send(from, stats, receivers));
    }

    /** Push now, on the server the ticker serves - does nothing once no one is watching. */
    public static void pushNow() {
        MinecraftServer from = server;
        if (from == null || VIEWERS.isEmpty())
            return;

        // Schedules the whole push, building included, on the server thread rather than the
        // caller's.
        from.execute(() -> pushNow(from));
    }

    /** The receiver stats of each watched place, measured once per place. */
    private static Map<Place, ReceiverStats> receivers() {
        // Builds at most one entry per distinct place. For example, three viewers at one receiver
        // cause a single receiver measurement.
        Map<Place, ReceiverStats> out = new java.util.HashMap<>();
        for (Viewer viewer : VIEWERS.values())
            out.computeIfAbsent(viewer.place(), p -> PanelStats.receiver(p.dimension(), p.pos()));
        return out;
    }

    private static synchronized void start(MinecraftServer from) {
        server = from;
        if (ticker != null)
            return;
        // scheduleWithFixedDelay starts each run one second after the previous run ends, so a slow
        // pass delays the next one rather than overlapping it.
        ticker = DaemonThreads.singleScheduled("Soundstage-Video-Panel");
        ticker.scheduleWithFixedDelay(VideoStatsViewers::tick, 1, 1, TimeUnit.SECONDS);
    }

    private static synchronized void stop() {
        if (ticker == null)
            return;
        // shutdownNow cancels the runs still to come and interrupts one that is in progress.
        ticker.shutdownNow();
        ticker = null;
    }

    /**
     * The state is checked again under the lock, because a request may have registered a viewer
     * after tick read the map. In that case this returns false and the ticker keeps running.
     */
    private static synchronized boolean stopIfIdle() {
        if (!VIEWERS.isEmpty() && server != null)
            return false;
        stop();
        return true;
    }

    /**
     * Once a second: drops stale viewers, stops when idle, otherwise builds the snapshot and hands
     * the sending to the server thread.
     */
    private static void tick() {
        try {
            long now = System.currentTimeMillis();
            // Stale viewers are removed first, so a map holding only stale entries stops the
            // ticker in the same pass. For example, a viewer last seen at 0 ms is dropped by the
            // first tick after 15 000 ms.
            VIEWERS.values().removeIf(v -> now - v.seenMillis() > FORGET_AFTER_MILLIS);

            MinecraftServer from = server;
            if ((VIEWERS.isEmpty() || from == null) && stopIfIdle())
                return;

            // Reached when stopIfIdle refused to stop because a viewer and a server arrived after
            // from was read. The next pass then uses the new server.
            if (from == null)
                return;

            ServerVideoStats stats = PanelStats.build();
            Map<Place, ReceiverStats> receivers = receivers();
            from.execute(() -> send(from, stats, receivers));
        } catch (RuntimeException e) {
            // Left alone, an exception escapes the task and the scheduler cancels later runs -
            // the panel stops updating and nothing in the log explains why.
            if (!tickFailed) {
                // The flag is set only here and never reset, so just the first failure is logged.
                // Later runs still execute, because the exception is caught.
                tickFailed = true;
                LOGGER.error("Soundstage: the Video Decoders panel and Stats could not be filled; later failures are not logged.", e);
            }
        }
    }

    /**
     * Read and written only inside tick, which runs on the single ticker thread.
     */
    private static boolean tickFailed;

    private static void send(MinecraftServer from, ServerVideoStats stats, Map<Place, ReceiverStats> receivers) {
        // Runs on the server thread. The concurrent map lets entries be removed during this
        // iteration. The two-argument remove below deletes an entry only if it still holds this
        // same Viewer, so a newer request that replaced it keeps its place.
        for (var entry : VIEWERS.entrySet()) {
            // getPlayer gives null for a player who is no longer online, which sends that viewer
            // to the removal branch.
            ServerPlayer player = from.getPlayerList().getPlayer(entry.getKey());
            Viewer at = entry.getValue();

            // A player who has gone, changed dimension, or may no longer view the receiver is dropped.
            if (player != null && Players.level(player).dimension().equals(at.dimension()) && mayView(player, at.pos()))
                Network.sendToPlayer(player, new VideoServerStatsS2CPacket(at.pos(), stats, receivers.get(at.place())));
            else
                VIEWERS.remove(entry.getKey(), at);
        }
    }

}
