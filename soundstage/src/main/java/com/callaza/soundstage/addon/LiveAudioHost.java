/*
 * Lets an add-on start a live audio feed at a block position for an online player. Each of these
 * gives a refusal outcome instead: a missing player or feed, a spent budget, no server or a call
 * from another thread, or a player who is not online. The server reference is set by
 * serverStarting and cleared by serverStopped, so start can succeed only between them.
 * serverStopped clears only the instance it is given, so a late stop of an old server leaves a
 * newer one in place.
 */
package com.callaza.soundstage.addon;

import com.callaza.soundstage.api.LiveAudio;
import com.callaza.soundstage.api.LiveFeed;
import com.callaza.soundstage.api.LiveStart;
import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.core.video.ReportBudget;

import dev.calbevel.armalib.platform.network.PlayerBudgets;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts live streams on request from an add-on by handing them to AudioManager.startLive.
 *
 * <p>Each start is budgeted per player, and is only accepted on the server thread of a running
 * server; anything else is refused.</p>
 */
public final class LiveAudioHost implements LiveAudio {
    static final LiveAudioHost INSTANCE = new LiveAudioHost();

    /** The per-player start budget: up to this many starts in a burst, refilled over two seconds. */
    static final int START_BURST = 4;
    static final long START_REFILL_NANOS = 2_000_000_000L;

    private static final ReportBudget
        STARTS = new ReportBudget(START_BURST, START_REFILL_NANOS);

    static {
        // Passes STARTS::forget to PlayerBudgets.forgetOnLeave so that hook can clear a player's
        // start budget.
        PlayerBudgets.forgetOnLeave(STARTS::forget);
    }

    private static volatile MinecraftServer server;

    private LiveAudioHost() {}

    public static void serverStarting(MinecraftServer instance) {
        server = instance;
    }

    public static void serverStopped(MinecraftServer instance) {
        if (server == instance) server = null;
    }

    @Override
    public LiveStart start(UUID player, int x, int y, int z, String name, LiveFeed feed) {
        if (player == null || feed == null) return LiveStart.refused(LiveStart.Outcome.UNAVAILABLE);
        // The budget is spent on every ask, whether or not it succeeds.
        if (!STARTS.tryTake(player, System.nanoTime())) return LiveStart.refused(LiveStart.Outcome.BUSY);
        MinecraftServer s = server;
        // Not on the server thread means not running: refuse rather than touch the manager off-thread.
        if (s == null || !s.isSameThread()) return LiveStart.refused(LiveStart.Outcome.UNAVAILABLE);
        ServerPlayer p = s.getPlayerList().getPlayer(player);
        // The player is not online.
        if (p == null) return LiveStart.refused(LiveStart.Outcome.UNAVAILABLE);
        // Reached only on the server thread, as checked above. AudioManager's LiveStart is
        // returned unchanged.
        return AudioManager.get().startLive(p, new BlockPos(x, y, z), name, feed);
    }
}
