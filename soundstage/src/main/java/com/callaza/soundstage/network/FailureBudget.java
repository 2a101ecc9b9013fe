/*
 * Rate-limits failure reports per player UUID through one shared ReportBudget, built from a burst
 * of 8 and a refill period of two seconds in nanoseconds; tryTake only delegates, passing the
 * caller's clock reading.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.ReportBudget;

import dev.calbevel.armalib.platform.network.PlayerBudgets;

import java.util.UUID;

/** The failure reports' per-player bursts, forgotten when a player leaves. */
final class FailureBudget
{
    static final int BURST = 8;

    static final long REFILL_NANOS = 2_000_000_000L;

    private static final ReportBudget BUDGET = new ReportBudget(BURST, REFILL_NANOS);

    static
    {
        PlayerBudgets.forgetOnLeave(BUDGET::forget);
    }

    private FailureBudget()
    {
    }

    static boolean tryTake(UUID player, long nowNanos)
    {
        return BUDGET.tryTake(player, nowNanos);
    }

}
