// Stand-in for Fabric API's player block break events; the stand-in server fires them when a player breaks a block.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    /** All listeners must allow the break; the first refusal stops it. */
    public static final Event<Before> BEFORE = new Event<>(l -> (level, player, pos, state, be) -> {
        for (Before x : l) if (!x.beforeBlockBreak(level, player, pos, state, be)) return false;
        return true;
    });
    public static final Event<After> AFTER = new Event<>(l -> (level, player, pos, state, be) -> l.forEach(x -> x.afterBlockBreak(level, player, pos, state, be)));

    private PlayerBlockBreakEvents() {}

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
