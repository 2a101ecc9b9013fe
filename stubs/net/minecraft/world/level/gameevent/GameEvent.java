// Stand-in for the game's vibration events that blocks give off.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(String name, int notificationRadius) {
    /**
     * Plain records here; in the game these constants are registry holders, not bare GameEvent
     * values.
     */
    public static final GameEvent JUKEBOX_PLAY = new GameEvent("jukebox_play", 10);
    public static final GameEvent JUKEBOX_STOP_PLAY = new GameEvent("jukebox_stop_play", 10);

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(BlockState state) {
            return new Context(null, state);
        }

        public static Context of(Entity entity) {
            return new Context(entity, null);
        }
    }
}
