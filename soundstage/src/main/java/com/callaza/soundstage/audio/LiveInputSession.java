/*
 * One live feed playing on a receiver position. It carries a unique id from a shared counter, the
 * sharer (null for a broadcast), and its level, position and scheduler. end is the only way out:
 * the first non-null reason is stored atomically, then the session is logged, removed from
 * LiveInputSessions, and its feed told. Any later call returns at once.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.api.LiveEnd;
import com.callaza.soundstage.api.LiveFeed;
import com.callaza.soundstage.api.LiveShare;

import dev.calbevel.armalib.platform.Players;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One live feed played on a receiver, shared by a player or broadcast under a
 * name. Ends once, with the first reason given.
 */
public final class LiveInputSession implements LiveShare {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    private static final AtomicLong IDS = new AtomicLong();

    /**
     * Ids start at 1 and increase with every session created in this process.
     */
    private final long id = IDS.incrementAndGet();
    private final UUID sharer;
    private final String sharerName;
    private final ServerLevel level;
    private final BlockPos pos;
    private final TrackScheduler scheduler;
    private final LiveFeed feed;
    private final AtomicReference<LiveEnd> ended = new AtomicReference<>();

    LiveInputSession(ServerPlayer sharer, ServerLevel level, BlockPos pos, TrackScheduler scheduler, LiveFeed feed) {
        this(sharer.getUUID(), Players.name(sharer), level, pos, scheduler, feed);
    }

    /**
     * A session with no sharing player ({@code sharer} null) is a broadcast,
     * named by {@code sharerName}.
     */
    LiveInputSession(@Nullable UUID sharer, String sharerName, ServerLevel level, BlockPos pos,
                     TrackScheduler scheduler, LiveFeed feed) {
        this.sharer = sharer;
        this.sharerName = sharerName;
        this.level = level;
        // An immutable copy is stored, so a mutable position passed in cannot move the session
        // later.
        this.pos = pos.immutable();
        this.scheduler = scheduler;
        this.feed = feed;
    }

    @Override
    public long id() {
        return id;
    }

    @Nullable
    public UUID sharer() {
        return sharer;
    }

    public String sharerName() {
        return sharerName;
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos pos() {
        return pos;
    }

    /** Who the end line names: a broadcast as "The broadcast of X", a share as "Share from X". */
    String describe() {
        return sharer == null ? "The broadcast of " + sharerName : "Share from " + sharerName;
    }

    TrackScheduler scheduler() {
        return scheduler;
    }

    public LiveFeed feed() {
        return feed;
    }

    @Override
    public boolean ended() {
        return ended.get() != null;
    }

    public boolean isEnded() {
        return ended();
    }

    /** Idempotent: the first non-null reason wins; later calls do nothing. */
    @Override
    public void end(LiveEnd reason) {
        // compareAndSet lets exactly one call proceed, even across threads. A null reason is
        // ignored and leaves the session running.
        if (reason == null || !ended.compareAndSet(null, reason)) return;
        LOGGER.info("{} on receiver {} ended: {}", describe(), pos.toShortString(), reason);
        // The session is removed before the feed is told, so a feed that throws cannot leave it
        // registered.
        LiveInputSessions.forget(this);
        try {
            // Any Throwable from the feed is logged and kept from reaching the caller of end.
            feed.ended(reason);
        } catch (Throwable t) {
            LOGGER.warn("A share's add-on failed when told the share ended: {}", t.toString());
        }
    }
}
