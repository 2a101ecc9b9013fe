/*
 * Static registry of live sessions keyed by the sharing player's UUID. begin always has a player,
 * so its sessions are always registered. Broadcast sessions have a null sharer and are never in
 * the map. Ending a session removes it through forget, which uses a two-argument remove so that
 * only the exact registered session is dropped.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.api.LiveEnd;
import com.callaza.soundstage.api.LiveFeed;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The live sessions currently running, at most one per sharing player.
 */
public final class LiveInputSessions {

    private static final Map<UUID, LiveInputSession> BY_SHARER = new ConcurrentHashMap<>();

    private LiveInputSessions() {
    }

    /** Starts a player's session, ending any session that player already had. */
    static LiveInputSession begin(ServerPlayer sharer, ServerLevel level, BlockPos pos, TrackScheduler scheduler,
                                  LiveFeed feed) {
        var session = new LiveInputSession(sharer, level, pos, scheduler, feed);
        var previous = BY_SHARER.put(session.sharer(), session);
        // The new session is already registered here, so the old session's forget matches nothing
        // and the new one stays in the map.
        if (previous != null) previous.end(LiveEnd.REPLACED);
        return session;
    }

    /** Ends the sharer's session, if there is one. */
    public static void stop(UUID sharer, LiveEnd reason) {
        var session = BY_SHARER.get(sharer);
        if (session != null) session.end(reason);
    }

    /** Ends every session playing on {@code scheduler}. */
    static void endAllFor(TrackScheduler scheduler, LiveEnd reason) {
        // The loop iterates over a copy because each end removes its session from the map.
        for (var session : List.copyOf(BY_SHARER.values())) {
            if (session.scheduler() == scheduler) session.end(reason);
        }
    }

    public static void forgetAll() {
        for (var session : List.copyOf(BY_SHARER.values())) session.end(LiveEnd.SERVER_STOPPING);
        // Every ended session has already removed itself; clearing afterwards empties the map for
        // good.
        BY_SHARER.clear();
    }

    static void forget(LiveInputSession session) {
        if (session.sharer() != null) BY_SHARER.remove(session.sharer(), session);
    }
}
