// Stand-in for the game's render type: a named setup whose geometry goes through its pipeline.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.client.Minecraft;

public class RenderType {
    private final String name;
    private final RenderSetup state;

    private RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    static RenderType create(String name, RenderSetup state) {
        return new RenderType(name, state);
    }

    public RenderPipeline pipeline() {
        return state.pipeline;
    }

    public VertexFormat format() {
        return state.pipeline.getVertexFormat();
    }

    public PrimitiveTopology primitiveTopology() {
        return state.pipeline.getPrimitiveTopology();
    }

    /** The compiled pipeline and bound textures to draw with. */
    public PreparedRenderType prepare() {
        Minecraft minecraft = Minecraft.getInstance();
        return new PreparedRenderType(RenderSystem.getCompiledPipeline(state.pipeline),
                state.prepareTextures(minecraft.getTextureManager(), RenderSystem.getSamplerCache(),
                        minecraft.gameRenderer.overlayTexture().getTextureView(), minecraft.gameRenderer.lightmap()));
    }

    @Override
    public String toString() {
        return name;
    }
}
