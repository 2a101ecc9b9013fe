/*
 * Lets the allay and the parrot hear a speaker as they hear a jukebox. Each checks on its tick that
 * the block at the position it was told of is a jukebox and lies within its own radius, and stops
 * dancing otherwise; here that check takes any music source, and the radius widens to a loaded
 * speaker's dance range, so the dancers SpeakerDance sets going keep dancing while it plays.
 */
package com.callaza.soundstage.mixin;

import com.callaza.soundstage.block.MusicSource;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Passes the dancers' jukebox check through [MusicSource].
@Mixin({Allay.class, Parrot.class})
public class DancerMixin {

    /// A music source counts where the game asks for a jukebox.
    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;is(Lnet/minecraft/world/level/block/Block;)Z"))
    private boolean soundstage$isMusicSource(BlockState state, Block jukebox, Operation<Boolean> is) {
        return MusicSource.isMusicSource(state);
    }

    /// The dancer hears the music out to the speaker's dance range where that is wider than its own radius.
    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;closerToCenterThan(Lnet/minecraft/core/Position;D)Z"))
    private boolean soundstage$withinDanceRadius(BlockPos source, Position dancer, double radius, Operation<Boolean> closer) {
        return closer.call(source, dancer, MusicSource.danceRadius(((Entity) (Object) this).level(), source, radius));
    }
}
