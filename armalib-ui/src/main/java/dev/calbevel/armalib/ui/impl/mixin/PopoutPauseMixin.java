/*
 * Stops the client's pause routine from running while any surface popout holds focus, by
 * cancelling the call at its start; otherwise the game pauses as usual.
 */
package dev.calbevel.armalib.ui.impl.mixin;

import dev.calbevel.armalib.ui.weave.SurfacePopout;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the game from pausing while a surface popout has focus; only the pause itself is
 * cancelled.
 */
@Mixin(Minecraft.class)
public class PopoutPauseMixin {
    @Inject(method = "pauseGame", at = @At("HEAD"), cancellable = true)
    private void armalib$noPauseForPopout(boolean pauseOnly, CallbackInfo ci) {
        // Cancelling at the method's head skips its whole body, whatever pauseOnly is.
        if (SurfacePopout.anyFocused()) {
            ci.cancel();
        }
    }
}
