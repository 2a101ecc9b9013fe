/*
 * Rate-limits browse page requests per player with one shared budget: a burst of 8, refilled at 4
 * per second.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.core.network.RequestBudget;
import dev.calbevel.armalib.platform.network.PlayerBudgets;

import java.util.UUID;

/// How often one player may request a browse page.
final class BrowseBudget {

    static final int BURST = 8;
    static final double PER_SECOND = 4.0;

    private static final RequestBudget<UUID> BUDGET = PlayerBudgets.budget(BURST, PER_SECOND);

    private BrowseBudget() {}

    /// Whether the player may pull another browse page, taking a token from their budget if so.
    static boolean tryTake(UUID player, long nowMillis) {
        // Callers pass milliseconds and the budget receives nanoseconds; for example, 1500 ms
        // becomes 1,500,000,000.
        return BUDGET.take(player, nowMillis * 1_000_000L);
    }
}
