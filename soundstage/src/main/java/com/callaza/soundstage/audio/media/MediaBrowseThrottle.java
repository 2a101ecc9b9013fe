/*
 * Paces media browse requests per player through one shared RequestBudget keyed by player UUID;
 * handle asks tryAcquire before it lists anything.
 */
package com.callaza.soundstage.audio.media;

import dev.calbevel.armalib.core.network.RequestBudget;
import dev.calbevel.armalib.platform.network.PlayerBudgets;

import java.util.UUID;

/**
 * Per-player pacing for media browse requests, so a flood of requests cannot back up the
 * listing executor. See {@link RequestBudget}.
 */
final class MediaBrowseThrottle {

    private static final RequestBudget<UUID> BUDGET = PlayerBudgets.budget(1, 1.0);

    private MediaBrowseThrottle() {
    }

    /** True if this player may start a listing now. */
    static boolean tryAcquire(UUID player) {
        // A false answer makes handle drop the request without a reply.
        return BUDGET.take(player);
    }

    /** Players the throttle is still tracking. */
    static int tracked() {
        // Counts the senders the budget currently holds.
        return BUDGET.senders();
    }
}
