// Stand-in for Fabric API's server block entity events; the stand-in level fires the load event.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ServerBlockEntityEvents {
    public static final Event<Load> BLOCK_ENTITY_LOAD = new Event<>(l -> (be, level) -> l.forEach(x -> x.onLoad(be, level)));

    private ServerBlockEntityEvents() {}

    /** Called by the stand-in level when a block entity joins it. */
    public static void loaded(BlockEntity blockEntity, ServerLevel level) {
        BLOCK_ENTITY_LOAD.invoker().onLoad(blockEntity, level);
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(BlockEntity blockEntity, ServerLevel level);
    }
}
