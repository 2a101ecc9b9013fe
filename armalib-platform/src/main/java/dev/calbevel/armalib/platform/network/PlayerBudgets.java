/*
 * Keeps per-player throttles from holding on to players who have left. Every budget, and any other
 * forget callback, is added to one shared list. A single leave hook, registered when the class
 * initialises, passes the leaving player's UUID to each callback. The copy-on-write list allows
 * callbacks to be registered while a leave is being processed.
 */
package dev.calbevel.armalib.platform.network;

import dev.calbevel.armalib.core.network.RequestBudget;
import dev.calbevel.armalib.platform.event.PlayerEvents;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Per-player request budgets that forget a player when they leave.
 *
 * <pre>private static final RequestBudget&lt;UUID&gt; RERUNS = PlayerBudgets.budget(8, 2.0);</pre>
 *
 * <p>The leave hook is wired from {@link PlayerEvents}.
 */
public final class PlayerBudgets {

    /** Every registered forget, fired once per leaving player. */
    private static final List<Consumer<UUID>> FORGET = new CopyOnWriteArrayList<>();

    static {
        // The hook is registered once, when the class is first used. Until then, leaves do not
        // reach any callback.
        PlayerEvents.LEAVE.register((PlayerEvents.Connection) player -> forget(player.getUUID()));
    }

    private PlayerBudgets() {}

    /**
     * A request budget that forgets a player when they leave.
     *
     * @param burst the longest run of requests allowed before throttling
     * @param perSecond the sustained rate allowed after the burst
     */
    public static RequestBudget<UUID> budget(int burst, double perSecond) {
        RequestBudget<UUID> budget = new RequestBudget<>(burst, perSecond);
        // The budget stays referenced from the list for as long as the class is loaded.
        FORGET.add(budget::forget);
        return budget;
    }

    /** Call {@code forget} with a player's id when they leave, for a throttle that is not a {@link RequestBudget}. */
    public static void forgetOnLeave(Consumer<UUID> forget) {
        FORGET.add(forget);
    }

    /** Forget {@code player} in every budget. Called from the leave hook; callable directly as well. */
    public static void forget(UUID player) {
        for (Consumer<UUID> forget : FORGET) {
            // Callbacks run in registration order. An exception from one stops the rest for that
            // player.
            forget.accept(player);
        }
    }
}
