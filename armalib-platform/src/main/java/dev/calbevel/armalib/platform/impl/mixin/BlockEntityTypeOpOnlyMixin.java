/*
 * Makes the game treat the block-entity types marked op-only as it treats its own command blocks:
 * only an operator may set their saved data from an item.
 */
package dev.calbevel.armalib.platform.impl.mixin;

import dev.calbevel.armalib.platform.impl.OpOnlyBlockEntityTypes;

import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers the game's op-only question for the marked types.
 */
@Mixin(BlockEntityType.class)
public abstract class BlockEntityTypeOpOnlyMixin {

    @Inject(method = "onlyOpCanSetNbt", at = @At("HEAD"), cancellable = true)
    private void armalib$opOnly(CallbackInfoReturnable<Boolean> cir) {
        if (OpOnlyBlockEntityTypes.contains((BlockEntityType<?>) (Object) this)) {
            cir.setReturnValue(true);
        }
    }
}
