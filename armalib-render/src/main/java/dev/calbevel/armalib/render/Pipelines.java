/*
 * Gathers the pipeline-side helpers this library's rendering uses: accessors onto vanilla's shared
 * snippets and render type factory, a fluent Builder wrapping RenderPipeline.Builder, the _spirv
 * naming rule for shader ids, and registration that forwards to RenderRegistration and Shaders.
 * The Builder tracks whether any snippet or blend call supplied a color target, so build can
 * append a default one. It also maps sampler name lists onto vanilla's shared bind group layouts
 * when the shape matches. compiled reports, through Shaders, whether a registered pipeline's
 * shaders compiled.
 */
package dev.calbevel.armalib.render;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import dev.calbevel.armalib.render.impl.Shaders;
import dev.calbevel.armalib.render.impl.mixin.RenderPipelinesAccessor;
import dev.calbevel.armalib.render.impl.mixin.RenderTypeAccessor;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Pipeline definitions, shader references and render types.
 */
public final class Pipelines {
    private Pipelines() {}

    /**
     * The snippet entity draws use.
     */
    public static RenderPipeline.Snippet entitySnippet() {
        return RenderPipelinesAccessor.armalib$entitySnippet();
    }

    /**
     * The vanilla matrices and fog snippet.
     */
    public static RenderPipeline.Snippet matricesFogSnippet() {
        return RenderPipelinesAccessor.armalib$matricesFogSnippet();
    }

    /**
     * The vanilla matrices, fog and light direction snippet.
     */
    public static RenderPipeline.Snippet matricesFogLightDirSnippet() {
        return RenderPipelinesAccessor.armalib$matricesFogLightDirSnippet();
    }

    /**
     * The entity snippet with the retained-entity vertex shader.
     * @return a new snippet
     */
    public static RenderPipeline.Snippet retainedEntitySnippet() {
        // Builds a fresh snippet on each call from the entity snippet, replacing its vertex shader
        // with armalib_render:core/retained_entity_spirv.
        return RenderPipeline.builder(entitySnippet())
                .withVertexShader(spirv(Identifier.fromNamespaceAndPath(ArmaRender.MOD_ID, "core/retained_entity")))
                .buildSnippet();
    }

    /**
     * Builds a vanilla {@link RenderType}.
     * @param name the render type's name
     * @param setup the type's setup
     * @return the built render type
     */
    public static RenderType renderType(String name, RenderSetup setup) {
        return RenderTypeAccessor.armalib$create(name, setup);
    }

    /**
     * Registers a render pipeline with no compile callback.
     * @param pipeline the pipeline to register
     */
    public static void register(RenderPipeline pipeline) {
        // The empty callback means nothing runs when the shaders finish compiling; pass a callback
        // to RenderRegistration.renderPipeline directly when one is needed.
        RenderRegistration.renderPipeline(pipeline, compiled -> {});
    }

    /**
     * Whether a pipeline's shaders compiled.
     * @param pipeline the pipeline to test
     * @return whether the pipeline compiled
     */
    public static boolean compiled(RenderPipeline pipeline) {
        // Delegates to Shaders, so the answer reflects whatever Shaders recorded for this
        // pipeline.
        return Shaders.compiled(pipeline);
    }

    /**
     * Returns a builder over {@link RenderPipeline.Builder}.
     * @param snippets the snippets the pipeline extends
     * @return the builder
     */
    public static Builder builder(RenderPipeline.Snippet... snippets) {
        // The snippets go both into the raw builder and into the wrapper, which scans them for an
        // existing color target state.
        return new Builder(RenderPipeline.builder(snippets), snippets);
    }

    /**
     * A pipeline builder. The common steps are named methods, the rest go through {@link #raw}.
     */
    public static final class Builder {
        /**
         * Shared by every Builder and appended at build when nothing supplied a color target, so
         * the pipeline still has ColorTargetState.DEFAULT.
         */
        private static final RenderPipeline.Snippet DEFAULT_COLOR_TARGET =
                RenderPipeline.builder().withColorTargetState(ColorTargetState.DEFAULT).buildSnippet();

        private final RenderPipeline.Builder raw;
        /**
         * Set when a base snippet already carries a color target state or blend() adds one; it
         * decides whether build appends DEFAULT_COLOR_TARGET.
         */
        private boolean namesColorTarget;

        private Builder(RenderPipeline.Builder raw, RenderPipeline.Snippet... snippets) {
            this.raw = raw;
            for (RenderPipeline.Snippet snippet : snippets) {
                // One snippet with any active color target state is enough; for example,
                // builder(entitySnippet()) would skip the default if that snippet has one.
                if (snippet.activeColorTargetStateCount() > 0) this.namesColorTarget = true;
            }
        }

        /**
         * Sets the pipeline's location
         * @param location the location
         * @return the builder
         */
        public Builder location(Identifier location) {
            this.raw.withLocation(location);
            return this;
        }

        /**
         * Sets the vertex shader
         * @param shader the shader location
         * @return the builder
         */
        public Builder vertexShader(Identifier shader) {
            this.raw.withVertexShader(shader);
            return this;
        }

        /**
         * Sets the vertex shader from a string
         * @param shader the shader location
         * @return the builder
         */
        public Builder vertexShader(String shader) {
            this.raw.withVertexShader(shader);
            return this;
        }

        /**
         * Sets the fragment shader
         * @param shader the shader location
         * @return the builder
         */
        public Builder fragmentShader(Identifier shader) {
            this.raw.withFragmentShader(shader);
            return this;
        }

        /**
         * Sets the fragment shader from a string
         * @param shader the shader location
         * @return the builder
         */
        public Builder fragmentShader(String shader) {
            this.raw.withFragmentShader(shader);
            return this;
        }

        /**
         * Adds a shader define
         * @param define the define name
         * @return the builder
         */
        public Builder define(String define) {
            this.raw.withShaderDefine(define);
            return this;
        }

        /**
         * Adds a shader define with a value
         * @param define the define name
         * @param value the define value
         * @return the builder
         */
        public Builder define(String define, float value) {
            this.raw.withShaderDefine(define, value);
            return this;
        }

        /**
         * Toggles back-face culling
         * @param culled whether to cull
         * @return the builder
         */
        public Builder cull(boolean culled) {
            this.raw.withCull(culled);
            return this;
        }

        /**
         * Declares the fragment shader's samplers by GLSL uniform name; vanilla's layout
         * instances are reused for {@code Sampler0}, {@code Sampler1} and
         * {@code Sampler0}/{@code Sampler2}.
         * @param samplers the sampler uniform names, in binding order
         * @return the builder
         */
        public Builder samplers(String... samplers) {
            // Order matters: Sampler2 then Sampler0 does not match the shared Sampler0/Sampler2
            // layout and gets a freshly built one instead.
            this.raw.withBindGroupLayout(layout(samplers));
            return this;
        }

        /**
         * Blends the color attachment.
         * @param blend the blend function
         * @return the builder.
         */
        public Builder blend(BlendFunction blend) {
            this.raw.withColorTargetState(new ColorTargetState(blend));
            // Recorded so build does not append the default color target on top of this one.
            this.namesColorTarget = true;
            return this;
        }

        /**
         * Tests depth with {@link CompareOp#GREATER_THAN_OR_EQUAL}.
         * @param write whether to write depth
         * @return the builder
         */
        public Builder depthTested(boolean write) {
            // A fragment passes when its depth compares greater than or equal to the stored value;
            // write chooses whether passing fragments update the depth buffer.
            this.raw.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, write));
            return this;
        }

        /**
         * A no-op that leaves the builder's depth state unchanged.
         * @return the builder
         */
        public Builder noDepth() {
            // When this is used, depth state comes only from the snippets or a raw step.
            return this;
        }

        /**
         * Emits quads with {@code format} as the single vertex binding.
         * @param format the vertex format
         * @return the builder
         */
        public Builder quads(VertexFormat format) {
            // The format goes to binding slot 0, the same slot triangles(VertexFormat) uses.
            this.raw.withVertexBinding(0, format).withPrimitiveTopology(PrimitiveTopology.QUADS);
            return this;
        }

        /**
         * Emits triangles with {@code format} as the single vertex binding.
         * @param format the vertex format
         * @return the builder
         */
        public Builder triangles(VertexFormat format) {
            this.raw.withVertexBinding(0, format).withPrimitiveTopology(PrimitiveTopology.TRIANGLES);
            return this;
        }

        /**
         * Sets vertex + fragment shader at {@code id}'s {@code _spirv} twin
         * (see {@link Pipelines#spirv}).
         * @param id the shader name, with no stage suffix
         * @return the builder
         */
        public Builder shader(Identifier id) {
            // One id serves both stages: mymod:water becomes mymod:water_spirv for the vertex and
            // the fragment shader alike.
            Identifier spirv = spirv(id);
            this.raw.withVertexShader(spirv).withFragmentShader(spirv);
            return this;
        }

        /**
         * Emits triangles.
         * @return the builder
         */
        public Builder triangles() {
            // Unlike triangles(VertexFormat), this leaves the vertex binding untouched, so the
            // format must come from a snippet or raw step.
            this.raw.withPrimitiveTopology(PrimitiveTopology.TRIANGLES);
            return this;
        }

        /**
         * Applies steps directly to the underlying builder.
         * @param configurator the raw-builder steps to apply
         * @return the builder
         */
        public Builder raw(Consumer<RenderPipeline.Builder> configurator) {
            // Steps here bypass the wrapper's tracking: a color target state set through raw does
            // not set namesColorTarget, so build still appends the default snippet.
            configurator.accept(this.raw);
            return this;
        }

        /**
         * Builds the pipeline; one with no color target state gets the default one.
         * @return the built pipeline
         */
        public RenderPipeline build() {
            // The default is added only now, after every other step, so a blend() call made at any
            // point before build suppresses it.
            if (!this.namesColorTarget) this.raw.withSnippet(DEFAULT_COLOR_TARGET);
            return this.raw.build();
        }
    }

    /**
     * The SPIR-V compilation of {@code shader} ({@code <path>_spirv}).
     * @param shader the shader name, with no stage suffix
     * @return the compilation's resource id
     */
    public static Identifier spirv(Identifier shader) {
        // Appends to the path only and keeps the namespace, so armalib_render:core/retained_entity
        // becomes armalib_render:core/retained_entity_spirv.
        return Identifier.fromNamespaceAndPath(shader.getNamespace(), shader.getPath() + "_spirv");
    }

    /**
     * The layout named by sampler uniforms, preferring vanilla's instance for a known shape.
     * @param samplers the sampler uniform names, in binding order
     * @return the layout
     */
    private static BindGroupLayout layout(String... samplers) {
        // Known shapes return vanilla's shared layout; any other list, including an empty one,
        // builds a new layout.
        BindGroupLayout known = knownLayout(samplers);
        if (known != null) {
            return known;
        }
        BindGroupLayout.Builder layout = BindGroupLayout.builder();
        for (String sampler : samplers) {
            // Every name is declared as a combined image sampler in the given order, so Sampler0
            // plus Sampler1 yields a two-uniform layout in that order.
            layout.withUniform(sampler, UniformType.COMBINED_IMAGE_SAMPLER);
        }
        return layout.build();
    }

    /**
     * Vanilla's instance for a recognised sampler shape.
     * @param samplers the sampler uniform names, in binding order
     * @return the shared layout, or {@code null} for a non-standard shape
     */
    private static BindGroupLayout knownLayout(String... samplers) {
        // Matching is exact on length, order and case; three-sampler lists never match.
        if (samplers.length == 1 && samplers[0].equals("Sampler0")) {
            return BindGroupLayouts.SAMPLER0;
        }
        if (samplers.length == 1 && samplers[0].equals("Sampler1")) {
            return BindGroupLayouts.SAMPLER1;
        }
        if (samplers.length == 2 && samplers[0].equals("Sampler0") && samplers[1].equals("Sampler2")) {
            return BindGroupLayouts.SAMPLER0_SAMPLER2;
        }
        return null;
    }
}
