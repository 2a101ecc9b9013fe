/*
 * Collects pipeline declarations while the registration window is open. On each client resource
 * reload it asks the render system for each pipeline's compiled form and records which ones
 * succeeded. A pipeline that throws or yields null is logged and skipped. Its onCompiled callback
 * runs only after a success, and a failing callback is logged without stopping the loop.
 */
package dev.calbevel.armalib.render.impl;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.calbevel.armalib.core.registry.RegistrationWindow;
import dev.calbevel.armalib.render.ArmaRender;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Shader resources, and the render pipelines declared against them.
 *
 * <p>A pipeline that fails to compile is skipped until the next resource
 * reload; the others carry on.
 */
public final class Shaders {

    /** Id of the reload listener that compiles the declared pipelines. */
    public static final Identifier PIPELINE_COMPILER_ID =
            Identifier.fromNamespaceAndPath("armalib_render", "render_pipelines");

    /**
     * Window for pipeline registration.
     */
    public static final RegistrationWindow WINDOW = new RegistrationWindow("render pipeline registration");

    /**
     * Pairs a declared pipeline with the callback run each time it compiles on a reload.
     */
    private record Pipeline(RenderPipeline pipeline, Consumer<RenderPipeline> onCompiled) {}

    /**
     * The copy-on-write list lets the reload loop iterate over a snapshot even if a declaration
     * arrives meanwhile; duplicates are kept.
     */
    private static final List<Pipeline> PIPELINES = new CopyOnWriteArrayList<>();
    private static final Set<RenderPipeline> COMPILED = ConcurrentHashMap.newKeySet();

    static {
        // Open from the start, while the mods' client initialisers declare their pipelines, in
        // whatever order they run; the first reload closes it.
        WINDOW.open();
    }

    private Shaders() {}

    /**
     * Logs a shader that did not load.
     */
    public static void shaderFailed(Identifier id, Throwable failure) {
        ArmaRender.LOGGER.warn("Shader {} did not load and is skipped until the"
                + " next resource reload: {}", id, failure.toString());
        // The stack trace goes only to debug, which keeps the warning to a single line.
        ArmaRender.LOGGER.debug("Shader {} failure", id, failure);
    }

    /**
     * Declare a pipeline. Open window only.
     */
    public static void addPipeline(RenderPipeline pipeline, Consumer<RenderPipeline> onCompiled) {
        WINDOW.requireOpen("render pipeline " + pipeline.getLocation());
        PIPELINES.add(new Pipeline(pipeline, onCompiled));
    }

    /**
     * Whether the pipeline compiled on the last reload.
     */
    public static boolean compiled(RenderPipeline pipeline) {
        return COMPILED.contains(pipeline);
    }

    /**
     * The reload listener that compiles each declared pipeline and notifies
     * its listener when it succeeds.
     */
    public static PreparableReloadListener pipelineCompiler() {
        return (ResourceManagerReloadListener) resources -> {
            // The first reload uses the declared pipelines, so later declarations are refused.
            WINDOW.close();
            for (Pipeline entry : PIPELINES) {
                Identifier id = entry.pipeline().getLocation();
                // Removed first, so a pipeline that fails this time no longer reports as compiled
                // from an earlier reload.
                COMPILED.remove(entry.pipeline());
                boolean valid;
                try {
                    valid = RenderSystem.getCompiledPipelineNullable(entry.pipeline()) != null;
                } catch (RuntimeException e) {
                    shaderFailed(id, e);
                    continue;
                }
                if (!valid) {
                    shaderFailed(id, new IllegalStateException("the render pipeline did not compile"
                            + " (the game's log above says why)"));
                    continue;
                }
                // Added before the callback runs, so compiled(pipeline) is already true inside it.
                COMPILED.add(entry.pipeline());
                try {
                    entry.onCompiled().accept(entry.pipeline());
                } catch (RuntimeException e) {
                    ArmaRender.LOGGER.error("The listener for render pipeline {} failed", id, e);
                }
            }
        };
    }
}
