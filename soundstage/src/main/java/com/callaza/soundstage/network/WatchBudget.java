/*
 * Holds a per-player token budget for watch reports: a burst of 16 and one refill every 250 000
 * 000 ns. tryTake takes from it at the caller's nanosecond time.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.ReportBudget;

import dev.calbevel.armalib.platform.network.PlayerBudgets;

import java.util.UUID;

/**
 * A per-player rate budget for watch reports, forgotten when the player leaves. See
 * {@link ReportBudget}.
 */
final class WatchBudget {

    static final int BURST = 16;
    static final long REFILL_NANOS = 250_000_000L;

    private static final ReportBudget BUDGET = new ReportBudget(BURST, REFILL_NANOS);

    static {
        // Hands the leave hook the budget's own forget, since this class exposes no forget method.
        PlayerBudgets.forgetOnLeave(BUDGET::forget);
    }

    private WatchBudget() {}

    static boolean tryTake(UUID player, long nowNanos) {
        return BUDGET.tryTake(player, nowNanos);
    }
}
