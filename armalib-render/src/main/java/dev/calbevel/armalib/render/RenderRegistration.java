/*
 * Public entry point that checks its arguments and hands a pipeline and its compile callback to
 * Shaders.
 */
package dev.calbevel.armalib.render;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.calbevel.armalib.render.impl.Shaders;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Render registrations.
 */
public final class RenderRegistration {
    private RenderRegistration() {}

    /**
     * Registers a pipeline with {@link Shaders}.
     *
     * @param pipeline the pipeline to register
     *
     * @param onCompiled the compile callback
     */
    public static void renderPipeline(RenderPipeline pipeline, Consumer<RenderPipeline> onCompiled) {
        // Both null checks run before Shaders is called, failing with a NullPointerException that
        // names the argument.
        Shaders.addPipeline(Objects.requireNonNull(pipeline, "pipeline"), Objects.requireNonNull(onCompiled, "onCompiled"));
    }
}
