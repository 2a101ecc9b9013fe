/*
 * Runs full-screen GPU passes into a VideoTexture. Bloom, card compose and the picture conversion
 * from a frame's planes use fixed pipelines; visualizer scenes use shaders registered by id. Each
 * public draw method picks a pipeline and a list of sampler names, and draw binds the given
 * textures to those names in order before drawing three vertices. A failure in a fixed pass sets
 * the static failed flag, which makes available report false until retry. A failure in a scene
 * shader only adds that id to SCENE_FAILED, so other scene shaders keep drawing. Scene
 * registration and lookup are synchronized, and drawing asserts it is on the render thread.
 */
package com.callaza.soundstage.client.video;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.callaza.soundstage.client.render.IrisCompat;
import com.callaza.soundstage.client.render.SoundstageRenderTypes;

import dev.calbevel.armalib.ui.StreamingTexture;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-screen shader passes drawn into a {@link VideoTexture}: the card's bloom and compose passes
 * ({@code card_bloom}, {@code card_compose}), a frame's conversion from its planes
 * ({@code video_picture}), and registered visualizer scene shaders.
 *
 * <p>Each pass opens a render pass of its own on a new command encoder and draws one triangle.
 */
public final class GpuCompose {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** Whether a pass has failed; while set, no pass runs until {@link #retry} clears it. */
    private static boolean failed;

    private GpuCompose() {}

    /** Whether no pass has failed and the card pipelines are ready. */
    public static boolean available() {
        // A failure disables the fixed passes even while the card pipelines are ready.
        if (failed) {
            return false;
        }
        return SoundstageRenderTypes.cardReady();
    }

    /**
     * A pass: its shader, and the sampler names its inputs are bound to, in the order the inputs
     * are passed.
     */
    private enum Pass {
        /** Base and parameters in, bloom out. */
        BLOOM("card_bloom", "Base", "Params"),
        /** Base, bloom, layers and parameters in, the card out. */
        CARD("card_compose", "Base", "Bloom", "Layers", "Params"),
        /** Planes and parameters in, a frame's picture out. */
        PICTURE("video_picture", "Planes", "Params");

        final String shader;
        /**
         * The order must match the order run receives its inputs, because draw binds names[i] to
         * inputs[i].
         */
        final String[] samplers;

        Pass(String shader, String... samplers) {
            this.shader = shader;
            this.samplers = samplers;
        }
    }

    /** Draw the bloom pass. */
    public static void bloom(VideoTexture scene, VideoTexture params, VideoTexture target) {
        // Inputs follow BLOOM's sampler order: scene to Base, params to Params.
        run(Pass.BLOOM, target, scene, params);
    }

    /** Draw the card's texture. */
    public static void compose(VideoTexture base, VideoTexture bloom, StreamingTexture layers,
            VideoTexture params, VideoTexture target) {
        // base, bloom, layers and params bind to Base, Bloom, Layers and Params. layers may be any
        // StreamingTexture, not only a VideoTexture.
        run(Pass.CARD, target, base, bloom, layers, params);
    }

    /** Draw one frame's picture. */
    public static void picture(VideoTexture planes, VideoTexture params, VideoTexture target) {
        // planes binds to Planes and params to Params.
        run(Pass.PICTURE, target, planes, params);
    }

    /** The sampler names every scene shader's inputs are bound to, in order. */
    static final String[] SCENE_SAMPLERS = {"Data", "Background", "Params"};

    /** The registered scene shaders, in registration order. */
    private static final Map<String, String> SCENE_SHADERS = new LinkedHashMap<>();

    /** Scene shaders that have failed to draw and are no longer drawn. */
    private static final Set<String> SCENE_FAILED = new HashSet<>();

    /**
     * Whether this is an acceptable shader id: a lower-case namespace and path of limited length,
     * without {@code ..}.
     */
    public static boolean validShader(String id) {
        // The character classes already admit single dots, so the contains check is what rejects a
        // path such as a:b/../c. soundstage:shaders/wave passes, Soundstage:wave fails because of
        // the capital letter, and null gives false.
        return id != null && id.matches("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,128}")
                && !id.contains("..");
    }

    /** Register a scene shader by id, if the id is valid. */
    public static synchronized void registerSceneShader(String id) {
        if (validShader(id)) {
            // putIfAbsent keeps an id's first place in the LinkedHashMap, so registering it again
            // leaves the order unchanged. Invalid ids are dropped without a report.
            SCENE_SHADERS.putIfAbsent(id, id);
        }
    }

    /** The sampler names a scene shader is bound to, in the order they are bound. */
    public static String[] sceneSamplers() {
        // A clone, so callers cannot change the names draw binds.
        return SCENE_SAMPLERS.clone();
    }

    /** Every registered scene shader, failed or not. */
    public static synchronized List<String> sceneShaders() {
        // A copy taken under the lock, so the caller can iterate it while others register.
        return List.copyOf(SCENE_SHADERS.keySet());
    }

    /** Whether the id is registered, failed or not. */
    public static synchronized boolean sceneShaderKnown(String id) {
        return SCENE_SHADERS.containsKey(id);
    }

    /** Draw one scene frame with a registered scene shader that has not failed. */
    public static void scene(String shader, VideoTexture data, VideoTexture background,
            VideoTexture params, VideoTexture target) {
        // A failed shader is skipped before the synchronized lookup, and unknown ids draw nothing.
        if (SCENE_FAILED.contains(shader) || !sceneShaderKnown(shader)) {
            return;
        }
        // Inputs reach runScene as data, background and params, matching SCENE_SAMPLERS.
        runScene(shader, target, data, background, params);
    }

    /** Mark a scene shader failed, reporting it the first time. */
    private static void sceneFailed(String shader, Throwable t) {
        // Set.add is false for a shader already present, so each shader is logged once however
        // often it fails.
        if (SCENE_FAILED.add(shader)) {
            LOGGER.warn("Soundstage: the visualizer shader {} could not be drawn; its "
                    + "scenes show only their labels", shader, t);
        }
    }

    /** Mark passes failed and report it. */
    private static void fail(Throwable t) {
        // Stays set until retry is called, whatever else succeeds meanwhile.
        failed = true;
        LOGGER.warn("Soundstage: drawing pictures on the GPU failed; displays show the "
                + "now-playing card's still layers until the game's resources are reloaded", t);
    }

    /** Whether a pass has failed since the last {@link #retry}. */
    public static boolean broken() {
        return failed;
    }

    /** Allow passes to run again after a failure. */
    public static void retry() {
        failed = false;
    }

    private static final Supplier<String> LABEL = () -> "soundstage picture";

    /** Draw one of the fixed passes; a failure disables all of them. */
    private static void run(Pass kind, VideoTexture target, StreamingTexture... inputs) {
        // Because this is a switch expression over the enum, a new Pass without a case here does
        // not compile.
        RenderPipeline pipelineId =
                switch (kind) {
                    case BLOOM -> SoundstageRenderTypes.CARD_BLOOM_PIPELINE;
                    case CARD -> SoundstageRenderTypes.CARD_COMPOSE_PIPELINE;
                    case PICTURE -> SoundstageRenderTypes.VIDEO_PICTURE_PIPELINE;
                };

        try {
            draw(pipelineId, kind.samplers, target, inputs);
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /** Draw one scene pass; a failure disables only this shader. */
    private static void runScene(String shader, VideoTexture target, VideoTexture... inputs) {
        RenderPipeline pipelineId = SoundstageRenderTypes.scenePipeline(shader);
        // A missing or not-yet-ready pipeline skips this frame without marking the shader failed,
        // so it is tried again next time.
        if (pipelineId == null || !SoundstageRenderTypes.scenePipelineReady(shader)) {
            return; // no pipeline for this shader, or not ready yet
        }

        try {
            draw(pipelineId, SCENE_SAMPLERS, target, inputs);
        } catch (RuntimeException e) {
            sceneFailed(shader, e);
        }
    }

    /**
     * Open a render pass into the target's first level and draw one triangle with the pipeline,
     * binding the inputs to {@code names} in order with a nearest, clamp-to-edge sampler.
     */
    private static void draw(RenderPipeline pipelineId, String[] names, VideoTexture target,
            StreamingTexture... inputs) {
        // Throws off the render thread before the bypass is begun.
        RenderSystem.assertOnRenderThread();
        // The returned state is handed back to endBypass in finally, so the bypass ends even on an
        // early return or a throw.
        boolean bypass = IrisCompat.beginBypass();
        try {
            CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(pipelineId);
            // An uncompiled pipeline draws nothing and throws nothing, so it is never counted as a
            // failure.
            if (compiled == null) {
                return; // not compiled; nothing is drawn
            }
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            // Draws into level 0 of the target with no depth attachment; try-with-resources closes
            // the pass before the bypass ends.
            try (RenderPass pass = encoder.createRenderPass(LABEL, target.levelView(0),
                    Optional.empty())) {
                pass.setPipeline(compiled);
                // The loop runs over names, so inputs must have at least as many entries as there
                // are names. Every input shares one nearest, clamp-to-edge sampler.
                for (int i = 0; i < names.length; i++) {
                    pass.setUniform(names[i], inputs[i].view(), sampler);
                }
                // Three vertices and one instance, with no vertex buffer set on the pass.
                pass.draw(3, 1, 0, 0);
            }
        } finally {
            IrisCompat.endBypass(bypass);
        }
    }
}
