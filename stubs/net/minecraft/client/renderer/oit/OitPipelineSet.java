// Stand-in for the game's order-independent-transparency pipeline set: the pipeline variants built from one base.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public record OitPipelineSet(String name, RenderPipeline accumulate) {
    public static Builder builder(String name, RenderPipeline.Builder base) {
        return new Builder(name, base);
    }

    public static final class Builder {
        private final String name;
        private final RenderPipeline.Builder base;

        private Builder(String name, RenderPipeline.Builder base) {
            this.name = name;
            this.base = base;
        }

        public OitPipelineSet build() {
            return new OitPipelineSet(name, base.withLocation(Identifier.withDefaultNamespace("pipeline/oit/" + name)).build());
        }
    }
}
