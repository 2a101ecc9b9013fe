/*
 * Runs the effect layers' shader passes on the game's GPU device. The effect GLSL is rewritten
 * once into two pipelines, one blending premultiplied source-over and one replacing the target,
 * and ready() builds and compiles them lazily. Each pass() packs its float parameters into a
 * staging buffer, writes them into a fresh block of the frame's FrameBuffer, and draws a
 * full-target quad that samples one or two textures. The caller must hand in that frame's buffer
 * through frame() before any pass runs, and no pass may run after close() has freed the native
 * staging memory.
 */
package dev.calbevel.armalib.ui.surface;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.calbevel.armalib.render.Pipelines;
import dev.calbevel.armalib.ui.ArmaUi;
import dev.calbevel.armalib.ui.StreamingTexture;
import dev.calbevel.armaweave.fx.EffectMath;
import dev.calbevel.armaweave.fx.EffectShaders;

import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/**
 * armaweave's effect shaders on Blaze: armaweave's GLSL with the parameters moved into a uniform
 * block and adapted for SPIR-V compilation.
 */
final class BlazeLayers implements LayerEffects.Device<StreamingTexture> {
    /**
     * The parameter array becomes a std140 block named Effect, which is the name the bind group
     * layout and pass() bind the buffer slice under.
     */
    private static final String BLOCK = """
            layout(std140) uniform Effect {
                vec4 P[8];
            };
            """;
    /**
     * String.replace needs the exact declaration line with its newline; GLSL that spells the
     * declaration differently is left untouched.
     */
    private static final String VERTEX =
            spirv(EffectShaders.glVertex().replace("uniform vec4 P[8];\n", BLOCK));
    private static final String FRAGMENT =
            spirv(EffectShaders.glFragment().replace("uniform vec4 P[8];\n", BLOCK));
    /**
     * 32 floats of 4 bytes each, the 8 vec4 of P, so pass() takes at most 32 parameters; more
     * would overflow the staging buffer.
     */
    private static final int PARAM_BYTES = 32 * 4;

    /**
     * Shared by all instances: the pipeline descriptions are built once, while their compiled
     * forms are rebuilt whenever they have been closed.
     */
    private static RenderPipeline over, plain;
    private static CompiledRenderPipeline overCompiled, plainCompiled;
    /**
     * Sticky: after one failure ready() answers false for the rest of the run and never tries
     * again.
     */
    private static boolean failed;

    StreamingTexture aimed;
    EffectMath.Area area;
    private FrameBuffer blocks;
    /**
     * Native memory outside the Java heap, released only by close().
     */
    private final ByteBuffer staging = MemoryUtil.memAlloc(PARAM_BYTES);

    /** Whether the effect pipelines exist. */
    static boolean ready() {
        if (failed) {
            return false;
        }
        // Only the compiled pipelines are checked for closure; the descriptions, once made, are
        // reused for every recompile.
        try {
            if (over == null) {
                over = pipeline("weave_effect_over", true); // src-over
                plain = pipeline("weave_effect", false); // replace
            }
            if (overCompiled == null || overCompiled.isClosed()) {
                overCompiled = compile(over);
            }
            if (plainCompiled == null || plainCompiled.isClosed()) {
                plainCompiled = compile(plain);
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught too, so missing or mismatched render classes also end in the
            // plain fallback rather than a crash.
            failed = true;
            ArmaUi.LOGGER.warn("The pipelines for page effects could not be made; effect layers are drawn plain", e);
            return false;
        }
    }

    /**
     * The id is ignored: every pipeline gets the same two sources, picked by stage alone.
     */
    private static String source(Identifier id, ShaderType type) {
        return type == ShaderType.VERTEX ? VERTEX : FRAGMENT;
    }

    private static CompiledRenderPipeline compile(RenderPipeline p) {
        ShaderSource source = new ShaderSource() {
            @Override
            public String getShader(Identifier id, ShaderType type) {
                return BlazeLayers.source(id, type);
            }

            @Override
            public CachedIncludeSource getInclude(Identifier id) {
                // Include lookups get null, so the two sources must be self-contained.
                return null;
            }

            @Override
            public void close() {
            }
        };
        // The executor passed is Runnable::run, which runs the work inline, and join() waits for
        // the result, so the pipeline is finished on return; anything thrown here reaches
        // ready()'s catch, its only caller.
        return ((CompiledRenderPipeline.Pending) RenderSystem.getDevice()
                .compilePipeline(p, source, Runnable::run)
                .join())
                .finishCompile();
    }

    /** Adapts the GLSL for SPIR-V: separate shader objects, gl_VertexIndex and an explicit output location. */
    private static String spirv(String glsl) {
        // (?m) lets ^ and $ match at line breaks, so the extension line lands right after the
        // first #version line; replaceFirst leaves any later match alone.
        return glsl.replaceFirst("(?m)^(#version[^\\n]*)$", "$1\n#extension GL_ARB_separate_shader_objects : require")
                .replace("gl_VertexID", "gl_VertexIndex")
                .replace("\nout vec4 o;", "\nlayout(location = 0) out vec4 o;");
    }

    private static RenderPipeline pipeline(String name, boolean blend) {
        var b = Pipelines.builder()
                .location(Identifier.fromNamespaceAndPath("armalib_ui", "pipeline/" + name))
                .shader(Identifier.fromNamespaceAndPath("armalib_ui", "core/weave_effect"))
                .triangles()
                .noDepth()
                .cull(false);
        // These three names must match what pass() binds: Effect for the parameter slice, T0 and
        // T1 for the sampled textures.
        b.raw(r -> r.withBindGroupLayout(BindGroupLayout.builder()
                .withUniform("Effect", UniformType.UNIFORM_BUFFER)
                .withUniform("T0", UniformType.COMBINED_IMAGE_SAMPLER)
                .withUniform("T1", UniformType.COMBINED_IMAGE_SAMPLER)
                .build()));
        if (blend) {
            b.blend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);
        }
        return b.build();
    }

    /** The view a pass draws into: level 0 of a mipmapped texture, else the whole texture. */
    static GpuTextureView drawn(StreamingTexture t) {
        return t.mipmapped() ? t.levelView(0) : t.view();
    }

    @Override
    public StreamingTexture make(int w, int h) {
        var t = new StreamingTexture("armaweave layer", false, true, StreamingTexture.Format.RGBA, false);
        t.allocate(w, h);
        return t;
    }

    @Override
    public int width(StreamingTexture t) {
        return t.width();
    }

    @Override
    public int height(StreamingTexture t) {
        return t.height();
    }

    @Override
    public void clear(StreamingTexture t) {
        t.clear();
    }

    @Override
    public void free(StreamingTexture t) {
        t.close();
    }

    /**
     * Must be called each frame before pass(), which reserves its parameter block from this
     * buffer.
     */
    void frame(FrameBuffer blocks) {
        this.blocks = blocks;
    }

    void close() {
        MemoryUtil.memFree(staging);
    }

    @Override
    public void pass(
            StreamingTexture dst,
            float[] p,
            StreamingTexture t0,
            StreamingTexture t1,
            boolean blend) {
        // The parameter block goes up as a slice of the frame's uniform buffer.
        staging.clear();
        // flip() limits the upload to the bytes actually written; for example, 20 floats upload 80
        // bytes.
        for (float f : p) {
            staging.putFloat(f);
        }
        staging.flip();
        // Each pass reserves its own block, so passes recorded earlier in the frame keep reading
        // their own parameters instead of having them overwritten.
        long at = blocks.take(768, 768);
        // buffer() is read after take() because take() may have switched to a new buffer; the
        // slice covers only the 128 parameter bytes.
        GpuBufferSlice block = blocks.buffer().slice(at, PARAM_BYTES);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(block, staging);

        // With no second texture, t0 is bound to T1 as well, so the T1 binding is always filled.
        StreamingTexture second = t1 == null ? t0 : t1;
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass pass = encoder.createRenderPass(
                () -> "armaweave effect", drawn(dst), Optional.empty())) {
            // Needs ready() to have returned true; blend selects premultiplied source-over, and
            // otherwise the pass replaces the target's pixels.
            pass.setPipeline(blend ? overCompiled : plainCompiled);
            pass.setUniform("Effect", block);
            pass.setUniform("T0", t0.view(), t0.getSampler());
            pass.setUniform("T1", second.view(), second.getSampler());
            // The vertex shader works from gl_VertexIndex, which spirv() put in place of
            // gl_VertexID.
            pass.draw(6, 1, 0, 0); // two triangles, no vertex buffer
        }
    }

    @Override
    public void copy(StreamingTexture src, EffectMath.Area sa, StreamingTexture dst, EffectMath.Area da, int x0, int y0,
            int x1, int y1) {
        // A copy is an ordinary replacing pass with src as its only texture; EffectMath.copy turns
        // both areas and the x0..y1 rectangle into the parameters.
        float[] p = EffectMath.copy(false, da, x0, y0, x1, y1, sa, 1f);
        pass(dst, p, src, null, false);
    }

    @Override
    public void upload(StreamingTexture t, int w, int h, ByteBuffer rgba) {
        t.write(rgba, 0, 0, w, h);
    }

    @Override
    public void aim(StreamingTexture target, EffectMath.Area area) {
        // Only records the target and area in package-visible fields; nothing is drawn here.
        aimed = target;
        this.area = area;
    }
}
