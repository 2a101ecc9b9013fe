/*
 * Fires the client frame events around GameRenderer.render. START listeners run at the method's
 * head, END listeners at its tail before it returns, and both receive the Minecraft instance.
 */
package dev.calbevel.armalib.platform.impl.fabric.mixin;

import dev.calbevel.armalib.platform.client.event.ClientFrameEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-frame hook-up: frame start before {@code GameRenderer.render} renders anything and frame end
 * after it renders the whole frame.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /**
     * HEAD injection runs before any of render's own code.
     */
    @Inject(method = "render()V", at = @At("HEAD"))
    private void armalib$frameStart(CallbackInfo ci) {
        ClientFrameEvents.START.invoke(listener -> listener.on(Minecraft.getInstance()));
    }

    /**
     * TAIL injection runs at the final return, so an early return or an exception inside render
     * skips END.
     */
    @Inject(method = "render()V", at = @At("TAIL"))
    private void armalib$frameEnd(CallbackInfo ci) {
        ClientFrameEvents.END.invoke(listener -> listener.on(Minecraft.getInstance()));
    }
}
