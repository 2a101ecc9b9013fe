// Stand-in for the game's level renderer: a frame of the level selects the level lighting and runs the solid,
// transparency and outline passes in a render pass that draws nothing; the solid pass draws the block entities
// the client hands it, and the loader's level render events fire after the solid features and at the main end.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Vector4f;

public class LevelRenderer {
    private final Minecraft minecraft;
    private final Runnable blockEntities;

    public LevelRenderer(Minecraft minecraft, Runnable blockEntities) {
        this.minecraft = minecraft;
        this.blockEntities = blockEntities;
    }

    public void render(GraphicsResourceAllocator frame, boolean renderDynamicShadows, CameraRenderState cameraState,
                       GpuBufferSlice shaderFogBuffer, Vector4f shaderSkyColorForOcclusionEffects,
                       boolean shouldIncludeEnvironmentInSky, boolean shouldUseFrustum) {
        GameRenderer gameRenderer = minecraft.gameRenderer;
        gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
        ChunkSectionsToRender sections = new ChunkSectionsToRender();
        FeatureRenderDispatcher.PreparedFrame prepared = new FeatureRenderDispatcher.PreparedFrame();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "level",
                gameRenderer.mainRenderTarget().getColorTextureView(), Optional.empty())) {
            executeSolid(sections, prepared, pass);
            executeClassicTransparency(sections, prepared, pass);
        }
        executeOutline(prepared);
        LevelRenderEvents.END_MAIN.invoker().endMain(new LevelRenderEvents.Context(gameRenderer.mainCamera()));
    }

    private void executeSolid(ChunkSectionsToRender sections, FeatureRenderDispatcher.PreparedFrame frame, RenderPass pass) {
        blockEntities.run();
        LevelRenderEvents.AFTER_SOLID_FEATURES.invoker().afterSolidFeatures(new LevelRenderEvents.Context(minecraft.gameRenderer.mainCamera()));
    }

    /** No translucent chunk sections are drawn. */
    private void executeClassicTransparency(ChunkSectionsToRender sections, FeatureRenderDispatcher.PreparedFrame frame, RenderPass pass) {
    }

    /** No block outline is drawn. */
    private void executeOutline(FeatureRenderDispatcher.PreparedFrame frame) {
    }
}
