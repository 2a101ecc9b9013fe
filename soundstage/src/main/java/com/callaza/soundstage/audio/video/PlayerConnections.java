/*
 * Keeps a process-wide map from player UUID to that player's PictureViewer. track fills the map,
 * and forget or forgetAll empty it. Every per-player call looks the viewer up by UUID. For a
 * player who is not tracked it does nothing, or returns 0, false or null, so relays may call
 * before tracking or after departure without checks. forgetReceiver is the only call that walks
 * every viewer.
 */
package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.PictureViewer;
import com.callaza.soundstage.core.video.ViewerLink;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Connection-level picture delivery: one {@link PictureViewer} per tracked player, kept until the player is
 * forgotten. Relays record sends, markers and echoes here and ask whether they may send.
 */
public final class PlayerConnections {
    /**
     * A ConcurrentHashMap, so tracking, forgetting and lookups may run on different threads.
     */
    private static final Map<UUID, PictureViewer<VideoRelay>> VIEWERS = new ConcurrentHashMap<>();
    /**
     * One SecureRandom shared by every viewer for drawing markers.
     */
    private static final SecureRandom MARKERS = new SecureRandom();

    private PlayerConnections() {
    }

    /**
     * Creates the player's viewer if it has none; lives until {@link #forget}.
     */
    public static void track(ServerPlayer player) {
        if (player.hasDisconnected()) return; // already gone, nothing to track
        // computeIfAbsent keeps an existing viewer, so tracking a player twice does not replace
        // it.
        VIEWERS.computeIfAbsent(player.getUUID(), id -> new PictureViewer<>());
    }

    /** The player left: drops its viewer. */
    public static void forget(UUID player) {
        VIEWERS.remove(player);
    }

    /**
     * A relay was torn down: removes it from every viewer's link.
     */
    public static void forgetReceiver(VideoRelay receiver) {
        // Walks every tracked viewer, so the cost grows with the number of tracked players.
        for (var viewer : VIEWERS.values()) viewer.link().forget(receiver);
    }

    /** Drops every viewer. */
    public static void forgetAll() {
        VIEWERS.clear();
    }

    /**
     * The player's viewer, or {@code null} when the player is not tracked.
     */
    @Nullable
    public static PictureViewer<VideoRelay> viewer(UUID player) {
        return VIEWERS.get(player);
    }

    /**
     * Records {@code bytes} sent toward the player's client through {@code receiver}.
     */
    public static void picturesSent(ServerPlayer player, VideoRelay receiver, long bytes, long nowNanos) {
        var viewer = VIEWERS.get(player.getUUID());
        // Sends to a player who is not tracked are not recorded anywhere.
        if (viewer != null) viewer.sent(receiver, bytes, nowNanos);
    }

    /**
     * Draws a marker for the client to echo — {@code 0} when the player is not tracked.
     */
    public static long mark(ServerPlayer player, long nowNanos) {
        var viewer = VIEWERS.get(player.getUUID());
        return viewer == null ? 0L : viewer.mark(nowNanos, MARKERS);
    }

    /**
     * Settles a marker the client echoed.
     */
    public static void echoed(ServerPlayer player, long marker) {
        var viewer = VIEWERS.get(player.getUUID());
        if (viewer != null) viewer.echoed(marker);
    }

    /**
     * Whether this receiver may send to this player now; false when the player is not tracked.
     */
    public static boolean maySend(ServerPlayer player, VideoRelay receiver, long receiverBytesPerSecond, long nowNanos,
            boolean kept) {
        var viewer = VIEWERS.get(player.getUUID());
        // The viewer decides using the receiver's own rate and the kept flag passed in.
        return viewer != null && viewer.maySend(receiver, receiverBytesPerSecond, nowNanos, kept);
    }

    /**
     * The player's link, or {@code null} when the player is not tracked.
     */
    @Nullable
    public static ViewerLink<VideoRelay> link(UUID player) {
        var viewer = viewer(player);
        // Goes through viewer(), so an untracked player gives null here too.
        return viewer == null ? null : viewer.link();
    }

    /**
     * Whether the player's link holds this receiver.
     */
    public static boolean held(UUID player, VideoRelay receiver) {
        var link = link(player);
        // An untracked player's link holds nothing.
        return link != null && link.held(receiver);
    }
}
