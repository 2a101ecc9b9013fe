/*
 * Limits control commands per player with a bucket of 16 tokens and a 250 ms refill. A refused
 * seek is not dropped: it is held and retried once a refill period has passed. Each player gets
 * one held slot, so only their newest refused seek survives. The hook registered when the class
 * loads clears both the bucket and the held seek when the player leaves.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.ReportBudget;

import dev.calbevel.armalib.platform.network.PlayerBudgets;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/// The token bucket that limits how many control commands a player may send.
final class ControlBudget {

    static final int BURST = 16;
    /**
     * 250000000 ns is a quarter second; it sets both the refill and the delay before a held seek
     * is retried.
     */
    static final long REFILL_NANOS = 250_000_000L;

    private static final ReportBudget BUDGET = new ReportBudget(BURST, REFILL_NANOS);

    /// The newest refused seek per player, waiting to be retried after one refill.
    private static final Map<UUID, Runnable> heldSeeks = new ConcurrentHashMap<>();

    static {
        PlayerBudgets.forgetOnLeave(ControlBudget::forget);
    }

    private ControlBudget() {}

    /// Takes a token if the player has one left.
    static boolean tryTake(UUID player, long nowNanos) {
        return BUDGET.tryTake(player, nowNanos);
    }

    /// Takes a token, or holds [again] to run after one refill - one slot per player, so a newer seek replaces
    /// a held one rather than queueing behind it.
    static boolean takeOrHoldLatest(UUID player, long nowNanos, Runnable again) {
        if (BUDGET.tryTake(player, nowNanos)) {
            return true;
        }
        // Only the first hold schedules a retry; a refusal before that retry fires just replaces
        // the Runnable, so three seeks refused within 250 ms run only the last one, once.
        if (heldSeeks.put(player, again) == null) {
            PacketThrottle.later(REFILL_NANOS, () -> {
                // Removing before running frees the slot, so a retried seek that is refused again
                // can hold and schedule anew.
                Runnable held = heldSeeks.remove(player);
                // Null when forget ran in the meantime, so nothing runs for a player who has left.
                if (held != null) {
                    held.run();
                }
            });
        }
        // Returned both when the seek was held and when it replaced an earlier one.
        return false;
    }

    static void forget(UUID player) {
        BUDGET.forget(player);
        heldSeeks.remove(player);
    }
}
