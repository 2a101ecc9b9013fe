/*
 * Tracks, per player UUID, which video capabilities to believe, and rate-limits how often a
 * reported change takes effect. A report creates or updates an entry. When the shared ReportBudget
 * has no room, the new value is parked as pending and the old one stays in force. Reads through
 * of() retry the budget and promote the pending value once it allows. Held changes are logged
 * through a QuietLog so repeated holds produce few lines. forget clears all three stores together.
 */
package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.QuietLog;
import com.callaza.soundstage.core.video.ReportBudget;
import com.callaza.soundstage.core.video.VideoCapabilities;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What each player's video decoder can show, as they report it.
 *
 * <p>Changes are limited by a budget: a change that arrives too fast waits, and is logged at
 * most once a minute.</p>
 */
public final class ViewerCapabilities {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** How many reports a player may make without waiting. */
    static final int BURST = 4;

    /** The refill period of the report budget. */
    static final long REFILL_NANOS = 60_000_000_000L;

    /** How often a held change is logged. */
    static final long LOG_NANOS = 60_000_000_000L;

    /** The capabilities believed for a player, and a change waiting on the budget. */
    private static final class Entry {

        VideoCapabilities known;
        VideoCapabilities pending;

        Entry(VideoCapabilities known) {
            this.known = known;
        }
    }

    /**
     * One entry per player; compute and computeIfPresent run each player's update atomically, so a
     * budget take and the entry change it guards never interleave with another thread's.
     */
    private static final Map<UUID, Entry> KNOWN = new ConcurrentHashMap<>();

    /**
     * Shared by report and of, so promoting a pending change on read spends from the same
     * allowance as reporting it.
     */
    private static final ReportBudget BUDGET = new ReportBudget(BURST, REFILL_NANOS);

    private static final QuietLog<UUID> HELD_LOG = new QuietLog<>(LOG_NANOS);

    private ViewerCapabilities() {}

    /** Records what a player reports their decoder can show. */
    public static void report(ServerPlayer player, VideoCapabilities capabilities) {
        report(player.getUUID(), player.getScoreboardName(), capabilities, System.nanoTime());
    }

    /**
     * A report held by the budget keeps the old capabilities, and the change waits as pending.
     *
     * @return false when the change was held for the budget
     */
    static boolean report(UUID player, String name, VideoCapabilities capabilities, long nowNanos) {
        // A one-element array lets the remapping lambda pass a result out, since it cannot assign
        // a local variable.
        boolean[] held = {false};
        KNOWN.compute(player, (uuid, entry) -> {
            if (entry == null) {
                // With BURST at 4, the first report spends one of the four, leaving room for three
                // changes before one is held.
                BUDGET.tryTake(uuid, nowNanos); // the first report always counts, but spends from the budget
                return new Entry(capabilities);
            }
            // Repeating the known value spends nothing and returns true, and it also cancels a
            // change still waiting on the budget.
            if (capabilities.equals(entry.known)) {
                // Back to what is known; a waiting change is dropped.
                entry.pending = null;
            } else if (BUDGET.tryTake(uuid, nowNanos)) {
                entry.known = capabilities;
                entry.pending = null;
            } else {
                // Only the newest held change waits; a later held report overwrites an earlier
                // pending one.
                entry.pending = capabilities;
                held[0] = true;
            }
            return entry;
        });
        if (held[0]) {
            // A negative result means this line is suppressed; otherwise it is the count of lines
            // suppressed since the last one, and that count is shown only when above zero.
            long skipped = HELD_LOG.tryLog(player, nowNanos);
            if (skipped >= 0) {
                LOGGER.info("Soundstage: {} is changing what its video decoder can show faster than "
                                + "a game does; the changes wait, one a minute{}.",
                        name, skipped > 0 ? " (" + skipped + " more since the last line)" : "");
            }
        }
        return !held[0];
    }

    /**
     * What to believe about this player's decoder: {@code LEGACY} until they have reported.
     *
     * <p>A waiting change takes effect here once the budget allows it.</p>
     */
    public static VideoCapabilities of(ServerPlayer player) {
        return of(player.getUUID(), System.nanoTime());
    }

    static VideoCapabilities of(UUID player, long nowNanos) {
        VideoCapabilities[] known = {null};
        KNOWN.computeIfPresent(player, (uuid, entry) -> {
            // A pending change is applied lazily here and spends budget when it is; without an
            // entry nothing is stored and known[0] stays null.
            if (entry.pending != null && BUDGET.tryTake(uuid, nowNanos)) {
                entry.known = entry.pending;
                entry.pending = null;
            }
            known[0] = entry.known;
            return entry;
        });
        // Null means the player never reported, so LEGACY is returned instead.
        return known[0] == null ? VideoCapabilities.LEGACY : known[0];
    }

    /** Drops the player's report, budget and log state. */
    public static void forget(UUID player) {
        KNOWN.remove(player);
        BUDGET.forget(player);
        // The log is keyed by player, so only lines keyed by this UUID are dropped.
        HELD_LOG.forgetIf(player::equals);
    }
}
