/*
 * Bridges a loader's level-render hooks to the shared stage events. begin stores the frame's
 * camera and matrices in static state, and each later fire builds a fresh context from that state
 * for the stage's listeners. begin must run before fire in each pass. Otherwise fire reuses the
 * previous pass's state, or does nothing before the first capture.
 */
package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.core.event.Event;
import dev.calbevel.armalib.platform.client.event.LevelRenderContext;
import dev.calbevel.armalib.platform.client.event.LevelRenderEvents;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;

/**
 * Neutral glue behind {@link LevelRenderEvents}: the loader's hooks deliver the pass state here and the
 * stages fire from it, so neither loader's event types leak into the common code.
 */
public final class LevelRenderHooks {

    /**
     * These are reused buffers that begin copies into with set, so the caller's matrix objects are
     * never kept and later changes to them do not leak in.
     */
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    /**
     * Null until the first begin; fire treats null as meaning nothing has been captured.
     */
    private static Camera camera;

    private LevelRenderHooks() {
    }

    /**
     * Captures the pass state for the stages fired after it.
     */
    public static void begin(Camera frameCamera, Matrix4f modelView, Matrix4f projection) {
        camera = frameCamera;
        MODEL_VIEW.set(modelView);
        PROJECTION.set(projection);
    }

    /**
     * Fires one stage over the captured state, unless nothing listens. The matrices are copied so
     * listeners cannot change the captured ones; a no-op ahead of the first capture.
     */
    public static void fire(Event<LevelRenderEvents.Stage> stage) {
        // The camera is read once into a local, so the null check and the context use the same
        // camera.
        Camera frameCamera = camera;
        if (frameCamera == null || stage.isEmpty()) {
            return;
        }
        // Each listener gets its own context and matrix copies, so changes one listener makes
        // never reach the next.
        stage.invoke(l -> l.on(new LevelRenderContext(new Matrix4f(MODEL_VIEW), new Matrix4f(PROJECTION), frameCamera)));
    }
}
