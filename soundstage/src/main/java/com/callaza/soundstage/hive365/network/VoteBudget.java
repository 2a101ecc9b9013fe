/*
 * Keeps a static, shared per-player token budget, which keyed votes draw from before they are
 * cast.
 */
package com.callaza.soundstage.hive365.network;

import com.callaza.soundstage.core.video.ReportBudget;

import dev.calbevel.armalib.platform.network.PlayerBudgets;

import java.util.UUID;

/**
 * Per-player rate budget for {@link StationVoteC2SPacket}: a burst of three, one back every two seconds.
 */
public final class VoteBudget {
    static final int BURST = 3;
    /**
     * Two seconds in nanoseconds; the time passed to tryTake must be in nanoseconds on the same
     * clock.
     */
    static final long REFILL_NANOS = 2_000_000_000L;

    private static final ReportBudget BUDGET = new ReportBudget(BURST, REFILL_NANOS);

    static {
        // Runs once when the class loads, handing the budget's forget to
        // PlayerBudgets.forgetOnLeave.
        PlayerBudgets.forgetOnLeave(BUDGET::forget);
    }

    private VoteBudget() {}

    /** Whether this player may cast a keyed vote now, taking one from the budget if so. */
    public static boolean tryTake(UUID player, long nowNanos) {
        return BUDGET.tryTake(player, nowNanos);
    }
}
