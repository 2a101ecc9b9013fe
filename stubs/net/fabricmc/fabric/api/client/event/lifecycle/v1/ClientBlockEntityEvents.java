// Stand-in for Fabric API's client block entity events; the stand-in client fires a load for each block entity it first sees.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ClientBlockEntityEvents {
    public static final Event<Load> BLOCK_ENTITY_LOAD = new Event<>(l -> (be, level) -> l.forEach(x -> x.onLoad(be, level)));

    private ClientBlockEntityEvents() {}

    @FunctionalInterface
    public interface Load {
        void onLoad(BlockEntity blockEntity, ClientLevel level);
    }
}
