/*
 * Brackets the solid and classic-transparency world passes with RenderHooks.openPass, so the
 * active RenderPass is published while those methods run and cleared afterwards. When
 * executeOutline starts, it also prepares pending retained meshes before any outline work.
 */
package dev.calbevel.armalib.render.impl.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.commands.RenderPass;

import dev.calbevel.armalib.render.RetainedMesh;
import dev.calbevel.armalib.render.impl.RenderHooks;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererPassMixin {
    /**
     * One wrapper serves both methods because they take the same three arguments.
     */
    @WrapMethod(method = {"executeSolid", "executeClassicTransparency"})
    private void armalib$inPass(ChunkSectionsToRender sections, FeatureRenderDispatcher.PreparedFrame frame, RenderPass pass, Operation<Void> original) {
        RenderHooks.openPass(pass);
        try {
            original.call(sections, frame, pass);
        } finally {
            // Runs in finally so a throwing pass cannot leave a stale RenderPass open.
            RenderHooks.openPass(null);
        }
    }

    /**
     * Prepares pending retained meshes at the start of the outline pass.
     */
    @Inject(method = "executeOutline", at = @At("HEAD"))
    private void armalib$afterMainPass(FeatureRenderDispatcher.PreparedFrame frame, CallbackInfo ci) {
        // Runs before the original outline body; the frame argument is not used here.
        RetainedMesh.preparePending();
    }
}
