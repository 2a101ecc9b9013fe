/*
 * Keeps, per level, the LoadAware block entities that have loaded but have not yet received
 * onLoad. queue adds one to its level's set, and run later drains a set and delivers onLoad. Each
 * level passed to queue must implement Holder.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.platform.block.LoadAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Queue of freshly loaded {@link LoadAware} block entities on Fabric, awaiting {@code onLoad}.
 */
public final class FreshLoads {

    private FreshLoads() {}

    /** Levels expose the queue through this interface. */
    public interface Holder {

        Set<BlockEntity> armalib$freshLoads();
    }

    /** Queues a block entity if it is {@link LoadAware}; a no-op check otherwise. */
    public static void queue(BlockEntity blockEntity, Level level) {
        if (!(blockEntity instanceof LoadAware)) {
            return;
        }
        ((Holder) level).armalib$freshLoads().add(blockEntity);
    }

    /** Delivers and clears everything queued for this level. */
    public static void run(Set<BlockEntity> fresh) {
        if (fresh.isEmpty()) {
            return;
        }
        // The set is copied and then cleared before any onLoad runs. Entities queued by an onLoad
        // call land in the emptied set and wait for the next run, and the loop is unaffected by
        // those additions.
        final List<BlockEntity> due = new ArrayList<>(fresh);
        fresh.clear();
        for (BlockEntity blockEntity : due) {
            // Entities removed or detached from their level before delivery don't get onLoad.
            if (!blockEntity.isRemoved() && blockEntity.hasLevel()) {
                ((LoadAware) blockEntity).onLoad();
            }
        }
    }
}
