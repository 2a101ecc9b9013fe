/*
 * Wraps a single ReportBudget keyed by player UUID, with a burst of 16 and a refill interval of
 * 250 ms given in nanoseconds. Callers pass the current nanosecond time to tryTake.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.ReportBudget;

import dev.calbevel.armalib.platform.network.PlayerBudgets;

import java.util.UUID;

/** A per-player rate budget for view reports, forgotten when the player leaves. See {@link ReportBudget}. */
final class ViewBudget {

    static final int BURST = 16;
    static final long REFILL_NANOS = 250_000_000L;

    private static final ReportBudget BUDGET = new ReportBudget(BURST, REFILL_NANOS);

    static {
        // Runs when the class loads, so the leave hook is in place before the first budget entry
        // can exist.
        PlayerBudgets.forgetOnLeave(ViewBudget::forget);
    }

    private ViewBudget() {}

    static boolean tryTake(UUID player, long nowNanos) {
        return BUDGET.tryTake(player, nowNanos);
    }

    static void forget(UUID player) {
        BUDGET.forget(player);
    }
}
