/*
 * Injects at the head of LevelRenderer.render and passes the main camera plus this frame's view
 * rotation and projection matrices to LevelRenderHooks.begin, so those hooks see the camera before
 * the level is drawn.
 */
package dev.calbevel.armalib.platform.impl.mixin;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.calbevel.armalib.platform.impl.LevelRenderHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Per-frame camera transform capture for the level-render world graph. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * Hands the main camera and the frame's view rotation and projection matrices to
     * {@link LevelRenderHooks} at the start of level rendering.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void armalib$beginLevel(final GraphicsResourceAllocator frame, final boolean renderDynamicShadows,
                                    final CameraRenderState cameraState, final GpuBufferSlice shaderFogBuffer,
                                    final Vector4f shaderSkyColorForOcclusionEffects,
                                    final boolean shouldIncludeEnvironmentInSky, final boolean shouldUseFrustum,
                                    final CallbackInfo ci) {
        // Of all the parameters, only the camera state is used. The others are present because the
        // handler's parameters must follow the target method's signature.
        armalib$begin(cameraState);
    }

    /**
     * The helper is unique and static, so its name cannot clash with LevelRenderer members.
     */
    @Unique
    private static void armalib$begin(CameraRenderState cameraState) {
        // The camera itself comes from the game renderer, while both matrices come from the
        // frame's camera state.
        LevelRenderHooks.begin(Minecraft.getInstance().gameRenderer.mainCamera(), cameraState.viewRotationMatrix,
                cameraState.projectionMatrix);
    }
}
