/*
 * Loader-neutral stages of drawing the level, fired through LevelRenderHooks with the frame's
 * camera and matrices.
 */
package dev.calbevel.armalib.platform.client.event;

import dev.calbevel.armalib.core.event.Event;

/**
 * Level render stages.
 */
public final class LevelRenderEvents {

    /** Once the block entities and solid features are drawn. */
    public static final Event<Stage> AFTER_BLOCK_ENTITIES = Event.create("after block entities");
    /** Once the whole level is drawn. */
    public static final Event<Stage> AFTER_LEVEL = Event.create("after level");

    private LevelRenderEvents() {
    }

    /** A render stage listener. */
    @FunctionalInterface
    public interface Stage {
        void on(LevelRenderContext context);
    }
}
