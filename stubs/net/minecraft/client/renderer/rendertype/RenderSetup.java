// Stand-in for the game's render type setup: a pipeline, the textures it samples, and how it draws.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public class RenderSetup {
    final RenderPipeline pipeline;
    private final Map<String, Identifier> textures;
    private final boolean lightmap;
    private final boolean overlay;
    final boolean sortOnUpload;
    private final OutlineProperty outline;
    private final OitPipelineSet oitPipelines;

    private RenderSetup(Builder builder) {
        this.pipeline = builder.pipeline;
        this.textures = Map.copyOf(builder.textures);
        this.lightmap = builder.lightmap;
        this.overlay = builder.overlay;
        this.sortOnUpload = builder.sortOnUpload;
        this.outline = builder.outline;
        this.oitPipelines = builder.oitPipelines;
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    /** The textures to bind, by sampler name: the named ones, then the overlay and light map when used. */
    public List<PreparedRenderType.Texture> prepareTextures(TextureManager manager, RenderSystem.SamplerCache samplers,
                                                            GpuTextureView overlayTexture, GpuTextureView lightmapTexture) {
        List<PreparedRenderType.Texture> prepared = new ArrayList<>();
        textures.forEach((sampler, id) -> {
            AbstractTexture texture = manager.getTexture(id);
            prepared.add(new PreparedRenderType.Texture(sampler, texture.getTextureView(), texture.getSampler()));
        });
        if (overlay) prepared.add(new PreparedRenderType.Texture("Sampler1", overlayTexture, samplers.getClampToEdge(FilterMode.LINEAR)));
        if (lightmap) prepared.add(new PreparedRenderType.Texture("Sampler2", lightmapTexture, samplers.getClampToEdge(FilterMode.LINEAR)));
        return prepared;
    }

    public enum OutlineProperty {
        NONE,
        AFFECTS_OUTLINE
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean lightmap;
        private boolean overlay;
        private boolean sortOnUpload;
        private OutlineProperty outline = OutlineProperty.NONE;
        private OitPipelineSet oitPipelines;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public Builder useLightmap() {
            lightmap = true;
            return this;
        }

        public Builder useOverlay() {
            overlay = true;
            return this;
        }

        /**
         * This stub records nothing, whereas the game's builder marks the render type as one that
         * block-breaking overlays are drawn over.
         */
        public Builder affectsCrumbling() {
            return this;
        }

        public Builder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public Builder setOutline(OutlineProperty outline) {
            this.outline = outline;
            return this;
        }

        public Builder setOitPipelines(OitPipelineSet oitPipelines) {
            this.oitPipelines = oitPipelines;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
