/*
 * Gives every level the set FreshLoads queues its freshly loaded block entities in, and delivers
 * them their onLoad as the level starts ticking its block entities, once they are in place.
 */
package dev.calbevel.armalib.platform.impl.fabric.mixin;

import dev.calbevel.armalib.platform.impl.fabric.FreshLoads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The fresh-load queue of a level.
 */
@Mixin(Level.class)
public abstract class LevelFreshLoadsMixin implements FreshLoads.Holder {

    /** Loads may arrive from chunk loading threads, so the set is concurrent. */
    @Unique
    private final Set<BlockEntity> armalib$freshLoads = ConcurrentHashMap.newKeySet();

    @Override
    public Set<BlockEntity> armalib$freshLoads() {
        return armalib$freshLoads;
    }

    @Inject(method = "tickBlockEntities", at = @At("HEAD"))
    private void armalib$deliverFreshLoads(CallbackInfo ci) {
        FreshLoads.run(armalib$freshLoads);
    }
}
