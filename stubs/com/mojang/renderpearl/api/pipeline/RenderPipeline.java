// Stand-in for the game's GPU API render pipeline: a plain description built from snippets and steps.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Parts parts;

    private RenderPipeline(Parts parts) {
        this.parts = parts;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.withSnippet(snippet);
        return builder;
    }

    public Identifier getLocation() {
        return parts.location;
    }





    public VertexFormat getVertexFormat() {
        return parts.vertexBindings.get(0);
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return parts.topology;
    }

    @Override
    public String toString() {
        return String.valueOf(parts.location);
    }

    /** What a builder or snippet has set so far; unset parts are null or empty. */
    private static final class Parts {
        Identifier location;
        Identifier vertexShader;
        Identifier fragmentShader;
        final Map<String, Object> defines = new LinkedHashMap<>();
        Boolean cull;
        final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        final List<ColorTargetState> colorTargets = new ArrayList<>();
        DepthStencilState depth;
        final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        PrimitiveTopology topology;

        void add(Parts other) {
            if (other.location != null) location = other.location;
            if (other.vertexShader != null) vertexShader = other.vertexShader;
            if (other.fragmentShader != null) fragmentShader = other.fragmentShader;
            defines.putAll(other.defines);
            if (other.cull != null) cull = other.cull;
            bindGroupLayouts.addAll(other.bindGroupLayouts);
            colorTargets.addAll(other.colorTargets);
            if (other.depth != null) depth = other.depth;
            vertexBindings.putAll(other.vertexBindings);
            if (other.topology != null) topology = other.topology;
        }

        Parts copy() {
            Parts copy = new Parts();
            copy.add(this);
            return copy;
        }
    }

    public static final class Snippet {
        private final Parts parts;

        private Snippet(Parts parts) {
            this.parts = parts;
        }

        public int activeColorTargetStateCount() {
            return parts.colorTargets.size();
        }
    }

    public static final class Builder {
        private final Parts parts = new Parts();

        public Builder withSnippet(Snippet snippet) {
            parts.add(snippet.parts);
            return this;
        }

        public Builder withLocation(Identifier location) {
            parts.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            parts.vertexShader = shader;
            return this;
        }

        public Builder withVertexShader(String shader) {
            return withVertexShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withFragmentShader(Identifier shader) {
            parts.fragmentShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return withFragmentShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withShaderDefine(String define) {
            parts.defines.put(define, true);
            return this;
        }

        public Builder withShaderDefine(String define, float value) {
            parts.defines.put(define, value);
            return this;
        }

        public Builder withCull(boolean cull) {
            parts.cull = cull;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            parts.bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            parts.colorTargets.add(state);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            parts.depth = state;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            parts.vertexBindings.put(slot, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            parts.topology = topology;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(parts.copy());
        }

        public RenderPipeline build() {
            if (parts.location == null) throw new IllegalStateException("A pipeline needs a location");
            return new RenderPipeline(parts.copy());
        }
    }
}
