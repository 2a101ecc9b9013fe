/*
 * Checks a per-player request budget with a burst of 2 that refills at 4 per second, with times
 * given in nanoseconds, and that a player's leave event clears their state.
 */
package dev.calbevel.armalib.platform.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.core.network.RequestBudget;
import dev.calbevel.armalib.platform.event.PlayerEvents;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerBudgetsTest {

    @Test
    void refusesPastTheBurstRefillsAndForgetsALeavingPlayer(@TempDir Path dir) {
        RequestBudget<UUID> budget = PlayerBudgets.budget(2, 4.0);
        MinecraftServer server = new MinecraftServer(dir);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), UUID.randomUUID(), "Alex");
        UUID id = player.getUUID();
        assertTrue(budget.take(id, 0));
        assertTrue(budget.take(id, 0));
        assertFalse(budget.take(id, 0), "a third request at once is past the burst");
        // 0.25 seconds times 4 per second earns exactly one token, so this take passes and the
        // next at the same time fails.
        assertTrue(budget.take(id, 250_000_000L), "a quarter second at 4 a second earns one back");
        assertFalse(budget.take(id, 250_000_000L));
        PlayerEvents.LEAVE.invoke(l -> l.on(player));
        assertEquals(0, budget.senders(), "leaving forgets the player");
        // Once forgotten, the player starts again with a full burst, so a take at the same time
        // passes.
        assertTrue(budget.take(id, 250_000_000L));
    }
}
