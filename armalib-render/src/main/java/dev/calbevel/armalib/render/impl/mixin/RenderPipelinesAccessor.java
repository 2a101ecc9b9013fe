/*
 * Gives static access to three RenderPipeline snippets held in RenderPipelines. Mixin replaces
 * each stub body, so the AssertionError is reached only if the accessor was never applied.
 */
package dev.calbevel.armalib.render.impl.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {
    @Accessor("ENTITY_SNIPPET")
    static RenderPipeline.Snippet armalib$entitySnippet() { throw new AssertionError(); }

    @Accessor("MATRICES_FOG_SNIPPET")
    static RenderPipeline.Snippet armalib$matricesFogSnippet() { throw new AssertionError(); }

    @Accessor("MATRICES_FOG_LIGHT_DIR_SNIPPET")
    static RenderPipeline.Snippet armalib$matricesFogLightDirSnippet() { throw new AssertionError(); }
}
