// Stand-in for the game's standard render pipelines and the snippets they share.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    private RenderPipelines() {}

    /**
     * These snippets declare no uniform blocks in this stub, whereas the game's matrix, fog and
     * light-direction snippets declare the uniform blocks their shaders read.
     */
    private static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = RenderPipeline.builder().buildSnippet();
    private static final RenderPipeline.Snippet MATRICES_FOG_LIGHT_DIR_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET).buildSnippet();
    private static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(MATRICES_FOG_LIGHT_DIR_SNIPPET)
            .withVertexShader("core/entity")
            .withFragmentShader("core/entity")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .buildSnippet();

    public static final RenderPipeline ENTITY_SOLID = entity("entity_solid").build();
    public static final RenderPipeline ENTITY_CUTOUT = entity("entity_cutout").withShaderDefine("ALPHA_CUTOUT", 0.1f).build();
    public static final RenderPipeline ENTITY_TRANSLUCENT = entity("entity_translucent")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).build();
    public static final OitPipelineSet OIT_ENTITY = OitPipelineSet.builder("entity", entity("entity_oit")).build();
    public static final RenderPipeline BEACON_BEAM_OPAQUE = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/beacon_beam_opaque"))
            .withVertexShader("core/rendertype_beacon_beam")
            .withFragmentShader("core/rendertype_beacon_beam")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, DefaultVertexFormat.BLOCK)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();
    public static final RenderPipeline GUI_TEXTURED = gui("gui_textured", BlendFunction.TRANSLUCENT);
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = gui("gui_textured_premultiplied_alpha",
            BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);

    private static RenderPipeline.Builder entity(String name) {
        return RenderPipeline.builder(ENTITY_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/" + name));
    }

    private static RenderPipeline gui(String name, BlendFunction blend) {
        return RenderPipeline.builder()
                .withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withVertexShader("core/position_tex_color")
                .withFragmentShader("core/position_tex_color")
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withColorTargetState(new ColorTargetState(blend))
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build();
    }
}
