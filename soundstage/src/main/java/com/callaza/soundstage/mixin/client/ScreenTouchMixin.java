/*
 * Hooks the client's item-use entry point so that ScreenTouch gets the first chance at every use
 * press.
 */
package com.callaza.soundstage.mixin.client;

import com.callaza.soundstage.client.video.ScreenTouch;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Using an item first offers the press to a touched screen; when the screen takes it, vanilla's use is cancelled.
@Mixin(Minecraft.class)
public class ScreenTouchMixin {

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void soundstage$pressPage(CallbackInfo ci) {
        // Any true result cancels the whole use attempt, so no item or block interaction follows
        // that press.
        if (ScreenTouch.press()) {
            ci.cancel();
        }
    }
}
