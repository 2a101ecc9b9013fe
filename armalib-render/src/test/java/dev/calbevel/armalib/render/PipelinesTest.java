/*
 * Checks the window for declaring render pipelines. Once Shaders.WINDOW is open, a pipeline passed
 * to RenderRegistration.renderPipeline reaches its callback when the pipeline compiler's reload
 * runs, and Pipelines then reports it as compiled. After that reload, Pipelines.register is
 * expected to refuse a new pipeline with IllegalStateException.
 */
package dev.calbevel.armalib.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.calbevel.armalib.render.impl.Shaders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.junit.jupiter.api.Test;

class PipelinesTest {

    private static RenderPipeline pipeline(String name) {
        return RenderPipeline.builder().withLocation(Identifier.fromNamespaceAndPath("armalib_test", name)).build();
    }

    @Test
    void aPipelineDeclaredInTheWindowCompilesOnReloadAndALaterOneIsRefused() {
        // As at the game's start, before any reload.
        Shaders.WINDOW.open();
        RenderPipeline inside = pipeline("inside");
        List<RenderPipeline> compiled = new ArrayList<>();
        // The callback only appends to compiled, so the list shows how often it ran and with which
        // pipeline.
        RenderRegistration.renderPipeline(inside, compiled::add);

        ((ResourceManagerReloadListener) Shaders.pipelineCompiler()).onResourceManagerReload(null);
        assertEquals(List.of(inside), compiled);
        assertTrue(Pipelines.compiled(inside));
        // A fresh pipeline is used here, so the refusal can only come from registering after the
        // reload.
        assertThrows(IllegalStateException.class, () -> Pipelines.register(pipeline("late")));
    }
}
