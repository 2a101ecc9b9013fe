/*
 * Wraps each atlas slot draw so RenderHooks holds the atlas colour and depth views as the item
 * target for exactly the length of that call. The two views are read from the target instance
 * through @Shadow, and the target is always reset afterwards.
 */
package dev.calbevel.armalib.render.impl.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.calbevel.armalib.render.impl.RenderHooks;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Targets GuiItemAtlas by class name as a pseudo mixin, so a missing target class skips the hook.
 * While an item is drawn into an atlas slot, the atlas textures are exposed as the current item target.
 */
@Pseudo
@Mixin(targets = "net.minecraft.client.gui.render.GuiItemAtlas")
public abstract class GuiItemAtlasMixin {
    /**
     * Bound to the target's own final field; it is only read here.
     */
    @Shadow
    @Final
    private GpuTextureView textureView;

    @Shadow
    @Final
    private GpuTextureView depthTextureView;

    @WrapMethod(method = "drawToSlot")
    private void armalib$inSlot(int slotX, int slotY, boolean clear, ItemStackRenderState item, Operation<Void> original) {
        // Set before the original draw so that any item rendering inside it already sees the atlas
        // textures.
        RenderHooks.itemTarget(textureView, depthTextureView);
        try {
            original.call(slotX, slotY, clear, item);
        } finally {
            // Runs in finally so the target is cleared even if the draw throws.
            RenderHooks.itemTarget(null, null);
        }
    }
}
