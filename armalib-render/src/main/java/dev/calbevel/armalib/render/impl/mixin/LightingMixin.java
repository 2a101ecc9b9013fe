/*
 * Mirrors Lighting into SceneLights before each original body runs. Every updateBuffer call
 * records its two light directions under the entry's ordinal, and every setupFor call selects that
 * ordinal.
 */
package dev.calbevel.armalib.render.impl.mixin;

import com.mojang.blaze3d.platform.Lighting;

import dev.calbevel.armalib.render.impl.SceneLights;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Lighting.class)
public abstract class LightingMixin {
    @Inject(method = "updateBuffer", at = @At("HEAD"))
    private void armalib$record(Lighting.Entry entry, Vector3fc light0, Vector3fc light1, CallbackInfo ci) {
        // Keyed by ordinal so a later select for the same entry matches this recorded slot.
        SceneLights.record(entry.ordinal(), light0.x(), light0.y(), light0.z(), light1.x(), light1.y(), light1.z());
    }

    @Inject(method = "setupFor", at = @At("HEAD"))
    private void armalib$select(Lighting.Entry entry, CallbackInfo ci) {
        SceneLights.select(entry.ordinal());
    }
}
